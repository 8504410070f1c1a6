/*
 * Builds a MediaItem for a local file through its file URI.
 */
package com.peldavo.nplayer.sdk.extensions

import android.net.Uri
import androidx.media3.common.MediaItem
import java.io.File

fun File.toMediaItem(): MediaItem {
    return Uri.fromFile(this).toMediaItem()
}
