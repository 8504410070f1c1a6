/*
 * Receives subtitle text bounds as JSON from WebView JavaScript and stores them as a RectF on the
 * subtitle view on the main thread.
 */
package com.peldavo.nplayer.sdk

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject
import java.lang.ref.WeakReference

internal class SubtitleBoundsBridge(subtitleView: SubtitleView) {
    private val viewRef: WeakReference<SubtitleView> = WeakReference(subtitleView)
    @JavascriptInterface
    fun onTextBoundsChange(boundsJson: String) {
        val json = JSONObject(boundsJson)
        // If any edge is missing or null, the whole update is dropped rather than applying partial
        // bounds.
        if (json.isNull("left") || json.isNull("top") || json.isNull("right") || json.isNull("bottom")) return
        val bounds = RectF(
            json.getDouble("left").toFloat(),
            json.getDouble("top").toFloat(),
            json.getDouble("right").toFloat(),
            json.getDouble("bottom").toFloat()
        )
        // JavaScript interface calls arrive off the main thread, so the view is updated through a
        // main-looper post. The weak reference lets the view be collected while the bridge is
        // still registered.
        Handler(Looper.getMainLooper()).post { viewRef.get()?.textBounds = bounds }
    }
}
