/*
 * Failed task result carrying the task name, a message and an optional cause.
 */
package app.startup

data class TaskFailure(
    val taskName: String,
    val message: String,
    val error: Throwable?,
) : TaskResult() {
    override fun toString(): String = "Failure(taskName=$taskName, message=$message, error=$error)"
}
