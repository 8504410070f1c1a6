/*
 * These tests run DrmAgent under Robolectric. A @Before hook creates the agent so that
 * DrmAgent.shared exists in every test. They cover saving a bookmark and reading it back, the
 * agent's cache of loaded bookmarks by URI, and a DRM item refused with NoAccessRightsException
 * when its source is prepared. The last test checks that a non-DRM URI gets a successful
 * keep-alive result at once.
 */
package com.peldavo.nplayer.sdk

import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.peldavo.nplayer.sdk.extensions.toMediaItem
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrmAgentTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun startAgent() = DrmAgent.create(context)

    /**
     * This makes up to 500 tries 10 ms apart, about 5 s, idling the main looper between tries. It
     * returns the first non-null value.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(500) {
            value()?.let { return it }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("timed out")
    }

    private fun loadBookmark(uri: Uri): Bookmark {
        var bookmark: Bookmark? = null
        // getOrThrow rethrows a failed load inside the callback.
        DrmAgent.shared.loadBookmark(uri) { bookmark = it.getOrThrow() }
        return await { bookmark }
    }

    @Test
    fun bookmarkSavedThroughTheAgentIsReadBack() {
        val uri = Uri.parse("https://media.example/movie.mp4")
        loadBookmark(uri).apply {
            add(BookmarkItem("Intro", Duration.ofSeconds(90)))
            save()
        }
        // Loads are repeated until one returns exactly one item. Only then is that item compared.
        val items = await { loadBookmark(uri).takeIf { it.size == 1 } }
        assertEquals(BookmarkItem("Intro", Duration.ofSeconds(90)), items[0])
    }

    @Test
    fun loadedBookmarkIsKeptByItsUri() {
        val uri = Uri.parse("https://media.example/cached.mp4")
        assertSame(loadBookmark(uri), DrmAgent.shared.loadedBookmarks[uri])
    }

    @Test
    fun drmItemIsRefusedWhenItsSourceIsPrepared() {
        // The DRM configuration is JSON, encoded as URL-safe base64 without padding or line
        // breaks. It goes into the _ndrm_item_cfg_ query parameter.
        val config = Base64.encodeToString(
            """{"drm":{"appId":"app1","userId":"user1"}}""".toByteArray(),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
        val item = Uri.parse("https://media.example/movie.mp4?_ndrm_item_cfg_=$config").toMediaItem()
        val source = DrmMediaSource(ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context)).createMediaSource(item))

        val error = assertThrows(DataSourceException::class.java) {
            // Preparing with a no-op caller is enough to reach the refusal. It surfaces as a
            // DataSourceException that wraps NoAccessRightsException.
            source.prepareSource({ _, _ -> }, null, PlayerId.UNSET)
        }
        assertTrue(error.cause is NoAccessRightsException)
        assertEquals(MediaPlayerException.ERROR_CODE_NO_ACCESS_RIGHTS, error.reason)
    }

    @Test
    fun plainItemKeepsAliveWithoutASession() {
        var result: Result<Unit>? = null
        DrmAgent.shared.keepAliveSession(Uri.parse("https://media.example/plain.mp4")) { result = it }
        // result is read right after the call, with no await. So the test needs the callback to
        // run before keepAliveSession returns.
        assertTrue(result!!.isSuccess)
    }
}
