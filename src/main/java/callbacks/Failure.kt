/*
 * Failed network outcome: the exception and, when known, an HTTP status code.
 */
package callbacks

data class Failure(val exception: Exception, val code: Int? = null) : NetworkResult()
