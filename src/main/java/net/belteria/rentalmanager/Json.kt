package net.belteria.rentalmanager

import kotlinx.serialization.json.Json

/**
 * The JSON format for both sides: the requests and replies of the plug-in, and the server's
 * payloads. Keys this library does not know are skipped.
 */
internal val json = Json { ignoreUnknownKeys = true }
