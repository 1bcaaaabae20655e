/*
 * Receives the handshake reply, decrypts its body and parses it as JSON. When it finds a non-empty
 * "pid", it stores an AppProcess in ServiceRegistry and then reports success. Every other outcome
 * ends in onFailed, including a network failure, a decryption or parse exception, and a missing
 * pid. SubscriberManager later reads the stored AppProcess to build its payload, so a subscription
 * only carries data after this handler has succeeded.
 */
package sdk.client

import android.util.Log
import app.startup.HandshakeErrorHandler
import app.startup.TaskSuccess
import app.support.AesCipher
import app.support.LogLevel
import app.support.SdkLogger
import app.telemetry.AppProcess
import app.telemetry.ServiceRegistry
import callbacks.Failure
import callbacks.ResultCallback
import callbacks.Success
import org.json.JSONObject

internal class HandshakeResponseHandler(
    private val apiKey: String,
    private val callback: HandshakeErrorHandler
) : ResultCallback {
    override fun onSuccess(response: Success) {
        if (SdkLogger.enabled) {
            Log.d("IndixitalSDK", "Handshake response received successfully. Processing handshake payload...")
        }
        processHandshakePayload(response.body)
    }

    /**
     * Each failure path inside this method reports to the callback exactly once: the empty-pid
     * branch or the catch block.
     */
    private fun processHandshakePayload(encryptedPayload: String) {
        try {
            val decryptedPayload = AesCipher.decrypt(encryptedPayload)
            val payloadJson = JSONObject(decryptedPayload)
            // optString returns an empty string rather than throwing when "pid" is absent, so a
            // missing key falls through to the empty-pid branch.
            val pid = payloadJson.optString("pid")
            // Pairs the pid with the trimmed key, and this pair becomes the registry's appProcess.
            val appProcess = AppProcess(pid, apiKey.trim())

            if (pid.isNotEmpty()) {
                // Writing under ServiceRegistry.lock keeps the update in step with other code that
                // synchronizes on the same lock.
                synchronized(ServiceRegistry.lock) {
                    ServiceRegistry.appProcess = appProcess
                }

                if (SdkLogger.enabled) {
                    Log.d(
                        "IndixitalSDK",
                        "Successfully processed and stored handshake payload. ClientId: ********${apiKey.trim().takeLast(8)}"
                    )
                }

                // Success is reported only after the registry write, so a listener that reacts to
                // it can already read appProcess.
                callback.onComplete(
                    TaskSuccess(
                        taskName = "ClientAuthHandshakeTask",
                        message = "Client authentication handshake completed successfully: $appProcess"
                    )
                )
            } else {
                if (SdkLogger.enabled) {
                    Log.i(
                        "IndixitalSDK",
                        "Received empty pid in handshake payload. Possible malformed or unauthorized response."
                    )
                }
                callback.onFailed("Invalid handshake payload")
            }
        } catch (e: Exception) {
            SdkLogger.log(
                LogLevel.ERROR,
                "Error processing handshake payload: ${e.message}",
                "ClientAuthHandler",
                "processHandshakePayload"
            )
            // Catches failures from decryption, JSON parsing and the callback itself.
            callback.onFailed(e.message ?: "Error processing handshake payload")
        }
    }

    /**
     * Transport failures carry no status code here, so the log always prints "null" for it.
     */
    override fun onFailure(error: Failure) {
        SdkLogger.log(
            LogLevel.ERROR,
            "Handshake request failed. Error code: null, message: ${error.exception.message}",
            "ClientAuthHandler",
            "performHandshake"
        )
        callback.onFailed(error.exception.message ?: "Handshake request failed.")
    }
}
