package com.peldavo.nplayer.sdk

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * A [MediaSource.Factory] that creates [DrmMediaSource] instances with DRM support.
 *
 * This factory wraps [DefaultMediaSourceFactory] and ensures all created media sources
 * have DRM handling through the [DrmMediaSource] wrapper.
 *
 * @property factory The underlying [DefaultMediaSourceFactory] to delegate media source creation to.
 */
internal class DrmMediaSourceFactory(val factory: DefaultMediaSourceFactory) : MediaSource.Factory by factory
{
    // Every item is wrapped, DRM or not; DrmMediaSource decides per URI whether to open a DRM
    // stream. All other factory settings come from the delegate.
    override fun createMediaSource(mediaItem: MediaItem): MediaSource
    {
        val mediaSource = factory.createMediaSource(mediaItem)
        return DrmMediaSource(mediaSource)
    }

    // The setters pass the value to the delegate and return this factory, so a chained call
    // still builds DrmMediaSource instances.
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory
    {
        factory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory
    {
        factory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }

}
