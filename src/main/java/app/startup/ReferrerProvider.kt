/*
 * A named startup task, which TaskCoordinator starts by handing it the completion callback.
 */
package app.startup

/**
 * The callback is supplied after construction through setCallback.
 */
interface ReferrerProvider {
    val name: String

    fun setCallback(onComplete: (TaskResult) -> Unit)
}
