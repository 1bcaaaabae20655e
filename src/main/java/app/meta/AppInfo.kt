/*
 * Holds a host app's identity and advertising details with value semantics. equals and hashCode
 * use every constructor field, so equal objects always hash alike. toString renders a JSON object
 * of the string fields plus the SDK version.
 */
package app.meta

import org.json.JSONObject

class AppInfo(
    val appName: String,
    val packageName: String,
    val appVersion: String,
    val versionCode: String,
    val advertisingId: String,
    val adTrackingEnabled: Boolean
) {
    companion object {
        private const val SDK_VERSION = "1.0.0-beta02"
    }

    /**
     * adTrackingEnabled is not written to the JSON, so two instances that differ only in that flag
     * print the same text.
     */
    override fun toString(): String {
        val json = JSONObject()
        json.apply {
            put("app_name", appName)
            put("package_name", packageName)
            put("app_version", appVersion)
            put("version_code", versionCode)
            put("sdk_version", SDK_VERSION)
            put("advertising_id", advertisingId)
        }
        return json.toString()
    }

    /**
     * Folds the fields with the usual multiply-by-31 pattern. The SDK_VERSION term is the same for
     * every instance, so it shifts all hashes alike and never tells two objects apart.
     */
    override fun hashCode(): Int {
        var result = appName.hashCode()
        result = 31 * result + packageName.hashCode()
        result = 31 * result + appVersion.hashCode()
        result = 31 * result + versionCode.hashCode()
        result = 31 * result + SDK_VERSION.hashCode()
        result = 31 * result + advertisingId.hashCode()
        result = 31 * result + adTrackingEnabled.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppInfo) return false

        if (appName != other.appName) return false
        if (packageName != other.packageName) return false
        if (appVersion != other.appVersion) return false
        if (versionCode != other.versionCode) return false
        if (SDK_VERSION != "1.0.0-beta02") return false
        if (advertisingId != other.advertisingId) return false
        if (adTrackingEnabled != other.adTrackingEnabled) return false

        return true
    }
}
