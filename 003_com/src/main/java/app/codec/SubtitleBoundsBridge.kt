/*
 * Receives subtitle text bounds as a JSON string from JavaScript in a WebView and stores them on a
 * SubtitleView as a RectF. The view is held weakly.
 */
package app.codec

import android.graphics.RectF
import android.webkit.JavascriptInterface
import com.peldavo.nplayer.sdk.SubtitleView
import java.lang.ref.WeakReference
import org.json.JSONObject

class SubtitleBoundsBridge(subtitleView: SubtitleView) {
    val viewRef = WeakReference(subtitleView)

    @JavascriptInterface
    fun onTextBoundsChange(boundsJson: String) {
        // Parsing comes before the view check, so malformed JSON throws JSONException even when
        // no view remains. Missing or null bounds (a zero page width or height gives null) are
        // ignored.
        val json = JSONObject(boundsJson)
        if (json.isNull("left") || json.isNull("top") || json.isNull("right") || json.isNull("bottom")) return
        viewRef.get()?.run {
            textBounds = RectF(
                json.getDouble("left").toFloat(),
                json.getDouble("top").toFloat(),
                json.getDouble("right").toFloat(),
                json.getDouble("bottom").toFloat(),
            )
        }
    }
}
