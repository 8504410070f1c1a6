/*
 * Supplies a renderers factory whose text output goes through TextRendererWrapper, so every
 * subtitle format check passes through that wrapper.
 */
package app.bridge

import android.content.Context
import android.os.Looper
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.text.SubtitleDecoderFactory
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import com.peldavo.nplayer.sdk.MediaPlaybackService

@UnstableApi
class SubtitleRenderersFactory(context: MediaPlaybackService) :
    DefaultRenderersFactory(context) {
    override fun buildTextRenderers(
        context: Context,
        output: TextOutput,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>
    ) {
        // The parent method is never called, so this wrapped renderer, which uses the default
        // subtitle decoder factory, is the only text renderer added to the list.
        val textRenderer = TextRenderer(output, outputLooper, SubtitleDecoderFactory.DEFAULT)
        val textRendererWrapper = TextRendererWrapper(textRenderer)
        out.add(textRendererWrapper)
    }
}
