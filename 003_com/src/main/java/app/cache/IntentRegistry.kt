/*
 * Keeps weak intent references grouped by string key in one process-wide map, which callers prune
 * by calling removeStaleEntries, since collected intents leave cleared references behind. Pruning
 * also drops emptied keys from IntentKeyRegistry so both maps stay in step.
 */
package app.cache

import android.content.Intent
import java.lang.ref.WeakReference

/**
 * A weak-reference-based registry of Android [Intent] objects
 * associated with string keys.
 *
 * Multiple intents can be held under a single key. Only weak references
 * are stored, so the presence of an intent in the registry does not
 * prevent it from being garbage-collected.
 */
internal object IntentRegistry {

    /**
     * Maps a string key to a list of weak references to [Intent] objects.
     */
    private val intentsByKey =
        HashMap<String, MutableList<WeakReference<Intent>>>()

    /**
     * Unregisters an [Intent] previously registered under [key].
     *
     * Removes any matching [WeakReference] whose underlying intent is equal
     * to the one provided.
     */
    fun unregister(key: String, intent: Intent) {
        // A key that was never registered makes this a no-op; cleared references return null and
        // so never match a non-null intent.
        intentsByKey[key]?.removeIf { weakReference ->
            weakReference.get() == intent
        }
    }

    /**
     * Removes all [WeakReference] entries whose underlying intents have been
     * garbage-collected. Also cleans up keys with no remaining valid intents,
     * dropping them from [IntentKeyRegistry] as well.
     */
    fun removeStaleEntries() {
        // The lambda's last expression decides removal, so an entry goes only once pruning has
        // left its list empty.
        intentsByKey.entries.removeIf { entry ->
            entry.value.removeIf { it.get() == null }
            if (entry.value.isEmpty()) {
                IntentKeyRegistry.entriesByKey.remove(entry.key)
            }
            entry.value.isEmpty()
        }
    }
}
