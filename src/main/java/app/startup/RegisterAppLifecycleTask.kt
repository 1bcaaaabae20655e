/*
 * Startup task that registers an AppLifecycleTracker for activity lifecycle callbacks on the
 * Application. It reports success or failure through onComplete before setCallback returns.
 */
package app.startup

import android.app.Application
import android.content.Context
import app.support.AppLifecycleTracker
import app.support.LogLevel
import app.support.SdkLogger

class RegisterAppLifecycleTask(private val context: Context) : ReferrerProvider {

    override val name: String = "RegisterAppLifecycle"

    override fun setCallback(onComplete: (TaskResult) -> Unit) {
        try {
            // Uses the context itself if it is an Application, otherwise its applicationContext.
            // If neither is one, the exception is caught below and becomes a TaskFailure.
            val application = context as? Application ?: context.applicationContext as? Application
            ?: throw IllegalArgumentException("Context must be an Application context")

            application.registerActivityLifecycleCallbacks(
                AppLifecycleTracker(this.context)
            )

            onComplete(
                TaskSuccess(
                    name, "Activity lifecycle callbacks registered successfully",
                ),
            )
        } catch (e: Throwable) {
            SdkLogger.log(LogLevel.ERROR, "Exception occurred while registering activity lifecycle callbacks: ${e.message}", "RegisterAppLifecycle", "registerLifecycleTask-execute")
            // The error field is null here, so the exception appears only as text in the message.
            onComplete(
                TaskFailure(
                    taskName = name,
                    message = "Error registering activity lifecycle callbacks: $e",
                    error = null,
                ),
            )
        }
    }
}
