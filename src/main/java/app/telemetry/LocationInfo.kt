/*
 * Carries an optional position fix together with its provider, time and address parts, every one
 * of them nullable. toJson writes each field under a snake_case key, toString returns that text,
 * and DeviceInfo nests the result under its location key; equals and hashCode compare all eleven
 * fields.
 */
package app.telemetry

import org.json.JSONObject

class LocationInfo(val latitude: Double?, val longitude: Double?, val provider: String?, val country: String?, val countryCode: String?, val city: String?, val postalCode: String?, val state: String?, val subLocality: String?, val fullAddress: String?, val locationTime: Long?) {
    override fun toString(): String {
        return toJson().toString()
    }

    fun toJson(): JSONObject {
        val json = JSONObject()

        // Because every value is nullable, these calls go through put(String, Object), which
        // removes the key for null, so an object with only latitude and longitude set serializes
        // to just those two keys; a NaN coordinate makes put throw JSONException.
        json.put("latitude", latitude)
        json.put("longitude", longitude)
        json.put("provider", provider)
        json.put("country", country)
        json.put("country_code", countryCode)
        json.put("city", city)
        json.put("postal_code", postalCode)
        json.put("state", state)
        json.put("sub_locality", subLocality)
        json.put("full_address", fullAddress)
        json.put("location_time", locationTime)

        return json
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a nullable value returns 0 for null, so absent fields still hash in
        // step with the null-aware comparisons in equals.
        var result = latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + provider.hashCode()
        result = 31 * result + country.hashCode()
        result = 31 * result + countryCode.hashCode()
        result = 31 * result + city.hashCode()
        result = 31 * result + postalCode.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + subLocality.hashCode()
        result = 31 * result + fullAddress.hashCode()
        result = 31 * result + locationTime.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocationInfo) return false
        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        if (provider != other.provider) return false
        if (country != other.country) return false
        if (countryCode != other.countryCode) return false
        if (city != other.city) return false
        if (postalCode != other.postalCode) return false
        if (state != other.state) return false
        if (subLocality != other.subLocality) return false
        if (fullAddress != other.fullAddress) return false
        if (locationTime != other.locationTime) return false
        return true
    }
}
