/*
 * Extensions that store player settings on Media3 MediaItem objects and read them back. DRM
 * settings are kept as license request headers on the item's DrmConfiguration, and the
 * DrmConfiguration getters near the end recover them from those same header names. The seekable
 * flag and bookmarks live in the metadata extras Bundle. urlWithConfigurations gathers DRM,
 * metadata, subtitles, clipping, bookmarks and flags into one JSON object, Base64-encodes it and
 * appends it to the item's URI as a query parameter. Header names and extras keys are shared
 * between writers and readers, so renaming one side means renaming the other.
 */
package com.peldavo.nplayer.sdk.extensions

import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.peldavo.nplayer.sdk.BookmarkItem
import com.peldavo.nplayer.sdk.NDRM_UUID
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

@JvmOverloads
fun MediaItem.withDrmConfiguration(
    appId: String,
    userId: String,
    userData: Map<String, Any> = mapOf(),
    offlineAccessPeriod: Duration? = null,
    env: String = "prod"): MediaItem {
    
    // Kotlin assert only evaluates when assertions are enabled on the runtime.
    assert(appId.isNotBlank()) { "appId cannot be empty" }
    assert(userId.isNotBlank()) { "userId cannot be empty" }

    // URL-safe Base64 with no padding or wrapping lets the same value go into both the license URI
    // query and a header; an empty map serializes as "{}" before encoding.
    val encodedUserData = Base64.encodeToString(JSONObject(userData).toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    val drmConfiguration = MediaItem.DrmConfiguration
        .Builder(NDRM_UUID)
        .setLicenseUri("https://api.license.example/$env/app/$appId/license/issue?userId=$userId&userData=$encodedUserData")
        .setLicenseRequestHeaders(mapOf(
            "X-NDRM-APP-ID" to appId,
            "X-NDRM-USER-ID" to userId,
            "X-NDRM-USER-DATA" to encodedUserData,
            "X-NDRM-OFFLINE-ACCESS-PERIOD" to offlineAccessPeriod?.seconds.toString(),
            "X-NDRM-ENV" to env
        ))
        .build()
    // Returns a new item, leaving the receiver unchanged.
    return buildUpon()
        .setDrmConfiguration(drmConfiguration)
        .build()
}

/**
 * Prefers the local configuration URI and falls back to the request metadata URI.
 */
val MediaItem.uri: Uri?
    get() = this.localConfiguration?.uri ?: requestMetadata.mediaUri

val MediaItem.title: CharSequence?
    get() = when {
        mediaMetadata.title != null -> mediaMetadata.title
        // Falls back to the last "/" segment of downloadPath, so "a/b/movie.mp4" yields
        // "movie.mp4", before trying the URI's last path segment.
        mediaMetadata.downloadPath != null -> mediaMetadata.downloadPath?.split("/")?.lastOrNull()
        else -> localConfiguration?.uri?.lastPathSegment
    }

val MediaItem.returnUrl: Uri?
    get() = (mediaMetadata.extras?.getString("returnUrl"))?.let {
        Uri.parse(it)
    }

fun MediaItem.Builder.setSeekable(seekable: Boolean): MediaItem.Builder {
    // Builds the current builder state only to read existing extras; the flag is added to that
    // Bundle and written back, keeping other extras.
    val item = build()
    val extras = item.mediaMetadata.extras ?: Bundle()
    extras.putBoolean("seekable", seekable)
    setMediaMetadata(item.mediaMetadata.buildUpon()
        .setExtras(extras)
        .build())
    return this
}

/**
 * Yields the stored value, or true when no flag was set; urlWithConfigurations compares it against
 * false.
 */
val MediaItem.seekable: Any
    get() = mediaMetadata.extras?.get("seekable") ?: true

val MediaItem.bookmarks: List<BookmarkItem>
    get() = mediaMetadata.extras?.getParcelableArrayList<BookmarkItem>("bookmarks").orEmpty()

fun MediaItem.Builder.setBookmarks(bookmarks: List<BookmarkItem>): MediaItem.Builder {
    val item = build()
    val extras = item.mediaMetadata.extras ?: Bundle()
    // Copied into an ArrayList because Bundle stores parcelable lists as ArrayList.
    extras.putParcelableArrayList("bookmarks", ArrayList(bookmarks))
    setMediaMetadata(item.mediaMetadata.buildUpon()
        .setExtras(extras)
        .build())
    return this
}

fun MediaItem.urlWithConfigurations(): Uri? {
    val drm = JSONObject().apply {
        // org.json drops a key whose value is null, so an item without DRM produces an empty drm
        // object.
        put("appId", localConfiguration?.drmConfiguration?.appId)
        put("userId", localConfiguration?.drmConfiguration?.userId)
        put("userData", localConfiguration?.drmConfiguration?.userData)
        put("offlineAccessPeriod", localConfiguration?.drmConfiguration?.offlineAccessPeriod?.seconds)
        put("env", localConfiguration?.drmConfiguration?.env)
    }

    val metadata = JSONObject().apply {
        put("title", mediaMetadata.title)
        put("artworkUrl", mediaMetadata.artworkUri?.toString())
        put("downloadPath", mediaMetadata.downloadPath)
    }

    val subtitles = JSONArray().apply {
        localConfiguration?.subtitleConfigurations?.forEach {
            put(JSONObject().apply {
                put("url", it.uri.toString())
                put("language", it.language)
                put("label", it.label)
                // Matches exact flag values only, so a combined value such as DEFAULT or
                // AUTOSELECT maps to "hidden".
                put("mode", when(it.selectionFlags) {
                    C.SELECTION_FLAG_AUTOSELECT -> "autoSelect"
                    C.SELECTION_FLAG_DEFAULT -> "showing"
                    C.SELECTION_FLAG_FORCED -> "showing"
                    else -> "hidden"
                })
            })
        }
    }

    val clipping = JSONObject().apply {
        // Positions are converted from milliseconds to seconds, so 1500 ms becomes 1.5; endTime is
        // left out for end of source.
        if (clippingConfiguration != MediaItem.ClippingConfiguration.UNSET) {
            put("startTime", clippingConfiguration.startPositionMs.toDouble()/1000)
            if (clippingConfiguration.endPositionMs != C.TIME_END_OF_SOURCE) {
                put("endTime", clippingConfiguration.endPositionMs.toDouble()/1000)
            }
        }
    }

    // Stays null when no bookmarks were stored, so the key is omitted rather than written as an
    // empty array.
    val bookmarks = mediaMetadata.extras?.getParcelableArrayList<BookmarkItem>("bookmarks")?.let { items ->
        JSONArray().apply {
            items.forEach {
                put(JSONObject().apply {
                    put("title", it.title)
                    put("pos", it.position.toMillis().toDouble()/1000)
                })
            }
        }
    }

    val configuration = JSONObject().apply {
        put("drm", drm)
        put("metadata", metadata)
        put("subtitles", subtitles)
        put("clipping", clipping)
        if (returnUrl != null) {
            put("returnUrl", returnUrl.toString())
        }
        // Written only when false because true is the default a reader assumes.
        if (seekable == false) {
            put("seekable", seekable)
        }
        if (bookmarks != null) {
            put("bookmarks", bookmarks)
        }
    }
    val encodedConfiguration = Base64.encodeToString(configuration.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    // Returns null when the item has no URI from either source.
    return uri?.buildUpon()?.appendQueryParameter("_ndrm_item_cfg_", encodedConfiguration)?.build()
    }

val MediaItem.DrmConfiguration.appId: String?
    get() {
        return licenseRequestHeaders["X-NDRM-APP-ID"]
    }

val MediaItem.DrmConfiguration.userId: String?
    get() {
        return licenseRequestHeaders["X-NDRM-USER-ID"]
    }

/**
 * Decodes with the same Base64 flags used when encoding.
 */
val MediaItem.DrmConfiguration.userData: JSONObject
    get() {
        val encodedUserData = licenseRequestHeaders["X-NDRM-USER-DATA"] ?: ""
        return JSONObject(
            String(Base64.decode(encodedUserData, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
        )
    }

val MediaItem.DrmConfiguration.offlineAccessPeriod: Duration?
    get() {
        val offlineAccessPeriod = licenseRequestHeaders["X-NDRM-OFFLINE-ACCESS-PERIOD"]
        return offlineAccessPeriod?.toLongOrNull()?.let {
            Duration.ofSeconds(it)
        }
    }

val MediaItem.DrmConfiguration.env: String?
    get() = licenseRequestHeaders["X-NDRM-ENV"]

val MediaMetadata.downloadPath: String?
    get() = extras?.getString("downloadPath")

@Deprecated("Use PlaybackInfo.expiresOn instead", replaceWith = ReplaceWith("PlaybackInfo.expiresOn"))
val MediaMetadata.expiresOn: Instant?
    get() {
        return internalExpiresOn
    }

internal val MediaMetadata.internalExpiresOn: Instant?
    get() {
        return extras?.let {
            if (it.containsKey("expiresOn")) {
                // Stored as epoch seconds.
                Instant.ofEpochSecond(it.getLong("expiresOn"))
            } else {
                null
            }
        }
    }

@Deprecated("Use PlaybackInfo.lastPlayedTime instead", replaceWith = ReplaceWith("PlaybackInfo.lastPlayedTime"))
val MediaMetadata.lastPlayedTime: Duration?
    get() {
        return internalLastPlayedTime
    }

internal val MediaMetadata.internalLastPlayedTime: Duration?
    get() {
        return extras?.let {
            if (it.containsKey("lastPlayedTime")) {
                // Stored as seconds in a double; 12.5 becomes 12500 ms, with any fraction of a
                // millisecond truncated.
                Duration.ofMillis((it.getDouble("lastPlayedTime") * 1000).toLong())
            } else {
                null
            }
        }
    }

@Deprecated("Use PlaybackInfo.duration instead", replaceWith = ReplaceWith("PlaybackInfo.duration"))
val MediaMetadata.duration: Duration?
    get() {
        return internalDuration
    }

internal val MediaMetadata.internalDuration: Duration?
    get() {
        return extras?.let {
            if (it.containsKey("duration")) {
                // Same seconds-to-milliseconds conversion as lastPlayedTime.
                Duration.ofMillis((it.getDouble("duration") * 1000).toLong())
            } else {
                null
            }
        }
    }
