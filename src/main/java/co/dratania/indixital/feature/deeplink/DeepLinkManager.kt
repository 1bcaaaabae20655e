/*
 * Turns an incoming deep link URI into a DeepLinkResult and hands it to one registered listener,
 * buffering it if no listener exists yet. handleDeepLinkSource is the entry point: a null URI
 * yields NOT_FOUND, otherwise processDeepLinkUri reads the URI parts and query parameters and
 * passes the result on to notifyListener. notifyListener either delivers the result or parks it in
 * pendingResult, and setDeepLinkListener replays that parked result once when a listener is
 * registered. Only the latest undelivered result is kept, because each new one overwrites
 * pendingResult.
 */
package co.dratania.indixital.feature.deeplink

import android.net.Uri
import android.util.Log
import app.support.LogLevel
import app.support.SdkLogger

object DeepLinkManager {
    /**
     * Holds at most one undelivered result; a later notifyListener call made without a listener
     * replaces it, and it is cleared after delivery.
     */
    internal var pendingResult: DeepLinkResult? = null
    private var listener: DeepLinkListener? = null


    /**
     * Registering replaces any earlier listener, and a result that arrived before registration is
     * delivered to the new callback synchronously. If the callback throws, the error is only
     * logged and pendingResult is not cleared, so the same result stays buffered for the next
     * registration.
     */
    fun setDeepLinkListener(callback: DeepLinkListener) {
        try {
            listener = callback
            if (pendingResult != null) {
                if (SdkLogger.enabled) {
                    Log.d("IndixitalSDK", "Notifying DeepLink listener immediately.")
                }
                callback.onDeepLinking(pendingResult!!)
                pendingResult = null
            } else {
                if (SdkLogger.enabled) {
                    Log.d("IndixitalSDK", "DeepLink listener registered successfully.")
                }
            }
        } catch (e: Throwable) {
            SdkLogger.log(
                LogLevel.ERROR,
                "Error setting DeepLink listener: ${e.message}",
                "DeepLinkManager",
                "setDeepLinkListener"
            )
        }
    }

    internal fun handleDeepLinkSource(
        uri: Uri?,
        fromInstallReferrer: Boolean,
        source: String
    ) {
        if (SdkLogger.enabled) {
            Log.d("IndixitalSDK", "handleDeepLinkSource() called from $source deeplink with uri: $uri")
        }

        // A missing URI still produces a result, so the listener learns that no link was found
        // rather than getting nothing.
        if (uri == null) {
            if (SdkLogger.enabled) {
                Log.d("IndixitalSDK", "$source deeplink URI is null or missing.")
            }
            notifyListener(DeepLinkResult(status = DeepLinkResult.Status.NOT_FOUND))
            return
        }

        // A failure escaping processDeepLinkUri is turned into an ERROR result with UNEXPECTED, so
        // the listener is still told about the failed link.
        try {
            processDeepLinkUri(uri, fromInstallReferrer)
        } catch (e: Throwable) {
            SdkLogger.log(
                LogLevel.ERROR,
                "Error processing $source DeepLink: ${e.message}",
                "DeepLinkManager",
                "handleDeepLinkSource"
            )
            notifyListener(
                DeepLinkResult(
                    status = DeepLinkResult.Status.ERROR,
                    error = DeepLinkResult.Error.UNEXPECTED
                )
            )
        }
    }

    /**
     * With no listener, the result is stored for setDeepLinkListener to replay. Otherwise it is
     * delivered and the buffer is cleared, even when the listener throws.
     */
    internal fun notifyListener(result: DeepLinkResult) {
        if (listener == null) {
            pendingResult = result
            if (SdkLogger.enabled) {
                Log.d("IndixitalSDK", "No DeepLink listener registered. Storing result for later use.")
            }
        } else {
            // Keep exceptions thrown by the listener from propagating
            try {
                listener?.onDeepLinking(result)
            } catch (e: Throwable) {
                SdkLogger.log(
                    LogLevel.ERROR,
                    "Error notifying DeepLink listener: ${e.message}",
                    "DeepLinkManager",
                    "safelyNotifyListener"
                )
            }
            pendingResult = null
        }
    }

    internal fun processDeepLinkUri(uri: Uri, fromInstallReferrer: Boolean) {
        val deepLinkResult = try {
            DeepLinkResult(
                status = DeepLinkResult.Status.FOUND,
                deepLink = DeepLinkResult.DeepLink(
                    link = uri.toString(),
                    scheme = uri.scheme,
                    host = uri.host,
                    path = uri.path,
                    deepLinkValue = uri.getQueryParameter("deeplink"),
                    isDeferred = uri.getQueryParameter("is_deferred") == "true"
                ),
                pid = uri.getQueryParameter("pid"),
                clickId = uri.getQueryParameter("clickid")
            )
        } catch (e: Throwable) {
            SdkLogger.log(
                LogLevel.ERROR,
                "Error parsing DeepLink URI: ${e.message}",
                "DeepLinkManager",
                "processDeepLinkUri"
            )
            DeepLinkResult(
                status = DeepLinkResult.Status.ERROR,
                error = DeepLinkResult.Error.UNEXPECTED
            )
        }

        // fromInstallReferrer only chooses this log label and is not stored in the result.
        if (SdkLogger.enabled) {
            Log.d("IndixitalSDK", "DeepLink parsed from ${if (fromInstallReferrer) "InstallReferrer" else "Intent"}: ${deepLinkResult.toJson()}")
        }
        notifyListener(deepLinkResult)
    }


}
