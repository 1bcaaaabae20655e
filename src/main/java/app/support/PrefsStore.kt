/*
 * Wraps a private SharedPreferences file for boolean writes, with a volatile instance slot that
 * PreferencesProvider fills.
 */
package app.support

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

internal class PrefsStore(context: Context) {

    val sharedPreferences: SharedPreferences = context.getSharedPreferences("IndixitalPrefs", Context.MODE_PRIVATE)


    fun setBoolean(key: String, value: Boolean) {
        // The androidx edit extension applies asynchronously by default, so the value is visible
        // in memory at once but may reach disk later.
        sharedPreferences.edit {
            putBoolean(key, value)
        }
    }

    companion object {
        val provider = PreferencesProvider()

        @Volatile
        var instance: PrefsStore? = null
    }
}
