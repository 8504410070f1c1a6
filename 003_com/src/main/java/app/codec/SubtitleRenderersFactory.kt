/*
 * Builds the player's renderers with the default set, except for text. For text it adds a single
 * TextRenderer, using the default subtitle decoder factory, wrapped in a DelegatingTextRenderer so
 * the wrapper's format checks apply to every subtitle track.
 */
package app.codec

import android.content.Context
import android.os.Looper
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.text.SubtitleDecoderFactory
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import com.peldavo.nplayer.sdk.MediaPlaybackService

class SubtitleRenderersFactory(context: MediaPlaybackService) : DefaultRenderersFactory(context) {
    override fun buildTextRenderers(
        context: Context,
        output: TextOutput,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>
    ) {
        // super is not called here, so this wrapped renderer is the only text renderer in the
        // list.
        out.add(
            DelegatingTextRenderer(
                TextRenderer(
                    output,
                    outputLooper,
                    SubtitleDecoderFactory.DEFAULT,
                )
            )
        )
    }
}
