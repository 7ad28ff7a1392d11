/*
 * Loads a value of type T from a JSON file at path. If the file is missing, it writes a default.
 * If the file can't be parsed or decoded, it copies the file aside and returns a default. read
 * parses the file into a generic JsonElement tree, runs it through the fixers in upgrade, then
 * decodes it with the serializer. If any fixer changed the tree, read backs up the old file before
 * writing the upgraded value. The companion builds instances with a Json derived from DEFAULT_JSON
 * and can relocate a config directory.
 */
package me.bravenia.config

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createParentDirectories
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A JSON backed config for a serializable [T].
 */
class JsonConfigFile<T> private constructor(
	val path: Path,
	private val json: Json,
	private val serializer: KSerializer<T>,
	private val default: () -> T,
	private val logger: Logger,
	private val rewriteOnRead: Boolean,
	private val fixers: List<JsonFixerUpper>
) {
	/**
	 * Reads the config from the filesystem.
	 * If one doesn't exist, creates a default config and writes it.
	 */
	fun read(): T {
		// A directory at path also takes this branch. The default is returned even when writing it
		// fails, because write's result is ignored.
		if (!this.path.isRegularFile()) {
			logger.info("Config {} not found, generating default", this.path)
			val default = this.default()
			this.write(default)
			return default
		}

		val base = try {
			// Parsing into an untyped tree first lets the fixers rewrite raw JSON that the typed
			// decode would reject.
			this.path.inputStream().use { this.json.decodeFromStream<JsonElement>(it) }
		} catch (e: Exception) {
			logger.error("Failed to read config {}, using defaults (backed up original)", this.path, e)
			this.backup()
			// The default is returned without being written, so the broken file stays at path next
			// to its backup copy.
			return this.default()
		}

		val newBase = this.upgrade(base)
		val value = try {
			json.decodeFromJsonElement(this.serializer, newBase)
		} catch (e: Exception) {
			logger.error("Failed to parse config {}, using defaults (backed up original)", this.path, e)
			this.backup()
			return this.default()
		}
		// JsonElement equality is structural, so formatting differences alone don't count as an
		// upgrade.
		if (newBase == base) {
			if (this.rewriteOnRead) this.write(value)
		} else {
			// The backup must come before write, because write truncates path in place.
			logger.info("Upgraded config {} to the latest format", this.path)
			// Backup old config
			this.backup()
			// Save new config
			this.write(value)
		}
		return value
	}

	/**
	 * Writes [value] to disk.
	 *
	 * @return true if the config was successfully written
	 */
	fun write(value: T): Boolean {
		// IOException is caught before Exception so that file-system errors and serialization
		// errors get separate messages.
		return try {
			this.path.createParentDirectories()
			this.path.outputStream().use { this.json.encodeToStream(this.serializer, value, it) }
			true
		} catch (e: IOException) {
			logger.error("Failed to write config {}", this.path, e)
			false
		} catch (e: Exception) {
			logger.error("Failed to serialize config {}", this.path, e)
			false
		}
	}

	private fun upgrade(element: JsonElement): JsonElement {
		var result = element
		// Fixers run in list order, and each one sees the previous fixer's output, so upgrade
		// steps must be listed from oldest to newest.
		for (fixer in this.fixers) {
			when (val r = fixer.fix(result)) {
				is JsonFixerUpper.Result.Fixed -> result = r.element
				JsonFixerUpper.Result.Pass -> {}
			}
		}
		return result
	}

	private fun backup() {
		val name = this.path.name
		val ext = this.path.extension
		// For example, "settings.json" gives "settings.old.json", then "settings.old-2.json", then
		// "settings.old-3.json". "config" gives "config.old", then "config.old-2".
		val base = if (ext.isEmpty()) name else name.removeSuffix(".$ext")
		val suffix = if (ext.isEmpty()) "" else ".$ext"
		var target = this.path.resolveSibling("$base.old$suffix")
		var n = 2
		while (target.exists()) {
			target = this.path.resolveSibling("$base.old-$n$suffix")
			n++
		}
		try {
			// A failed copy is only logged, so read still goes on to return a value.
			Files.copy(this.path, target)
			logger.info("Backed up config {} to {}", this.path, target)
		} catch (e: IOException) {
			logger.error("Failed to back up config {} to {}", this.path, target, e)
		}
	}

	companion object {
		val DEFAULT_LOGGER: Logger = LoggerFactory.getLogger("simple-config-library")

		/**
		 * ignoreUnknownKeys keeps stray fields from failing the decode. encodeDefaults writes
		 * every property to the file.
		 */
		val DEFAULT_JSON = Json {
			encodeDefaults = true
			prettyPrint = true
			prettyPrintIndent = "  "
			ignoreUnknownKeys = true
		}

		inline fun <reified T> create(
			path: Path,
			noinline default: () -> T,
			logger: Logger = DEFAULT_LOGGER,
			rewriteOnRead: Boolean = true,
			upgrades: List<JsonFixerUpper> = emptyList(),
			noinline builder: JsonBuilder.() -> Unit = { },
		): JsonConfigFile<T> {
			// serializer() resolves the KSerializer for the reified T at the call site.
			return create(path, serializer(), default, logger, rewriteOnRead, upgrades, builder)
		}

		fun <T> create(
			path: Path,
			serializer: KSerializer<T>,
			default: () -> T,
			logger: Logger = DEFAULT_LOGGER,
			rewriteOnRead: Boolean = true,
			upgrades: List<JsonFixerUpper> = emptyList(),
			builder: JsonBuilder.() -> Unit = { },
		): JsonConfigFile<T> {
			// Copies DEFAULT_JSON's settings, then applies builder, so callers can override single
			// flags.
			val json = Json(DEFAULT_JSON, builder)
			return JsonConfigFile(path, json, serializer, default, logger, rewriteOnRead, upgrades)
		}

		/**
		 * Moves files from the old directory to the new directory
		 */
		fun moveDirectory(from: Path, to: Path, logger: Logger = DEFAULT_LOGGER) {
			if (!from.isDirectory()) {
				return
			}
			try {
				to.createDirectories()
				for (path in from.listDirectoryEntries()) {
					val target = to.resolve(path.name)
					// Skipped entries stay in from, which keeps it non-empty, so it is not
					// deleted.
					if (target.exists()) {
						logger.warn("Not moving {} to {}, it already exists", path, target)
						continue
					}
					Files.move(path, target)
				}
				// Attempt to delete the old directory
				if (from.listDirectoryEntries().isEmpty()) {
					Files.delete(from)
				}
				logger.info("Moved config directory {} to {}", from, to)
			} catch (e: IOException) {
				// An error partway through leaves entries already moved sitting in to.
				logger.error("Failed to move config directory {} to {}", from, to, e)
			}
		}
	}
}
