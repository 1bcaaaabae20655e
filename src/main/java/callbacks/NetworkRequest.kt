package callbacks

/**
 * Network request configuration.
 */

data class NetworkRequest(
    val url: String,
    val method: HttpMethod,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val connectTimeoutMillis: Int = 10000,
    val readTimeoutMillis: Int = 15000
)
