/*
 * Gathers device facts for telemetry: an emulator heuristic, the IMEI, the network transport with
 * a local IPv4 address, and the location. collectDeviceDetails combines location, getNetworkInfo
 * and getImei into one DeviceInfo. Each helper catches its own exceptions and returns a fallback,
 * so one failing source leaves the others intact. The object holds no state, so the calls may come
 * in any order.
 */
package app.telemetry

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import app.support.LocationTracker
import app.support.LogLevel
import app.support.SdkLogger
import java.net.Inet4Address
import java.net.NetworkInterface

object DeviceInfoCollector {

    /**
     * Checks build properties in order and returns true at the first match, falling back to
     * PRODUCT being equal to "google_sdk"; any exception yields false.
     */
    fun isEmulator(): Boolean {
        return try {
            if (Build.FINGERPRINT.startsWith("generic")) return true
            if (Build.FINGERPRINT.lowercase().contains("vbox")) return true
            if (Build.FINGERPRINT.lowercase().contains("test-keys")) return true
            if (Build.MODEL.contains("Emulator")) return true
            if (Build.MODEL.contains("Android SDK built for x86")) return true
            if (Build.MANUFACTURER.contains("Genymotion")) return true
            // Both BRAND and DEVICE must start with "generic"; one of them alone does not match.
            if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) return true
            "google_sdk" == Build.PRODUCT
        } catch (e: Exception) {
            if (SdkLogger.enabled) {
                Log.w("IndixitalSDK", "Emulator check failed: ${e.message}")
            }
            false
        }
    }

    fun collectDeviceDetails(context: Context): DeviceInfo {
        return try {
            // Location has its own try block, so if it fails the location is null while the IMEI
            // and network fields are still filled.
            val location = try {
                LocationTracker(context).collectLocation()
            } catch (e: Exception) {
                if (SdkLogger.enabled) {
                    Log.w("IndixitalSDK", "Failed to collect location: ${e.message}")
                }
                null
            }

            val networkInfo = getNetworkInfo(context)
            val imei = getImei(context)
            DeviceInfo(
                imei,
                NetworkAddress(networkInfo.first, networkInfo.second),
                location
            )
        } catch (e: Exception) {
            // Reached when something that the inner guards do not catch throws; every field of the
            // returned DeviceInfo is then null.
            SdkLogger.log(
                level = LogLevel.ERROR,
                errorMessage = "Failed to construct DeviceDetails: ${e.message}",
                className = "DeviceDetails",
                methodName = "from"
            )
            DeviceInfo(null, null, null)
        }
    }

    fun getImei(context: Context): String? {
        return try {
            // From Android 10 onward the method returns null before it touches TelephonyManager or
            // checks any permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (SdkLogger.enabled) {
                    Log.d("IndixitalSDK", "IMEI access restricted on Android 10+")
                }
                return null
            }

            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Without READ_PHONE_STATE the result is null rather than a thrown SecurityException.
            if (ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return null
            }
            // API 26 and later read imei; earlier releases use deviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                tm.imei
            } else {
                @Suppress("DEPRECATION")
                tm.deviceId
            }
        } catch (e: Exception) {
            if (SdkLogger.enabled) {
                Log.w("IndixitalSDK", "Failed to get IMEI: ${e.message}")
            }
            null
        }
    }

    /**
     * Returns the active network's transport label paired with the local IPv4 address; each half
     * falls back on its own, to "unknown" or null, on failure.
     */
    fun getNetworkInfo(context: Context): Pair<String, String?> {
        val networkType = try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            // Wi-Fi is tested before cellular, so a network with both transports reports "Wi-Fi";
            // null capabilities means there is no active network.
            when {
                capabilities == null -> "No Network"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile Data"
                else -> "Other"
            }
        } catch (e: Exception) {
            if (SdkLogger.enabled) {
                Log.w("IndixitalSDK", "Failed to get network type: ${e.message}")
            }
            "unknown"
        }

        // First non-loopback IPv4 address over all interfaces
        val localIp = try {
            // Interfaces and their addresses are scanned in enumeration order; IPv6 and loopback
            // addresses are skipped, and the result is null if none remain.
            NetworkInterface.getNetworkInterfaces()
                .toList()
                .flatMap { intf -> intf.inetAddresses.toList() }
                .firstOrNull { inetAddress ->
                    !inetAddress.isLoopbackAddress && inetAddress is Inet4Address
                }
                ?.hostAddress
        } catch (e: Exception) {
            if (SdkLogger.enabled) {
                Log.w("IndixitalSDK", "Failed to get local IP: ${e.message}")
            }
            null
        }

        return networkType to localIp
    }
}
