/*
 * Holds a serializable yes/no first-class choice and exposes its initial and current values
 * through the untyped accessors of ProductOptionInternal, so generic option code can read and set
 * it.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class FirstClassProductOption(override val optionKey: String = "FirstClassProductOption",
                                   override val optionSubType: String = "",
                                   override val isVisible: Boolean = true,
                                   override val isFixed: Boolean = false,
                                   override val isOptional: Boolean = true,
                                   override var isEnabled: Boolean = true,
                                   val initialData:Boolean = false,
                                   var actualData:Boolean = false
): ProductOptionInternal {


    override val initialDataAny: Any
        get() = initialData

    override fun isProductOptionValid(): ProductOptionValidationResult {
        return super.isProductOptionValid()
    }

    /**
     * Setting casts the incoming value to Boolean, so a null or non-Boolean value throws rather
     * than being stored.
     */
    override var actualDataAny: Any?
        get() = actualData
        set(value) {
            actualData = value as Boolean
        }

    companion object {
        /**
         * Same string as optionKey's default.
         */
        const val key: String = "FirstClassProductOption"
    }
}
