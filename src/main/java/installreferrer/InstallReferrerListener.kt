/*
 * Receives the outcome of connecting to the install referrer service and turns a successful
 * connection into stored, reported InstallReferrerData. A setup code other than OK reports a
 * failure through ReferrerManager.notifyFailure. OK hands control to processReferrerData, which
 * builds the data and writes it to ServiceRegistry under its lock. It then reports success as a
 * map and, on first launch, passes the referrer on for deferred deep link handling. Every path
 * through setup ends with one call to disconnect.
 */
package installreferrer

import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import app.startup.InstallReferrerListener as ReferrerCallback
import app.support.LogLevel
import app.support.PrefsStore
import app.support.SdkLogger
import app.telemetry.ServiceRegistry

/**
 * Handles one referrer connection: once setup is OK, it reads the referrer, stores it in
 * ServiceRegistry, reports to resultCallback, then ends the connection; any other setup result
 * reports a failure and ends it too. isFirstLaunch goes into the data and decides whether
 * deferred deep links run.
 */
internal class InstallReferrerListener(
    private val referrerClient: InstallReferrerClient,
    private val resultCallback: ReferrerCallback,
    private val isFirstLaunch: Boolean,
    private val prefs: PrefsStore
) : InstallReferrerStateListener {

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        if (SdkLogger.enabled) Log.d("TrackerKit", "Referrer setup finished with response code: $responseCode")

        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK ->
                processReferrerData()

            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE ->
                ReferrerManager.notifyFailure(resultCallback, "Referrer service unavailable")

            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED ->
                ReferrerManager.notifyFailure(resultCallback, "Install Referrer not supported")

            else -> ReferrerManager.notifyFailure(resultCallback, "Unknown referrer response: $responseCode")
        }
        // OK is excluded because processReferrerData ends the connection in its own finally block,
        // so each setup ends the connection exactly once.
        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) disconnect()
    }

    /**
     * Processes referrer data and notifies via [resultCallback].
     */
    private fun processReferrerData() {
        try {
            // The fetch has its own catch, so a failure here is reported with a message distinct
            // from the outer catch's; the finally block still disconnects after this return.
            val response = try {
                referrerClient.getInstallReferrer()
            } catch (e: Exception) {
                SdkLogger.log(LogLevel.ERROR, "Failed to get InstallReferrer response: ${e.message}", "ReferrerManager", "processReferrerData-response")
                ReferrerManager.notifyFailure(resultCallback, "Referrer client fetch failed. error: ${e.message}")
                return
            }

            if (response == null) {
                if (SdkLogger.enabled) Log.d("TrackerKit", "InstallReferrer response is null")
                ReferrerManager.notifyFailure(resultCallback, "InstallReferrer response is null")
                return
            }

            // A null or blank referrer is replaced by a fixed organic value, which is then used as
            // the stored referrer, as input to isOrganic and for deep link handling.
            val installReferrer =
                response.installReferrer?.takeIf { it.isNotBlank() } ?: "utm_medium=organic"

            val installReferrerData = try {
                // Timestamps that are zero or negative are stored as 0, so a click time of -1
                // becomes 0; a missing install version becomes the text "0".
                InstallReferrerData(
                    installReferrer = installReferrer,
                    clickTimeSeconds = response.referrerClickTimestampSeconds.takeIf { it > 0 } ?: 0,
                    installTimeSeconds = response.installBeginTimestampSeconds.takeIf { it > 0 } ?: 0,
                    installVersion = response.installVersion ?: "0",
                    isPlayInstant = response.googlePlayInstantParam,
                    serverInstallTimeSeconds = response.installBeginTimestampServerSeconds.takeIf { it > 0 } ?: 0,
                    serverClickTimeSeconds = response.referrerClickTimestampServerSeconds.takeIf { it > 0 } ?: 0,
                    isFirstLaunch = isFirstLaunch,
                    installSource = if (ReferrerManager.isOrganic(installReferrer)) "organic" else "non-organic"
                )
            } catch (e: Exception) {
                SdkLogger.log(LogLevel.ERROR, "Failed to prepare InstallReferrerData: ${e.message}", "ReferrerManager", "processReferrerData-installData")
                ReferrerManager.notifyFailure(resultCallback, "InstallReferrerData preparation failed: ${e.message}")
                return
            }

            // The registry write is guarded by ServiceRegistry.lock, as the advertising id fetch
            // also does for appMetaData.
            synchronized(ServiceRegistry.lock) {
                ServiceRegistry.installReferrerData = installReferrerData
            }
            if (SdkLogger.enabled) Log.d("TrackerKit", "Referrer data processed and stored successfully")
            // Success is reported before deep link handling, so an exception thrown there reaches
            // the outer catch and also reports a failure after this success.
            ReferrerManager.notifySuccess(resultCallback, installReferrerData.toMap())

            // Deferred deep link handling, only on first launch.
            if (isFirstLaunch) {
                ReferrerManager.handleDeferredDeepLink(installReferrer, prefs)
            }
        } catch (e: Exception) {
            // Catches whatever escapes the nested catches, including exceptions from
            // ReferrerManager calls; the finally block still disconnects.
            SdkLogger.log(LogLevel.ERROR, "Unexpected error while processing referrer: ${e.message}", "ReferrerManager", "processReferrerData")
            ReferrerManager.notifyFailure(resultCallback, "Referrer processing error: ${e.message}")
        } finally {
            // Always disconnect to free resources
            disconnect()
        }
    }


    /**
     * Only logs; no reconnect is attempted and nothing is reported to resultCallback.
     */
    override fun onInstallReferrerServiceDisconnected() {
        if (SdkLogger.enabled) Log.d("TrackerKit", "Referrer service disconnected. consider retrying later.")
    }

    /**
     * Failures from endConnection are logged and swallowed, so cleanup in the finally block or
     * after setup never throws.
     */
    private fun disconnect() {
        runCatching { referrerClient.endConnection() }
            .onFailure {
                if (SdkLogger.enabled) Log.e("TrackerKit", "Referrer client disconnection failed: ${it.message}", null)
            }
    }
}
