package net.belteria.rentalmanager

import net.belteria.rentalmanager.api.API
import org.junit.Assert.assertEquals
import org.junit.Test

/** The reply format of every channel call: RentalManager.Result.toJson. */
class ResultTest {
    @Test
    fun toJsonGivesValueNothingOrError() {
        assertEquals("""{"value":{"status":"active","type":1}}""", RentalManager.Result.success(API.State.Response("active", 1)).toJson())
        assertEquals("{}", RentalManager.Result.success<String?>(null).toJson())
        assertEquals("""{"error":{"code":401,"message":"unauthorized"}}""", RentalManager.Result.error<Unit>(Error.unauthorized).toJson())
    }
}
