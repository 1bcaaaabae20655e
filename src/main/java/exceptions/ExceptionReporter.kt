package exceptions

import android.util.Log
import app.support.EndpointUrls
import app.support.LogLevel
import app.support.SdkLogger
import app.support.SdkUtils
import app.telemetry.ServiceRegistry
import callbacks.HttpMethod
import callbacks.NetworkRequest
import client.NetworkClient
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ExceptionReporter {
    companion object {
        /**
         * Unbounded cached pool: concurrent log calls each get a thread, and idle threads are
         * reused or end after 60 seconds.
         */
        val executor: ExecutorService = Executors.newCachedThreadPool()

        /**
         * Reports an exception asynchronously by sending it to the SDK's log server.
         *
         * @param message The error or exception message.
         * @param className Class name where the exception occurred.
         * @param methodName Method name where the exception occurred.
         */
        fun log(message: String, className: String, methodName: String) {
            // Runs off the caller's thread. The Future is discarded, so errors surface only
            // through the onFailure branch inside sendLogToServer.
            executor.submit {
                sendLogToServer(
                    errorMessage = message,
                    exception = null,
                    className = className,
                    methodName = methodName
                )
            }
        }

        /**
         * Sends an exception log to the server.
         * Retrieves PID, app info, device info, and timestamp, then posts the log.
         *
         * @param errorMessage Optional error message describing the exception.
         * @param exception Optional throwable instance.
         * @param className Class where exception occurred.
         * @param methodName Method where exception occurred.
         */
        fun sendLogToServer(
            errorMessage: String?,
            exception: Throwable?,
            className: String?,
            methodName: String?
        ) {
            // Catches everything thrown while building or sending, so reporting never throws back
            // to the caller.
            runCatching {
                // Extract PID from handshake response
                val appProcess = ServiceRegistry.appProcess
                val pid = appProcess?.pid ?: ""

                // Nothing is sent without a pid from the handshake. A null pid and a blank pid
                // both abort here.
                if (pid.isBlank()) {
                    if (SdkLogger.enabled) {
                        Log.d("IndixitalSDK", "Exception sending aborted: Missing pid in handshake data.")
                    }
                    // runCatching is inline, so this return exits sendLogToServer itself.
                    return
                }

                // Collect app and device info
                val appInfo = ServiceRegistry.appMetaData
                val appId = appProcess?.appId
                val appName = appInfo?.appName
                val packageName = appInfo?.packageName
                val appVersion = appInfo?.appVersion
                val versionCode = appInfo?.versionCode
                val sdkVersion =
                    appInfo?.let { "1.0.0" }
                val advertisingId = appInfo?.advertisingId
                val deviceInfo = SdkUtils.getDeviceInfo()
                // Stays null when called through log(), which always passes a null exception, so
                // no exception_message is sent.
                val errorMsg = exception?.message

                // Build the JSON payload
                val payload = buildLogPayload(
                    pid = pid,
                    appId = appId,
                    appName = appName,
                    packageName = packageName,
                    appVersion = appVersion,
                    versionCode = versionCode,
                    sdkVersion = sdkVersion,
                    advertisingId = advertisingId,
                    deviceInfo = deviceInfo,
                    errorMessage = errorMessage,
                    exceptionMessage = errorMsg,
                    className = className,
                    methodName = methodName
                )

                // Prepare and send network request
                val request = NetworkRequest(
                    url = EndpointUrls.errorUrl.value,
                    method = HttpMethod.POST,
                    headers = SdkUtils.getRequestHeaders(),
                    body = payload.toString()
                )

                if (SdkLogger.enabled) {
                    Log.d("IndixitalSDK", "Sending exception log: $payload")
                }
                NetworkClient.send(request, ExceptionLogCallback())

            }.onFailure {
                SdkLogger.log(
                    level = LogLevel.ERROR,
                    errorMessage = "Fatal error inside sendLogToServer: ${it.message}",
                    className = "ExceptionManager",
                    methodName = "sendLogToServer"
                )
            }
        }

        /**
         * Builds the JSON object representing the exception log payload,
         * stamped with the current time.
         */
        fun buildLogPayload(
            pid: String?,
            appId: String?,
            appName: String?,
            packageName: String?,
            appVersion: String?,
            versionCode: String?,
            sdkVersion: String?,
            advertisingId: String?,
            deviceInfo: String?,
            errorMessage: String?,
            exceptionMessage: String?,
            className: String?,
            methodName: String?
        ): JSONObject = JSONObject().apply {
            put("pid", pid)
            appId?.let { put("app_id", it) }
            advertisingId?.let { put("advertising_id", it) }
            appName?.let { put("app_name", it) }
            packageName?.let { put("package_name", it) }
            appVersion?.let { put("app_version", it) }
            versionCode?.let { put("version_code", it) }
            sdkVersion?.let { put("sdk_version", it) }
            // JSONObject.put with a null value removes the key, so these fields are dropped when
            // null, like the optional ones above.
            put("device_info", deviceInfo)
            put("error_message", errorMessage)
            exceptionMessage?.let { put("exception_message", it) }
            put("class_name", className)
            put("method_name", methodName)
            // The time is taken when the payload is built, not when the error occurred. It is
            // formatted in IST.
            put("timestamp", SdkUtils.getCurrentTimestamp())
        }
    }
}
