/*
 * Shared harness for the SDK tests. It starts one backend for the JVM and points the SDK at it,
 * and resets the SDK's static state. It also runs init and pumps Robolectric's paused main looper
 * until a condition holds, and provides recorders for the three kinds of callback. Tests call
 * resetSdk in @Before, then initAndWait or idleUntil, and read the recorders and received().
 */
package co.dratania.indixital

import android.app.Application
import android.os.Looper
import app.support.PrefsStore
import app.telemetry.ServiceRegistry
import co.dratania.indixital.event.subscriber.SubscriberResult
import co.dratania.indixital.feature.deeplink.DeepLinkListener
import co.dratania.indixital.feature.deeplink.DeepLinkManager
import co.dratania.indixital.feature.deeplink.DeepLinkResult
import co.dratania.indixital.feature.referrer.ReferrerListener
import installreferrer.ReferrerManager
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import java.util.concurrent.CopyOnWriteArrayList

const val KEY = "registered-key-12345678"
const val PID = "pid-42"

/** One backend replacement per test JVM; the endpoint is set before any SDK URL is read. */
val backend: BackendStub by lazy {
    // Port 0 lets the system choose a free port, which is read back through port(); the map makes
    // KEY the only key the backend answers, with PID.
    BackendStub(0, mapOf(KEY to PID)).also {
        System.setProperty("indixital.endpoint", "http://127.0.0.1:${it.port()}")
    }
}

/**
 * Holds the list's lock while filtering, because iterating a synchronized list unlocked could race
 * the server threads that add lines.
 */
fun received(prefix: String): List<String> = synchronized(backend.received) { backend.received.filter { it.startsWith(prefix) } }

/** The SDK's singletons outlive a test: they are put back to a fresh process's state. */
fun resetSdk() {
    // Evaluating the lazy value starts the backend and sets the endpoint before anything below can
    // touch the SDK.
    backend
    // The private statics are reached by reflection; clearing pendingActions drops calls queued by
    // an earlier test.
    listOf("isSDKInitialized", "initInProgress").forEach { staticField(IndixitalSDK::class.java, it).set(null, false) }
    (staticField(IndixitalSDK::class.java, "pendingActions").get(null) as MutableList<*>).clear()
    staticField(DeepLinkManager::class.java, "listener").set(null, null)
    DeepLinkManager.pendingResult = null
    ReferrerManager.pendingConversionData = null
    ReferrerManager.pendingFailureMessage = null
    PrefsStore.instance = null
    ServiceRegistry.appProcess = null
    // Turned off so that one test's debug logging cannot carry into the next.
    IndixitalSDK.enableDebugLog(false)
}

private fun staticField(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

/** Calls init with a recording result and runs the main looper until the result is answered. */
fun initAndWait(application: Application, key: String = KEY): RecordingResult = RecordingResult().also { result ->
    IndixitalSDK.init(application, key, result)
    idleUntil { result.done }
}

/** Runs what is posted to the paused main looper until done() holds. */
fun idleUntil(timeoutMillis: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        // Fails with IllegalStateException once the timeout passes, instead of hanging the run.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

class RecordingResult : SubscriberResult {
    val successes = CopyOnWriteArrayList<String>()
    val failures = CopyOnWriteArrayList<String>()
    /**
     * Becomes true on the first answer of either kind, which ends initAndWait.
     */
    val done get() = successes.isNotEmpty() || failures.isNotEmpty()
    override fun onSuccess(response: String) { successes += response }
    override fun onFailure(error: String) { failures += error }
}

class RecordingDeepLinks : DeepLinkListener {
    val results = CopyOnWriteArrayList<DeepLinkResult>()
    override fun onDeepLinking(deepLinkResult: DeepLinkResult) { results += deepLinkResult }
}

class RecordingReferrer : ReferrerListener {
    val data = CopyOnWriteArrayList<Map<String, Any?>?>()
    val failures = CopyOnWriteArrayList<String?>()
    override fun onConversionDataSuccess(conversionData: Map<String, Any?>?) { data += conversionData }
    override fun onConversionDataFail(error: String?) { failures += error }
}
