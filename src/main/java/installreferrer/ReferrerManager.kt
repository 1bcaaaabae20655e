/*
 * Runs the install-referrer lookup and caches its last outcome so that a listener registered later
 * can still receive it. startReferrerFetch goes through initializeReferrerClient, which clears the
 * cache, reads the first-launch flag and starts the client connection with an
 * InstallReferrerListener. notifySuccess and notifyFailure record an outcome in the two pending
 * fields before they call the listener. dispatchCallback replays the cached outcome once, and
 * handleDeferredDeepLink turns a referrer into a deferred deep link.
 */
package installreferrer

import android.content.Context
import android.net.Uri
import android.util.Log
import app.startup.InstallReferrerListener
import app.support.LogLevel
import app.support.PrefsStore
import app.support.SdkLogger
import co.dratania.indixital.feature.deeplink.DeepLinkManager
import co.dratania.indixital.feature.referrer.ReferrerListener
import com.android.installreferrer.api.InstallReferrerClient
import java.net.URLDecoder
import java.util.Locale

object ReferrerManager {

    /**
     * After any notify call at most one of the two pending fields is non-null, because each notify
     * method clears the other field.
     */
    var pendingConversionData: Map<String, Any?>? = null
    var pendingFailureMessage: String? = null

    /**
     * Success takes precedence over failure; the finally block clears both fields even after the
     * early returns, so a cached outcome is delivered at most once.
     */
    fun dispatchCallback(listener: ReferrerListener) {
        try {
            pendingConversionData?.let { data ->
                listener.onConversionDataSuccess(data)
                return
            }
            pendingFailureMessage?.let { message ->
                listener.onConversionDataFail(message)
                return
            }
            if (SdkLogger.enabled) {
                Log.d("IndixitalSDK", "No install referrer callback data available to return!")
            }
        } catch (e: Exception) {
            SdkLogger.log(LogLevel.ERROR, "Referrer callback listener error: ${e.message}", "ReferrerManager", "setCallbackListener")
        } finally {
            pendingConversionData = null
            pendingFailureMessage = null
        }
    }

    fun startReferrerFetch(context: Context, referrerListener: InstallReferrerListener) {
        if (SdkLogger.enabled) {
            Log.d("IndixitalSDK", "startReferrerFetch() initiated")
        }
        
        // Failures that reach this catch are both logged and passed to the listener through
        // notifyFailure.
        try {
            initializeReferrerClient(context, referrerListener)
        } catch (e: Throwable) {
            SdkLogger.log(LogLevel.ERROR, "Referrer initialization failed: ${e.message}", "ReferrerManager", "startReferrerFetch")
            notifyFailure(referrerListener, "Referrer initialization failed: ${e.message}")
        }
    }

    fun initializeReferrerClient(
        context: Context,
        listener: InstallReferrerListener
    ) {
        try {
            // Clearing here keeps a previous run's result from being replayed while the new
            // connection is pending.
            pendingConversionData = null
            pendingFailureMessage = null
            val prefsStore: PrefsStore = PrefsStore.provider.getPreferences(context)
            // A missing key counts as a first launch; handleDeferredDeepLink later stores false.
            val isFirstLaunch:Boolean = prefsStore.sharedPreferences.getBoolean("isFirstLaunch", true)
            val referrerClient = InstallReferrerClient.newBuilder(context).build()
            referrerClient.startConnection(
                installreferrer.InstallReferrerListener(
                    referrerClient = referrerClient,
                    resultCallback = listener,
                    isFirstLaunch = isFirstLaunch,
                    prefs = prefsStore
                )
            )
        } catch (e: Throwable) {
            SdkLogger.log(LogLevel.ERROR, "Referrer initialization error: ${e.message}", "ReferrerManager", "initializeReferrerClient")
            notifyFailure(listener, "Referrer initialization failed: ${e.message}")
        }
    }

    /**
     * The result is cached before the listener runs, so dispatchCallback can still deliver it even
     * if the listener throws.
     */
    fun notifySuccess(listener: InstallReferrerListener, conversionData: Map<String, Any?>) {
        try {
            pendingConversionData = conversionData
            pendingFailureMessage = null
            listener.onConversionDataSuccess(conversionData)
        } catch (e: Exception) {
            val message = "Notify success callback failed. error: ${e.message}"
            if (SdkLogger.enabled) {
                Log.e("IndixitalSDK", message)
            }
        }
    }

    /**
     * A null listener still records the message for a later dispatchCallback.
     */
    fun notifyFailure(listener: ReferrerListener?, message: String) {
        try {
            pendingFailureMessage = message
            pendingConversionData = null
            listener?.onConversionDataFail(message)
        } catch (e: Exception) {
            val errorMessage = "Notify failure callback failed. error: ${e.message}"
            if (SdkLogger.enabled) {
                Log.e("IndixitalSDK", errorMessage)
            }
        }
    }

    /**
     * Decodes the referrer, lowercases it and returns true if any marker appears as a substring;
     * for example "utm_source%3Dgoogle-play" decodes to "utm_source=google-play" and matches.
     */
    fun isOrganic(referrer: String): Boolean {
        return try {
            val decoded = URLDecoder.decode(referrer, "UTF-8").lowercase(Locale.ROOT)
            listOf(
                "utm_medium=organic",
                "utm_source=google-play",
                "utm_source=google",
                "utm_medium=none",
                "utm_campaign=organic",
                "source=google-play",
                "campaign=organic"
            ).any { decoded.contains(it) }
        } catch (e: Exception) {
            val message = "Organic check failed. error: ${e.message}"
            if (SdkLogger.enabled) {
                Log.e("IndixitalSDK", message)
            }
            // A referrer that cannot be checked is treated as organic
            true
        }
    }

    /**
     * Appends the decoded referrer query to a fixed base URL flagged is_deferred=true and passes
     * the result to DeepLinkManager as an InstallReferrer source.
     */
    internal fun handleDeferredDeepLink(referrer: String, prefs: PrefsStore) {
        try {
            val decodedReferrer = URLDecoder.decode(referrer, "UTF-8")
            val deepLink: Uri = Uri.parse("https://example.com?is_deferred=true&$decodedReferrer")
            if (SdkLogger.enabled) {
                Log.d("IndixitalSDK", "Deferred deep link created: $deepLink")
            }
            DeepLinkManager.handleDeepLinkSource(deepLink, true, "InstallReferrer")
        } catch (e: Exception) {
            SdkLogger.log(LogLevel.ERROR, "Deferred deep link handling failed: ${e.message}", "ReferrerManager", "handleDeferredDeepLink")
        } finally {
            // This runs in finally, so the first-launch flag is cleared even when decoding or
            // handling fails.
            prefs.setBoolean("isFirstLaunch", false)
        }
    }
}
