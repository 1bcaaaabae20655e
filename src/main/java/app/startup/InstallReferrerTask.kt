package app.startup

import android.content.Context
import app.support.LogLevel
import app.support.SdkLogger
import installreferrer.ReferrerManager

class InstallReferrerTask(private val context: Context) : ReferrerProvider {
    override val name: String = "InstallReferrerTask"

    override fun setCallback(onComplete: (TaskResult) -> Unit) {
        // Catches Throwable rather than Exception, so Errors raised while starting the fetch also
        // produce a TaskFailure. The later result arrives through InstallReferrerListener.
        try {
            ReferrerManager.startReferrerFetch(context, InstallReferrerListener(onComplete, this))
        } catch (throwable: Throwable) {
            SdkLogger.log(LogLevel.ERROR, "Exception occurred during install referrer fetch: ${throwable.message}", "InstallReferrerTask", "installReferrerTask-execute")
            onComplete.invoke(
                TaskFailure(
                    taskName = name,
                    message = "Exception occurred during install referrer fetch.",
                    error = throwable,
                ),
            )
        }
    }
}
