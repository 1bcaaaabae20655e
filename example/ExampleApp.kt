/*
 * Registers a deep-link listener and a referrer listener with the SDK before calling init, then
 * prints every result it gets. The referrer callbacks and an init failure also set
 * resultsReported, the flag that ExampleRun polls to decide when to open its Activity.
 */
package example

import android.app.Application
import co.dratania.indixital.IndixitalSDK
import co.dratania.indixital.event.subscriber.SubscriberResult
import co.dratania.indixital.feature.deeplink.DeepLinkListener
import co.dratania.indixital.feature.deeplink.DeepLinkResult
import co.dratania.indixital.feature.referrer.ReferrerListener

/**
 * An app's part and no more: it sets up the SDK in onCreate and prints each result it receives.
 * Its API key is the system property example.key.
 */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        IndixitalSDK.enableDebugLog(true)
        // Subscribing and fetching before init are allowed: InitTest shows that the SDK defers
        // such calls until init completes, and drops them if the handshake fails.
        IndixitalSDK.subscribeForDeepLink(object : DeepLinkListener {
            override fun onDeepLinking(deepLinkResult: DeepLinkResult) = println("App received deep link: $deepLinkResult")
        })
        IndixitalSDK.fetchInstallReferrerData(object : ReferrerListener {
            override fun onConversionDataSuccess(conversionData: Map<String, Any?>?) = reported("App received referrer data: $conversionData")
            override fun onConversionDataFail(error: String?) = reported("App received referrer failure: $error")
        })
        // An absent property gives an empty key; InitTest shows that a blank key is reported
        // through onFailure and then thrown.
        IndixitalSDK.init(this, System.getProperty("example.key", ""), object : SubscriberResult {
            override fun onSuccess(response: String) = println("App received init success: $response")
            override fun onFailure(error: String) = reported("App received init failure: $error")
        })
    }

    /**
     * Init success and deep links only print and never come here, so they never end ExampleRun's
     * wait.
     */
    private fun reported(line: String) {
        println(line)
        resultsReported = true
    }

    companion object {
        /** Set by an init failure, or once the queued calls have run after init succeeded. */
        @Volatile
        var resultsReported = false
    }
}
