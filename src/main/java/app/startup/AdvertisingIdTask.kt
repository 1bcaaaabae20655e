/*
 * Startup task that starts an advertising-id fetch. If creating the provider or starting the fetch
 * throws, it reports a TaskFailure to the caller's callback instead of propagating the exception.
 */
package app.startup

import advertising.AdvertisingIdProvider
import android.content.Context
import app.support.LogLevel
import app.support.SdkLogger

class AdvertisingIdTask(private val context: Context) : ReferrerProvider {
    override val name: String = "AdvertisingIdTask"

    override fun setCallback(onComplete: (TaskResult) -> Unit) {
        try {
            val provider = AdvertisingIdProvider(context)
            provider.fetchAdId(
                CallbackPair(onComplete, this),
            )
        } catch (ex: Exception) {
            SdkLogger.log(LogLevel.ERROR, "Exception occurred during Advertising Id execution: ${ex.message}", "AdvertisingIdTask", "advertisingId-execute")
            // Only Exception is caught here, so an Error thrown during setup reaches the caller.
            onComplete.invoke(TaskFailure(taskName = name, message = "Exception during Advertising Id execution.", error = ex))
        }
    }
}
