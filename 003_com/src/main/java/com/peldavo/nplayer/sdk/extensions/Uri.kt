/*
 * Turns a URI into a Media3 MediaItem, reading an optional Base64-encoded JSON configuration
 * carried in a query parameter. File URIs first pass through the DRM agent. The config parameter
 * is then stripped from the URI, and the JSON is applied in this order: metadata, sidecar
 * subtitles, clipping, flags stored in the metadata extras, and a DRM configuration. Subtitle MIME
 * types come from each URL's path extension, with fallbacks for subtitle formats the system map
 * does not know.
 */
package com.peldavo.nplayer.sdk.extensions

import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import com.peldavo.nplayer.sdk.DrmAgent
import java.time.Duration
import org.json.JSONObject

/**
 * Null only when the URI has no path; a path with no dot yields an empty string.
 */
val Uri.pathExtension: String? get() = this.path?.pathExtension

val Uri.mimeType: String?
    get(): String? {
        // The system extension map wins, and the fixed cases below apply only when it returns
        // null; for example, an unknown .vtt extension maps to the WebVTT type.
        return when {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(pathExtension) != null -> {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(pathExtension)
            }
            pathExtension == "srt" -> {
                MimeTypes.APPLICATION_SUBRIP
            }
            pathExtension == "vtt" -> {
                MimeTypes.TEXT_VTT
            }
            // Both smi and sami map to the same SMIL XML type string.
            pathExtension== "smi" || pathExtension== "sami" -> {
                "application/smil+xml"
            }
            else -> null
        }
    }

fun Uri.toMediaItem(): MediaItem {
    var uri = this
    // Local file URIs are rewritten by the DRM agent before the config lookup, so the config is
    // read from the rewritten URI.
    if (uri.scheme == "file") {
        uri = DrmAgent.shared.getOfflineUrlWithConfigurations(uri)
    }

    // Without the config parameter, the URI is used as is, with no metadata, subtitles, clipping
    // or DRM.
    val configEncoded = uri.getQueryParameter("_ndrm_item_cfg_") ?: return MediaItem.fromUri(uri)
    val builder =
        MediaItem
            .Builder()
    // Rebuilds the URI with every query parameter except the config one, keeping scheme,
    // authority, path and fragment. Because getQueryParameter returns the first value, a repeated
    // key keeps only its first value.
    val newUri =
        Uri.Builder().scheme(uri.scheme).encodedAuthority(uri.encodedAuthority).encodedPath(uri.encodedPath).apply {
            uri.queryParameterNames.forEach { key ->
                if (key == "_ndrm_item_cfg_") return@forEach // Skip this specific key
                appendQueryParameter(key, uri.getQueryParameter(key))
            }
            encodedFragment(uri.encodedFragment)
        }.build()
    builder.setUri(newUri)

    // The config is URL-safe Base64 without padding or wraps and decodes to UTF-8 JSON; a
    // malformed value throws here or in JSONObject and fails the whole call.
    val configText =
        Base64.decode(configEncoded, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING).toString(Charsets.UTF_8)
    val config = JSONObject(configText)

    // Handle metadata
    var metadata =
        config.optJSONObject("metadata")?.let {
            MediaMetadata
                .Builder()
                .apply {
                    // opt with a safe cast turns a missing or non-string value into null instead
                    // of throwing.
                    setTitle(it.opt("title") as? String)
                    setArtworkUri((it.opt("artworkUrl") as? String)?.let { url -> Uri.parse(url) })
                    val extras = Bundle()
                    it.opt("downloadPath")?.let { downloadPath -> extras.putString("downloadPath", downloadPath as? String) }
                    (it.opt("expiresOn") as? Long ?: (it.opt("expiresOn") as? Int)?.toLong())?.let { expiresOn -> extras.putLong("expiresOn", expiresOn) }
                    // optDouble returns NaN for a missing or non-numeric key, so NaN marks the
                    // absent case.
                    it.optDouble("lastPlayedTime").takeIf { !it.isNaN() }?.let { lastPlayedTime -> extras.putDouble("lastPlayedTime", lastPlayedTime) }
                    it.optDouble("duration").takeIf { !it.isNaN() }?.let { duration -> extras.putDouble("duration", duration) }
                    // Extras are attached only when at least one value was found.
                    if (!extras.isEmpty) {
                        setExtras(extras)
                    }
                }.build()
        } ?: MediaMetadata.EMPTY
    builder.setMediaMetadata(metadata)

    // Handle subtitle configurations
    config.optJSONArray("subtitles")?.let { subtitleArray ->
        val configurations =
            (0 until subtitleArray.length()).map { index ->
                val subtitle = subtitleArray.getJSONObject(index)
                // getString throws when an entry has no url, which fails the whole item.
                val url = Uri.parse(subtitle.getString("url"))
                MediaItem.SubtitleConfiguration
                    .Builder(
                        url,
                    ).apply {
                        setLanguage(subtitle.opt("language") as? String)
                        setLabel(subtitle.opt("label") as? String)

                        // Any mode besides the two known names sets the flags to 0; a missing mode
                        // leaves the builder default.
                        subtitle.opt("mode")?.let { mode ->
                            this.setSelectionFlags(
                                when (mode) {
                                    "showing" -> C.SELECTION_FLAG_DEFAULT
                                    "autoSelect" -> C.SELECTION_FLAG_AUTOSELECT
                                    else -> 0
                                },
                            )
                        }
                        // Null when the subtitle URL's extension matches none of the cases in
                        // mimeType.
                        setMimeType(url.mimeType)
                    }.build()
            }
        builder.setSubtitleConfigurations(configurations)
    }

    // Handle clipping configuration; applied only when a valid start time is given
    config.optJSONObject("clipping")?.let {
        // Missing times come back as NaN from optDouble.
        val startTime = it.optDouble("startTime")
        val endTime = it.optDouble("endTime")

        val config =
            MediaItem.ClippingConfiguration.Builder().run {
                // Seconds become milliseconds, for example 12.5 becomes 12500.
                endTime.takeIf { time -> !time.isNaN() }?.let { time ->
                    setEndPositionMs((time * 1_000).toLong())
                }

                // build runs only here, so run yields null when there is no usable start, and then
                // even a given end time is dropped. For example, start 10 with end 5 gives no
                // clipping.
                startTime.takeIf { time -> !time.isNaN() && (endTime.isNaN() || time < endTime) }?.let { time ->
                    setStartPositionMs((time * 1_000).toLong()).build()
                }
            }

        config?.let { clipping -> builder.setClippingConfiguration(clipping) }
    }

    (config.opt("returnUrl") as? String)?.let { returnUrl ->
        val newMetadata =
            metadata
                .buildUpon()
                .apply {
                    // Reuses the current extras when present, so keys set earlier stay alongside
                    // the new one.
                    val bundle = metadata.extras ?: Bundle()
                    bundle.putString("returnUrl", returnUrl)
                    setExtras(bundle)
                }.build()
        // Keeps the latest metadata so the next flag block builds on it.
        metadata = newMetadata
        builder.setMediaMetadata(newMetadata)
    }

    (config.opt("seekable") as? Boolean)?.let { seekable ->
        val newMetadata =
            metadata
                .buildUpon()
                .apply {
                    val bundle = metadata.extras ?: Bundle()
                    bundle.putBoolean("seekable", seekable)
                    setExtras(bundle)
                }.build()
        metadata = newMetadata
        builder.setMediaMetadata(newMetadata)
    }

    (config.opt("disablePlaybackRate") as? Boolean)?.let { disablePlaybackRate ->
        val newMetadata =
            metadata
                .buildUpon()
                .apply {
                    val bundle = metadata.extras ?: Bundle()
                    bundle.putBoolean("disablePlaybackRate", disablePlaybackRate)
                    setExtras(bundle)
                }.build()
        metadata = newMetadata
        builder.setMediaMetadata(newMetadata)
    }

    (config.opt("useBookmarkCallback") as? Boolean)?.let { useBookmarkCallback ->
        val newMetadata =
            metadata
                .buildUpon()
                .apply {
                    val bundle = metadata.extras ?: Bundle()
                    bundle.putBoolean("useBookmarkCallback", useBookmarkCallback)
                    setExtras(bundle)
                }.build()
        metadata = newMetadata
        builder.setMediaMetadata(newMetadata)
    }

    (config.opt("origin") as? String)?.let { origin ->
        val newMetadata =
            metadata
                .buildUpon()
                .apply {
                    val bundle = metadata.extras ?: Bundle()
                    bundle.putString("origin", origin)
                    setExtras(bundle)
                }.build()
        // This is the last metadata change, so the item built below carries every extra set above.
        builder.setMediaMetadata(newMetadata)
    }

    // Handle DRM configuration
    val drm = config.optJSONObject("drm") ?: return builder.build()
    val appId = drm.opt("appId") as? String ?: return builder.build()
    val userId = drm.opt("userId") as? String ?: return builder.build()
    val item = builder.build()

    val userData =
        drm.optJSONObject("userData")?.let { jsonObject ->
            buildMap {
                // Each userData key keeps its raw JSON value, so nested objects stay JSON types.
                jsonObject.keys().forEach { key ->
                    put(key, jsonObject.get(key))
                }
            }
        } ?: emptyMap()

    // runCatching turns a missing or non-numeric period into null instead of throwing; the value
    // is in seconds, so 86400 becomes a one-day Duration.
    val offlineAccessPeriodSeconds = runCatching { drm.getLong("offlineAccessPeriod") }.getOrNull()
    val offlineAccessPeriod = offlineAccessPeriodSeconds?.let { Duration.ofSeconds(it) }

    // env falls back to prod when the key is absent.
    return item.withDrmConfiguration(
        appId = appId,
        userId = userId,
        userData = userData,
        offlineAccessPeriod = offlineAccessPeriod,
        env = drm.optString("env", "prod"),
    )
}
