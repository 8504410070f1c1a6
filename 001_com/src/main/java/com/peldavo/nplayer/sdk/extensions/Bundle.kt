/*
 * Typed properties that store player configuration in a Bundle under fixed string keys, each
 * getter giving a default when the key is absent. Media items travel as nested bundles, durations
 * as whole seconds, enums by name and the text size as a Parcelable, so reading back returns what
 * was set except for durations cut to whole seconds.
 */
package com.peldavo.nplayer.sdk.extensions

import android.os.Bundle
import androidx.annotation.OptIn
import androidx.core.os.BundleCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import com.peldavo.nplayer.sdk.MediaPlayerActivityConfiguration
import com.peldavo.nplayer.sdk.SubtitleDisplayPosition
import com.peldavo.nplayer.sdk.SubtitleTextSize
import java.time.Duration

/**
 * Kept as an ArrayList of per-item bundles; the getter rebuilds each MediaItem with fromBundle and
 * yields an empty list when the key is missing.
 */
internal var Bundle.mediaItems: List<MediaItem>
    @OptIn(UnstableApi::class)
    get() = BundleCompat.getParcelableArrayList(this, "mediaItems", Bundle::class.java)
        ?.map { MediaItem.fromBundle(it) }
        ?: emptyList()
    @OptIn(UnstableApi::class)
    set(newValue) {
        this.putParcelableArrayList(
            "mediaItems",
            ArrayList(newValue.map {
                // This variant keeps the local configuration, such as the playback URI, which
                // plain toBundle leaves out.
                it.toBundleIncludeLocalConfiguration()
            })
        )
    }

/**
 * Defaults to 0, the first item.
 */
internal var Bundle.startMediaItemIndex: Int
    get() = this.getInt("startMediaItemIndex", 0)
    set(newValue) = this.putInt("startMediaItemIndex", newValue)

/**
 * Defaults to 1.0, normal speed.
 */
internal var Bundle.defaultPlaybackRate: Float
    get() = this.getFloat("defaultPlaybackRate", 1.0f)
    set(newValue) = this.putFloat("defaultPlaybackRate", newValue)

/**
 * toSeconds truncates, so 2500 ms is stored as 2 and read back as 2 s; the default is 10 s.
 */
internal var Bundle.seekBackIncrement: Duration
    get() = this.getLong("seekBackIncrement", 10).let {
        Duration.ofSeconds(it)
    }
    set(newValue) = this.putLong("seekBackIncrement", newValue.toSeconds())

internal var Bundle.seekForwardIncrement: Duration
    get() = this.getLong("seekForwardIncrement", 10).let {
        Duration.ofSeconds(it)
    }
    set(newValue) = this.putLong("seekForwardIncrement", newValue.toSeconds())

internal var Bundle.allowsCellularAccess: Boolean
    get() = this.getBoolean("allowsCellularAccess", true)
    set(newValue) = this.putBoolean("allowsCellularAccess", newValue)

internal var Bundle.allowsBackgroundPlayback: Boolean
    get() = this.getBoolean("allowsBackgroundPlayback", true)
    set(newValue) = this.putBoolean("allowsBackgroundPlayback", newValue)

internal var Bundle.allowsPictureInPicturePlayback: Boolean
    get() = this.getBoolean("allowsPictureInPicturePlayback", true)
    set(newValue) = this.putBoolean("allowsPictureInPicturePlayback", newValue)

/**
 * Same whole-second storage as the seek increments, with a default of 5 s.
 */
internal var Bundle.controllerShowTimeout: Duration
    get() = this.getLong("controllerShowTimeout", 5).let {
        Duration.ofSeconds(it)
    }
    set(newValue) = this.putLong("controllerShowTimeout", newValue.toSeconds())

/**
 * valueOf needs the stored text to match a constant name exactly, else it throws
 * IllegalArgumentException; the default is Off.
 */
internal var Bundle.screenOrientationLock: MediaPlayerActivityConfiguration.ScreenOrientationLock
    get() = MediaPlayerActivityConfiguration.ScreenOrientationLock.valueOf(
        this.getString("screenOrientationLock", "Off")!!
    )
    set(newValue) = this.putString("screenOrientationLock", newValue.name)

/**
 * Stored by constant name and read with valueOf, defaulting to OnVideo.
 */
internal var Bundle.subtitleDisplayPosition: SubtitleDisplayPosition
    get() = SubtitleDisplayPosition.valueOf(this.getString("subtitleDisplayPosition", "OnVideo")!!)
    set(newValue) = this.putString("subtitleDisplayPosition", newValue.name)

internal var Bundle.subtitleTextPosition: Float
    get() = this.getFloat("subtitleTextPosition", 1.0f)
    set(newValue) = this.putFloat("subtitleTextPosition", newValue)

/**
 * Falls back to Pixel(32f) when no Parcelable is stored under the key.
 */
internal var Bundle.subtitleTextSize: SubtitleTextSize
    get() = BundleCompat.getParcelable(this, "subtitleTextSize", SubtitleTextSize::class.java) ?: SubtitleTextSize.Pixel(32f)
    set(newValue) = this.putParcelable("subtitleTextSize", newValue)
