/*
 * Attaches a Bundle to an Intent by storing it in LargeExtrasStore.extras under a random UUID that
 * the intent keeps as its large.extras.key string extra. Setting a Bundle also records a weak
 * reference to the intent in EvraTorCache under that key, and setting null undoes both.
 */
package com.peldavo.nplayer.sdk.extensions

import android.content.Intent
import android.os.Bundle

import app.evrator.LargeExtrasStore
import app.evrator.EvraTorCache

import java.lang.ref.WeakReference
import java.util.UUID

var Intent.largeExtras: Bundle?
    get() {
        // the key is stored in the intent itself, generated uniquely on first use
        val key = getStringExtra("large.extras.key")
            ?: UUID.randomUUID().toString().also { putExtra("large.extras.key", it) }
        // Getting also adds a new key to an intent that has none.
        return LargeExtrasStore.extras[key] as? Bundle
    }
    set(value) {
        EvraTorCache.pruneAll()
        if (value != null) {
            val key = getStringExtra("large.extras.key")
                ?: UUID.randomUUID().toString().also { putExtra("large.extras.key", it) }
            LargeExtrasStore.extras[key] = value
            val intentKey = getStringExtra("large.extras.key")
                ?: toString().also { putExtra("large.extras.key", it) }
            // Weak reference, so the cache list alone does not keep the intent alive.
            EvraTorCache.entries.getOrPut(intentKey) { ArrayList() }.add(WeakReference(this))
        } else {
            val key = getStringExtra("large.extras.key")
                ?: UUID.randomUUID().toString().also { putExtra("large.extras.key", it) }
            LargeExtrasStore.extras.remove(key)
            val intentKey = getStringExtra("large.extras.key")
                ?: toString().also { putExtra("large.extras.key", it) }
            EvraTorCache.removeIntent(intentKey, this)
        }
    }
