/*
 * Holds the MIME type that the playback service registers as SAMI text.
 */
package com.peldavo.nplayer.sdk

const val MimeTypes_APPLICATION_SAMI = "application/smil+xml"
