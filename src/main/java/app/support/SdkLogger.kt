/*
 * Writes to logcat under one tag, gated by enabled, and offers a variant that also forwards the
 * message with class and method names to ExceptionReporter.
 */
package app.support

import android.util.Log
import exceptions.ExceptionReporter
import app.support.LogLevel.DEBUG
import app.support.LogLevel.ERROR
import app.support.LogLevel.INFO
import app.support.LogLevel.VERBOSE
import app.support.LogLevel.WARN

internal object SdkLogger {
    private const val TAG = "IndixitalSDK"

    var enabled: Boolean = false

    fun log(level: LogLevel, errorMessage: String, className: String, methodName: String) {
        try {
            // Pass log to ExceptionReporter
            ExceptionReporter.log(errorMessage, className, methodName)

        } catch (e: Exception) {
            // Log any exceptions
            log(ERROR, "Exception occurred while sending log to server: ${e.message}")
        }
        // The logcat line is prefixed as Class#method, for example "AESCipher#decrypt - Decryption
        // failed: ...".
        val fullMessage = "$className#$methodName - $errorMessage"
        log(level, fullMessage)
    }

    fun log(level: LogLevel, message: String) {
        if (!enabled) return

        when (level) {
            VERBOSE -> Log.v(TAG, message)
            DEBUG -> Log.d(TAG, message)
            INFO -> Log.i(TAG, message)
            WARN -> Log.w(TAG, message)
            ERROR -> Log.e(TAG, message)
        }
    }
}
