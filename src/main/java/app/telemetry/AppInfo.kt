/*
 * Holds app identity, version and advertising-ID values; toString renders them as a JSON object
 * string.
 */
package app.telemetry

import org.json.JSONObject

data class AppInfo(
    val appName: String,
    val packageName: String,
    val appVersion: String,
    val versionCode: String,
    val sdkVersion: String = "1.0.0",
    val advertisingId: String,
    val limitAdTracking: Boolean
) {
    /**
     * Builds a fresh JSONObject on each call with six keys; limitAdTracking is not among them.
     */
    override fun toString(): String {
        return JSONObject().apply {
            put("app_name", appName)
            put("package_name", packageName)
            put("app_version", appVersion)
            put("version_code", versionCode)
            put("sdk_version", sdkVersion)
            put("advertising_id", advertisingId)
        }.toString()
    }
}
