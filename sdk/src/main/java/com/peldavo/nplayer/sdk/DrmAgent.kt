package com.peldavo.nplayer.sdk

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import app.model.DrmAgentSessionRequestSignature
import java.time.Duration

/**
 * Facade of the native DRM agent.
 */
class DrmAgent private constructor(context: Context) {
    /** User agent of the agent and of every media request. */
    val name: String = "NPlayerSDK"

    /** Base of the agent's local server, used when the session host does not resolve. */
    val localhostUri: Uri = Uri.parse("http://127.0.0.1")

    fun isDrmMedia(uri: Uri): Boolean = uri.getQueryParameter("_ndrm_item_cfg_") != null

    fun addMediaItem(mediaItem: MediaItem) {}

    fun removeMediaItem(mediaItem: MediaItem) {}

    fun openVideoStream(uri: Uri): Uri = throw LicenseCheckFailedException("License check failed")

    fun closeVideoStream(uri: Uri) {}

    fun getSessionUri(uri: Uri): Uri? = null

    fun urlWithAccessToken(uri: Uri): Uri = uri

    fun getSessionSettings(uri: Uri): SessionSettings? = null

    fun addSessionLog(uri: Uri, log: SessionLog) {}

    fun keepAliveSession(uri: Uri, completion: (Result<Unit>) -> Unit) = completion(Result.success(Unit))

    fun notifyPlaybackProgress(uri: Uri, completion: (Result<Unit>) -> Unit) = completion(Result.success(Unit))

    fun notifyPlaybackFinish(uri: Uri, reason: PlaybackFinishReason) {}

    fun updateDuration(uri: Uri, duration: Duration) {}

    fun updateCurrentPosition(uri: Uri, position: Duration) {}

    fun loadBookmark(uri: Uri, completion: (Result<Bookmark>) -> Unit) = Bookmark.load(uri, completion)

    fun getBookmarkItems(uri: Uri): List<BookmarkItem> = emptyList()

    fun updateBookmarkItems(uri: Uri, items: List<BookmarkItem>) {}

    fun issueAuthKey(mode: AuthKeyFor, uri: Uri): String? = null

    fun getDownloadUri(authKey: String): Uri? = null

    fun commitOfflineUri(authKey: String, uri: Uri) {}

    fun getOfflineUrlWithConfigurations(uri: Uri): Uri = uri

    fun notifyDownloadStatus(authKey: String, uri: Uri, status: NotifyDownloadStatus, completion: (Result<Unit>) -> Unit) =
        completion(Result.success(Unit))

    companion object {
        lateinit var shared: DrmAgent
            private set

        fun create(context: Context): DrmAgent = DrmAgent(context.applicationContext).also { shared = it }

        fun signSessionRequest(uri: Uri, range: String): DrmAgentSessionRequestSignature? = null
    }
}
