package app.startup

import android.util.Log
import app.support.LogLevel
import app.support.SdkLogger

/**
 * TaskCoordinator handles the orchestration of a list of ReferrerProvider tasks.
 * It ensures that:
 *
 * - Tasks are executed in sequence.
 * - The next task is invoked only if the previous one succeeds.
 * - If any task fails, the coordinator halts and triggers an error callback.
 * - Once all tasks have completed successfully, the completion callback is invoked.
 *
 * This class is thread-safe.
 *
 * @property tasks List of ReferrerProvider tasks to execute sequentially.
 * @property onComplete Callback invoked after all tasks succeed.
 * @property onError Callback invoked immediately when any task fails, providing the exception and failed task name.
 */
class TaskCoordinator(
    private val tasks: List<ReferrerProvider>,
    private val onComplete: () -> Unit,
    private val onError: (Throwable, String) -> Unit,
) {
    /**
     * Index of the task now running. It only changes while lock is held.
     */
    @Volatile
    private var currentIndex = 0

    @Volatile
    private var started = false

    /**
     * Set on the first failure. After that, runNext and further failures do nothing, so onError
     * fires at most once.
     */
    @Volatile
    private var halted = false

    private val lock = Any()

    /** Starts executing the task list sequentially. Duplicate calls are ignored. */
    fun start() {
        // Only the started check is locked. The rest of start runs outside the lock.
        synchronized(lock) {
            if (started) {
                if (SdkLogger.enabled) {
                    Log.w("DemoTracker", "TaskCoordinator: Execution already started. Ignoring duplicate call.")
                }
                return
            }
            started = true
        }

        // An empty list completes at once without calling runNext.
        if (tasks.isEmpty()) {
            if (SdkLogger.enabled) {
                Log.i("DemoTracker", "TaskCoordinator: Task list is empty. Nothing to execute. Finishing immediately.")
            }
            onComplete.invoke()
            return
        }

        if (SdkLogger.enabled) {
            Log.d("DemoTracker", "TaskCoordinator: Starting execution of ${tasks.size} task(s).")
        }
        runNext()
    }

    /** Executes the next task in the list, or completes if all tasks are done. */
    private fun runNext() {
        synchronized(lock) {
            if (halted) {
                if (SdkLogger.enabled) {
                    Log.w("DemoTracker", "TaskCoordinator: Execution halted due to prior failure. No further tasks will be processed.")
                }
                return
            }

            if (currentIndex >= tasks.size) {
                if (SdkLogger.enabled) {
                    Log.i("DemoTracker", "TaskCoordinator: ${tasks.size} task(s) execution completed. Invoking onComplete().")
                }
                // Called while lock is still held.
                onComplete.invoke()
                return
            }

            // Runs with lock held. A task that calls back synchronously re-enters runNext on the
            // same thread. synchronized is reentrant, so calls nest one level per task instead of
            // blocking.
            executeCurrentTask()
        }
    }

    /** Executes the task at the current index. Handles success and failure via callback. */
    private fun executeCurrentTask() {
        val task = tasks[currentIndex]
        if (SdkLogger.enabled) {
            Log.d("DemoTracker", "TaskCoordinator: Executing task ${currentIndex + 1}/${tasks.size}: ${task.name}")
        }

        try {
            task.setCallback { result ->
                when (result) {
                    is TaskSuccess -> {
                        // Advances the index and starts the next task under one lock, so a
                        // completion arriving on another thread cannot interleave.
                        synchronized(lock) {
                            currentIndex++
                            runNext()
                        }
                    }

                    is TaskFailure -> {
                        synchronized(lock) {
                            if (!halted) {
                                halted = true
                                // result.message is passed on, with the task's own error as the cause.
                                onError(Throwable(result.message, result.error), task.name)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // setCallback threw before reporting, so this is handled like a TaskFailure that
            // carries the original exception.
            SdkLogger.log(LogLevel.ERROR, "Exception during task '${task.name}': ${e.message}", "TaskCoordinator", "executeCurrentTask")
            synchronized(lock) {
                if (!halted) {
                    halted = true
                    onError(e, task.name)
                }
            }
        }
    }
}
