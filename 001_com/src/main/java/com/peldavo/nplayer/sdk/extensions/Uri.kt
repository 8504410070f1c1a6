/*
 * Builds a Media3 MediaItem from a URI, optionally driven by a base64 URL-safe JSON config carried
 * in a reserved query parameter. File URIs first go through DrmAgent.shared for offline
 * configuration, and without the config parameter the URI is used unchanged. Otherwise the
 * parameter is stripped from the playback URL, and the JSON supplies metadata extras, subtitle
 * configurations, clipping and, last, the DRM settings handed to withDrmConfiguration.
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

val Uri.pathExtension : String?
    get() {
        return path?.pathExtension
    }

/**
 * The platform map is tried first, and a small table covers subtitle extensions it returns null
 * for. For example, "movie.srt" gives "srt" and then APPLICATION_SUBRIP, while a path with no dot
 * gives "" and returns null.
 */
val Uri.mimeType : String? get() {
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(pathExtension)
    if (mimeType == null) {
        return when(pathExtension) {
            "smi" -> "application/smil+xml"
            "srt" -> MimeTypes.APPLICATION_SUBRIP
            "vtt" -> MimeTypes.TEXT_VTT
            "sami" -> "application/smil+xml"
            else -> null
        }
    }

    return mimeType
}

fun Uri.toMediaItem(): MediaItem {
    // Handle offline file URIs
    val workingUri = if (this.scheme == "file") {
        DrmAgent.shared.getOfflineUrlWithConfigurations(this)
    } else {
        this
    }
    
    // Handle base64-encoded config from query parameters
    val encodedConfig = workingUri.getQueryParameter("_ndrm_item_cfg_")
    // Without the config parameter there is no metadata, subtitles, clipping or DRM.
    if (encodedConfig == null) {
        return MediaItem.fromUri(workingUri)
    }

    val builder = MediaItem.Builder()
    // Rebuilds the URL from scheme, authority, path, the other query parameters and the fragment,
    // so the player never requests the config parameter. A repeated query name keeps only its
    // first value.
    val urlBuilder = Uri.Builder()
        .scheme(workingUri.scheme)
        .authority(workingUri.authority)
        .path(workingUri.path)
    
    workingUri.queryParameterNames.forEach { name ->
        if (name != "_ndrm_item_cfg_") {
            urlBuilder.appendQueryParameter(name, workingUri.getQueryParameter(name))
        }
    }
    urlBuilder.encodedFragment(workingUri.encodedFragment)

    builder.setUri(urlBuilder.build())

    // URL_SAFE lets '-' and '_' decode. Malformed base64 or JSON throws out of this function.
    val decodedData = Base64.decode(
        encodedConfig,
        Base64.DEFAULT or Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP
    )
    val configJson = JSONObject(String(decodedData, Charsets.UTF_8))

    // Metadata extras
    val metadataJson = configJson.optJSONObject("metadata")
    var metadata = if (metadataJson != null) {
        MediaMetadata.Builder().apply {
            // The "as? String" casts turn values of the wrong type into null, so those fields are
            // ignored instead of throwing.
            setTitle(metadataJson.opt("title") as? String)
            setArtworkUri((metadataJson.opt("artworkUrl") as? String)?.let { Uri.parse(it) })
            
            val extras = Bundle()
            metadataJson.opt("downloadPath")?.let { extras.putString("downloadPath", it as? String) }
            (metadataJson.opt("expiresOn") as? Long ?: (metadataJson.opt("expiresOn") as? Int)?.toLong())?.let { extras.putLong("expiresOn", it) }
            
            // optDouble returns NaN for a missing or non-numeric key, so NaN means absent and
            // nothing is stored.
            val lastPlayedTime = metadataJson.optDouble("lastPlayedTime")
            if (!lastPlayedTime.isNaN()) extras.putDouble("lastPlayedTime", lastPlayedTime)
            
            val duration = metadataJson.optDouble("duration")
            if (!duration.isNaN()) extras.putDouble("duration", duration)
            
            // Extras stay null when empty; the later flag blocks fall back to a new Bundle in that
            // case.
            if (!extras.isEmpty) setExtras(extras)
        }.build()
    } else {
        MediaMetadata.EMPTY
    }

    builder.setMediaMetadata(metadata)

    // Subtitles
    val subtitlesJson = configJson.optJSONArray("subtitles")
    val subtitleConfigurations = if (subtitlesJson != null) {
        (0 until subtitlesJson.length()).map { i ->
            val subtitleJson = subtitlesJson.getJSONObject(i)
            // getString throws when an entry lacks "url", while language, label and mode are
            // optional.
            val subtitleUri = Uri.parse(subtitleJson.getString("url"))
            MediaItem.SubtitleConfiguration.Builder(subtitleUri).apply {
                setLanguage(subtitleJson.opt("language") as? String)
                setLabel(subtitleJson.opt("label") as? String)
                (subtitleJson.opt("mode") as? String)?.let { mode ->
                    val flags = when (mode) {
                        "showing" -> C.SELECTION_FLAG_DEFAULT
                        "autoSelect" -> C.SELECTION_FLAG_AUTOSELECT
                        else -> 0
                    }
                    setSelectionFlags(flags)
                }
                // The MIME type is guessed from the subtitle URL's extension and is null when that
                // is unknown.
                setMimeType(subtitleUri.mimeType)
            }.build()
        }
    } else {
        null
    }

    if (subtitleConfigurations != null) builder.setSubtitleConfigurations(subtitleConfigurations)

    // Clipping
    val clippingJson = configJson.optJSONObject("clipping")
    // Seconds become truncated milliseconds, so a start of 12.5 and an end of 60 give 12500 to
    // 60000 ms. The configuration is kept only when a start exists and is below any end. A start
    // of 10 with an end of 5, or an end with no start, drops clipping entirely.
    val clippingConfiguration = if (clippingJson != null) {
        val startTime = clippingJson.optDouble("startTime")
        val endTime = clippingJson.optDouble("endTime")
        
        MediaItem.ClippingConfiguration.Builder().apply {
            if (!endTime.isNaN()) setEndPositionMs((endTime * 1000.0).toLong())
            if (!startTime.isNaN() && (endTime.isNaN() || startTime < endTime)) {
                setStartPositionMs((startTime * 1000.0).toLong())
            }
        }.build().takeIf { !startTime.isNaN() && (endTime.isNaN() || startTime < endTime) }
    } else {
        null
    }

    if (clippingConfiguration != null) builder.setClippingConfiguration(clippingConfiguration)

    // Additional Metadata Extras
    (configJson.opt("returnUrl") as? String)?.let { url ->
        val currentMetadata = metadata
        // Each flag block rebuilds the metadata with one more extras key and sets it on the
        // builder again. Storing it back into metadata lets the next block build on the
        // accumulated extras.
        metadata = currentMetadata.buildUpon().apply {
             val e = currentMetadata.extras ?: Bundle()
             e.putString("returnUrl", url)
             setExtras(e)
        }.build()
        builder.setMediaMetadata(metadata)
    }
    
    (configJson.opt("seekable") as? Boolean)?.let { seekable ->
        val currentMetadata = metadata
        metadata = currentMetadata.buildUpon().apply {
             val e = currentMetadata.extras ?: Bundle()
             e.putBoolean("seekable", seekable)
             setExtras(e)
        }.build()
        builder.setMediaMetadata(metadata)
    }

    (configJson.opt("disablePlaybackRate") as? Boolean)?.let { disable ->
        val currentMetadata = metadata
        metadata = currentMetadata.buildUpon().apply {
             val e = currentMetadata.extras ?: Bundle()
             e.putBoolean("disablePlaybackRate", disable)
             setExtras(e)
        }.build()
        builder.setMediaMetadata(metadata)
    }

    (configJson.opt("useBookmarkCallback") as? Boolean)?.let { use ->
        val currentMetadata = metadata
        val newMetadata = currentMetadata.buildUpon().apply {
             val e = currentMetadata.extras ?: Bundle()
             e.putBoolean("useBookmarkCallback", use)
             setExtras(e)
        }.build()
        builder.setMediaMetadata(newMetadata)
    }

    // DRM configuration
    val drmJson = configJson.optJSONObject("drm") ?: return builder.build()
    
    // appId and userId must both be strings. If either is missing, the item is returned without
    // DRM.
    val appId = drmJson.opt("appId") as? String ?: return builder.build()
    val userId = drmJson.opt("userId") as? String ?: return builder.build()
    val mediaItem = builder.build()
    
    // Extract userData as Map
    val userData: Map<String, Any?> = (drmJson.optJSONObject("userData"))?.let { userDataJson ->
        val map = mutableMapOf<String, Any?>()
        // Values are copied raw, so nested objects, arrays and JSONObject.NULL pass through
        // unconverted.
        userDataJson.keys().forEach { key ->
            map[key] = userDataJson.get(key)
        }
        map
    } ?: emptyMap()
    
    // Extract offlineAccessPeriod as Duration
    val offlineAccessPeriod = (drmJson.opt("offlineAccessPeriod") as? Number)?.let {
        // Any numeric type is accepted and truncated to whole seconds, so 86400.9 becomes 86400 s.
        Duration.ofSeconds(it.toLong())
    }
    
    // Extract env (default to "prod")
    val env = drmJson.optString("env", "prod")
    
    return mediaItem.withDrmConfiguration(
        appId,
        userId,
        userData,
        offlineAccessPeriod,
        env
    )
}
