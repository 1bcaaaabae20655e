/*
 * Keeps the process Application for later SDK use; init stores it only when the context's
 * applicationContext is an Application, and otherwise only logs an error, leaving any earlier
 * value in place.
 */
package app.support

import android.app.Application
import android.content.Context
import app.support.LogLevel.DEBUG
import app.support.LogLevel.ERROR
import app.support.SdkLogger.log

internal object SdkContextManager {

    @Volatile
    var application: Application? = null
        /**
         * Only init can assign it, and it stays null until init succeeds.
         */
        private set

    fun init(context: Context) {
        try {
            val appContext = context.applicationContext
            if (appContext is Application) {
                application = appContext
                log(DEBUG, "SDKContextManager initialized with Application context.")
            } else {
                log(
                    ERROR,
                    "SDKContextManager.init() failed: context is not Application."
                )
            }
        } catch (e: Exception) {
            log(ERROR, "SDKContextManager.init() failed: $e")
        }
    }
}
