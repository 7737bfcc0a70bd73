/*
 * Fixed list of ticketing failures, each pairing a numeric code with an optional message;
 * TicketingError.fromErrorCode copies both into an error under the ticketing tag.
 */
package net.belteria.ticketing.error

/**
 * Codes run 1 to 28 in declaration order; entries without msg give errors with an empty message.
 */
enum class TicketingErrorCodes(val code: Int, val msg: String = "") {
    /**
     * fromThrowable falls back to this for unmatched throwables and for HTTP statuses outside
     * 400..599.
     */
    InternalError(1),
    NotValidStop(2),
    ProductCorrupted(3),
    NoTicketAvailableWithTheID(4),
    NotValidCombination(5),
    NotValidTariff(6, msg = "Not a valid tariff"),
    TicketDetailsNotAvailable(7),
    NotLoggedIn(8, "User not logged in"),
    NotEnoughCredit(9),
    ProductNotPurchasable(10, "This product is not purchasable"),
    NotMatchingProduct(11),
    NotDirectlyPurchasableProduct(12),
    StopIsNotMatchingThePriceLevel(13),
    AreaIsNotMatchingThePriceLevel(14),
    BackendNotConfigured(15, "ShopBackend not configured"),
    CheckForSubscriptionFailed(16),
    ProductNotPurchasableAtSelectedDateTime(17),
    /**
     * fromThrowable assigns this to JSON conversion and serialization failures.
     */
    InvalidResponse(18),
    MissingTicketEntitlement(19),
    NotAnActivationTicket(20, "The selected ticket is no ActivationTicket"),
    OutsideOfActivationInterval(21, "The ticket cannot be activated anymore. e.g. expired activation time"),
    TicketAlreadyActivated(22, "The ticket is already activated"),
    OfflineActivationNotPossible(23),
    TicketEntitlementMissingAtSelectedDateTime(24),
    TicketEntitlementDifferentFileTypes(25),
    NotLoggedOutForGuestOrder(26),
    NoDeviceIdAvailable(27),
    IncorrectDeviceDateTime(28)
}
