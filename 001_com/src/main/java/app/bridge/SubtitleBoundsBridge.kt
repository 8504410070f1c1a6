package app.bridge

import android.graphics.RectF
import android.webkit.JavascriptInterface
import com.peldavo.nplayer.sdk.SubtitleView
import java.lang.ref.WeakReference
import org.json.JSONObject

class SubtitleBoundsBridge(subtitleView: SubtitleView) {
    private val subtitleViewRef: WeakReference<SubtitleView>

    init {
        subtitleViewRef = WeakReference(subtitleView)
    }

    @JavascriptInterface
    fun onTextBoundsChange(boundsJson: String) {
        // Expects numeric left, top, right and bottom values. Malformed JSON or a missing key
        // throws before the view is touched.
        val json = JSONObject(boundsJson)
        val subtitleView = subtitleViewRef.get()
        // If the view has been collected, the bounds are dropped.
        if (subtitleView == null) return
        subtitleView.textBounds = RectF(
            json.getDouble("left").toFloat(),
            json.getDouble("top").toFloat(),
            json.getDouble("right").toFloat(),
            json.getDouble("bottom").toFloat()
        )
    }
}
