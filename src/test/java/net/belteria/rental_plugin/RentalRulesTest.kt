/*
 * Starts a RentalServer for each test and builds one or more plug-in hosts on it, each with its
 * own init options and token, to show rules that appear only across calls or across hosts. Hosts
 * made by plugin() share the server and the application context. A change made through one host is
 * therefore on the server when another asks. A value stored for a token by one host can also be
 * read by a later host with the same token.
 */
package net.belteria.rental_plugin

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.rental.RentalServer

/** The rules the channel calls rest on: authorization, caching, and the UID card per token. */
@RunWith(RobolectricTestRunner::class)
class RentalRulesTest {
    private val server = RentalServer(0)
    /**
     * Error replies compared verbatim, so their key order and spacing must match the plug-in's
     * output exactly.
     */
    private val unauthorized = """{"error":{"code":401,"message":"unauthorized"}}"""
    private val noUid = """{"error":{"code":1001,"message":"uid card not set"}}"""
    private val rentals = """{"providerIds":null,"maxNumber":5,"index":0}"""

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.stop()

    /**
     * options is spliced into the init JSON right after baseUrl, so it has to start with a comma,
     * as in ","enableLogging":true"; an empty string sends only the URL.
     */
    private fun plugin(token: String, options: String = "") = PluginHost(RuntimeEnvironment.getApplication()).apply {
        call("init", """{"baseUrl":"${server.url()}"$options}""")
        call("setToken", token)
    }

    @Test
    fun blankTokenIsRefusedBeforeTheServerButProvidersPass() {
        // A token of spaces counts as missing: the calls that need one fail with 401 and are
        // logged, while rentalProviders still answers.
        val flutter = plugin("   ", ""","enableLogging":true""")
        assertEquals(unauthorized, flutter.call("userRentalProviders"))
        assertEquals(unauthorized, flutter.call("register", """{"providerId":"citybike"}"""))
        val log = File((flutter.call("getLogFilePaths") as List<*>).single().toString()).readText()
        assertTrue(log.contains("userRentalProviders: unauthorized, token is missing"))
        assertTrue(log.contains("register: unauthorized, token is missing"))
        assertEquals("\"escooter\"", PluginHost.at(flutter.call("rentalProviders"), "value", 1, "id").toString())
    }

    @Test
    fun aRequestThatCannotBeReadIsAnsweredWithAnError() {
        val reply = plugin("token-1").call("activeRentals", "not json").toString()
        // Input that is not JSON is answered through Result.error, which PluginHost shows as
        // "(error code)"; the code here names an exception.
        assertTrue(reply, reply.startsWith("(error ") && reply.contains("Exception"))
    }

    @Test
    fun activeRentalsAreCachedUntilForceReloadOrAChange() {
        val phone = plugin("token-1")
        // With caching off, this host reads the server each time, while phone and tablet keep the
        // first list they got.
        val uncached = plugin("token-1", ""","enableCaching":false""")
        val tablet = plugin("token-1")
        val none = """{"value":{"bookings":[]}}"""
        assertEquals(none, phone.call("activeRentals", rentals))
        assertEquals(none, uncached.call("activeRentals", rentals))
        val area = """{"id":"a","name":null}"""
        val order = PluginHost.at(tablet.call("createRentalOrder", """{"providerId":"escooter","operatingArea":$area,""" +
            """"isCanceled":false,"orderId":null,"paymentId":null,"payStatus":null,"payPalRequestId":null}"""), "value", "orderId")
        tablet.call("rent", """{"orderId":$order,"vehicleId":"S-1","vehicleType":2,"providerId":"escooter","operatingArea":$area,""" +
            """"reservationId":null,"location":null,"pricingId":null}""")
        // phone still answers from the empty list it cached before tablet rented, while uncached
        // already sees the rental.
        assertEquals(none, phone.call("activeRentals", rentals))
        assertEquals(order, PluginHost.at(uncached.call("activeRentals", rentals), "value", "bookings", 0, "id"))
        val reload = """{"providerIds":null,"maxNumber":5,"index":0,"forceReload":true}"""
        // forceReload reads the server despite the cached list.
        assertEquals(order, PluginHost.at(phone.call("activeRentals", reload), "value", "bookings", 0, "id"))
        // A change made through this plug-in drops the cached list.
        phone.call("endRent", """{"providerId":"escooter","orderId":$order,"operatingArea":null,"location":null,"externalRentalId":null}""")
        assertEquals(none, phone.call("activeRentals", rentals))
    }

    @Test
    fun uidIsStoredOnlyAfterEverySelectedProviderAcceptedIt() {
        val flutter = plugin("token-1")
        // escooter takes no UID cards, so nothing is sent and the UID is kept as it is.
        flutter.call("register", """{"providerId":"escooter"}""")
        // With only escooter registered, setUid succeeds and stores the text as given, even though
        // it is not hex.
        assertEquals("""{"value":{}}""", flutter.call("setUid", "not-hex"))
        assertEquals("""{"value":"not-hex"}""", flutter.call("getUid"))
        flutter.call("register", """{"providerId":"citybike"}""")
        // Once citybike is registered, the card is refused, and the UID stays "not-hex", so
        // nothing is stored unless each registered provider accepted it.
        assertEquals("""{"error":{"code":400,"message":"invalid uid card"}}""", flutter.call("setUid", "also-not-hex"))
        assertEquals("""{"value":"not-hex"}""", flutter.call("getUid"))
    }

    @Test
    fun uidIsKeptPerTokenAcrossRestarts() {
        val flutter = plugin("token-1")
        // A token with no UID yet is answered with error 1001.
        assertEquals(noUid, flutter.call("getUid"))
        flutter.call("setUid", "04A1B2C3D4")
        flutter.call("setToken", "token-2")
        assertEquals(noUid, flutter.call("getUid"))
        // A new host with token-1, as after a restart, gets back the UID set under that token,
        // while token-2 saw none.
        assertEquals("""{"value":"04A1B2C3D4"}""", plugin("token-1").call("getUid"))
    }
}
