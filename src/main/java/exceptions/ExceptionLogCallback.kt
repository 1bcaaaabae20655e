package exceptions

import android.util.Log
import app.support.SdkLogger
import callbacks.Failure
import callbacks.ResultCallback
import callbacks.Success

/**
 * Handles the result of uploading an exception log. It only writes to logcat when logging is
 * enabled and never retries.
 */
internal class ExceptionLogCallback : ResultCallback {
    /**
     * Callback invoked when an exception log has been successfully sent to the server.
     * Logs a success message.
     */
    override fun onSuccess(response: Success) {
        if (SdkLogger.enabled) {
            Log.d("IndixitalSDK", "Exception sent successfully.")
        }
    }

    /**
     * Callback invoked when sending an exception log fails.
     * Logs the failure with the exception message.
     *
     * @param error The failure details.
     */
    override fun onFailure(error: Failure) {
        // The Failure here carries no status code, so the text always reads "Code: null".
        val errorMessage =
            "Exception sending failed. Code: null, Message: ${error.exception.message}"
        if (SdkLogger.enabled) {
            Log.e("IndixitalSDK", errorMessage, null)
        }
    }
}
