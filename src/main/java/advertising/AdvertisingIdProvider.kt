package advertising

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.startup.CallbackPair
import app.startup.TaskFailure
import app.startup.TaskSuccess
import app.support.LogLevel
import app.support.SdkLogger
import app.support.SdkUtils
import app.telemetry.AppInfoCollector
import app.telemetry.ServiceRegistry

/**
 * A class to fetch the device's Advertising ID and its ad tracking status asynchronously.
 */
class AdvertisingIdProvider(private val context: Context) {
    /**
     * One thread for the one fetch; it is shut down once the fetch is queued, so the thread ends
     * when the fetch does.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Fetches the advertising Id and associated app metadata.
     *
     * @param callback Callback to receive success or failure result of the operation.
     */
    fun fetchAdId(callback: CallbackPair) {
        // Check availability on the calling thread
        try {
            // The usability check runs on the caller's thread; if it throws, failure is reported
            // here and nothing is queued.
            if (!SdkUtils.isAdvertisingIdClientUsable(context)) {
                val fallbackId = "00000000-0000-0000-0000-000000000000"

                // Fallback: the advertising id client can't be used
                val adInfo = AdvertisingIdInfo(fallbackId, false)

                if (SdkLogger.enabled) Log.w("TrackerKit", "AdvertisingIdClient not available. Returning fallback ID.")

                val metaData = AppInfoCollector.buildAppInfo(context, adInfo)
                // Locks on ServiceRegistry, as the referrer listener does for its own writes.
                synchronized(ServiceRegistry.lock) {
                    ServiceRegistry.appMetaData = metaData
                }
                if (SdkLogger.enabled) Log.d("TrackerKit", "App meta data stored successfully")

                callback.onResult(TaskSuccess(
                    "AdvertisingIdTask",
                    "Advertising Id fetched successfully. AdId is: $fallbackId"
                ))
                return
            }
        } catch (e: Exception) {
            // This catch covers only the check and fallback path; queued work reports its own
            // errors.
            SdkLogger.log(LogLevel.ERROR, "Failed to check AdvertisingIdClient availability: ${e.message}", "AdvertisingIdProvider", "fetchAdId-libsCheck")
            callback.onResult(
                TaskFailure(
                    "AdvertisingIdTask",
                    "Failed to fetch Advertising Id",
                    e
                )
            )
            return
        }

        // Run the potentially blocking call on a background thread
        executor.execute { fetchAdIdOnExecutor(callback) }
        executor.shutdown()
    }

    /**
     * Performs the actual ad id fetch on the background executor thread.
     * This method assumes AdvertisingIdClient is available (synchronous getAdvertisingIdInfo is safe here).
     */
    private fun fetchAdIdOnExecutor(callback: CallbackPair) {
        try {
            // getAdvertisingIdInfo blocks, so it is reached only through the executor.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)

            // Extract and sanitize advertising ID
            val id: String = adInfo.id ?: "00000000-0000-0000-0000-000000000000"

            val adIdInfo = AdvertisingIdInfo(id, adInfo.isLimitAdTrackingEnabled)

            if (SdkLogger.enabled) Log.d("TrackerKit", "Initializing and storing app metadata using the Advertising Id.")

            val metaData = AppInfoCollector.buildAppInfo(context, adIdInfo)
            synchronized(ServiceRegistry.lock) {
                ServiceRegistry.appMetaData = metaData
            }
            if (SdkLogger.enabled) Log.d("TrackerKit", "App meta data stored successfully")

            callback.onResult(
                TaskSuccess(
                    "AdvertisingIdTask",
                    "Advertising Id fetched successfully. AdId is: $id"
                )
            )
        } catch (e: Throwable) {
            SdkLogger.log(LogLevel.ERROR, "Failed to fetch Advertising ID: ${e.message}", "AdvertisingIdProvider", "fetchAdId")
            callback.onResult(
                TaskFailure(
                    "AdvertisingIdTask",
                    "Failed to fetch Advertising Id",
                    e
                )
            )
        }
    }
}
