/*
 * Lifecycle callback that passes the launching intent's data URI to DeepLinkManager as a "Direct"
 * source the first time an activity is created, and ignores every other lifecycle event.
 */
package app.support

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import app.support.LogLevel.DEBUG
import app.support.LogLevel.ERROR
import app.support.SdkLogger.log
import co.dratania.indixital.feature.deeplink.DeepLinkManager

internal class AppLifecycleTracker(context: Context) : Application.ActivityLifecycleCallbacks {
    /**
     * Held per tracker instance, so the once-only rule covers only this instance's callbacks; it
     * is set only after handleDeepLinkSource returns without throwing, so a failing call leaves it
     * false.
     */
    private var deepLinkHandled = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        log(DEBUG, "AppLifecycleTracker: [${activity.localClassName}] onActivityCreated called.")
        try {
            // Only handle deep link if not already handled for this process launch
            if (!deepLinkHandled) {
                log(DEBUG, "AppLifecycleTracker: [${activity.localClassName}] Attempting to parse direct deep link from intent.")
                // A null intent or an intent without data gives a null URI, which is still passed
                // on, and that launch still counts as handled.
                val deepLinkUri: Uri? = activity.intent?.data // Get data URI from intent

                DeepLinkManager.handleDeepLinkSource(deepLinkUri, false, "Direct")

                // Mark as handled for this process start
                deepLinkHandled = true
                log(DEBUG, "AppLifecycleTracker: [${activity.localClassName}] Deeplink parsed and handled successfully.")
            }
        } catch (e: Exception) {
            log(ERROR, "AppLifecycleTracker: [${activity.localClassName}] Exception occurred while parsing deep link. ${e.message}")
            throw e
        }
    }


    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
