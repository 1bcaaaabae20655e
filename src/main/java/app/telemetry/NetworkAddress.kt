/*
 * Pairs a nullable network type and IP address; toString emits them as JSON, and equality and
 * hashing use both fields, with null hashing to 0.
 */
package app.telemetry

import org.json.JSONObject

class NetworkAddress(val type: String?, val ipAddress: String?) {
    override fun toString(): String {
        val json = JSONObject()

        // A null value removes the key, so an all-null instance prints {}.
        json.put("type", type)
        json.put("ip_address", ipAddress)

        return json.toString()
    }

    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + (ipAddress?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NetworkAddress) return false
        if (type != other.type) return false
        if (ipAddress != other.ipAddress) return false
        return true
    }
}
