/*
 * Immutable record of a deep link outcome: its status, optional error, attribution identifiers and
 * parsed link, each of which serialises to JSON for logging and toString. Null fields are left out
 * of the JSON, while the nested deeplink object is always written.
 */
package co.dratania.indixital.feature.deeplink

import app.support.SdkUtils
import org.json.JSONObject

/**
 * timestamp defaults to the time of construction through SdkUtils, so copy() keeps the original
 * value unless a new one is passed.
 */
data class DeepLinkResult(
    val pid: String? = null,
    val clickId: String? = null,
    val deepLink: DeepLink = DeepLink(),
    val status: Status? = null,
    val error: Error? = null,
    val timestamp: String? = SdkUtils.getCurrentTimestamp()
) {

    override fun toString(): String {
        return toJson().toString()
    }
    /**
     * Keys use snake_case, such as click_id, and enums are written by name, so status FOUND
     * becomes "status":"FOUND".
     */
    fun toJson(): JSONObject {

        return JSONObject().apply {
            pid?.let { put("pid", it) }
            clickId?.let { put("click_id", it) }
            put("deeplink", deepLink.toJson())
             status?.let { put("status", it.name) }
            error?.let { put("error", it.name) }
            timestamp?.let { put("timestamp", it) }

        }
    }

    data class DeepLink(
        val link: String? = null,
        val scheme: String?=null,
        val host: String?=null,
        val path: String?=null,
        val deepLinkValue: String? = null,
        val isDeferred: Boolean = false
    ){
        override fun toString(): String {
            return toJson().toString()
        }

        fun toJson(): JSONObject? {
            return JSONObject().apply {
                link?.let { put("link", it) }
                scheme?.let { put("scheme", it) }
                host?.let { put("host", it) }
                path?.let { put("path", it) }
                deepLinkValue?.let { put("deep_link_value", it) }
                // Written unconditionally, so a default DeepLink with all fields null serialises
                // to {"is_deferred":false}.
                put("is_deferred", isDeferred)
            }
        }
    }

    enum class Error{

        TIMEOUT,

        NETWORK,

        HTTP_STATUS_CODE,

        UNEXPECTED,

        DEVELOPER_ERROR

    }

    enum class Status{

        FOUND,

        NOT_FOUND,

        ERROR
    }

}
