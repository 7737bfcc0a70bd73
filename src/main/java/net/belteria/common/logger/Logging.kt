package net.belteria.common.logger

import android.util.Log
import java.io.File
import java.time.OffsetDateTime

/**
 * Named loggers. Messages go to the platform log; once a folder is given with [enable], they are
 * also appended to a log file there, whose path [getLogFilePaths] returns.
 */
object Logging {
    @Volatile
    private var logFile: File? = null

    class Logger internal constructor(private val name: String) {
        fun debug(message: () -> Any?) = write(Log.DEBUG, "DEBUG", message)

        fun error(message: () -> Any?) = write(Log.ERROR, "ERROR", message)

        private fun write(priority: Int, level: String, message: () -> Any?) {
            val text = message().toString()
            Log.println(priority, name, text)
            logFile?.let { file ->
                synchronized(Logging) {
                    file.parentFile?.mkdirs()
                    file.appendText("${OffsetDateTime.now()} $level $name: $text\n")
                }
            }
        }
    }

    fun logger(name: String) = Logger(name)

    /** Starts writing to "rental.log" in the given folder, which is created if missing. */
    fun enable(folder: File) {
        folder.mkdirs()
        logFile = File(folder, "rental.log")
    }

    fun getLogFilePaths(): List<String> = listOfNotNull(logFile?.takeIf { it.exists() }?.absolutePath)
}
