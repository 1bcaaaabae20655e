/*
 * Snapshots the device's build properties, default locale, time zone and an emulator flag at
 * construction, alongside an optional IMEI, network address and location supplied by the caller.
 * toJson flattens the snapshot into one JSON object with snake_case keys, nesting network and
 * location objects, and toString returns that object's text. equals and hashCode cover every
 * captured and passed-in field, so two instances built on one device with the same arguments match
 * unless the default locale or time zone changed in between.
 */
package app.telemetry

import android.os.Build
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

/**
 * Each property below is read once when the instance is built, so later changes to the default
 * Locale or TimeZone do not show in an existing object; only the three constructor values may be
 * null.
 */
class DeviceInfo(val imei: String? = null, val network: NetworkAddress? = null, val location: LocationInfo? = null) {
    val manufacturer: String = Build.MANUFACTURER
    val model: String = Build.MODEL
    val brand: String = Build.BRAND
    val device: String = Build.DEVICE
    val product: String = Build.PRODUCT
    val hardware: String = Build.HARDWARE
    val board: String = Build.BOARD
    val bootloader: String = Build.BOOTLOADER
    val display: String = Build.DISPLAY
    val fingerprint: String = Build.FINGERPRINT
    val buildId: String = Build.ID
    val buildTime: Long = Build.TIME
    val buildTags: String = Build.TAGS
    val host: String = Build.HOST
    val user: String = Build.USER
    val type: String = Build.TYPE
    val androidVersion: String = Build.VERSION.RELEASE
    val apiLevel: Int = Build.VERSION.SDK_INT
    val codename: String = Build.VERSION.CODENAME
    val incremental: String = Build.VERSION.INCREMENTAL
    val language: String = Locale.getDefault().language
    val country: String = Locale.getDefault().country
    val timezone: String = TimeZone.getDefault().id
    /**
     * Evaluated once per construction through DeviceInfoCollector and stored; toJson does not
     * re-check it.
     */
    val emulator: Boolean = DeviceInfoCollector.isEmulator()

    override fun toString(): String {
        return toJson().toString()
    }

    /**
     * Builds a new JSONObject on each call, so a caller may modify the result without affecting
     * later calls; apiLevel and buildTime go in as JSON numbers and emulator as a boolean.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()

        json.put("manufacturer", manufacturer)
        json.put("model", model)
        json.put("brand", brand)
        json.put("device", device)
        json.put("product", product)
        json.put("hardware", hardware)
        json.put("board", board)
        json.put("bootloader", bootloader)
        json.put("display", display)
        json.put("fingerprint", fingerprint)
        json.put("build_id", buildId)
        json.put("build_time", buildTime)
        json.put("build_tags", buildTags)
        json.put("host", host)
        json.put("user", user)
        json.put("type", type)
        json.put("android_version", androidVersion)
        json.put("api_level", apiLevel)
        json.put("codename", codename)
        json.put("incremental", incremental)
        json.put("language", language)
        json.put("country", country)
        json.put("timezone", timezone)
        json.put("is_emulator", emulator)

        // Optional parts are added only when present, so a consumer sees a missing key rather than
        // a JSON null; for example, a DeviceInfo built with no arguments yields only the 24 keys
        // written above.
        if (null!= imei) {
            json.put("imei", imei)
        }
        if (null != network) {
            // The network object is built here with the same two keys that NetworkAddress.toString
            // uses; a null type or ipAddress makes org.json's put drop that key, so only
            // ip_address appears when the type is unknown.
            val networkJson = JSONObject()
            networkJson.put("type", network.type)
            networkJson.put("ip_address", network.ipAddress)
            json.put("network", networkJson)
        }
        if (null != location) {
            json.put("location", location.toJson())
        }
        return json
    }

    /**
     * Combines every field in declaration order with the multiplier 31; nullable fields add 0 when
     * absent, and network and location add their own hashCode, keeping the hash consistent with
     * equals.
     */
    override fun hashCode(): Int {
        var result = manufacturer.hashCode()
        result = 31 * result + model.hashCode()
        result = 31 * result + brand.hashCode()
        result = 31 * result + device.hashCode()
        result = 31 * result + product.hashCode()
        result = 31 * result + hardware.hashCode()
        result = 31 * result + board.hashCode()
        result = 31 * result + bootloader.hashCode()
        result = 31 * result + display.hashCode()
        result = 31 * result + fingerprint.hashCode()
        result = 31 * result + buildId.hashCode()
        result = 31 * result + buildTime.hashCode()
        result = 31 * result + buildTags.hashCode()
        result = 31 * result + host.hashCode()
        result = 31 * result + user.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + androidVersion.hashCode()
        result = 31 * result + apiLevel.hashCode()
        result = 31 * result + codename.hashCode()
        result = 31 * result + incremental.hashCode()
        result = 31 * result + language.hashCode()
        result = 31 * result + country.hashCode()
        result = 31 * result + timezone.hashCode()
        result = 31 * result + emulator.hashCode()
        result = 31 * result + (imei?.hashCode() ?: 0)
        result = 31 * result + (network?.hashCode() ?: 0)
        result = 31 * result + (location?.hashCode() ?: 0)
        return result
    }

    /**
     * Field-by-field comparison matching hashCode; network and location go through their own
     * equals, so separately built objects with equal contents count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceInfo) return false
        if (manufacturer != other.manufacturer) return false
        if (model != other.model) return false
        if (brand != other.brand) return false
        if (device != other.device) return false
        if (product != other.product) return false
        if (hardware != other.hardware) return false
        if (board != other.board) return false
        if (bootloader != other.bootloader) return false
        if (display != other.display) return false
        if (fingerprint != other.fingerprint) return false
        if (buildId != other.buildId) return false
        if (buildTime != other.buildTime) return false
        if (buildTags != other.buildTags) return false
        if (host != other.host) return false
        if (user != other.user) return false
        if (type != other.type) return false
        if (androidVersion != other.androidVersion) return false
        if (apiLevel != other.apiLevel) return false
        if (codename != other.codename) return false
        if (incremental != other.incremental) return false
        if (language != other.language) return false
        if (country != other.country) return false
        if (timezone != other.timezone) return false
        if (emulator != other.emulator) return false
        if (imei != other.imei) return false
        if (network != other.network) return false
        if (location != other.location) return false
        return true
    }
}
