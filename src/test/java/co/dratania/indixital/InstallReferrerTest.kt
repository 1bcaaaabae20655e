/*
 * Tests three things: install-referrer data from the Play Store stub reaches a ReferrerListener
 * through init, ReferrerManager.isOrganic classifies referrer strings, and init fails when no
 * referrer service is registered.
 */
package co.dratania.indixital

import android.app.Application
import installreferrer.ReferrerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PlayStoreStub

@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetSdk()

    @Test
    fun referrerDataReachesAListenerSubscribedBeforeInitOnce() {
        PlayStoreStub.register(app, "utm_source=ads&utm_campaign=spring", 1_700_000_000, 1_700_000_100)
        val listener = RecordingReferrer()
        IndixitalSDK.fetchInstallReferrerData(listener)
        // Before init the listener is only queued, so nothing has arrived yet.
        assertEquals(0, listener.data.size)

        assertEquals(1, initAndWait(app).successes.size)

        val data = listener.data.single()!!
        assertEquals("utm_source=ads&utm_campaign=spring", data["install_referrer"])
        // Worked example: 1_700_000_000 seconds is 14-11-2023 22:13:20 UTC and appears as
        // 15-11-2023 03:43:20, so the formatting applies a zone five and a half hours ahead of
        // UTC. install_time is the same conversion plus 100 seconds.
        assertEquals("15-11-2023 03:43:20", data["click_time"])
        assertEquals("15-11-2023 03:45:00", data["install_time"])
        assertEquals("1.0", data["install_version"])
        assertEquals(false, data["is_play_instant"])
        assertEquals(true, data["is_first_launch"])
        // This referrer lacks utm_medium=organic, so it is non-organic; isOrganic returns false
        // for it below.
        assertEquals("non-organic", data["install_source"])

        val again = RecordingReferrer()
        IndixitalSDK.fetchInstallReferrerData(again)
        // A fetch made after the data was delivered gets no callback at all.
        assertEquals(0, again.data.size + again.failures.size)
    }

    @Test
    fun organicReferrersAreToldApart() {
        assertTrue(ReferrerManager.isOrganic("utm_medium=organic"))
        // A percent-encoded referrer still counts as organic, and one that cannot be decoded
        // counts as organic too.
        assertTrue(ReferrerManager.isOrganic("utm_source%3Dgoogle-play%26utm_medium%3Dorganic"))
        assertTrue(ReferrerManager.isOrganic("bad%zzescape"))
        assertFalse(ReferrerManager.isOrganic("utm_source=ads&utm_campaign=spring"))
    }

    @Test
    fun initFailsWhenTheReferrerServiceAnswersNo() {
        val listener = RecordingReferrer()
        IndixitalSDK.fetchInstallReferrerData(listener)

        val result = initAndWait(app)

        assertEquals(listOf("Indixital SDK initialization error: Failed to fetch install referrer data."), result.failures)
        // The failed init drops the queued listener without calling either of its methods.
        assertEquals(0, listener.data.size + listener.failures.size)
    }
}
