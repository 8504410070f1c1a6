/*
 * Stores and looks up playback info for each media URI, backed by a Room database file named
 * playback.db that allows queries on the main thread. Construction removes rows whose file-scheme
 * URIs point at files that no longer exist. For DRM-protected items, lookups read from the media
 * item's metadata instead of the database; all other URIs go through the DAO. One process-wide
 * instance is built by create and then read through shared, which throws until create has run.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.net.Uri
import androidx.core.net.toFile
import androidx.room.Room
import com.peldavo.nplayer.sdk.extensions.internalDuration
import com.peldavo.nplayer.sdk.extensions.internalExpiresOn
import com.peldavo.nplayer.sdk.extensions.internalLastPlayedTime
import com.peldavo.nplayer.sdk.extensions.toMediaItem

class PlaybackInfoRepository(context: Context) {
    private val database: PlaybackInfoDatabase =
        Room.databaseBuilder(context, PlaybackInfoDatabase::class.java, "playback.db")
            .allowMainThreadQueries()
            .build()

    init {
        // Only file-scheme URIs are checked, so content or network URIs stay in the table even
        // when they can no longer be reached.
        val nonExistentEntities = database.playbackInfoEntityDao().loadAll().filter {
            val uri = Uri.parse(it.uri)
            return@filter (uri.scheme == "file") && !uri.toFile().exists()
        }
        database.playbackInfoEntityDao().deleteMany(*nonExistentEntities.toTypedArray())
    }

    fun findBy(uri: Uri): PlaybackInfo? {
        val mediaItem = uri.toMediaItem()
        val isEncrypted = mediaItem.localConfiguration?.drmConfiguration != null

        // Encrypted items never query the database, so anything saved for such a URI is never read
        // back by findBy.
        if (isEncrypted) {
            return PlaybackInfo(
                uri,
                mediaItem.mediaMetadata.artworkUri,
                mediaItem.mediaMetadata.internalLastPlayedTime,
                mediaItem.mediaMetadata.internalDuration,
                mediaItem.mediaMetadata.internalExpiresOn
            )
        }

        return database.playbackInfoEntityDao().findBy(uri.toString())?.toDomain()
    }

    internal fun deleteAll() {
        database.playbackInfoEntityDao().deleteAll()
    }

    internal fun getOrNew(uri: Uri): PlaybackInfo {
        // Falls back to an info with only the URI set and every other field null.
        return findBy(uri) ?: PlaybackInfo(uri, null, null, null, null)
    }

    internal fun save(playbackInfo: PlaybackInfo) {
        database.playbackInfoEntityDao().upsert(playbackInfo.toEntity())
    }

    companion object {
        @Volatile
        private var sharedInstance: PlaybackInfoRepository? = null

        @JvmStatic
        val shared: PlaybackInfoRepository
            get() = checkNotNull(sharedInstance)

        internal fun create(context: Context): PlaybackInfoRepository {
            // Double-checked locking: the unlocked read skips the lock once the instance is set,
            // and the second check inside stops two threads from both building a repository. Calls
            // after the first ignore their context argument.
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: PlaybackInfoRepository(context).also { sharedInstance = it }
            }
        }
    }
}
