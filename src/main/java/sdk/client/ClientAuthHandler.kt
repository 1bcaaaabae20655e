/*
 * Starts the client handshake by fetching a per-key resource from the CDN. The reply is handed to
 * HandshakeResponseHandler, which reports back through the supplied HandshakeErrorHandler. Any
 * exception while building or sending the request is logged and reported as a failure.
 */
package sdk.client

import android.content.Context
import android.util.Log
import app.startup.HandshakeErrorHandler
import app.support.EndpointUrls
import app.support.LogLevel
import app.support.SdkLogger
import callbacks.HttpMethod
import callbacks.NetworkRequest
import client.NetworkClient

object ClientAuthHandler {
    fun performHandshake(context: Context, apiKey: String, callback: HandshakeErrorHandler) {
        try {
            // The URL is the CDN base plus the trimmed key and a ".dat" suffix, so stray
            // whitespace in the key does not change the path.
            val request = NetworkRequest(
                url = EndpointUrls.cdnUrl.value + "${apiKey.trim()}.dat",
                method = HttpMethod.GET
            )

            if (SdkLogger.enabled) {
                // Only the last eight characters of the key are logged, behind a fixed mask.
                Log.d("IndixitalSDK", "Sending handshake request for ClientId: ********${apiKey.trim().takeLast(8)}")
            }
            // Send returns before the reply arrives, and the outcome reaches the callback later
            // through the handler.
            NetworkClient.send(request, HandshakeResponseHandler(apiKey, callback))
        } catch (e: Exception) {
            SdkLogger.log(
                LogLevel.ERROR,
                "Unexpected exception during handshake: ${e.message}",
                "ClientAuthHandler",
                "performHandshake"
            )
            // Falls back to a fixed text when the exception has no message.
            callback.onFailed(e.message ?: "Unexpected exception during handshake")
        }
    }
}
