/*
 * Tests the JSON-backed settings file: reading, rewriting, upgrade fixers, backups of bad or
 * upgraded text, write results, builder options, and moving a settings folder. Each test works in
 * a fresh temporary folder, so backup names such as settings.old.json always start out free. The
 * helpers build configs on one shared path and encode expected text with the same Json the config
 * uses by default.
 */
package me.bravenia.config

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.io.TempDir

class JsonConfigFileTest {
	/**
	 * Both fields have defaults, so Settings() is the fallback value the tests expect after any
	 * failed read.
	 */
	@Serializable
	data class Settings(val name: String = "default", val level: Int = 1)

	@TempDir
	lateinit var dir: Path

	private val file get() = this.dir.resolve("settings.json")

	/**
	 * Since fixers is a vararg after defaulted parameters, callers pass it by name, as the upgrade
	 * test does.
	 */
	private fun config(path: Path = this.file, rewriteOnRead: Boolean = true, vararg fixers: JsonFixerUpper) =
		JsonConfigFile.create(path, { Settings() }, rewriteOnRead = rewriteOnRead, upgrades = fixers.toList())

	private fun encoded(value: Settings) = JsonConfigFile.DEFAULT_JSON.encodeToString(value)

	@Test
	fun readOfMissingPathWritesTheDefault() {
		// Folders a and b do not exist yet, so this also checks that read creates the parent
		// folders.
		val path = this.dir.resolve("a/b/settings.json")
		assertEquals(Settings(), this.config(path).read())
		assertEquals(this.encoded(Settings()), path.readText())
	}

	@Test
	fun readDecodesAndRewritesUnlessTurnedOff() {
		val text = """{"name": "kept", "unknown": 5}"""
		this.file.writeText(text)
		// The unknown key is ignored, and with rewriting off the file keeps its exact text.
		assertEquals(Settings("kept"), this.config(rewriteOnRead = false).read())
		assertEquals(text, this.file.readText())
		assertEquals(Settings("kept"), this.config().read())
		assertEquals(this.encoded(Settings("kept")), this.file.readText())
		// Rewriting leaves no backup or temporary file beside the settings file.
		assertEquals(listOf(this.file), this.dir.listDirectoryEntries())
	}

	@Test
	fun upgradesRunInOrderAndBackUpTheOriginal() {
		// The second fixer only applies to the shape that the first one makes.
		val renameTitle = JsonFixerUpper { element ->
			val title = (element as JsonObject)["title"]
			if (title == null) JsonFixerUpper.Result.Pass
			else JsonFixerUpper.Result.Fixed(JsonObject(element - "title" + ("name" to title)))
		}
		val addLevel = JsonFixerUpper { element ->
			if ("name" !in element as JsonObject || "level" in element) JsonFixerUpper.Result.Pass
			else JsonFixerUpper.Result.Fixed(JsonObject(element + ("level" to JsonPrimitive(2))))
		}
		val text = """{"title": "old"}"""
		this.file.writeText(text)
		val config = this.config(fixers = arrayOf(renameTitle, addLevel))
		// Level 2 only appears if addLevel sees the output of renameTitle, which proves the fixers
		// run in list order.
		assertEquals(Settings("old", 2), config.read())
		assertEquals(this.encoded(Settings("old", 2)), this.file.readText())
		val backup = this.dir.resolve("settings.old.json")
		assertEquals(text, backup.readText())

		// The file now has the upgraded shape, so both fixers pass and no new backup should
		// appear.
		backup.deleteExisting()
		assertEquals(Settings("old", 2), config.read())
		assertFalse(backup.exists())
	}

	@Test
	fun unreadableOrWrongShapedFileIsKeptAndBackedUpUnderTheNextFreeName() {
		// The three texts cover bad syntax, empty input and a wrong type for level.
		val texts = listOf("{ not json", "", """{"level": "high"}""")
		for (text in texts) {
			this.file.writeText(text)
			assertEquals(Settings(), this.config().read())
			assertEquals(text, this.file.readText())
		}
		// Each failed read backs up under the next free name, counting from -2 after the plain
		// name.
		val backups = listOf("settings.old.json", "settings.old-2.json", "settings.old-3.json")
		assertEquals(texts, backups.map { this.dir.resolve(it).readText() })
	}

	@Test
	fun writeReportsWhetherTheFileWasWritten() {
		assertTrue(this.config().write(Settings("written", 7)))
		assertEquals(Settings("written", 7), this.config().read())
		// A regular file stands where a folder is needed, so the write fails and reports false.
		val blocker = this.dir.resolve("blocker").createFile()
		assertFalse(this.config(blocker.resolve("settings.json")).write(Settings()))
	}

	@OptIn(ExperimentalSerializationApi::class)
	@Test
	fun builderChangesOneFlagAndKeepsTheRest() {
		val config = JsonConfigFile.create(this.file, Settings.serializer(), { Settings() }) { prettyPrintIndent = "\t" }
		assertTrue(config.write(Settings()))
		// The tab indent shows that pretty printing stays on from the defaults while only the
		// indent changes.
		assertEquals("{\n\t\"name\": \"default\",\n\t\"level\": 1\n}", this.file.readText())
	}

	@Test
	fun moveDirectoryMovesEntriesAndKeepsThoseTheTargetHas() {
		val from = this.dir.resolve("from").createDirectories()
		val to = this.dir.resolve("to").createDirectories()
		from.resolve("a.json").writeText("a")
		from.resolve("b.json").writeText("old b")
		to.resolve("b.json").writeText("new b")
		JsonConfigFile.moveDirectory(from, to)
		assertEquals("a", to.resolve("a.json").readText())
		// b.json already exists in the target, so it stays behind in the source.
		assertEquals(listOf(from.resolve("b.json")), from.listDirectoryEntries())
		assertEquals("old b", from.resolve("b.json").readText())
		assertEquals("new b", to.resolve("b.json").readText())

		val other = this.dir.resolve("other")
		// The target does not exist, so the whole source folder is moved and the source is gone.
		JsonConfigFile.moveDirectory(from, other)
		assertFalse(from.exists())
		assertEquals("old b", other.resolve("b.json").readText())

		JsonConfigFile.moveDirectory(from, this.dir.resolve("never"))
		assertFalse(this.dir.resolve("never").exists())
	}
}
