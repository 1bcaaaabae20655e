package app.support

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Utility object for SDK-specific operations such as device info,
 * timestamp formatting, availability checks, and header generation.
 */
object SdkUtils {

    /**
     * Returns the device's Android ID, or "unknown" if it is missing, blank or unreadable.
     */
    fun getAndroidId(context: Context): String = runCatching {
        // Resolver errors, a null result and a blank id all become "unknown", so callers never get
        // null or an empty string.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
    }.getOrNull() ?: "unknown"

    /**
     * Converts a UNIX timestamp (in seconds) to a readable date-time format in IST.
     * Format: dd-MM-yyyy HH:mm:ss
     */
    fun formatTimestamp(timeStamp: Long): String = runCatching {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe, so
        // concurrent callers cannot corrupt each other's output.
        val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).apply {
            // The fixed zone keeps the output independent of the device's time zone. The locale
            // still decides how digits are rendered.
            timeZone = TimeZone.getTimeZone("Asia/Kolkata")
        }
        // Input is in seconds. For example, 0 becomes 0 ms and formats as "01-01-1970 05:30:00" in
        // IST (UTC+5:30). Any failure yields the all-zero fallback string.
        sdf.format(Date(timeStamp * 1000)) // seconds to milliseconds
    }.getOrDefault("00-00-0000 00:00:00")


    /**
     * Gets the current system time formatted in the IST timezone.
     * Format: dd-MM-yyyy HH:mm:ss
     */
    fun getCurrentTimestamp(): String = runCatching {
        val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("Asia/Kolkata")
        }
        // Uses the same format and zone as formatTimestamp, so both kinds of string can be
        // compared directly.
        sdf.format(Date(System.currentTimeMillis()))
    }.getOrDefault("00-00-0000 00:00:00")


    /**
     * Checks if Play Services and AdvertisingIdClient are available
     * for fetching advertising ID. Returns a boolean.
     */
    fun isAdvertisingIdClientUsable(context: Context): Boolean {
        // Looking up the package with flags 0 only tests whether it is installed. Only
        // NameNotFoundException is mapped to false; any other exception propagates.
        val gmsAvailable = try {
            context.packageManager.getPackageInfo("com.google.android.gms", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            SdkLogger.log(
                LogLevel.ERROR,
                errorMessage = "Google Play Services not found",
                className = "SDKUtils",
                methodName = "isAdvertisingIdClientUsable"
            )
            false
        }

        // Checks at runtime for the class. Both checks always run, so when both parts are absent,
        // both are logged.
        val clientAvailable = try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            true
        } catch (e: ClassNotFoundException) {
            SdkLogger.log(
                LogLevel.ERROR,
                errorMessage = "Advertising ID Client not found",
                className = "SDKUtils",
                methodName = "isAdvertisingIdClientUsable"
            )
            false
        }

        // True only when the package is installed and the class is loadable.
        return gmsAvailable && clientAvailable
    }

    /**
     * Returns standard HTTP headers used for SDK API calls.
     * Includes User-Agent, Accept, Referer, etc.
     */
    fun getRequestHeaders(): Map<String, String> = runCatching {
        // Warn when the app context has not been set yet
        if (SdkContextManager.application == null && SdkLogger.enabled) {
            Log.w("IndixitalSDK", "SDKContextManager.getAppContext() called before SDK was initialized.")
        }
        val packageName = SdkContextManager.application?.packageName ?: "unknown.package"

        // If anything above throws, the map is empty and requests go out with none of these
        // headers.
        mapOf(
            "Content-Type" to "application/json; charset=UTF-8",
            "Charset" to "UTF-8",
            "Accept" to "application/json",
            "Cache-Control" to "no-cache",
            "Connection" to "keep-alive",
            "User-Agent" to "indixital-sdk/1.0",
            "Referer" to "https://$packageName"
        )
    }.getOrDefault(emptyMap())

    /**
     * Returns device information string including manufacturer,
     * model, Android version, and API level.
     */
    fun getDeviceInfo(): String = runCatching {
        "${Build.MANUFACTURER} ${Build.MODEL} OS-${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
    }.getOrDefault("unknown")
}
