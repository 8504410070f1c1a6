/*
 * Typed accessors store player and activity settings in a Bundle, each under a key taken from its
 * own property name. Every getter returns a fixed default when its key is missing. Enums are
 * stored by constant name, durations as whole seconds, subtitle size and color as Parcelables, and
 * media items as a list of nested Bundles.
 */
package com.peldavo.nplayer.sdk.extensions

import android.os.Bundle
import androidx.annotation.OptIn
import androidx.core.os.BundleCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import com.peldavo.nplayer.sdk.MediaPlayerActivityConfiguration
import com.peldavo.nplayer.sdk.SubtitleDisplayPosition
import com.peldavo.nplayer.sdk.SubtitleTextColor
import com.peldavo.nplayer.sdk.SubtitleTextSize
import java.time.Duration

@OptIn(UnstableApi::class)
internal var Bundle.mediaItems: List<MediaItem>
    get() {
        // Each nested Bundle is turned back into a MediaItem. A missing key gives an empty list.
        return BundleCompat.getParcelableArrayList(this, "mediaItems", Bundle::class.java)?.map { MediaItem.fromBundle(it) } ?: listOf()
    }
    set(value) {
        // toBundleIncludeLocalConfiguration keeps each item's local configuration, such as its
        // URI, which a plain MediaItem bundle leaves out.
        putParcelableArrayList("mediaItems", ArrayList(value.map { it.toBundleIncludeLocalConfiguration() }))
    }

/**
 * The key is the property name, here "startMediaItemIndex", so renaming a property changes its key
 * and values stored under the old name read back as the default.
 */
internal var Bundle.startMediaItemIndex: Int
    get() = getInt(::startMediaItemIndex.name, 0)
    set(value) = putInt(::startMediaItemIndex.name, value)

internal var Bundle.defaultPlaybackRate: Float
    get() = getFloat(::defaultPlaybackRate.name, 1.0f)
    set(value) = putFloat(::defaultPlaybackRate.name, value)

internal var Bundle.pauseAtEndOfMediaItems: Boolean
    get() = getBoolean(::pauseAtEndOfMediaItems.name, false)
    set(value) = putBoolean(::pauseAtEndOfMediaItems.name, value)

// region MediaPlayerActivityConfiguration Properties

internal var Bundle.seekBackIncrement: Duration
    get() = Duration.ofSeconds(getLong(::seekBackIncrement.name, 10))
    set(value) = putLong(::seekBackIncrement.name, value.toSeconds())

/**
 * toSeconds drops any fraction, so a 2.5-second increment is stored and read back as 2 seconds.
 * The default for a missing key is 10 seconds.
 */
internal var Bundle.seekForwardIncrement: Duration
    get() = Duration.ofSeconds(getLong(::seekForwardIncrement.name, 10))
    set(value) = putLong(::seekForwardIncrement.name, value.toSeconds())

internal var Bundle.allowsCellularAccess: Boolean
    get() = getBoolean(::allowsCellularAccess.name, true)
    set(value) = putBoolean(::allowsCellularAccess.name, value)

internal var Bundle.allowsBackgroundPlayback: Boolean
    get() = getBoolean(::allowsBackgroundPlayback.name, true)
    set(value) = putBoolean(::allowsBackgroundPlayback.name, value)

internal var Bundle.allowsPictureInPicturePlayback: Boolean
    get() = getBoolean(::allowsPictureInPicturePlayback.name, true)
    set(value) = putBoolean(::allowsPictureInPicturePlayback.name, value)

internal var Bundle.controllerShowTimeout: Duration
    get() = Duration.ofSeconds(getLong(::controllerShowTimeout.name, 5))
    set(value) = putLong(::controllerShowTimeout.name, value.toSeconds())

/**
 * valueOf throws IllegalArgumentException for a stored name that matches no constant. A missing
 * key falls back to Off.
 */
internal var Bundle.screenOrientationLock: MediaPlayerActivityConfiguration.ScreenOrientationLock
    get() = MediaPlayerActivityConfiguration.ScreenOrientationLock.valueOf(getString(::screenOrientationLock.name, MediaPlayerActivityConfiguration.ScreenOrientationLock.Off.name)!!)
    set(value) = putString(::screenOrientationLock.name, value.name)

// endregion

// region Subtitle Properties

internal var Bundle.subtitleDisplayPosition: SubtitleDisplayPosition
    get() = SubtitleDisplayPosition.valueOf(getString(::subtitleDisplayPosition.name, SubtitleDisplayPosition.OnVideo.name)!!)
    set(value) = putString(::subtitleDisplayPosition.name, value.name)

internal var Bundle.subtitleTextPosition: Float
    get() = getFloat(::subtitleTextPosition.name, 1.0f)
    set(value) = putFloat(::subtitleTextPosition.name, value)

/**
 * The default for a missing key is a Pixel size of 32f.
 */
internal var Bundle.subtitleTextSize: SubtitleTextSize
    get() = BundleCompat.getParcelable(this, ::subtitleTextSize.name, SubtitleTextSize::class.java) ?: SubtitleTextSize.Pixel(32f)
    set(value) = putParcelable(::subtitleTextSize.name, value)

internal var Bundle.subtitleTextColor: SubtitleTextColor
    get() = BundleCompat.getParcelable(this, ::subtitleTextColor.name, SubtitleTextColor::class.java) ?: SubtitleTextColor.DEFAULT
    set(value) = putParcelable(::subtitleTextColor.name, value)

internal var Bundle.isSubtitleBackgroundVisible: Boolean
    get() = getBoolean(::isSubtitleBackgroundVisible.name, false)
    set(value) = putBoolean(::isSubtitleBackgroundVisible.name, value)

internal var Bundle.subtitlePaddingLeft: Float
    get() = getFloat(::subtitlePaddingLeft.name, 0.0f)
    set(value) = putFloat(::subtitlePaddingLeft.name, value)

internal var Bundle.subtitlePaddingRight: Float
    get() = getFloat(::subtitlePaddingRight.name, 0.0f)
    set(value) = putFloat(::subtitlePaddingRight.name, value)

// endregion
