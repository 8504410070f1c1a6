/*
 * Facade of the native DRM agent (uniffi.drm_agent). The agent is started once per process by
 * create, with the user agent and the app's files folder. Items are registered while their media
 * sources are prepared; a DRM item (one whose DRM configuration uses NDRM_UUID) opens an agent
 * session, and only an open session receives keep-alives, progress reports and signing requests,
 * so a plain item never fails on them. Session logs, position and duration go to the agent for
 * every item, keyed by the session stream when there is one. Bookmarks and the offline URL table
 * are kept by the agent. Agent errors surface as the SDK's MediaPlayerException subclasses.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import app.model.DrmAgentBookmark
import app.model.DrmAgentSessionRequestSignature
import app.model.DrmAgentSettings
import com.peldavo.nplayer.sdk.extensions.toMediaItem
import com.peldavo.nplayer.sdk.extensions.urlWithConfigurations
import drm.DrmError
import drm.SessionNotFoundError
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

class DrmAgent private constructor(context: Context) {
    private val resources: Resources = context.resources

    /** Items being played, by their URI. */
    private val mediaItems = ConcurrentHashMap<Uri, MediaItem>()

    /** Open agent sessions: item URI to the stream URI the agent returned. */
    private val sessions = ConcurrentHashMap<Uri, Uri>()

    /** Bookmarks loaded so far, by item URI (kept by BookmarkCacheCallback). */
    internal val loadedBookmarks = ConcurrentHashMap<Uri, Bookmark>()

    /** User agent of the agent and of every media request. */
    val name: String = Util.getUserAgent(context, "NPlayer")

    /** Base of the agent's local server, used when the session host does not resolve. */
    val localhostUri: Uri
        get() = Uri.parse(call { uniffi.drm_agent.getLocalhostUrl() })

    private fun <T> call(block: () -> T): T = try {
        block()
    } catch (e: DrmError) {
        throw toManagedException(resources, e)
    }

    /** The stream of an open session for [uri] (an item URI), else [uri] itself. */
    private fun streamOf(uri: Uri): String = (sessions[uri] ?: uri).toString()

    fun isDrmMedia(uri: Uri): Boolean =
        (mediaItems[uri] ?: uri.toMediaItem()).localConfiguration?.drmConfiguration?.scheme == NDRM_UUID

    fun addMediaItem(mediaItem: MediaItem) {
        mediaItem.localConfiguration?.let { mediaItems[it.uri] = mediaItem }
    }

    fun removeMediaItem(mediaItem: MediaItem) {
        mediaItem.localConfiguration?.let { mediaItems.remove(it.uri, mediaItem) }
    }

    /**
     * Opens an agent session for a DRM item; the agent gets the item's URL with its configuration.
     */
    fun openVideoStream(uri: Uri): Uri {
        val url = mediaItems[uri]?.urlWithConfigurations() ?: uri
        return Uri.parse(call { uniffi.drm_agent.openVideoStream(url.toString()) }).also { sessions[uri] = it }
    }

    /** Closes the session of an item URI or of a stream URI; without a session nothing is sent. */
    fun closeVideoStream(uri: Uri) {
        val streamUri = sessions.remove(uri) ?: uri.takeIf { sessions.values.remove(it) } ?: return
        call { uniffi.drm_agent.closeVideoStream(streamUri.toString()) }
    }

    fun getSessionUri(uri: Uri): Uri? = sessions[uri]

    fun urlWithAccessToken(uri: Uri): Uri {
        val streamUri = sessions[uri] ?: uri.takeIf { sessions.containsValue(it) }
            ?: sessions.values.singleOrNull() ?: return uri
        return Uri.parse(call { uniffi.drm_agent.urlWithAccessToken(streamUri.toString(), uri.toString()) })
    }

    /** Settings of the item's session; null for a DRM item without an open session. */
    fun getSessionSettings(uri: Uri): SessionSettings? {
        if (sessions[uri] == null && isDrmMedia(uri)) return null
        return try {
            uniffi.drm_agent.getSessionSettings(streamOf(uri)).toSessionSettings()
        } catch (e: SessionNotFoundError) {
            null
        } catch (e: DrmError) {
            throw toManagedException(resources, e)
        }
    }

    fun addSessionLog(uri: Uri, log: SessionLog) =
        call { uniffi.drm_agent.addSessionLog(streamOf(uri), log.toFfiLog()) }

    fun keepAliveSession(uri: Uri, completion: (Result<Unit>) -> Unit) {
        val streamUri = sessions[uri] ?: return completion(Result.success(Unit))
        completion(runCatching { call { uniffi.drm_agent.keepaliveSession(streamUri.toString()) } })
    }

    fun notifyPlaybackProgress(uri: Uri, completion: (Result<Unit>) -> Unit) {
        val streamUri = sessions[uri] ?: return completion(Result.success(Unit))
        completion(runCatching { call { uniffi.drm_agent.notifyPlaybackProgress(streamUri.toString()) } })
    }

    fun notifyPlaybackFinish(uri: Uri, reason: PlaybackFinishReason) =
        call { uniffi.drm_agent.notifyPlaybackFinish(streamOf(uri), reason) }

    /** Only known durations arrive: the player's listener does not dispatch C.TIME_UNSET, which has no agent form. */
    fun updateDuration(uri: Uri, duration: Duration) {
        call { uniffi.drm_agent.updateDuration(streamOf(uri), duration) }
    }

    fun updateCurrentPosition(uri: Uri, position: Duration) =
        call { uniffi.drm_agent.updateCurrentPosition(streamOf(uri), position) }

    fun loadBookmark(uri: Uri, completion: (Result<Bookmark>) -> Unit) =
        Bookmark.load(uri, BookmarkCacheCallback(completion, this, uri))

    fun getBookmarkItems(uri: Uri): List<BookmarkItem> =
        call { uniffi.drm_agent.getBookmarks(uri.toString()) }.map { BookmarkItem(it.title, it.position) }

    fun updateBookmarkItems(uri: Uri, items: List<BookmarkItem>) = call {
        uniffi.drm_agent.updateBookmarks(uri.toString(), ArrayList(items.map { DrmAgentBookmark(it.title, it.position) }))
    }

    /** An auth key for DRM content; null for plain content, which needs none. */
    fun issueAuthKey(mode: AuthKeyFor, uri: Uri): String? {
        if (!isDrmMedia(uri)) return null
        return call { uniffi.drm_agent.issueAuthKey(mode, uri.toString()) }
    }

    fun getDownloadUri(authKey: String): Uri? = Uri.parse(call { uniffi.drm_agent.getDownloadUrl(authKey) })

    fun commitOfflineUri(authKey: String, uri: Uri) =
        call { uniffi.drm_agent.commitOfflineUrl(authKey, uri.toString()) }

    fun getOfflineUrlWithConfigurations(uri: Uri): Uri =
        Uri.parse(call { uniffi.drm_agent.offlineUrlWithConfigurations(uri.toString()) })

    fun notifyDownloadStatus(authKey: String, uri: Uri, status: NotifyDownloadStatus, completion: (Result<Unit>) -> Unit) =
        completion(runCatching { call { uniffi.drm_agent.notifyDownloadStatus(authKey, uri.toString(), status) } })

    private fun DrmAgentSettings.toSessionSettings() = SessionSettings(
        captureAllowed = captureAllowed,
        watermark = watermark?.run {
            WatermarkSettings(interval, duration, position, textColor, textOpacity, textSize, text)
        },
        callback = callback?.run { CallbackSettings(url, interval, authorization) },
        content = ContentSettings(content.lastPlayedTime)
    )

    companion object {
        lateinit var shared: DrmAgent
            private set

        /** Starts the agent with the app's files folder as its data folder and makes it [shared]. */
        fun create(context: Context) {
            val agent = DrmAgent(context.applicationContext)
            agent.call {
                uniffi.drm_agent.init(agent.name, context.filesDir.absolutePath)
                uniffi.drm_agent.setDeviceId(getDeviceId(context))
            }
            shared = agent
        }

        /** Signature headers for a request to an open session's stream; null without a session. */
        fun signSessionRequest(uri: Uri, range: String): DrmAgentSessionRequestSignature? = try {
            uniffi.drm_agent.signSessionRequest(uri.toString(), range)
        } catch (e: SessionNotFoundError) {
            null
        } catch (e: DrmError) {
            throw toManagedException(shared.resources, e)
        }
    }
}
