/*
 * Supplies a device id that is kept in a file so that later instances reuse it. At construction it
 * reads the id from a small JSON file in the documents folder. If none can be read, it generates a
 * random UUID and writes it there.
 */
package net.belteria.ticketing.security

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.belteria.common.io.File
import net.belteria.common.io.FileManager
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.UUID

internal class DeviceIdProviderFile(context: Context) : DeviceIdProvider {

    private val logger = Logging.logger("Security.DeviceIdProvider")
    /**
     * Assigned exactly once in init, either from the file or from a fresh UUID.
     */
    override val deviceId: String

    init {
        // Reuse the persisted id if there is one, otherwise create and store a new one
        val file = context.resourcesManager.createFileInDocumentsFolder("shop/storage/deviceId.json")
        val id = readSavedId(file)
        if (id != null) {
            deviceId = id
            logger.info { "Loaded DeviceId: $deviceId" }
        } else {
            deviceId = UUID.random()
            saveId(deviceId, file)
            logger.info { "Created DeviceId: $deviceId" }
        }
    }

    /**
     * Returns null for a missing file, a null read, or content that fails to decode, and each of
     * these makes init create and save a new id.
     */
    private fun readSavedId(file: File): String? {
        if (!file.exists()) {
            return null
        }

        return file
            .readText()
            ?.let { content ->
                try {
                    Json.decodeFromString<Entry>(content).id
                } catch (e: Exception) {
                    logger.error(e) { "Failed to load saved deviceId!" }
                    null
                }
            }
    }

    private fun saveId(id: String, file: File) {
        val entry = Entry(id)
        // Creates the parent folder first, taking the path up to its last slash, for example
        // shop/storage for the deviceId.json file.
        FileManager.mkdirs(file.path().substringBeforeLast('/'))
        file.create()
        file.write(Json.encodeToString(Entry.serializer(), entry))
        file.close()
    }

    @Serializable
    private data class Entry(val id: String)
}
