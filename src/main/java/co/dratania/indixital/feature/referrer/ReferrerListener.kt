/*
 * Contract through which callers receive conversion data or a failure message.
 */
package co.dratania.indixital.feature.referrer

interface ReferrerListener {
    fun onConversionDataSuccess(conversionData: Map<String, Any?>?)
    fun onConversionDataFail(error: String?)
}
