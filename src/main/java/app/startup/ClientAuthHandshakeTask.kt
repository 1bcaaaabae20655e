/*
 * Startup task that collects device details on a background thread, stores them in ServiceRegistry
 * under its lock, then runs the client handshake on the main thread. setCallback returns at once:
 * storeDetailsAndNotify runs on a single-thread executor and then posts performHandshake to the
 * main Looper. If collecting or storing the details fails, the failure is logged and skipped, so
 * the handshake still runs. Handshake failures reach onComplete through HandshakeErrorHandler or
 * through the catch in performHandshake.
 */
package app.startup

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.support.LogLevel
import app.support.SdkLogger
import app.telemetry.DeviceInfoCollector
import app.telemetry.ServiceRegistry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import sdk.client.ClientAuthHandler

class ClientAuthHandshakeTask(
    private val context: Context,
    private val apiKey: String,
) : ReferrerProvider {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override val name: String = "ClientAuthHandshakeTask"

    override fun setCallback(onComplete: (TaskResult) -> Unit) {
        if (SdkLogger.enabled) {
            Log.d("DemoTracker", "Instantiating and storing device details")
        }
        // Immediately execute the background tasks and return
        executor.execute {
            storeDetailsAndNotify(this, onComplete)
        }
        // The executor is shut down right after the first submit, so a second setCallback call on
        // the same instance would have its work rejected by the executor.
        executor.shutdown()
    }

    private fun storeDetailsAndNotify(
        task: ClientAuthHandshakeTask,
        onComplete: (TaskResult) -> Unit,
    ) {
        try {
            // Step 1: Collect device details
            val deviceDetails = DeviceInfoCollector.collectDeviceDetails(task.context)

            // Step 2: Store the data
            synchronized(ServiceRegistry.lock) {
                ServiceRegistry.deviceDetails = deviceDetails
            }
            if (SdkLogger.enabled) {
                Log.d("DemoTracker", "Device details stored successfully")
            }
        } catch (e: Exception) {
            if (SdkLogger.enabled) {
                Log.e("DemoTracker", "Failed to store device details: ${e.message}", null)
            }
            // Continue even if storing fails — don't break handshake
        }

        // Step 3: Run handshake logic on UI thread
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            performHandshake(task, onComplete)
        }
    }

    private fun performHandshake(
        task: ClientAuthHandshakeTask,
        onComplete: (TaskResult) -> Unit,
    ) {
        try {
            ClientAuthHandler.performHandshake(
                task.context,
                task.apiKey,
                HandshakeErrorHandler(task, onComplete),
            )
        } catch (throwable: Throwable) {
            // Throwable is caught, so even Errors from the handshake call become a TaskFailure.
            SdkLogger.log(LogLevel.ERROR, "Exception occurred during client authentication handshake: ${throwable.message}", "ClientAuthHandshakeTask", "clientAuthHandshakeTask-execute")
            onComplete.invoke(TaskFailure(taskName = name, message = "Exception during client handshake execution.", error = throwable))
        }
    }
}
