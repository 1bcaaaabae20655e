/*
 * Tests deep-link delivery under Robolectric. Each test resets the SDK and either inits it with a
 * Play Store referrer and opens Activities with VIEW intents, or calls DeepLinkManager directly.
 * RecordingDeepLinks collects every result, and direct() keeps only the non-deferred ones, so a
 * deferred link built from the referrer cannot disturb checks on Activity links.
 */
package co.dratania.indixital

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import co.dratania.indixital.feature.deeplink.DeepLinkManager
import co.dratania.indixital.feature.deeplink.DeepLinkResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PlayStoreStub

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val listener = RecordingDeepLinks()

    @Before
    fun setUp() = resetSdk()

    private fun initWithReferrer(referrer: String) {
        PlayStoreStub.register(app, referrer)
        // Init must answer success exactly once, which needs the referrer service registered just
        // before it; InstallReferrerTest shows that init fails when no referrer service answers.
        assertEquals(1, initAndWait(app).successes.size)
    }

    private fun openActivity(data: Uri?) {
        Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, data)).create()
    }

    private fun direct() = listener.results.filter { !it.deepLink.isDeferred }

    @Test
    fun firstActivityLinkReachesTheListenerAsFound() {
        IndixitalSDK.subscribeForDeepLink(listener)
        initWithReferrer("utm_medium=organic")

        openActivity(Uri.parse("myapp://open/promo?deeplink=summer&pid=p1&clickid=c9"))
        // Only the first Activity's link is reported; single() fails if the second open adds a
        // result.
        openActivity(Uri.parse("myapp://open/second"))

        val found = direct().single()
        assertEquals(DeepLinkResult.Status.FOUND, found.status)
        assertEquals("myapp://open/promo?deeplink=summer&pid=p1&clickid=c9", found.deepLink.link)
        assertEquals("myapp", found.deepLink.scheme)
        assertEquals("open", found.deepLink.host)
        assertEquals("/promo", found.deepLink.path)
        assertEquals("summer", found.deepLink.deepLinkValue)
        assertEquals("p1", found.pid)
        assertEquals("c9", found.clickId)
    }

    @Test
    fun activityWithoutDataGivesNotFound() {
        initWithReferrer("utm_medium=organic")
        IndixitalSDK.subscribeForDeepLink(listener)

        // An intent with null data still yields exactly one direct result, with status NOT_FOUND.
        openActivity(null)

        assertEquals(listOf(DeepLinkResult.Status.NOT_FOUND), direct().map { it.status })
    }

    @Test
    fun referrerGivesADeferredLinkOnFirstLaunchOnly() {
        IndixitalSDK.subscribeForDeepLink(listener)
        initWithReferrer("utm_source=ads&pid=p7&clickid=c3&deeplink=offer")
        // The deferred result arrives through main-looper work, so the looper is pumped until it
        // shows up.
        idleUntil { listener.results.isNotEmpty() }

        val deferred = listener.results.single()
        assertEquals(DeepLinkResult.Status.FOUND, deferred.status)
        assertTrue(deferred.deepLink.isDeferred)
        assertEquals("p7", deferred.pid)
        assertEquals("c3", deferred.clickId)
        assertEquals("offer", deferred.deepLink.deepLinkValue)

        // A second init with a different referrer must deliver no second deferred link, because
        // only the first launch gives one.
        initWithReferrer("utm_source=ads&pid=p8&clickid=c4&deeplink=later")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, listener.results.size)
    }

    @Test
    fun resultBeforeAnyListenerIsKeptNewestOnlyAndTheListenerStays() {
        // With no listener set, the second result replaces the first. Setting the listener
        // delivers only the kept one, and the listener then stays for later results.
        DeepLinkManager.handleDeepLinkSource(Uri.parse("myapp://a?pid=old"), false, "Direct")
        DeepLinkManager.handleDeepLinkSource(Uri.parse("myapp://a?pid=new"), false, "Direct")

        DeepLinkManager.setDeepLinkListener(listener)
        DeepLinkManager.handleDeepLinkSource(Uri.parse("myapp://a?pid=after"), false, "Direct")

        assertEquals(listOf("new", "after"), listener.results.map { it.pid })
    }
}
