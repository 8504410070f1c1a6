/*
 * Checks SubtitleView and the text renderer. A Latin-1 SubRip file is decoded through
 * Subtitle.load, and its cue is shown once the page has loaded. A chosen size and colour appear in
 * the page's HTML, and a chosen position reaches the page as setTextPosition JavaScript.
 * DelegatingTextRenderer reports parsed SubRip and WebVTT cues as an unsupported subtype and
 * handles SSA.
 */
package com.peldavo.nplayer.sdk

import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.text.Cue
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.text.SubtitleDecoderFactory
import androidx.media3.exoplayer.text.TextRenderer
import app.codec.DelegatingTextRenderer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubtitleViewTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so each test gets its own view.
     */
    private val view = SubtitleView(context)

    @Test
    fun latin1FileIsDecoded() {
        val file = File.createTempFile("sub", ".srt")
        // In ISO-8859-1, Ç and é are single bytes, so the loader has to read a file that is not
        // UTF-8.
        file.writeBytes("1\n00:00:01,000 --> 00:00:02,000\nÇa va, café?\n".toByteArray(Charsets.ISO_8859_1))
        // Subtitle.load is a suspend function, so it runs inside runBlocking here.
        val cue = runBlocking { Subtitle.load(context, Uri.fromFile(file)) }.getOrThrow().tracks.single().cues.single()
        // Cues that arrive before the page has loaded are shown once it has.
        view.displayCues(listOf(Cue.Builder().setText(cue.text).build()))
        shadowOf(view).webViewClient.onPageFinished(view, null)
        assertEquals("setText('Ça va, café?')", shadowOf(view).lastEvaluatedJavascript)
    }

    @Test
    fun chosenStyleReachesThePage() {
        // A 200 px size shows in the page as 128.0px, and yellow as #FFFF00.
        view.textSize = SubtitleTextSize.Pixel(200f)
        view.textColor = SubtitleTextColor(Color.YELLOW)
        // Successful page-load callbacks run before loadHtml. Afterwards, lastLoadDataWithBaseURL
        // holds the HTML that loadHtml built.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        view.loadHtml()
        shadowOf(Looper.getMainLooper()).idle()
        val page = shadowOf(view).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("font-size:128.0px;") && page.contains("color:#FFFF00;"))
        // Fraction 0.8 with Top alignment is expected to reach the page as setTextPosition(0.8,
        // false).
        view.setTextPosition(SubtitleTextPosition.Fraction(0.8f), SubtitleTextAlignment.Top)
        assertEquals("setTextPosition(0.8, false)", shadowOf(view).lastEvaluatedJavascript)
    }

    @Test
    fun textRendererLeavesSrtAndVttCuesToTheAgent() {
        // Wraps a plain TextRenderer whose output does nothing and which runs on the main looper.
        val renderer = DelegatingTextRenderer(TextRenderer({}, Looper.getMainLooper(), SubtitleDecoderFactory.DEFAULT))
        // Media3 labels cues parsed during extraction with the MEDIA3_CUES sample type and puts
        // the original subtitle MIME type in codecs, so codecs is what selects the format here.
        fun support(codecs: String) = RendererCapabilities.getFormatSupport(renderer.capabilities.supportsFormat(
            Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_MEDIA3_CUES).setCodecs(codecs).build()))
        // Parsed SubRip and WebVTT cues are refused as an unsupported subtype, while SSA cues are
        // handled.
        assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, support(MimeTypes.APPLICATION_SUBRIP))
        assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, support(MimeTypes.TEXT_VTT))
        assertEquals(C.FORMAT_HANDLED, support(MimeTypes.TEXT_SSA))
    }
}
