/*
 * Checks which subtitle MIME types FilteredSubtitleParserFactory claims. It turns down WebVTT,
 * SubRip and "application/smil+xml", accepts SSA, and turns down an unknown type.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleFormatsTest {
    /**
     * These checks need only the sample MIME type on the Format.
     */
    private fun format(mime: String) = Format.Builder().setSampleMimeType(mime).build()

    @Test
    fun mediaParsesOnlyTheFormatsTheAgentDoesNot() {
        val factory = FilteredSubtitleParserFactory()
        // WebVTT, SubRip and SAMI go to the agent's parser; media3 keeps the rest it knows.
        listOf(MimeTypes.TEXT_VTT, MimeTypes.APPLICATION_SUBRIP, "application/smil+xml").forEach {
            // The MIME type is passed as the message, so a failure names the type it failed on.
            assertFalse(it, factory.supportsFormat(format(it)))
        }
        assertTrue(factory.supportsFormat(format(MimeTypes.TEXT_SSA)))
        assertFalse(factory.supportsFormat(format("text/x-unknown")))
    }
}
