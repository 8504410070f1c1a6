/*
 * Lets code that expects a MediaSource.Factory receive wrapped sources, while all configuration
 * still reaches the default factory underneath.
 */
package app.bridge

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.peldavo.nplayer.sdk.DrmMediaSource

/**
 * Every source built here is wrapped in DrmMediaSource. The other members forward to the
 * delegate; the setters return this wrapper.
 */
class MediaSourceFactoryWrapper(private val delegate: DefaultMediaSourceFactory) :
    MediaSource.Factory {
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // The delegate builds the source first and only then is it wrapped, so the loading
        // settings given to the delegate apply to the inner source.
        val mediaSource = delegate.createMediaSource(mediaItem)
        return DrmMediaSource(mediaSource)
    }

    override fun setDrmSessionManagerProvider(p0: DrmSessionManagerProvider): MediaSource.Factory {
        delegate.setDrmSessionManagerProvider(p0)
        // Returning this rather than the delegate keeps chained setter calls on the wrapper. A
        // later createMediaSource on the chain therefore still wraps its result.
        return this
    }

    override fun setLoadErrorHandlingPolicy(p0: LoadErrorHandlingPolicy): MediaSource.Factory {
        delegate.setLoadErrorHandlingPolicy(p0)
        return this
    }

    override fun getSupportedTypes(): IntArray {
        return delegate.supportedTypes
    }
}
