package me.bravenia.config

import kotlinx.serialization.json.JsonElement

/**
 * A JSON "fixerupper" (DataFixerUpper), defining a schema upgrade/downgrade.
 */
fun interface JsonFixerUpper {
	/**
	 * Defines the fixer behaviour for the given JSON [element], either providing
	 * an upgraded version in [Result.Fixed], or passing with [Result.Pass].
	 */
	fun fix(element: JsonElement): Result

	/**
	 * A fixer that does not apply should return Pass rather than Fixed with the same element.
	 */
	sealed interface Result {
		/**
		 * Used to signal that the config wasn't modified.
		 */
		data object Pass : Result

		/**
		 * Used to signal a successful fix/upgrade. The provided [element] will be
		 * parsed into the [JsonConfigFile]'s config and saved.
		 */
		data class Fixed(val element: JsonElement) : Result
	}
}
