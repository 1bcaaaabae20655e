/*
 * Severities for SdkLogger.log; InitTest shows that ERROR entries reach the backend's /aerr
 * reports.
 */
package app.support

enum class LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
