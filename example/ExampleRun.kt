/*
 * Registers the Play Store stub before the main looper runs the app's queued work. It then pumps
 * the paused looper until the app flags its results or 30 seconds pass, and finally delivers
 * example.link in an Activity's launch intent.
 */
package example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PlayStoreStub

/**
 * Runs ExampleApp under Robolectric, the Android host here (example/run.sh starts it): the Play
 * Store stand-in answers the referrer example.referrer, and once the app has its results, an Activity
 * opens with a VIEW intent for example.link. Not one of the tests: `mvn test` alone leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {
    @Test
    fun run() {
        PlayStoreStub.register(RuntimeEnvironment.getApplication(), System.getProperty("example.referrer", ""))
        val end = System.currentTimeMillis() + 30_000
        // A timeout ends the loop without failing, so the Activity still opens if the app never
        // reports.
        while (!ExampleApp.resultsReported && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("example.link", "")))).create()
    }
}
