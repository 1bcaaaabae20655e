/*
 * Holds a process id and an app id as one value: equality and hashing use both fields, and
 * toString returns them as a JSON object string with keys pid and app_id.
 */
package app.telemetry

import org.json.JSONObject

class AppProcess(val pid:String, val appId:String) {
    override fun toString(): String {
        val json = JSONObject()
        json.put("pid", pid)
        json.put("app_id", appId)
        return json.toString()
    }

    override fun hashCode(): Int {
        var result = pid.hashCode()
        result = 31 * result + appId.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppProcess) return false
        if (pid != other.pid) return false
        if (appId != other.appId) return false
        return true
    }
}
