/*
 * Stores per-URI playback details (artwork, last played time, duration) in a Room database named
 * playback.db. The database is built with main-thread queries allowed, so every call returns its
 * result at once on the caller's thread. On construction it deletes rows for file URIs whose file
 * no longer exists. Reads for items that carry a DRM configuration come from the item's media
 * metadata, not from the database. A single instance is made through create and must exist before
 * shared is read.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.net.toFile
import androidx.core.net.toUri
import androidx.room.Room
import com.peldavo.nplayer.sdk.extensions.internalDuration
import com.peldavo.nplayer.sdk.extensions.internalExpiresOn
import com.peldavo.nplayer.sdk.extensions.internalLastPlayedTime
import com.peldavo.nplayer.sdk.extensions.toMediaItem

@StabilityInferred(parameters = 0)
class PlaybackInfoRepository(context: Context) {

    private val database: PlaybackInfoDatabase = Room.databaseBuilder(
        context,
        PlaybackInfoDatabase::class.java, "playback.db"
    ).allowMainThreadQueries().build()

    init {
        // remove entries whose local file no longer exists
        database.playbackInfoEntityDao()
            .loadAll()
            .filter { it.uri.toUri().scheme == "file" && !it.uri.toUri().toFile().exists() }
            .toTypedArray()
            .also { database.playbackInfoEntityDao().deleteMany(*it) }
    }

    fun findBy(uri: Uri): PlaybackInfo? {
        val mediaItem = uri.toMediaItem()
        // This branch never touches the database. All values, including expiresOn, come from
        // metadata on the MediaItem built from the URI.
        if (mediaItem.localConfiguration?.drmConfiguration != null) {
            val mediaMetadata =  mediaItem.mediaMetadata
            return PlaybackInfo(
                uri = uri,
                artworkUri = mediaMetadata.artworkUri,
                lastPlayedTime = mediaMetadata.internalLastPlayedTime,
                duration = mediaMetadata.internalDuration,
                expiresOn = mediaMetadata.internalExpiresOn,
            )
        } else {
            return database.playbackInfoEntityDao().findBy(uri.toString())?.toDomain()
        }
    }

    internal fun deleteAll() {
        database.playbackInfoEntityDao().deleteAll();
    }

    /**
     * Never returns null. A new PlaybackInfo made here is not stored until save is called with it.
     */
    internal fun getOrNew(uri: Uri): PlaybackInfo {
        return findBy(uri) ?: PlaybackInfo(
            uri = uri,
            artworkUri = null,
            lastPlayedTime = null,
            duration = null,
            expiresOn = null,
        )
    }

    /**
     * Upserts by URI string, so saving the same URI again overwrites that one row.
     */
    internal fun save(playbackInfo: PlaybackInfo) {
        database.playbackInfoEntityDao()
            .upsert(playbackInfo.toEntity())
    }

    companion object {
        @Volatile
        private var sharedInstance: PlaybackInfoRepository? = null

        /**
         * Throws IllegalStateException when read before create has run.
         */
        @JvmStatic
        val shared: PlaybackInfoRepository
            get() = checkNotNull(sharedInstance)

        internal fun create(context: Context): PlaybackInfoRepository {
            return sharedInstance
                ?: synchronized(this) {
                    sharedInstance
                        ?: PlaybackInfoRepository(context)
                            .also { sharedInstance = it }
                }
        }
    }
}
