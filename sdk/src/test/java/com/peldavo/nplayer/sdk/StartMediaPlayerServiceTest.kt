/*
 * Checks startMediaPlayerService. It stores the app id and env in the "nplayer.drm.agent"
 * preferences, and the appId, env and sessionActivity extensions return them. It also puts a new
 * DrmAgent.shared in place, and PlaybackInfoRepository.shared and DownloadManager.shared can be
 * read afterwards. A second call with "Dev" and no activity checks the env fallback and that the
 * session activity is cleared.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.content.Intent
import com.peldavo.nplayer.sdk.extensions.appId
import com.peldavo.nplayer.sdk.extensions.env
import com.peldavo.nplayer.sdk.extensions.sessionActivity
import com.peldavo.nplayer.sdk.extensions.startMediaPlayerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartMediaPlayerServiceTest {
    @Test
    fun valuesAreStoredAndReadBackAndTheSharedPartsCreated() {
        val app = RuntimeEnvironment.getApplication()
        // Reading shared may fail before any agent exists, so a failure is turned into null.
        val agent = runCatching { DrmAgent.shared }.getOrNull()
        app.startMediaPlayerService("app-1", Intent(app, MediaPlayerActivity::class.java), "dev")

        val prefs = app.getSharedPreferences("nplayer.drm.agent", Context.MODE_PRIVATE)
        assertEquals("app-1" to "dev", prefs.getString("AppId", null) to prefs.getString("Env", null))
        assertEquals(Triple("app-1", "dev", MediaPlayerActivity::class.java.name), Triple(app.appId, app.env, app.sessionActivity!!.component!!.className))
        // Whatever agent was there before, or none, has been replaced by a different instance.
        assertNotSame(agent, DrmAgent.shared)
        assertNotNull(PlaybackInfoRepository.shared to DownloadManager.shared)

        // Any other env is stored as prod; no session activity clears the stored one.
        app.startMediaPlayerService("app-2", "Dev")
        // The match on "dev" is case-sensitive, so "Dev" is stored as prod.
        assertEquals(Triple("app-2", "prod", null), Triple(app.appId, app.env, app.sessionActivity))
    }
}
