/*
 * Wraps another MediaSource and forwards every MediaSource call to it, while tying the media
 * item's lifetime to DrmAgent.shared. prepareSource registers the delegate's media item with the
 * agent and, for DRM media, opens a video stream whose URI is kept until releaseSource closes it
 * and unregisters the item. A MediaPlayerException from the agent or from period creation is
 * rethrown as a DataSourceException carrying the same errorCode. releaseSource assumes it follows
 * a matching prepareSource.
 */
package com.peldavo.nplayer.sdk

import android.net.Uri
import android.os.Handler
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.upstream.Allocator
import com.peldavo.nplayer.sdk.extensions.getUri

class DrmMediaSource(
    private val delegate: MediaSource
) : MediaSource {
    /**
     * URI returned by openVideoStream for DRM media. It is the only record used to close the
     * stream, and it is null for non-DRM media and after release.
     */
    private var streamUri: Uri? = null
    override fun prepareSource(
        caller: MediaSource.MediaSourceCaller,
        mediaTransferListener: TransferListener?,
        playerId: PlayerId
    ) {
        // Registration happens before the delegate is prepared and the stream is opened.
        // removeMediaItem in releaseSource undoes it.
        DrmAgent.shared.addMediaItem(delegate.mediaItem)
        delegate.prepareSource(caller, mediaTransferListener, playerId)
        // A media item without a URI opens no stream and leaves streamUri unchanged. A non-DRM URI
        // sets it to null, so releaseSource then closes nothing.
        delegate.mediaItem.getUri()?.let { mediaUri ->
            streamUri = if (mediaUri.isDrmMedia())
                try {
                    DrmAgent.shared.openVideoStream(mediaUri)
                } catch (e: MediaPlayerException) {
                    // By this point addMediaItem and delegate.prepareSource have already run, so a
                    // failure here leaves them in effect.
                    throw DataSourceException(e, e.errorCode)
                }
            else
                null
        }
    }

    override fun releaseSource(caller: MediaSource.MediaSourceCaller) {
        // Release runs in reverse of prepare: the delegate first, then the stream is closed, then
        // the item is removed from the agent.
        delegate.releaseSource(caller)
        streamUri?.let {
            DrmAgent.shared.closeVideoStream(it)
            streamUri = null
        }
        DrmAgent.shared.removeMediaItem(delegate.mediaItem)
    }

    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long
    ): MediaPeriod {
        return try {
            // Applies the same MediaPlayerException-to-DataSourceException conversion as
            // prepareSource, keeping errorCode.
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

    override fun maybeThrowSourceInfoRefreshError() {
        delegate.maybeThrowSourceInfoRefreshError()
    }

    override fun enable(caller: MediaSource.MediaSourceCaller) {
        delegate.enable(caller)
    }

    override fun disable(caller: MediaSource.MediaSourceCaller) {
        delegate.disable(caller)
    }
}
