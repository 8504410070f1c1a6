package com.peldavo.nplayer.sdk

import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.media3.common.text.Cue
import java.io.File
import java.nio.charset.Charset
import java.time.Duration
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
    private val view = SubtitleView(context)

    private fun shownAt(srt: String, charset: Charset, ms: Long): String {
        val file = File.createTempFile("sub", ".srt").apply { writeBytes(srt.toByteArray(charset)) }
        val track = runBlocking { Subtitle.load(context, Uri.fromFile(file)) }.getOrThrow().tracks.single()
        view.displayCues(track.getCuesAt(Duration.ofMillis(ms)).map { Cue.Builder().setText(it.text).build() })
        return shadowOf(view).lastEvaluatedJavascript
    }

    @Test
    fun eachCueShowsAtItsTime() {
        val srt = "1\n00:00:01,000 --> 00:00:02,000\nFirst line\n\n2\n00:00:03,000 --> 00:00:04,000\nSecond\nline\n"
        assertEquals("setText('First line')", shownAt(srt, Charsets.UTF_8, 1500))
        assertEquals("setText('')", shownAt(srt, Charsets.UTF_8, 2500))
        assertEquals("setText('Second<br/>line')", shownAt(srt, Charsets.UTF_8, 3500))
    }

    @Test
    fun latin1FileIsDecoded() {
        val srt = "1\n00:00:01,000 --> 00:00:02,000\nÇa va, café?\n"
        assertEquals("setText('Ça va, café?')", shownAt(srt, Charsets.ISO_8859_1, 1500))
    }

    @Test
    fun chosenStyleReachesThePage() {
        view.textSize = SubtitleTextSize.Pixel(200f)
        view.textColor = SubtitleTextColor(Color.YELLOW)
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        view.loadHtml()
        shadowOf(Looper.getMainLooper()).idle()
        val page = shadowOf(view).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("font-size:128.0px;") && page.contains("color:#FFFF00;"))
        view.setTextPosition(SubtitleTextPosition.Fraction(0.8f), SubtitleTextAlignment.Top)
        assertEquals("setTextPosition(0.8, false)", shadowOf(view).lastEvaluatedJavascript)
    }
}
