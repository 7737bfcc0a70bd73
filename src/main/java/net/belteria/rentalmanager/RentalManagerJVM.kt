package net.belteria.rentalmanager

import java.io.File
import net.belteria.common.logger.Logging
import net.belteria.rentalmanager.api.Backend

/**
 * Builds a RentalManager for the JVM and Android: the backend chain from the configuration, with
 * the application context for the UID storage, the User-Agent and the log files.
 */
object RentalManagerJVM {
    fun RentalManager(context: android.content.Context, configuration: RentalManager.Configuration): RentalManager {
        if (configuration.enableLogging) Logging.enable(File(context.filesDir, "rental_logs"))
        val backend = Backend.createFromConfiguration(configuration, context)
        return RentalManagerImpl(backend, context)
    }
}
