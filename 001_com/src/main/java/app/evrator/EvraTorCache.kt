package app.evrator

import android.content.Intent
import java.lang.ref.WeakReference

/**
 * Stale weak references are cleared before the emptiness check, so a key holding only collected
 * intents counts as empty and is dropped.
 */
internal object EvraTorCache {
  // Key -> weak references to the intents registered under that key.
  val entries = HashMap<String, MutableList<WeakReference<Intent>>>()

  // Drops the references to the given intent that are held under a key.
  fun removeIntent(key: String, intent: Intent) {
    entries[key]?.removeIf { it.get() == intent }
  }

  // Drops references whose intent has been garbage-collected; keys left without any intent are
  // removed from this cache and from LargeExtrasStore.
  fun pruneAll() {
    entries.entries.removeIf { entry ->
      entry.value.removeIf { it.get() == null }
      if (entry.value.isEmpty()) {
        LargeExtrasStore.extras.remove(entry.key)
        true
      } else {
        false
      }
    }
  }
}
