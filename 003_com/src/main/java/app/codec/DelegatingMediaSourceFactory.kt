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
     * Each setter returns the delegate's result rather than this wrapper. Any call chained onto
     * the returned factory reaches the DefaultMediaSourceFactory directly.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        return delegate.setDrmSessionManagerProvider(drmSessionManagerProvider)
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        return delegate.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
    }

    override fun getSupportedTypes(): IntArray {
        // Reports exactly the delegate's content types, so the player offers this factory the same
        // items it would offer the plain one.
        return delegate.supportedTypes
    }

    override fun setCmcdConfigurationFactory(cmcdConfigurationFactory: CmcdConfiguration.Factory): MediaSource.Factory {
        return delegate.setCmcdConfigurationFactory(cmcdConfigurationFactory)
    }

    override fun experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction: Boolean): MediaSource.Factory {
        return delegate.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
    }

    override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): MediaSource.Factory {
        return delegate.setSubtitleParserFactory(subtitleParserFactory)
    }

    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies: Int): MediaSource.Factory {
        return delegate.experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies)
    }

    override fun setDownloadExecutor(downloadExecutor: Supplier<ReleasableExecutor>): MediaSource.Factory {
        return delegate.setDownloadExecutor(downloadExecutor)
    }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // The delegate first builds the source for mediaItem, and that source becomes the inner
        // source of a DrmMediaSource. This is the only method whose result differs from what the
        // delegate alone would give.
        return DrmMediaSource(delegate.createMediaSource(mediaItem))
    }
}
