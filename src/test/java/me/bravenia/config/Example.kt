package me.bravenia.config

import kotlin.io.path.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The settings of an example program, with their defaults.
 */
@Serializable
data class ExampleSettings(val greeting: String = "Hello", val retries: Int = 3)

/**
 * Keeps [ExampleSettings] in DIR/example.json, where DIR is the one argument. An older copy in
 * the sibling folder DIR-old is moved over first, and its older key "message" is renamed to "greeting".
 */
fun main(args: Array<String>) {
	val folder = Path(args[0]).toAbsolutePath().normalize()
	/**
	 * Runs before the file is opened so that a copy in DIR-old is in place before it is read.
	 * Entries DIR already has are kept, and a missing DIR-old changes nothing.
	 */
	JsonConfigFile.moveDirectory(folder.resolveSibling("${folder.fileName}-old"), folder)
	val renameMessage = JsonFixerUpper { element ->
		val old = (element as? JsonObject)?.get("message")
		// Pass leaves the element as it is, whether it is not an object or has no "message".
		if (old == null) {
			JsonFixerUpper.Result.Pass
		} else {
			// If "greeting" is also present, the old "message" value replaces it.
			JsonFixerUpper.Result.Fixed(JsonObject(element - "message" + ("greeting" to old)))
		}
	}
	val config = JsonConfigFile.create(folder.resolve("example.json"), { ExampleSettings() }, upgrades = listOf(renameMessage))
	println(config.read())
}
