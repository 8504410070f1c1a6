/*
 * Wraps a DefaultMediaSourceFactory so that every media source it builds is returned inside a
 * DrmMediaSource. All configuration calls pass straight through to the wrapped factory. Setters
 * change the delegate, and createMediaSource later asks that same delegate for the inner source.
 * Configuration must therefore happen before sources are created for it to apply to them.
 */
package app.codec

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.util.ReleasableExecutor
import androidx.media3.extractor.text.SubtitleParser
import com.google.common.base.Supplier
import com.peldavo.nplayer.sdk.DrmMediaSource

class DelegatingMediaSourceFactory(val delegate: DefaultMediaSourceFactory) : MediaSource.Factory {
    /**
     * Each setter passes its value to the delegate and returns this wrapper, so calls chained onto
     * the result still build sources wrapped in DrmMediaSource.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        delegate.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        delegate.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }

    override fun getSupportedTypes(): IntArray {
        // Reports exactly the delegate's content types, so the player offers this factory the same
        // items it would offer the plain one.
        return delegate.supportedTypes
    }

    override fun setCmcdConfigurationFactory(cmcdConfigurationFactory: CmcdConfiguration.Factory): MediaSource.Factory {
        delegate.setCmcdConfigurationFactory(cmcdConfigurationFactory)
        return this
    }

    override fun experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction: Boolean): MediaSource.Factory {
        delegate.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
        return this
    }

    override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): MediaSource.Factory {
        delegate.setSubtitleParserFactory(subtitleParserFactory)
        return this
    }

    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies: Int): MediaSource.Factory {
        delegate.experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies)
        return this
    }

    override fun setDownloadExecutor(downloadExecutor: Supplier<ReleasableExecutor>): MediaSource.Factory {
        delegate.setDownloadExecutor(downloadExecutor)
        return this
    }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // The delegate first builds the source for mediaItem, and that source becomes the inner
        // source of a DrmMediaSource. This is the only method whose result differs from what the
        // delegate alone would give.
        return DrmMediaSource(delegate.createMediaSource(mediaItem))
    }
}
