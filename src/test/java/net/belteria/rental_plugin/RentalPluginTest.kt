package net.belteria.rental_plugin

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.rental.RentalServer

/** Each channel call through RentalPlugin.onMethodCall against the stand-in rental server. */
@RunWith(RobolectricTestRunner::class)
class RentalPluginTest {
    private val server = RentalServer(0)
    private lateinit var flutter: PluginHost

    @Before
    fun setUp() {
        server.start()
        flutter = PluginHost(RuntimeEnvironment.getApplication())
        assertEquals(null, flutter.call("init", """{"baseUrl":"${server.url()}"}"""))
        assertEquals(null, flutter.call("setToken", "token-1"))
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun providers() {
        assertTrue(flutter.call("rentalProviders").toString().contains(""""id":"citybike","name":"City Bikes""""))
        assertEquals("""{"value":[]}""", flutter.call("userRentalProviders"))
        assertEquals("""{"value":{}}""", flutter.call("register", """{"providerId":"citybike"}"""))
        assertTrue(flutter.call("userRentalProviders").toString().startsWith("""{"value":[{"id":"citybike""""))
        assertEquals("""{"value":{}}""", flutter.call("unregister", """{"providerId":"citybike"}"""))
        assertEquals("""{"value":[]}""", flutter.call("userRentalProviders"))
    }
}
