/*
 * Successful task result. Building one logs its task name and message at debug level when
 * SdkLogger is enabled.
 */
package app.startup

import android.util.Log
import app.support.SdkLogger

data class TaskSuccess(
    val taskName: String,
    val message: String,
) : TaskResult() {
    init {
        if (SdkLogger.enabled) {
            Log.d("DemoTracker", "[$taskName]: $message")
        }
    }

    override fun toString(): String = "Success(taskName=$taskName, message=$message)"
}
