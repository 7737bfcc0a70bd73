/*
 * Holds passenger data for a product option: a fixed initial list, a replaceable actual list, a
 * latest allowed birth date, a passenger count and attributes. It exposes both lists through
 * untyped properties, so shared option code can read and set them without knowing the element
 * type.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

@Serializable
data class PassengerInfoProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = true,
    override var isEnabled: Boolean = true,
    val initialData: List<Passenger>? = null,
    var actualData: List<Passenger>? = null,
    // Defaults to today's date six years ago
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val latestBirthDate: DateTime? =
        DateTime(year = DateTime().year - 6, month = DateTime().month, day = DateTime().day),
    val numberOfPassengers: Int = 1,
    val attributes: List<String>? = null
) : ProductOptionInternal {
    companion object {
        /**
         * The default optionKey, so instances built without arguments identify as this option.
         */
        const val key = "PassengerInfo"
    }

    override var actualDataAny: Any?
        get() = actualData
        set(value) {
            // A null value clears the list and any List replaces it.
            when (value) {
                null -> actualData = null
                is List<*> -> actualData = value as List<Passenger>
                else -> {
                    // Any other value is only logged, and actualData keeps its previous contents.
                    logger.error { "Unexpected actualdata $value" }
                }
            }
        }
    /**
     * Read-only, since initialData is a val.
     */
    override val initialDataAny: Any?
        get() = initialData
}
