/*
 * Wraps another media source so that its item takes part in the DRM agent's bookkeeping, and
 * passes every other call straight to it. Preparing registers the media item with the shared
 * agent, prepares the inner source, and then opens a DRM stream when the item's URI is DRM media.
 * Releasing undoes these steps. A MediaPlayerException raised while opening the stream or creating
 * a period reaches the player as a DataSourceException.
 */
package com.peldavo.nplayer.sdk

import android.net.Uri
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import com.peldavo.nplayer.sdk.extensions.getUri

/**
 * A [MediaSource] that wraps another [MediaSource] with DRM (Digital Rights Management) support.
 *
 * This class registers the media item with [DrmAgent] and handles DRM stream opening/closing
 * through it.
 *
 * @property mediaSource The underlying [MediaSource] to wrap with DRM support.
 */
internal class DrmMediaSource(val mediaSource: MediaSource) : MediaSource by mediaSource
{
    // Set by prepareSource only when a DRM stream was opened, so releaseSource closes that stream
    // once and clears it.
    var drmStreamUri: Uri? = null

    override fun prepareSource(caller: MediaSource.MediaSourceCaller, mediaTransferListener: TransferListener?, playerId: PlayerId)
    {
        DrmAgent.shared.addMediaItem(mediaSource.mediaItem)
        mediaSource.prepareSource(caller, mediaTransferListener, playerId)

        mediaSource.mediaItem.getUri()?.let { u ->
            drmStreamUri = if (u.isDrmMedia) {
                try {
                    DrmAgent.shared.openVideoStream(u)
                } catch (e: MediaPlayerException) {
                    // Keeps the agent's error code so the player's error reports the same cause.
                    throw DataSourceException(e, e.errorCode)
                }
            }
            else null
        }
    }

    override fun releaseSource(caller: MediaSource.MediaSourceCaller)
    {
        mediaSource.releaseSource(caller)
        drmStreamUri?.let { u ->
            DrmAgent.shared.closeVideoStream(u)
            drmStreamUri = null
        }
        // Unregistered only after the stream opened for this item has been closed.
        DrmAgent.shared.removeMediaItem(mediaSource.mediaItem)
    }

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod
    {
        return try {
            mediaSource.createPeriod(id, allocator, startPositionUs)
        } catch (e: MediaPlayerException) {
            throw DataSourceException(e, e.errorCode)
        }
    }

}
