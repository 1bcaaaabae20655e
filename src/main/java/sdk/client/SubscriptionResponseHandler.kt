/*
 * Turns the server's reply to a subscription request into the caller's callback. It also sets or
 * clears the persisted "hasUserSubscribed" flag, which SubscriberManager checks before it sends.
 */
package sdk.client

import android.util.Log
import app.support.PrefsStore
import app.support.SdkLogger
import callbacks.Failure
import callbacks.ResultCallback
import callbacks.Success

internal class SubscriptionResponseHandler(
    private val preferences: PrefsStore,
    private val onComplete: (success: Boolean, response: String) -> Unit,
    private val payload: String
) : ResultCallback {
    override fun onSuccess(response: Success) {
        if (SdkLogger.enabled) {
            Log.d("IndixitalSDK", "Subscription successful. Payload accepted by server.")
        }
        // The flag is set before the callback runs, so a subscribe call made from inside the
        // callback already skips the request.
        preferences.setBoolean("hasUserSubscribed", true)
        onComplete(true, payload)
    }

    override fun onFailure(error: Failure) {
        if (SdkLogger.enabled) {
            Log.d(
                "IndixitalSDK",
                "Subscription request failed. Error code: null, message: ${error.exception.message}."
            )
        }
        // Clearing the flag on failure makes the next subscribe call send the request again.
        preferences.setBoolean("hasUserSubscribed", false)
        onComplete(false, error.exception.message ?: "Subscription request failed.")
    }
}
