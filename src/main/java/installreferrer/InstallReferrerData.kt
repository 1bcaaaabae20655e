/*
 * Holds one install referrer result, with its times kept as whole seconds, and renders it in two
 * forms: a JSON object, which also serves as the text form, and a map. Both forms use the same
 * nine snake_case keys. Both pass each of the four timestamps through SdkUtils.formatTimestamp, so
 * the stored fields stay raw seconds.
 */
package installreferrer

import org.json.JSONObject
import app.support.SdkUtils

/**
 * Data class representing install referrer information
 */
internal data class InstallReferrerData(
    val installReferrer: String,
    val clickTimeSeconds: Long,
    val installTimeSeconds: Long,
    val installVersion: String,
    val isPlayInstant: Boolean,
    val serverInstallTimeSeconds: Long,
    val serverClickTimeSeconds: Long,
    val isFirstLaunch: Boolean,
    val installSource: String
) {
    /**
     * The text form is the JSON rendering, so timestamps appear formatted rather than as raw
     * seconds.
     */
    override fun toString(): String = toJson().toString()

    fun toJson(): JSONObject = JSONObject().apply {
        put("install_referrer", installReferrer)
        put("click_time", SdkUtils.formatTimestamp(clickTimeSeconds))
        put("install_time", SdkUtils.formatTimestamp(installTimeSeconds))
        put("install_version", installVersion)
        put("is_play_instant", isPlayInstant)
        put("server_install_time", SdkUtils.formatTimestamp(serverInstallTimeSeconds))
        put("server_click_time", SdkUtils.formatTimestamp(serverClickTimeSeconds))
        put("is_first_launch", isFirstLaunch)
        put("install_source", installSource)
    }

    /**
     * Keys and value formatting match toJson exactly, so callers get the same content from either
     * form.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "install_referrer" to installReferrer,
        "click_time" to SdkUtils.formatTimestamp(clickTimeSeconds),
        "install_time" to SdkUtils.formatTimestamp(installTimeSeconds),
        "install_version" to installVersion,
        "is_play_instant" to isPlayInstant,
        "server_install_time" to SdkUtils.formatTimestamp(serverInstallTimeSeconds),
        "server_click_time" to SdkUtils.formatTimestamp(serverClickTimeSeconds),
        "is_first_launch" to isFirstLaunch,
        "install_source" to installSource
    )
}
