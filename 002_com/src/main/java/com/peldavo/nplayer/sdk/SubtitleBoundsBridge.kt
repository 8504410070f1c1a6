package com.peldavo.nplayer.sdk

import android.graphics.RectF
import android.webkit.JavascriptInterface
import org.json.JSONObject
import java.lang.ref.WeakReference

internal class SubtitleBoundsBridge(subtitleView: SubtitleView) {
    private val viewRef: WeakReference<SubtitleView> = WeakReference(subtitleView)
    @JavascriptInterface
    fun onTextBoundsChange(boundsJson: String) {
        val json = JSONObject(boundsJson)
        // Nothing is updated once the view has been collected.
        viewRef.get()?.textBounds = RectF(
            json.getDouble("left").toFloat(),
            json.getDouble("top").toFloat(),
            json.getDouble("right").toFloat(),
            json.getDouble("bottom").toFloat()
        )
    }
}
