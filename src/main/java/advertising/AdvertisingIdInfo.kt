/*
 * Holds an advertising id and whether limited ad tracking is on; toString prints both fields by
 * name.
 */
package advertising

/**
 * Represents the Advertising ID information.
 */
data class AdvertisingIdInfo(
    val advertisingId: String,
    val isLimitAdTrackingEnabled: Boolean
) {
    override fun toString(): String {
        return "AdvertisingIdInfo(advertisingId=$advertisingId, isLimitAdTrackingEnabled=$isLimitAdTrackingEnabled)"
    }
}
