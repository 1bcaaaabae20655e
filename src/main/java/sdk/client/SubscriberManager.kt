/*
 * Sends a one-time "install" subscription event built from data held in ServiceRegistry. A
 * preference flag records whether the server has accepted the event before. When the flag is set,
 * no request is sent, but the caller still gets a freshly built payload.
 * SubscriptionResponseHandler updates the flag from the server's reply, and this object clears it
 * when an exception is thrown locally.
 */
package sdk.client

import android.content.Context
import android.util.Log
import app.support.EndpointUrls
import app.support.LogLevel
import app.support.PrefsStore
import app.support.SdkLogger
import app.support.SdkUtils
import app.telemetry.ServiceRegistry
import callbacks.HttpMethod
import callbacks.NetworkRequest
import client.NetworkClient
import org.json.JSONObject

object SubscriberManager {
    fun subscribe(
        context: Context,
        onResult: (success: Boolean, response: String) -> Unit
    ) {
        // The application context is used so that holding the preferences does not keep the
        // caller's context alive.
        val preferences = PrefsStore.provider.getPreferences(context.applicationContext)
        try {
            // Defaults to false, so a fresh install always attempts the request.
            if (preferences.sharedPreferences.getBoolean("hasUserSubscribed", false)) {
                if (SdkLogger.enabled) {
                    Log.d("IndixitalSDK", "Skipping subscription request: User already subscribed.")
                }
                // Reports success even when buildPayload returns "" because the pid is now
                // missing.
                onResult(true, buildPayload(context))
                return
            }

            val payload = buildPayload(context)
            // An empty string is the signal from buildPayload for both a missing pid and a build
            // error.
            if (payload.isNotEmpty()) {
                val request = NetworkRequest(
                    url = EndpointUrls.eventsUrl.value,
                    method = HttpMethod.POST,
                    headers = SdkUtils.getRequestHeaders(),
                    body = payload
                )

                if (SdkLogger.enabled) {
                    Log.d("IndixitalSDK", "Initiating subscription request with payload: $payload")
                }
                // The handler gets the preferences so it can set the flag from the server's reply,
                // and it gets the payload so it can echo it on success.
                NetworkClient.send(request, SubscriptionResponseHandler(preferences, onResult, payload))
            } else {
                if (SdkLogger.enabled) {
                    Log.d("IndixitalSDK", "Subscription request aborted: Empty subscription payload.")
                }
                onResult(false, "Invalid payload")
            }
        } catch (e: Exception) {
            SdkLogger.log(
                LogLevel.ERROR,
                "Unexpected exception occurred while sending the subscription payload: ${e.message}",
                "SubscriberManager",
                "sendSubscription"
            )
            // An exception clears the flag, so the next call tries again.
            preferences.setBoolean("hasUserSubscribed", false)
            onResult(false, e.toString())
        }
    }

    /**
     * Returns the JSON text, or "" when there is no pid or when building throws.
     */
    private fun buildPayload(context: Context): String {
        try {
            val pid = ServiceRegistry.appProcess?.pid
            // isNullOrBlank covers both a registry with no appProcess and a handshake that stored
            // a blank pid.
            if (pid.isNullOrBlank()) {
                if (SdkLogger.enabled) {
                    Log.d("IndixitalSDK", "Subscription aborted: Missing pid in handshake payload.")
                }
                return ""
            }

            val payload = JSONObject().apply {
                put("pid", pid)
                // JSONObject.put with a null value removes the key, so any section whose source in
                // the registry is null is left out of the payload. This applies to app_info,
                // device_info and referrer_data.
                put("app_id", ServiceRegistry.appProcess?.appId)
                put("android_id", SdkUtils.getAndroidId(context))
                put("app_info", ServiceRegistry.appMetaData?.let { appInfo ->
                    JSONObject().apply {
                        put("app_name", appInfo.appName)
                        put("package_name", appInfo.packageName)
                        put("app_version", appInfo.appVersion)
                        put("version_code", appInfo.versionCode)
                        put("sdk_version", "1.0.0")
                        put("advertising_id", appInfo.advertisingId)
                    }
                })
                put("device_info", ServiceRegistry.deviceDetails?.toJson())
                put("referrer_data", ServiceRegistry.installReferrerData?.toJson())
                put("event_data", JSONObject().apply {
                    put("event_name", "install")
                    // These two keys are put with null and so never appear in the event object.
                    put("data", null)
                    put("retry_count", null)
                })
                // The send time is in epoch milliseconds, with 0 used if reading the clock throws.
                put("receive_request", runCatching { System.currentTimeMillis() }.getOrElse { 0L })
            }

            return payload.toString()
        } catch (e: Exception) {
            SdkLogger.log(
                LogLevel.ERROR,
                "Failed to prepare subscription payload due to an unexpected error: ${e.message}",
                "SubscriberManager",
                "buildSubscriptionPayload"
            )
            return ""
        }
    }
}
