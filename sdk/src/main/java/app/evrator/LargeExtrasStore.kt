package app.evrator

import android.os.Bundle

/**
 * The in-process store behind Intent.largeExtras: the bundles, by the key the intent carries.
 * EvraTorCache drops a key once no intent holding it is left.
 */
internal object LargeExtrasStore {
    val extras = HashMap<String, Bundle>()
}
