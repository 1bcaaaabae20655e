/*
 * Tests TaskCoordinator with FakeTask, whose setCallback only logs a start line and keeps the
 * callback, so each test finishes tasks by hand. Every test checks one shared log of starts,
 * completion and errors. The tests pin down four rules: tasks start one at a time, a repeated
 * start() is ignored, the first failure or exception stops the chain with exactly one error, and
 * an empty list completes at once.
 */
package app.startup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class TaskCoordinatorTest {

    /** Reports its result when told to, so a test decides when each task finishes. */
    private class FakeTask(override val name: String, private val log: MutableList<String>) : ReferrerProvider {
        var report: ((TaskResult) -> Unit)? = null

        override fun setCallback(onComplete: (TaskResult) -> Unit) {
            log += "start $name"
            report = onComplete
        }

        /**
         * Throws NullPointerException if the coordinator has not started this task yet, because
         * report is still null.
         */
        fun succeed() = report!!(TaskSuccess(name, "done"))
        fun fail(message: String) = report!!(TaskFailure(name, message, null))
    }

    private val log = mutableListOf<String>()

    private fun coordinator(tasks: List<ReferrerProvider>) = TaskCoordinator(
        tasks,
        onComplete = { log += "complete" },
        onError = { error, taskName -> log += "error $taskName: ${error.message}" },
    )

    @Test
    fun runsTasksInOrderEachAfterThePreviousSucceeds() {
        val first = FakeTask("first", log)
        val second = FakeTask("second", log)
        val coordinator = coordinator(listOf(first, second))

        coordinator.start()
        // The second start() must leave the log unchanged, so a coordinator must never start its
        // first task twice.
        coordinator.start()
        assertEquals(listOf("start first"), log)

        first.succeed()
        assertEquals(listOf("start first", "start second"), log)

        second.succeed()
        assertEquals(listOf("start first", "start second", "complete"), log)
    }

    @Test
    fun firstFailureHaltsAndReportsOnce() {
        val first = FakeTask("first", log)
        val second = FakeTask("second", log)
        coordinator(listOf(first, second)).start()

        first.fail("no network")
        // A late second report from the task that already failed must neither log another error
        // nor start the next task.
        first.fail("again")

        assertEquals(listOf("start first", "error first: no network"), log)
    }

    @Test
    fun taskThatThrowsFromSetCallbackIsReportedWithItsException() {
        val thrown = IllegalStateException("broken")
        var reported: Throwable? = null
        val throwing = object : ReferrerProvider {
            override val name = "throwing"
            override fun setCallback(onComplete: (TaskResult) -> Unit) = throw thrown
        }

        TaskCoordinator(listOf(throwing), onComplete = { log += "complete" }, onError = { error, _ -> reported = error }).start()

        assertSame(thrown, reported)
        // The empty log shows that onComplete never ran after the throw.
        assertEquals(emptyList<String>(), log)
    }

    @Test
    fun emptyListCompletesAtOnce() {
        coordinator(emptyList()).start()

        assertEquals(listOf("complete"), log)
    }
}
