/*
 * Runs HTTP requests in the background, retries failures and reports each outcome through a
 * ResultCallback. enqueue hands the request to the executor and returns at once. The worker thread
 * runs executeWithRetry, which calls execute up to three times. execute opens an HttpURLConnection
 * and applies the method, timeouts, headers and a UTF-8 body. It then reads the response as text
 * and turns any non-2xx status or I/O problem into an exception. The callback gets onSuccess with
 * the result or, once the attempts run out, onFailure with the last exception.
 */
package transport

import android.util.Log
import app.support.SdkLogger
import callbacks.Failure
import callbacks.HttpMethod
import callbacks.NetworkRequest
import callbacks.ResultCallback
import callbacks.Success
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HttpTransport {

    /**
     * A cached pool gives each enqueued request an idle or new thread, so requests run
     * concurrently and callbacks fire on that worker thread.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val retryRunner = RetryRunner()

    fun enqueue(request: NetworkRequest, callback: ResultCallback) {
        executor.submit(Runnable {
            executeWithRetry(request, callback)
        })
    }

    private fun execute(request: NetworkRequest): Success {
        // Only set once the request has been configured and its body written
        var openedConnection: HttpURLConnection? = null
        return try {
            val url = URL(request.url)
            val connection = url.openConnection() as HttpURLConnection

            // Set method and timeouts
            connection.requestMethod = request.method.name
            connection.connectTimeout = request.connectTimeoutMillis
            connection.readTimeout = request.readTimeoutMillis
            connection.doInput = true

            // Headers
            for ((key, value) in request.headers) {
                connection.setRequestProperty(key, value)
            }

            // Body
            request.body?.takeIf { request.method in listOf(HttpMethod.POST, HttpMethod.PUT) }?.let { body ->
                connection.doOutput = true
                BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { writer ->
                    writer.write(body)
                }
            }

            openedConnection = connection

            val responseCode = connection.responseCode
            // A status of 200 to 299 reads inputStream; anything else reads errorStream, so the
            // server's error body can go into the exception message.
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            val responseBody = BufferedReader(InputStreamReader(stream!!, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }

            if (responseCode !in 200..299) {
                // This is thrown inside the try, so the IOException handler below wraps it again;
                // a 404 ends up as "Network error: HTTP 404: " followed by the body.
                throw IOException("HTTP $responseCode: $responseBody")
            }

            Success(body = responseBody, code = responseCode)

        } catch (e: MalformedURLException) {
            throw IllegalArgumentException("Invalid URL: ${request.url}", e)
        } catch (e: SocketTimeoutException) {
            throw IOException("Request timed out: ${e.message}", e)
        } catch (e: IOException) {
            throw IOException("Network error: ${e.message}", e)
        } catch (e: Exception) {
            throw RuntimeException("Unexpected error during HTTP request", e)
        } finally {
            openedConnection?.disconnect()
        }
    }

    private fun executeWithRetry(request: NetworkRequest, callback: ResultCallback) {
        try {
            // Up to 3 attempts, waiting 1s, 2s, 3s after each failure
            val result = run {
                var attempt = 0
                var lastError: Exception? = null
                while (attempt < 3) {
                    try {
                        return@run execute(request)
                    } catch (e: Exception) {
                        lastError = e
                        attempt++
                        Thread.sleep(1000L * attempt)
                    }
                }
                // This is reached only after three failed attempts, so lastError is non-null here.
                throw lastError ?: Exception("Unknown error")
            }
            callback.onSuccess(result)
        } catch (e: Exception) {
            // Error-level log, only when SDK logging is enabled
            if (SdkLogger.enabled) {
                Log.e("ExampleSDK", "Network request failed: ${e.message}", null)
            }
            callback.onFailure(Failure(e))
        }
    }
}
