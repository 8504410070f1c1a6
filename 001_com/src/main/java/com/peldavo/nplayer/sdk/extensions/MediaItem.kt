/*
 * Extension functions and properties attach a custom DRM setup and player options to Media3 media
 * items and read them back. withDrmConfiguration stores the app, user, user data, offline period
 * and environment as license request headers, and the DrmConfiguration getters parse those same
 * headers, so the header names on both sides must match. Boolean options live in the metadata
 * extras Bundle: the Builder setters write them and matching getters read them with defaults.
 * urlWithConfigurations gathers all of this into one encoded query parameter on the item's URI.
 */
package com.peldavo.nplayer.sdk.extensions

import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.peldavo.nplayer.sdk.NDRM_UUID
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns a rebuilt item whose DRM scheme is NDRM_UUID. The user data is serialized to JSON and
 * encoded once, then sent both in the license URI query and as a header.
 */
@JvmOverloads
fun MediaItem.withDrmConfiguration(
    appId: String,
    userId: String,
    userData: Map<String, Any> = emptyMap(),
    offlineAccessPeriod: Duration? = null,
    env: String = "prod"
): MediaItem {
    assert(appId.isNotBlank()) { "appId cannot be empty" }
    assert(userId.isNotBlank()) { "userId cannot be empty" }

    val userDataString = JSONObject(userData).toString()
    // The encoding is URL-safe, unpadded and unwrapped so the text can sit in a query string and a
    // header unchanged, and the userData getter decodes it with the same flags.
    val userDataEncoded = Base64.encodeToString(
        userDataString.toByteArray(),
        Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
    )

    // A null offlineAccessPeriod becomes the text "null" in its header, which the
    // offlineAccessPeriod getter turns back into null. A period of 3600 seconds becomes "3600".
    return buildUpon()
        .setDrmConfiguration(
            MediaItem.DrmConfiguration.Builder(NDRM_UUID)
                .setLicenseUri("https://api.license-server.example/${env}/app/${appId}/license/issue?userId=${userId}&userData=${userDataEncoded}")
                .setLicenseRequestHeaders(
                    mapOf(
                        "X-NDRM-APP-ID" to appId,
                        "X-NDRM-USER-ID" to userId,
                        "X-NDRM-USER-DATA" to userDataEncoded,
                        "X-NDRM-OFFLINE-ACCESS-PERIOD" to (offlineAccessPeriod?.seconds).toString(),
                        "X-NDRM-ENV" to env,
                    )
                )
                .build()
        )
         .build()
}

val MediaItem.uri: Uri?
    get() {
        // Prefers the playback URI from the local configuration and falls back to the request
        // metadata URI, so the result is null only when both are absent.
        localConfiguration?.let {
            return it.uri
        }
        return requestMetadata.mediaUri
    }

val MediaItem.title: CharSequence?
    get() {
        mediaMetadata.title?.let {
            return it
        }

        // Splitting "dl/shows/ep1.mp4" gives "ep1.mp4". Split always yields at least one element,
        // so a non-null path returns here, even as empty text when the path ends with a slash.
        mediaMetadata.downloadPath?.let {
            it.split("/").lastOrNull()?.let { filename ->
                return filename
            }
        }

        localConfiguration?.uri?.let {
            return it.lastPathSegment
        }
        return null
    }

val MediaItem.returnUrl: Uri?
    get() = mediaMetadata.extras?.getString("returnUrl")?.let {
        Uri.parse(it)
    }

val MediaItem.seekable: Boolean
    get() = mediaMetadata.extras?.getBoolean("seekable", true) ?: true

fun MediaItem.Builder.setSeekable(seekable: Boolean): MediaItem.Builder
{
    // Builds the item so far only to read its current metadata. The option is then written into
    // its extras, and the metadata is replaced on this builder with its other fields kept.
    val mediaItem = build()
    val extras = mediaItem.mediaMetadata.extras ?: Bundle()
    extras.putBoolean("seekable", seekable)
    setMediaMetadata(mediaItem.mediaMetadata.buildUpon().setExtras(extras).build())
    return this
}

val MediaItem.disablePlaybackRate: Boolean
    get() = mediaMetadata.extras?.getBoolean("disablePlaybackRate", false) ?: false

fun MediaItem.Builder.setDisablePlaybackRate(disablePlaybackRate: Boolean): MediaItem.Builder
{
    val mediaItem = build()
    val extras = mediaItem.mediaMetadata.extras ?: Bundle()
    extras.putBoolean("disablePlaybackRate", disablePlaybackRate)
    setMediaMetadata(mediaItem.mediaMetadata.buildUpon().setExtras(extras).build())
    return this
}

val MediaItem.useBookmarkCallback: Boolean
    get() = mediaMetadata.extras?.getBoolean("useBookmarkCallback", false) ?: false

fun MediaItem.Builder.setUseBookmarkCallback(useBookmarkCallback: Boolean): MediaItem.Builder
{
    val mediaItem = build()
    val extras = mediaItem.mediaMetadata.extras ?: Bundle()
    extras.putBoolean("useBookmarkCallback", useBookmarkCallback)
    setMediaMetadata(mediaItem.mediaMetadata.buildUpon().setExtras(extras).build())
    return this
}

/**
 * Returns null when the item has no URI. Otherwise it appends the encoded JSON under the
 * _ndrm_item_cfg_ parameter.
 */
fun MediaItem.urlWithConfigurations(): Uri?
{
        val drmConfig = localConfiguration?.drmConfiguration

        val itemConfig = JSONObject()
        val drmConfigJson = JSONObject()
        // JSONObject.put with a null value drops the key, so an item without a DRM configuration
        // yields an empty drm object.
        drmConfigJson.put("appId", drmConfig?.appId)
        drmConfigJson.put("userId", drmConfig?.userId)
        drmConfigJson.put("userData", drmConfig?.userData)
        drmConfigJson.put("offlineAccessPeriod", drmConfig?.offlineAccessPeriod?.seconds)
        drmConfigJson.put("env", drmConfig?.env)

        val metadataJson = JSONObject()
        metadataJson.put("title", mediaMetadata.title)
        metadataJson.put("artworkUrl", mediaMetadata.artworkUri?.toString())
        metadataJson.put("downloadPath", mediaMetadata.downloadPath)

        val subtitlesJson = JSONArray()
        for (subtitle in localConfiguration?.subtitleConfigurations ?: listOf()) {
            val subtitleConfigJson = JSONObject()
            subtitleConfigJson.put("url", subtitle.uri.toString())
            subtitleConfigJson.put("language", subtitle.language)
            subtitleConfigJson.put("label", subtitle.label)
            // Matches the whole flags value, so a single flag maps to its mode, while zero or a
            // combination such as DEFAULT with FORCED ends up hidden.
            when (subtitle.selectionFlags)
            {
                C.SELECTION_FLAG_AUTOSELECT -> {
                    subtitleConfigJson.put("mode", "autoSelect")
                }
                C.SELECTION_FLAG_DEFAULT -> {
                    subtitleConfigJson.put("mode", "showing")
                }
                C.SELECTION_FLAG_FORCED -> {
                    subtitleConfigJson.put("mode", "showing")
                }
                else -> {
                    subtitleConfigJson.put("mode", "hidden")
                }
            }
            subtitlesJson.put(subtitleConfigJson)
        }

        val clippingJson = JSONObject()
        if (clippingConfiguration != MediaItem.ClippingConfiguration.UNSET) {
            // Milliseconds become seconds, so 90500 becomes 90.5. An open end is left out.
            clippingJson.put("startTime", clippingConfiguration.startPositionMs / 1000.0)
            if (clippingConfiguration.endPositionMs != C.TIME_END_OF_SOURCE)
            {
                clippingJson.put("endTime", clippingConfiguration.endPositionMs / 1000.0)
            }
        }


        itemConfig.put("drm", drmConfigJson)
        itemConfig.put("metadata", metadataJson)
        itemConfig.put("subtitles", subtitlesJson)
        itemConfig.put("clipping", clippingJson)
        if (returnUrl != null)
        {
            itemConfig.put("returnUrl", returnUrl?.toString())
        }

        // Flags are written only when they differ from their getter defaults, so a missing key
        // means the default.
        if (!seekable) {
            itemConfig.put("seekable", seekable)
        }
        if (disablePlaybackRate) {
            itemConfig.put("disablePlaybackRate", disablePlaybackRate)
        }

        if (useBookmarkCallback) {
            itemConfig.put("useBookmarkCallback", useBookmarkCallback)
        }

        // URL-safe Base64 without padding or line wraps
        val configString = itemConfig.toString()
        val encoded = Base64.encodeToString(
            configString.toByteArray(),
            Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
        )

        return uri?.buildUpon()?.appendQueryParameter("_ndrm_item_cfg_", encoded)?.build()
}

val MediaItem.DrmConfiguration.appId: String?
    get() = licenseRequestHeaders["X-NDRM-APP-ID"]

val MediaItem.DrmConfiguration.userId: String?
    get() = licenseRequestHeaders["X-NDRM-USER-ID"]

val MediaItem.DrmConfiguration.userData: JSONObject
    get() {
        // Decodes with the same flags used in withDrmConfiguration and parses the result as a JSON
        // object.
        return JSONObject(String(Base64.decode(licenseRequestHeaders["X-NDRM-USER-DATA"] ?: "", Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)))
    }

val MediaItem.DrmConfiguration.offlineAccessPeriod: Duration?
    get() = licenseRequestHeaders["X-NDRM-OFFLINE-ACCESS-PERIOD"]?.toLongOrNull()?.let { Duration.ofSeconds(it) }

val MediaItem.DrmConfiguration.env: String?
    get() = licenseRequestHeaders["X-NDRM-ENV"]

val MediaMetadata.downloadPath: String?
    get() = extras?.getString("downloadPath")

@Deprecated(message = "Use PlaybackInfo.expiresOn instead", replaceWith = ReplaceWith("PlaybackInfo.expiresOn"))
val MediaMetadata.expiresOn: Instant?
    get() = internalExpiresOn

val MediaMetadata.internalExpiresOn: Instant?
    get() {
        return extras?.let {
            if (!it.containsKey("expiresOn")) {
                return null
            }
            // Read as whole seconds since the epoch.
            Instant.ofEpochSecond(it.getLong("expiresOn"))
        }
    }

@Deprecated(message = "Use PlaybackInfo.lastPlayedTime instead", replaceWith = ReplaceWith("PlaybackInfo.lastPlayedTime"))
val MediaMetadata.lastPlayedTime: Duration?
    get() = internalLastPlayedTime

val MediaMetadata.internalLastPlayedTime: Duration?
    get() {
        return extras?.let {
            if (!it.containsKey("lastPlayedTime")) {
                return null
            }
            // Stored as seconds in a double, so 12.5 becomes 12500 ms, and any fraction of a
            // millisecond is truncated.
            Duration.ofMillis((it.getDouble("lastPlayedTime") * 1000).toLong())
        }
    }

@Deprecated(message = "Use PlaybackInfo.duration instead", replaceWith = ReplaceWith("PlaybackInfo.duration"))
val MediaMetadata.duration: Duration?
    get() = internalDuration

val MediaMetadata.internalDuration: Duration?
    get() {
        return extras?.let {
            if (!it.containsKey("duration")) {
                return null
            }
            // Uses the same seconds-as-double layout as lastPlayedTime.
            Duration.ofMillis((it.getDouble("duration") * 1000).toLong())
        }
    }
