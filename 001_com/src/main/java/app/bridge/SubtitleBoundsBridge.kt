package app.bridge

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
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
        // Expects numeric left, top, right and bottom values. Malformed JSON throws before the
        // view is touched; missing or null bounds (a zero page width or height gives null) are
        // ignored.
        val json = JSONObject(boundsJson)
        if (json.isNull("left") || json.isNull("top") || json.isNull("right") || json.isNull("bottom")) return
        val bounds = RectF(
            json.getDouble("left").toFloat(),
            json.getDouble("top").toFloat(),
            json.getDouble("right").toFloat(),
            json.getDouble("bottom").toFloat()
        )
        // This runs on the WebView bridge thread, so the bounds are handed to the UI thread, where
        // they are read. If the view has been collected, the bounds are dropped.
        Handler(Looper.getMainLooper()).post {
            val subtitleView = subtitleViewRef.get() ?: return@post
            subtitleView.textBounds = bounds
        }
    }
}
