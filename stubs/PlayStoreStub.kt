/*
 * Stand-in for Google Play's install-referrer service, a device's service that no machine here has.
 * register() installs com.android.vending under Robolectric with a referrer service that answers the
 * given referrer, so that the real com.android.installreferrer client finds it and binds to it.
 */
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

object PlayStoreStub {
    private val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")

    fun register(application: Application, referrer: String, clickSeconds: Long = 0, installSeconds: Long = 0) {
        val packageManager = shadowOf(application.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = service.packageName
            longVersionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = service.packageName }
        })
        packageManager.addServiceIfNotPresent(service)
        packageManager.addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))

        // Every bind is answered from this one fixed bundle, whatever the request holds:
        // install_version is always 1.0 and google_play_instant is always false, whereas Play
        // reports the real install's values.
        val details = Bundle().apply {
            putString("install_referrer", referrer)
            putLong("referrer_click_timestamp_seconds", clickSeconds)
            putLong("install_begin_timestamp_seconds", installSeconds)
            putLong("referrer_click_timestamp_server_seconds", clickSeconds)
            putLong("install_begin_timestamp_server_seconds", installSeconds)
            putString("install_version", "1.0")
            putBoolean("google_play_instant", false)
        }
        shadowOf(application).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle): Bundle = details
        })
    }
}
