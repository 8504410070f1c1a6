/*
 * Turns a Uri into a Media3 MediaItem by reading player options from a Base64 JSON query
 * parameter, and guesses a MIME type from the path extension. toMediaItem removes the config
 * parameter from the URI and decodes it. It then fills one builder step by step: metadata,
 * subtitles, clipping, return URL, seek flag, bookmarks and finally DRM. Later steps merge their
 * extras into the metadata already on the builder, so the order of these blocks decides which
 * values are kept. Subtitle MIME types come from mimeType, and a DRM block holding both ids ends
 * the build through withDrmConfiguration instead of the plain builder.
 */
package com.peldavo.nplayer.sdk.extensions

import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.peldavo.nplayer.sdk.BookmarkItem
import com.peldavo.nplayer.sdk.DrmAgent
import java.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.json.JSONObject

val Uri.pathExtension: String?
    get() {
        return path?.pathExtension
    }

val Uri.mimeType: String?
    get() {
        // The platform table is asked first, and the hand-made subtitle table is used only when it
        // returns null, so the platform's answer wins for any extension it knows.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(pathExtension)
            ?: when (pathExtension) {
                "srt" -> "application/x-subrip"
                "vtt" -> "text/vtt"
                "smi" -> "application/smil+xml"
                "sami" -> "application/smil+xml"
                else -> null
            }
    }

fun Uri.toMediaItem(): MediaItem {
    // DRM Config
    var uri = this
    // Local files go through DrmAgent first, and everything below reads the query of the URI it
    // returns, not of the receiver.
    if (scheme == "file") {
        uri = DrmAgent.shared.getOfflineUrlWithConfigurations(this)
    }

    val drmConfigParamName = "_ndrm_item_cfg_"
    // Without the config parameter the URI is used unchanged and none of the options below apply.
    val drmConfig = uri.getQueryParameter(drmConfigParamName) ?: return MediaItem.fromUri(uri)

    val builder = MediaItem.Builder()

    // URI
    Uri.Builder()
        .scheme(uri.scheme)
        .authority(uri.authority)
        .path(uri.path)
        .apply {
            // Every other query parameter is copied in order, so the player never sees the config
            // blob, and the fragment is carried over still encoded.
            uri.getQueryParameterNames().forEach { key ->
                if (key != drmConfigParamName) {
                    appendQueryParameter(key, uri.getQueryParameter(key))
                }
            }
        }
        .apply {
            encodedFragment(uri.encodedFragment)
        }
        .build()
        .also { mediaItemUri ->
            builder.setUri(mediaItemUri)
        }

    // The config is URL-safe Base64 holding UTF-8 JSON, with no padding or line breaks; malformed
    // text makes Base64.decode or JSONObject throw, and the exception leaves this function.
    val decodedBytes = Base64.decode(drmConfig, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    val decodedString = String(decodedBytes, Charsets.UTF_8)
    val json = JSONObject(decodedString)

    // Metadata
    val mediaMetadata = json.optJSONObject("metadata")?.let { jsonMetadata ->
        val metadataBuilder = MediaMetadata.Builder()
        // A value that is not a string becomes null through the safe cast instead of failing.
        jsonMetadata.opt("title")?.let { metadataBuilder.setTitle(it as? String) }
        jsonMetadata.opt("artworkUrl")?.let { metadataBuilder.setArtworkUri((it as? String)?.let { url -> Uri.parse(url) }) }

        Bundle().apply {
            jsonMetadata.opt("downloadPath")?.let { putString("downloadPath", it as? String) }
            jsonMetadata.opt("expiresOn")?.let {
                // The parser yields an Int or, for values beyond the Int range such as epoch
                // milliseconds, a Long.
                if (it is Int || it is Long) {
                    putLong("expiresOn", (it as Number).toLong())
                }
            }
            // optDouble gives NaN for a missing or non-numeric key, so the NaN checks mean the key
            // is absent.
            jsonMetadata.optDouble("lastPlayedTime").also {
                if (!it.isNaN()) {
                    putDouble("lastPlayedTime", it)
                }
            }
            jsonMetadata.optDouble("duration").also {
                if (!it.isNaN()) {
                    putDouble("duration", it)
                }
            }
        }.also { extras ->
            if (!extras.isEmpty) {
                metadataBuilder.setExtras(extras)
            }
        }

        metadataBuilder.build()
    }

    if (mediaMetadata != null) {
        builder.setMediaMetadata(mediaMetadata)
    }

    // Subtitles
    json.optJSONArray("subtitles")?.let { subtitlesArray ->
        ArrayList<MediaItem.SubtitleConfiguration>().apply {
            // getJSONObject and getString throw if an entry is not an object or has no "url", so
            // one bad subtitle aborts the whole conversion.
            for (i in 0 until subtitlesArray.length()) {
                val jsonSubtitle = subtitlesArray.getJSONObject(i)
                val subtitleUri = jsonSubtitle.getString("url").let { Uri.parse(it) }
                val subtitleBuilder = MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                jsonSubtitle.opt("language")
                    ?.let { subtitleBuilder.setLanguage(it as? String) }
                jsonSubtitle.opt("label")
                    ?.let { subtitleBuilder.setLabel(it as? String) }
                jsonSubtitle.opt("mode")
                    ?.let {
                        // Any mode other than these two strings, including a value that is not a
                        // string, clears all selection flags.
                        subtitleBuilder.setSelectionFlags(
                            when (it as? String) {
                                "showing" -> C.SELECTION_FLAG_DEFAULT
                                "autoSelect" -> C.SELECTION_FLAG_AUTOSELECT
                                else -> 0
                            }
                        )
                    }
                subtitleBuilder.setMimeType(subtitleUri.mimeType)
                add(subtitleBuilder.build())
            }
        }
    }?.also { subtitles ->
        builder.setSubtitleConfigurations(subtitles)
    }

    // Clipping
    json.optJSONObject("clipping")?.let { jsonClipping ->
        val startTime = jsonClipping.optDouble("startTime")
        val endTime = jsonClipping.optDouble("endTime")
        // Times are in seconds, so startTime 10.5 and endTime 60 give 10500 ms and 60000 ms. A
        // missing start, or a start not before the end, drops the whole clipping block, including
        // the end.
        MediaItem.ClippingConfiguration.Builder().apply {
            if (!endTime.isNaN()) {
                setEndPositionMs((endTime * 1000).toLong())
            }

            if (!startTime.isNaN() &&
                (endTime.isNaN() || startTime < endTime)
            ) {
                setStartPositionMs((startTime * 1000).toLong())
            } else {
                return@let null
            }
        }.build()
    }?.also { clipping ->
        builder.setClippingConfiguration(clipping)
    }

    // Return URL
    (json.opt("returnUrl") as? String)?.also { returnUrl ->
        val metadataBuilder = mediaMetadata?.buildUpon() ?: MediaMetadata.Builder()
        val extras = mediaMetadata?.extras ?: Bundle()
        extras.putString("returnUrl", returnUrl)
        metadataBuilder.setExtras(extras)
        builder.setMediaMetadata(metadataBuilder.build())
    }

    // Original Seekable state
    (json.opt("seekable") as? Boolean)?.also { seekable ->
        val metadataBuilder = builder.build().mediaMetadata.buildUpon()
        val extras = builder.build().mediaMetadata.extras ?: Bundle()
        extras.putBoolean("seekable", seekable)
        metadataBuilder.setExtras(extras)
        builder.setMediaMetadata(metadataBuilder.build())
    }

    // Bookmarks
    json.optJSONArray("bookmarks")?.let { bookmarksArray ->
        ArrayList<BookmarkItem>().apply {
            for (i in 0 until bookmarksArray.length()) {
                val jsonBookmark = bookmarksArray.getJSONObject(i)
                val title = jsonBookmark.opt("title") as? String
                val pos = jsonBookmark.optDouble("pos")
                // Bookmarks without a numeric pos are skipped; pos 1.5 becomes
                // Duration.ofSeconds(1, 500000000).
                if (!pos.isNaN()) {
                    val duration = pos.toDuration(DurationUnit.SECONDS)
                    add(BookmarkItem(title, duration.toComponents { seconds, nanoseconds -> Duration.ofSeconds(seconds, nanoseconds.toLong()) }))
                }
            }
        }
    }?.also { bookmarks ->
        if (bookmarks.isNotEmpty()) {
            val metadataBuilder = builder.build().mediaMetadata.buildUpon()
            val extras = builder.build().mediaMetadata.extras ?: Bundle()
            extras.putParcelableArrayList("bookmarks", ArrayList(bookmarks.toList()))
            metadataBuilder.setExtras(extras)
            builder.setMediaMetadata(metadataBuilder.build())
        }
    }

    // DRM configurations
    json.optJSONObject("drm")?.let { jsonDrm ->
        (jsonDrm.opt("appId") as? String)?.also { appId ->
            (jsonDrm.opt("userId") as? String)?.also { userId ->
                val mediaItem = builder.build()
                val userData = LinkedHashMap<String, Any>()
                jsonDrm.optJSONObject("userData")?.also { userDataJson ->
                    userDataJson.keys().forEach { key ->
                        userData[key] = userDataJson[key]
                    }
                }
                // Fractional seconds are truncated, and env falls back to "prod" when absent.
                val offlineAccessPeriod = (jsonDrm.opt("offlineAccessPeriod") as? Number)
                    ?.let { Duration.ofSeconds(it.toLong()) }
                val env = jsonDrm.optString("env", "prod")
                return mediaItem.withDrmConfiguration(appId, userId, userData, offlineAccessPeriod, env)
            }
        }
    }

    return builder.build()
}
