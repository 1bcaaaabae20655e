package transport

/**
 * Held by HttpTransport, which runs its retries itself.
 */
internal class RetryRunner
