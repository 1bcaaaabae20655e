package client

import android.util.Log
import app.support.SdkLogger
import callbacks.Failure
import callbacks.NetworkRequest
import callbacks.ResultCallback
import transport.HttpTransport

/**
 * Entry point to network dispatching logic.
 * Delegates all transport work to [HttpTransport].
 */
object NetworkClient {

    private val transport = HttpTransport()

    fun send(request: NetworkRequest, callback: ResultCallback) {
        try {
            // enqueue returns once the request is submitted; request failures reach the callback
            // later on a pool thread, not through this catch.
            transport.enqueue(request, callback)
        } catch (e: Exception) {
            // Error-level log, only when SDK logging is enabled
            if (SdkLogger.enabled) {
                Log.e("ExampleSDK", "Failed to send network request: ${e.message}", null)
            }
            callback.onFailure(Failure(e))
        }
    }
}
