package com.peldavo.nplayer.sdk

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser

/**
 * A [SubtitleParser.Factory] that filters out VTT, SRT and SMIL subtitle formats.
 *
 * This factory delegates to a [DefaultSubtitleParserFactory] but excludes VTT, SRT and SMIL formats,
 * allowing other subtitle formats to be parsed by the default parser.
 */
 internal class FilteredSubtitleParserFactory private constructor(
    val parserFactory: DefaultSubtitleParserFactory
) : SubtitleParser.Factory by parserFactory
{
    constructor() : this(DefaultSubtitleParserFactory())

    override fun supportsFormat(format: Format): Boolean
    {
        // VTT, SRT and SMIL are rejected even when the default factory supports them. A null
        // sampleMimeType passes all three exclusions and is left to the default factory.
        return format.sampleMimeType != MimeTypes.TEXT_VTT &&
               format.sampleMimeType != MimeTypes.APPLICATION_SUBRIP &&
               format.sampleMimeType != "application/smil+xml" &&
               parserFactory.supportsFormat(format)
    }
}
