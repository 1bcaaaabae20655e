/*
 * Callback interface through which the app receives each deep link result.
 */
package co.dratania.indixital.feature.deeplink

interface DeepLinkListener {
    fun onDeepLinking(deepLinkResult: DeepLinkResult)
}
