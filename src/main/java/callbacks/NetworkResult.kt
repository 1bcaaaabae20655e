package callbacks

/**
 * The outcome of one request: a Success or a Failure.
 */
sealed class NetworkResult
