/*
 * Holds one personalized ticket belonging to a user, mapped to PascalCase JSON keys and converted
 * both ways through the shared jsonTicketingParser. The three date fields are read and written
 * with the ISO 8601 serializer. UserId is the only field without a default, so it must be present
 * in any input.
 */
package net.belteria.ticketing.data.personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.jsonTicketingParser

/**
 * When a key is absent from the input, its field gets the constructor default: empty string for
 * most text, 1 for usage, an empty property list, and null for the ids, ticketClass and dates.
 */
@Serializable
public data class PersonalizationTicket(
    @SerialName("Id")
    public val id: Long? = null,
    @SerialName("UserId")
    public val userId: Long,
    @SerialName("TicketEntitlementId")
    public val ticketEntitlementId: Long? = null,
    @SerialName("Name")
    public val name: String? = "",
    @SerialName("Key")
    public val key: String? = "",
    @SerialName("PriceLevel")
    public val priceLevel: String? = "",
    @SerialName("AreaNumber")
    public val areaNumber: String? = "",
    @SerialName("ZoneName")
    public val zoneName: String? = "",
    @SerialName("ZoneKey")
    public val zoneKey: String? = "",
    @SerialName("Created")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    public val created: DateTime? = null,
    @SerialName("ValidUntil")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    public val validUntil: DateTime? = null,
    @SerialName("ValidFrom")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    public val validFrom: DateTime? = null,
    @SerialName("Tariff")
    public val tariff: String? = "",
    @SerialName("Usage")
    public val usage: Int? = 1,
    @SerialName("TicketClass")
    public val ticketClass: String? = null,
    @SerialName("TicketProperty")
    public val ticketProperties: List<TicketProperty> = emptyList()
) {
    public fun toJson(): String {
        // Whether fields still holding their defaults appear in the output depends on the parser's
        // encodeDefaults setting.
        return jsonTicketingParser.encodeToString(
            PersonalizationTicket.serializer(), this
        )
    }

    public companion object {
        public fun fromJson(str: String): PersonalizationTicket? {
            return try {
                jsonTicketingParser.decodeFromString(
                    PersonalizationTicket.serializer(), str
                )
            } catch (e: Throwable) {
                // Every failure becomes null, whether the JSON is malformed, UserId is missing or
                // a date does not parse, so callers cannot tell these cases apart.
                null
            }
        }
    }
}
