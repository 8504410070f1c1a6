package com.peldavo.nplayer.sdk

import android.net.Uri
import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Duration

@Entity
@StabilityInferred(parameters = 0)
data class PlaybackInfoEntity(
    @PrimaryKey val uri: String,
    @ColumnInfo(name = "artwork_uri") val artworkUri: String? = null,
    @ColumnInfo(name = "last_played_time") var lastPlayedTime: Long? = null,
    @ColumnInfo(name = "duration") var duration: Long? = null,
) {
    /**
     * Nulls stay null, so a lastPlayedTime of 90000 becomes Duration.ofMillis(90000), which is 90
     * seconds. expiresOn has no column, so a value read back from a row always has it null.
     */
    fun toDomain() = PlaybackInfo(
        uri = Uri.parse(uri),
        artworkUri = artworkUri?.let { Uri.parse(it) },
        lastPlayedTime = lastPlayedTime?.let { Duration.ofMillis(it) },
        duration = duration?.let { Duration.ofMillis(it) },
        expiresOn = null,
    )
}
