/*
 * Wraps a MediaSource so that preparing it also registers its media item with DrmAgent and, for
 * DRM media, opens a video stream that stays open until release. Nearly every other call forwards
 * unchanged to the delegate. prepareSource registers and opens; releaseSource closes the stream
 * and unregisters. A MediaPlayerException from opening a stream or creating a period is rethrown
 * as a DataSourceException carrying the same error code, so the player sees it as a source error.
 */
package com.peldavo.nplayer.sdk

import android.net.Uri
import android.os.Handler
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.upstream.Allocator
import com.peldavo.nplayer.sdk.extensions.uri

/**
 * Wraps a delegate MediaSource, tracking streams it opens during prepareSource
 * and closing them during releaseSource.
 */
internal class DrmMediaSource(private val delegate: MediaSource) : MediaSource {
    /**
     * This is set only after a prepare of DRM media and is cleared on release. releaseSource uses
     * it to close exactly the stream that was opened.
     */
    private var streamUri: Uri? = null

    override fun getInitialTimeline(): Timeline? = delegate.initialTimeline
    override fun isSingleWindow(): Boolean = delegate.isSingleWindow

    override fun canUpdateMediaItem(mediaItem: MediaItem): Boolean {
        return delegate.canUpdateMediaItem(mediaItem)
    }

    override fun updateMediaItem(mediaItem: MediaItem) {
        delegate.updateMediaItem(mediaItem)
    }

    override fun prepareSource(
        caller: MediaSource.MediaSourceCaller,
        mediaTransferListener: TransferListener?,
        playerId: PlayerId
    ) {
        // The item is registered before the delegate prepares, and the stream is opened only after
        // the delegate's preparation has been started.
        DrmAgent.shared.addMediaItem(delegate.mediaItem)

        delegate.prepareSource(caller, mediaTransferListener, playerId)

        val uri = delegate.mediaItem.uri
        // A media item with no URI leaves streamUri unchanged.
        if (uri != null) {

            // Non-DRM media sets streamUri to null, so a later release closes nothing. If
            // openVideoStream throws, the assignment does not happen and the delegate has already
            // been prepared.
            streamUri = if (uri.isDrmMedia()) {
                try {
                    DrmAgent.shared.openVideoStream(uri)
                } catch (e: MediaPlayerException) {
                    throw DataSourceException(e, e.errorCode)
                }
            } else {
                null
            }
        }
    }

    override fun maybeThrowSourceInfoRefreshError() {
        delegate.maybeThrowSourceInfoRefreshError()
    }

    override fun enable(caller: MediaSource.MediaSourceCaller) {
        delegate.enable(caller)
    }

    override fun disable(caller: MediaSource.MediaSourceCaller) {
        delegate.disable(caller)
    }

    /**
     * Steps run in reverse of prepare: the delegate is released, then the stream is closed, then
     * the item is removed from DrmAgent.
     */
    override fun releaseSource(caller: MediaSource.MediaSourceCaller) {
        delegate.releaseSource(caller)
        streamUri?.let {
            DrmAgent.shared.closeVideoStream(it)
            // Clearing the field means a second release does not close the same stream again.
            streamUri = null
        }
        DrmAgent.shared.removeMediaItem(delegate.mediaItem)
    }

    /**
     * Only MediaPlayerException is converted here; any other exception from the delegate
     * propagates as thrown.
     */
    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod {
        return try {
            delegate.createPeriod(id, allocator, startPositionUs)
        } catch (e: MediaPlayerException) {
            throw DataSourceException(e, e.errorCode)
        }
    }

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        delegate.releasePeriod(mediaPeriod)
    }

    override fun addEventListener(handler: Handler, eventListener: MediaSourceEventListener) {
        delegate.addEventListener(handler, eventListener)
    }

    override fun removeEventListener(eventListener: MediaSourceEventListener) {
        delegate.removeEventListener(eventListener)
    }

    override fun addDrmEventListener(handler: Handler, eventListener: DrmSessionEventListener) {
        delegate.addDrmEventListener(handler, eventListener)
    }

    override fun removeDrmEventListener(eventListener: DrmSessionEventListener) {
        delegate.removeDrmEventListener(eventListener)
    }

    override fun getMediaItem(): MediaItem {
        return delegate.mediaItem
    }
}
