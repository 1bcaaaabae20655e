package co.dratania.indixital.event.subscriber

/**
 * Represents the result of a subscriber operation.
 */
interface SubscriberResult {
    /**
     * Called when the operation completes successfully.
     */
    fun onSuccess(response: String)

    /**
     * Called when the operation fails.
     */
    fun onFailure(error: String)
}
