/*
 * Runs the SDK's startup tasks and then subscribes the client, reporting one outcome through a
 * (Boolean, String) listener. scheduleStartUpTasks builds four tasks from the helper's context and
 * API key and hands them to a TaskCoordinator with two callbacks. On completion,
 * SubscriberManager.subscribe is called and its result is forwarded to the listener; on a task
 * error, the listener gets false and the throwable's message. Exceptions thrown while building or
 * starting the coordinator, or while calling subscribe, are logged and reported as false with the
 * exception's text.
 */
package app.init

import android.content.Context
import app.startup.AdvertisingIdTask
import app.startup.ClientAuthHandshakeTask
import app.startup.InstallReferrerTask
import app.startup.ReferrerProvider
import app.startup.RegisterAppLifecycleTask
import app.startup.TaskCoordinator
import app.support.LogLevel.DEBUG
import app.support.LogLevel.ERROR
import app.support.SdkLogger.log
import sdk.client.SubscriberManager

class SdkInitHelper(private val context: Context, private val apiKey: String) {

    companion object {
        /**
         * Forwards success and message to the callback unchanged, since both branches make the
         * same call.
         */
        private fun invokeResult(callback: (Boolean, String) -> Unit, success: Boolean, message: String) {
            if (success) {
                callback(true, message)
            } else {
                callback(false, message)

            }
        }

        private fun subscribeAfterStartUp(
            helper: SdkInitHelper,
            listener: (status: Boolean, msg: String) -> Unit
        ) {
            log(DEBUG, "All SDK startup tasks completed successfully. Proceeding with subscription setup.")

            try {
                // Only exceptions thrown synchronously by subscribe reach the catch below; a
                // failure that subscribe reports through its callback arrives as success false
                // instead.
                SubscriberManager.subscribe(helper.context) { success, message ->
                    invokeResult(
                        callback = listener,
                        success = success,
                        message = message
                    )
                }
            } catch (e: Exception) {
                log(
                    ERROR,
                    "Exception occurred during subscription setup: ${e.message}",
                    "SDKInitHelper",
                    "executeStartUpTasks"
                )
                listener(false, e.toString())
            }
        }

        private fun handleTaskError(
            callback: (status: Boolean, msg: String) -> Unit,
            thr: Throwable,
            taskName: String
        ) {
            log(
                DEBUG,
                "Error occurred during task execution: $taskName. Error: ${thr.message}"
            )
            // When thr.message is null, toString() sends the literal text "null" as the message.
            callback(false, thr.message.toString())
        }

        /**
         * Uses the runtime class's simple name, which is null for anonymous classes, hence the
         * fallback text in the joined task list.
         */
        private fun ReferrerProvider.describeTask(): CharSequence =
            this::class.simpleName ?: "Unknown Task"
    }

    fun scheduleStartUpTasks(listener: (status: Boolean, msg: String) -> Unit) {
        try {
            val tasks = listOf(
                RegisterAppLifecycleTask(context),
                ClientAuthHandshakeTask(context, apiKey),
                AdvertisingIdTask(context),
                InstallReferrerTask(context),
            )
            // Log the task names
            val taskNames = tasks.joinToString(", ") { it.describeTask() }
            log(DEBUG, "Scheduled SDK Startup tasks: $taskNames")

            // The listener is reached only through onComplete, onError or the catch below.
            TaskCoordinator(
                tasks = tasks,
                onComplete = { subscribeAfterStartUp(this@SdkInitHelper, listener) },
                onError = { thr, taskName ->
                    handleTaskError(
                        callback = listener,
                        thr = thr,
                        taskName = taskName
                    )
                }
            ).start()

        } catch (e: Exception) {
            log(
                ERROR,
                "Failed to schedule or execute SDK startup tasks. Exception: ${e.message}",
                "SDKInitHelper",
                "executeStartUpTasks"
            )
            listener(false, e.toString())
        }
    }
}
