/*
 * Builds the short codec and language labels used in track descriptions.
 */
@file:JvmName("TrackKt")

package com.peldavo.nplayer.sdk

import androidx.media3.common.Format
import java.util.Locale

// ====================================================================
// Internal helpers for track descriptions

internal fun codec(format: Format): String {
  // Takes the part before the first dot, so "avc1.x" gives "AVC1". The MIME subtype is the
  // fallback.
  val codecFromCodecs = format.codecs?.split('.')?.firstOrNull()?.uppercase()
  if (codecFromCodecs != null) {
    return codecFromCodecs
  }
  val codecFromMimeType = format.sampleMimeType?.split('/')?.lastOrNull()?.uppercase()
  if (codecFromMimeType != null) {
    return codecFromMimeType
  }
  return "UNKNOWN"
}

internal fun displayLanguage(format: Format): String {
  format.language?.let {
    Locale.forLanguageTag(it).displayLanguage?.let { displayLanguage ->
      return displayLanguage
    }
  }
  // When no language tag is set, the undetermined code "und" is returned instead of a display
  // name.
  return "und"
}
