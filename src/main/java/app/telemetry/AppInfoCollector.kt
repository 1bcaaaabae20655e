/*
 * Assembles an AppInfo from the package manager and an advertising-ID result the caller has
 * already fetched. Each lookup runs in its own try block, so when one fails it substitutes a fixed
 * fallback and the others still run. Warnings are logged only when SdkLogger.enabled is set.
 */
package app.telemetry

import advertising.AdvertisingIdInfo
import android.content.Context
import android.os.Build
import android.util.Log
import app.support.SdkLogger

object AppInfoCollector {

    fun buildAppInfo(
        context: Context,
        adIdInfo: AdvertisingIdInfo
    ): AppInfo {
        val pm = context.packageManager
        // If the package name cannot be read, the later lookups query "unknown.package" instead.
        val packageName = try {
            context.packageName
        } catch (e: Exception) {
            if (SdkLogger.enabled) {
                Log.w("IndixitalSDK", "Failed to get app package name: ${e.message}")
            }
            "unknown.package"
        }

        val appName = try {
            pm.getApplicationLabel(
                pm.getApplicationInfo(packageName, 0)
            ).toString()
        } catch (e: Exception) {
            if (SdkLogger.enabled) {
                Log.w("IndixitalSDK", "Failed to get app name: ${e.message}")
            }
            "unknown"
        }

        // If the lookup fails, both fields fall back together to "0.0.0" and "0"; a null
        // versionName on its own becomes "0.0.0".
        val versionInfo = try {
            pm.getPackageInfo(packageName, 0).let {
                val versionName = it.versionName ?: "0.0.0"
                // longVersionCode exists from API 28, and older releases widen the int
                // versionCode, so both paths give a decimal string such as "42".
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    it.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    it.versionCode.toLong()
                }.toString()
                versionName to versionCode
            }
        } catch (e: Exception) {
            if (SdkLogger.enabled) {
                Log.w("IndixitalSDK", "Failed to get app version info: ${e.message}")
            }
            "0.0.0" to "0"
        }

        return AppInfo(
            appName = appName,
            packageName = packageName,
            appVersion = versionInfo.first,
            versionCode = versionInfo.second,
            advertisingId = adIdInfo.advertisingId,
            limitAdTracking = adIdInfo.isLimitAdTrackingEnabled
        )
    }
}
