/*
 * Tests init against BackendStub, with a Play Store referrer registered before each test. The
 * cases cover success, a key the backend does not know, rejected arguments, error reports after
 * the handshake, and the debug-log switch. The backend is shared by the whole JVM, so its recorded
 * lines are counted from a baseline.
 */
package co.dratania.indixital

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import app.support.LogLevel
import app.support.SdkLogger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stubs.PlayStoreStub

@RunWith(RobolectricTestRunner::class)
class InitTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetSdk()
        PlayStoreStub.register(app, "utm_source=ads&utm_campaign=spring", 1_700_000_000, 1_700_000_100)
    }

    @Test
    fun registeredKeyPostsTheInstallEventOnceAndReportsIt() {
        // Events from earlier tests stay in the backend, so only lines after this count belong to
        // this test.
        val eventsBefore = received("POST /app ").size

        val first = initAndWait(app, KEY)

        assertEquals(emptyList<String>(), first.failures)
        val response = first.successes.single()
        assertTrue(response, response.startsWith("Indixital SDK initialized. collected: "))
        // The success message embeds the JSON payload that was posted, so the same text must equal
        // the backend's recorded line.
        val payload = response.removePrefix("Indixital SDK initialized. collected: ")
        val json = JSONObject(payload)
        assertEquals(PID, json.getString("pid"))
        assertEquals(KEY, json.getString("app_id"))
        assertEquals(app.packageName, json.getJSONObject("app_info").getString("package_name"))
        assertEquals("00000000-0000-0000-0000-000000000000", json.getJSONObject("app_info").getString("advertising_id"))
        assertTrue(json.getJSONObject("device_info").has("model"))
        assertEquals("utm_source=ads&utm_campaign=spring", json.getJSONObject("referrer_data").getString("install_referrer"))
        assertEquals("install", json.getJSONObject("event_data").getString("event_name"))
        assertEquals(listOf("POST /app $payload"), received("POST /app ").drop(eventsBefore))

        // A second init in the same process still reports success but posts no second install
        // event.
        val second = initAndWait(app, KEY)

        assertEquals(1, second.successes.size)
        assertEquals(eventsBefore + 1, received("POST /app ").size)
    }

    @Test
    fun unknownKeyFailsTheHandshakeAndDropsQueuedCalls() {
        val referrer = RecordingReferrer()
        IndixitalSDK.fetchInstallReferrerData(referrer)

        // The backend answers 404 for a key it was not given, which the SDK reports as a handshake
        // failure.
        val failed = initAndWait(app, "unknown-key")

        assertEquals(listOf("Indixital SDK initialization error: Failed to execute client handshake."), failed.failures)
        assertEquals(emptyList<String>(), failed.successes)

        // A later successful init must not run the referrer fetch queued before the failed one,
        // because the failure cleared the queue.
        assertEquals(1, initAndWait(app, KEY).successes.size)
        assertEquals(0, referrer.data.size + referrer.failures.size)
    }

    @Test
    fun invalidInputIsReportedThenThrown() {
        val blankKey = RecordingResult()
        // The blank key reaches onFailure before the exception leaves init, so the caller learns
        // of it both ways.
        assertThrows(IllegalArgumentException::class.java) { IndixitalSDK.init(app, "  ", blankKey) }
        assertEquals(listOf("Indixital SDK initialization error: API key cannot be null or blank"), blankKey.failures)

        // This wrapper returns itself as its application context, so it is not an Application;
        // init rejects it with IllegalStateException.
        val notAnApplication = object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
        }
        val wrongContext = RecordingResult()
        assertThrows(IllegalStateException::class.java) { IndixitalSDK.init(notAnApplication, KEY, wrongContext) }
        assertEquals(listOf("Indixital SDK initialization error: Provide an Application context"), wrongContext.failures)
    }

    @Test
    fun errorReportsReachTheBackendWithThePidOnlyAfterTheHandshake() {
        // This is logged before any handshake, so no pid exists yet; the last assertion checks
        // that this entry never reaches /aerr, even after init succeeds.
        SdkLogger.log(LogLevel.ERROR, "before the handshake", "InitTest", "probe")
        assertEquals(1, initAndWait(app, KEY).successes.size)

        SdkLogger.log(LogLevel.ERROR, "after the handshake", "InitTest", "probe")
        // Error reports arrive asynchronously, so the looper is pumped until this one is recorded.
        idleUntil { received("POST /aerr ").any { "after the handshake" in it } }

        val report = JSONObject(received("POST /aerr ").last { "after the handshake" in it }.removePrefix("POST /aerr "))
        assertEquals(PID, report.getString("pid"))
        assertEquals("InitTest", report.getString("class_name"))
        assertTrue(received("POST /aerr ").none { "before the handshake" in it })
    }

    @Test
    fun debugLogReachesLogcatOnlyWhileEnabled() {
        IndixitalSDK.enableDebugLog(true)
        IndixitalSDK.subscribeForDeepLink(RecordingDeepLinks())
        assertTrue(ShadowLog.getLogsForTag("IndixitalSDK").any { "deferred until SDK is initialized" in it.msg })

        ShadowLog.clear()
        IndixitalSDK.enableDebugLog(false)
        // With the switch off, these calls before init must leave no entry under the tag.
        IndixitalSDK.subscribeForDeepLink(RecordingDeepLinks())
        IndixitalSDK.fetchInstallReferrerData(RecordingReferrer())
        assertEquals(emptyList<ShadowLog.LogItem>(), ShadowLog.getLogsForTag("IndixitalSDK"))
    }
}
