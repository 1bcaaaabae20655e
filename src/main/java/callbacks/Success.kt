/*
 * Successful network outcome carrying the 2xx status code and the response body text.
 */
package callbacks

data class Success(val code: Int, val body: String) : NetworkResult()
