/*
 * Turns a handshake failure string into a TaskFailure, wrapping the text in a Throwable, and
 * passes it to onComplete.
 */
package app.startup

class HandshakeErrorHandler(
    task: ClientAuthHandshakeTask,
    val onComplete: (TaskResult) -> Unit,
    ) {
    fun onFailed(error: String) {
        onComplete.invoke(
            TaskFailure(
                taskName = "ClientAuthHandshakeTask",
                message = "Failed to execute client handshake.",
                error = Throwable(error),
            ),
        )
    }
}
