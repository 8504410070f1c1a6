/*
 * Robolectric tests that drive two SDK dialogs through their views: the bookmark dialog, whose
 * header and row buttons open AlertDialog prompts answered by answer, and the player menu, whose
 * row opens the playlist fragment. Both tests use the activity and MediaPlayer built as fields,
 * click views found by child position, and run the main looper so that clicks, prompts and
 * fragment transactions finish before each assertion.
 */
package com.peldavo.nplayer.sdk.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import com.peldavo.nplayer.sdk.BookmarkItem
import com.peldavo.nplayer.sdk.DrmAgent
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.MediaPlayerClassicControlView
import com.peldavo.nplayer.sdk.MediaPlayerView
import com.peldavo.nplayer.sdk.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val player = MediaPlayer(activity)

    // The fragment's list: root LinearLayout > ScrollView > LinearLayout of rows.
    private fun rows(root: ViewGroup) = ((root.getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup)

    /**
     * Answers the newest AlertDialog. With text, it first types that text into the EditText at
     * child 0 of the dialog's view; with null, it only confirms, as for the removal prompt. The
     * looper is then idled so the dialog's result reaches the fragment before the next assertion.
     */
    private fun answer(text: String?) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        text?.let { ((shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText).setText(it) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun addRenameAndRemoveBookmarks() {
        // DrmAgent.shared is used below, so the agent is created first with the application
        // context. The bookmark list is then seeded with one entry before the dialog opens.
        DrmAgent.create(RuntimeEnvironment.getApplication())
        val uri = Uri.parse("https://media.example/bookmarks.mp4")
        DrmAgent.shared.updateBookmarkItems(uri, listOf(BookmarkItem("first", Duration.ofSeconds(1))))
        player.setMediaItem(MediaItem.fromUri(uri))
        // The position of 5 s is what the bookmark added below records, as the expected list at
        // the end shows.
        player.seekTo(Duration.ofSeconds(5), true)

        val fragment = BookmarkDialogFragment(player).also { it.show(activity.supportFragmentManager) }
        // The dialog fills its rows after show, so the test waits until the view exists and the
        // single seeded bookmark is listed.
        idleUntil { fragment.view != null && rows(fragment.requireView() as ViewGroup).childCount == 1 }
        val root = fragment.requireView() as ViewGroup
        val header = root.getChildAt(0) as ViewGroup

        // first@1s, then second@5s added; rename row 1 (second), remove row 0 (first).
        header.getChildAt(0).performClick()
        answer("second")
        assertEquals(2, rows(root).childCount)
        (rows(root).getChildAt(1) as ViewGroup).getChildAt(1).performClick()
        answer("renamed")
        (rows(root).getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        answer(null)
        assertEquals(1, rows(root).childCount)
        header.getChildAt(2).performClick()

        val expected = listOf(BookmarkItem("renamed", Duration.ofSeconds(5)))
        // The stored list is awaited rather than read right after the last click, so the write may
        // land later. It should hold only the renamed 5 s entry, because first@1s was removed.
        idleUntil { DrmAgent.shared.getBookmarkItems(uri) == expected }
        assertEquals(expected, DrmAgent.shared.getBookmarkItems(uri))
    }

    @Test
    fun menuOpensThePlaylistAndARowSwitchesTheItem() {
        val view = MediaPlayerView(activity).also { activity.setContentView(it) }
        view.player = player
        player.setMediaItems(listOf("a", "b", "c").map { MediaItem.fromUri("https://media.example/$it.mp4") })
        (view.controlView as MediaPlayerClassicControlView).menuButton.performClick()
        val menu = ShadowDialog.getLatestDialog() as MenuDialog
        (menu.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        // Idling runs the menu row's click handler, so the fragment tagged PlaylistDialog is
        // committed before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = activity.supportFragmentManager.findFragmentByTag("PlaylistDialog") as PlaylistDialogFragment
        fragment.contentView.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, player.currentMediaItemIndex)
        assertFalse(menu.isShowing)
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("PlaylistDialog"))
    }
}
