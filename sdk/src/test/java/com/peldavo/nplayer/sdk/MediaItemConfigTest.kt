/*
 * These tests check that a media item's configuration survives being encoded into a URL and
 * decoded back. The URL carries the URI, title, artwork, download path and subtitles. They also
 * check that only a URL carrying a DRM configuration counts as DRM media. A second test commits a
 * configured URL for a local file, then rebuilds a MediaItem from the bare File and gets the
 * committed title back. Both tests create DrmAgent first because the checks go through
 * DrmAgent.shared.
 */
package com.peldavo.nplayer.sdk

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import com.peldavo.nplayer.sdk.extensions.downloadPath
import com.peldavo.nplayer.sdk.extensions.toMediaItem
import com.peldavo.nplayer.sdk.extensions.urlWithConfigurations
import com.peldavo.nplayer.sdk.extensions.withDrmConfiguration
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaItemConfigTest {
    @Test
    fun itemConfigurationRoundTripsThroughTheUrl() {
        DrmAgent.create(RuntimeEnvironment.getApplication())
        // The URI has a port, a query and a percent-encoded fragment, so the round trip must keep
        // all three byte for byte.
        val item = MediaItem.Builder()
            .setUri("https://media.example:8443/movie.mp4?q=1#x=a%20b")
            .setMediaMetadata(MediaMetadata.Builder()
                .setTitle("Movie")
                .setArtworkUri(Uri.parse("https://media.example/movie.jpg"))
                .setExtras(Bundle().apply { putString("downloadPath", "films/movie.mp4") })
                .build())
            .setSubtitleConfigurations(listOf(
                MediaItem.SubtitleConfiguration.Builder(Uri.parse("https://media.example/en.vtt"))
                    .setLanguage("en").setLabel("English").setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
            ))
            .build()

        val url = item.urlWithConfigurations()!!
        val back = url.toMediaItem()
        assertEquals("https://media.example:8443/movie.mp4?q=1#x=a%20b", back.localConfiguration!!.uri.toString())
        assertEquals("Movie", back.mediaMetadata.title)
        assertEquals("https://media.example/movie.jpg", back.mediaMetadata.artworkUri.toString())
        // downloadPath is read back from the metadata extras under the same key set above.
        assertEquals("films/movie.mp4", back.mediaMetadata.downloadPath)
        val subtitle = back.localConfiguration!!.subtitleConfigurations.single()
        // The input subtitle sets no MIME type, yet the decoded one carries TEXT_VTT.
        assertEquals(
            listOf("https://media.example/en.vtt", "en", "English", C.SELECTION_FLAG_DEFAULT, MimeTypes.TEXT_VTT),
            listOf(subtitle.uri.toString(), subtitle.language, subtitle.label, subtitle.selectionFlags, subtitle.mimeType)
        )

        // A URL without a DRM configuration is not DRM media. Adding withDrmConfiguration makes it
        // DRM media.
        assertFalse(DrmAgent.shared.isDrmMedia(url))
        assertTrue(DrmAgent.shared.isDrmMedia(item.withDrmConfiguration("app1", "user1").urlWithConfigurations()!!))
    }

    @Test
    fun downloadedFilePlaysWithTheConfigurationCommittedForIt() {
        val context = RuntimeEnvironment.getApplication()
        DrmAgent.create(context)
        val file = File(context.filesDir, "movie.mp4")
        val item = MediaItem.Builder().setUri(Uri.fromFile(file))
            .setMediaMetadata(MediaMetadata.Builder().setTitle("Movie").build()).build()
        // The configuration is committed against the file's URL under the key "key". The plain
        // File is then enough to recover the title.
        DrmAgent.shared.commitOfflineUri("key", item.urlWithConfigurations()!!)

        assertEquals("Movie", file.toMediaItem().mediaMetadata.title)
    }
}
