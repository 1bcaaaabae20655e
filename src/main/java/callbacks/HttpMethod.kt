/*
 * The verbs a request may use; BackendStub answers only GET and POST.
 */
package callbacks

enum class HttpMethod {
    GET,
    POST,
    PUT
}
