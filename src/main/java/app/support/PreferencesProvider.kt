/*
 * Lazily creates one shared PrefsStore from the application context, using double-checked locking
 * on the volatile PrefsStore.instance.
 */
package app.support

import android.content.Context

internal class PreferencesProvider {

    fun getPreferences(context: Context): PrefsStore {
        // Fast path
        PrefsStore.instance?.let { return it }

        // Synchronized block to create only once
        return synchronized(this) {
            PrefsStore.instance ?: PrefsStore(context.applicationContext).also {
                PrefsStore.instance = it
            }
        }
    }
}
