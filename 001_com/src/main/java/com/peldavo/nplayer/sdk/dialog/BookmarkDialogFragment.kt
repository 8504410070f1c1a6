/*
 * Shows a full-screen dialog listing the bookmarks of the player's current media item, with a
 * header row of add and done buttons above a scrolling list. The bookmarks load asynchronously
 * through DrmAgent, keyed by the item's URI, and every load or edit ends in refreshBookmarks,
 * which rebuilds all row views from the Bookmark. Tapping a row seeks the player, its rename and
 * remove buttons open AlertDialogs, and the add button captures the current position and asks for
 * a title. The fragment adds a listener to the player in onCreate and removes it in onDestroy,
 * where the bookmark is also saved. A fragment re-created without a player dismisses itself and
 * builds no view.
 */
package com.peldavo.nplayer.sdk.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import app.bookmark.callbacks.BookmarkDismissListener
import com.peldavo.nplayer.sdk.Bookmark
import com.peldavo.nplayer.sdk.BookmarkItem
import com.peldavo.nplayer.sdk.DrmAgent
import com.peldavo.nplayer.sdk.MediaPlayerView
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.extensions.toPx
import com.peldavo.nplayer.sdk.extensions.uri
import com.peldavo.nplayer.sdk.utils.GraphemeUtils
import java.time.Duration
import java.util.Formatter
import java.util.Locale

/**
 * attachedPlayer is null only when the fragment is built through the default constructor, so
 * onCreate and onCreateView check it before anything reads player.
 */
class BookmarkDialogFragment(
    private val attachedPlayer: Player? = null
) : DialogFragment() {
    /**
     * Throws IllegalStateException for a fragment that the system re-created without a player.
     */
    val player: Player
        get() = checkNotNull(attachedPlayer)


    companion object

    /**
     * Set in onViewCreated before loadBookmarks runs, so refreshBookmarks can always reach it.
     */
    private lateinit var addButton: ImageView
    /**
     * Null until the DrmAgent load returns a result, and it stays null if that load fails; adds,
     * renames and removes do nothing while it is null.
     */
    private var bookmark: Bookmark? = null
    /**
     * Added to the player in onCreate and removed in onDestroy.
     */
    private val playerListener = BookmarkDismissListener(this)
    /**
     * The vertical list inside the ScrollView, which refreshBookmarks empties and refills.
     */
    private lateinit var contentView: LinearLayout

    // Buffer and formatter for time string
    private val timeBuilder = StringBuilder()
    /**
     * Every Util.getStringForTime call here shares this builder, which is reused for each time
     * string, and it formats with the locale that was the default when the fragment was built.
     */
    private val timeFormatter = Formatter(timeBuilder, Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system through the no-argument constructor, it has no player and
        // closes.
        if (attachedPlayer == null) {
            dismissAllowingStateLoss()
            // Returning before addListener means no listener was added, and onDestroy uses
            // attachedPlayer?. to handle that case.
            return
        }
        player.addListener(playerListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Saves the current bookmark, if one has loaded, in the same way loadBookmarks does before
        // it replaces the bookmark.
        bookmark?.save()
        attachedPlayer?.removeListener(playerListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (attachedPlayer == null) {
            // A null view means onViewCreated is not called, so a self-dismissed fragment never
            // touches the player or the views.
            return null
        }
        // Root of the dialog; onViewCreated adds the header row and then the scrolling list to it.
        return LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            orientation = LinearLayout.VERTICAL
            background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.dialog_bg,
                context.theme
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The window fills the screen and its own background is transparent with no dimming, so
        // only the root view's dialog_bg shows.
        dialog?.window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // Create action view
        (view as ViewGroup).addView(
            RelativeLayout(requireContext()).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                addView(
                    ImageView(this@BookmarkDialogFragment.context).apply {
                        // A 36 dp square with 8 dp of padding on each side leaves 36 − 2×8 = 20 dp
                        // for the icon.
                        layoutParams = RelativeLayout.LayoutParams(
                            Dp(36.0f).toPx,
                            Dp(36.0f).toPx
                        ).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }
                        setPadding(
                            Dp(8.0f).toPx,
                            Dp(8.0f).toPx,
                            Dp(8.0f).toPx,
                            Dp(8.0f).toPx
                        )
                        setImageResource(R.drawable.ic_plus)
                        setOnClickListener { onAddClick(it) }
                        setColorFilter(MediaPlayerView.appearance.tintColor.toArgb())
                        // Kept so that refreshBookmarks can disable adding once 100 bookmarks
                        // exist.
                        addButton = this
                    }
                )
                addView(
                    TextView(this@BookmarkDialogFragment.context).apply {
                        layoutParams = RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            addRule(RelativeLayout.CENTER_IN_PARENT)
                        }
                        text = resources.getString(R.string.bookmark)
                        setPadding(
                            Dp(8.0f).toPx,
                            Dp(8.0f).toPx,
                            Dp(8.0f).toPx,
                            Dp(8.0f).toPx
                        )
                    }
                )
                addView(
                    TextView(this@BookmarkDialogFragment.context).apply {
                        layoutParams = RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }
                        text = resources.getString(R.string.done)
                        setPadding(
                            Dp(8.0f).toPx,
                            Dp(8.0f).toPx,
                            Dp(8.0f).toPx,
                            Dp(8.0f).toPx
                        )
                        setOnClickListener { onDoneClick(it) }
                    }
                )
            }
        )

        // Create main content view
        view.addView(
            ScrollView(context).apply {
                // The list wraps its content, so it is only as tall as its rows until it fills the
                // remaining space and scrolls.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                addView(
                    LinearLayout(this@BookmarkDialogFragment.context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        orientation = LinearLayout.VERTICAL
                        contentView = this
                    }
                )
            }
        )

        // The current item's URI keys the bookmark set; with no current item nothing loads, the
        // list stays empty and adds have no effect.
        val url = player.currentMediaItem?.uri
        loadBookmarks(url)
    }

    private fun onAddClick(view: View) {
        // The position is taken when the plus is tapped, not when the title is confirmed, so
        // playback moving while the user types does not change the bookmark time.
        val position = player.currentPosition

        // Adds a bookmark at the captured position; the title is trimmed and limited to 100 graphemes
        fun newBookmark(title: String?) {
            val duration = Duration.ofMillis(position)
            this.bookmark?.let {
                var name = title?.trim()
                // Length is counted in graphemes, so a title of 101 graphemes keeps its first 100
                // even when some of them span several chars. Unlike a rename, an empty title stays
                // an empty string.
                if (name != null && GraphemeUtils.getLength(name) > 100) {
                    name = GraphemeUtils.substring(name, 0, 100)
                }
                it.add(BookmarkItem(name, duration))
            }
            // Runs even when bookmark is null, which only clears the list.
            refreshBookmarks()
        }

        // A null default leaves the input empty for a new bookmark.
        showBookmarkDialog(
            R.string.new_bookmark,
            position,
            ::newBookmark,
            null
        )
    }

    private fun onDoneClick(view: View) {
        // Dismissing removes the fragment, and its onDestroy then saves the bookmark and removes
        // the player listener.
        dismiss()
    }

    private fun onBookmarkClick(bookmarkItem: BookmarkItem, view: View) {
        // For example, a bookmark at 90 s seeks to 90000 ms.
        player.seekTo(bookmarkItem.position.toMillis())
    }

    /**
     * i is the row index captured at the last refresh; it stays aligned because every change
     * rebuilds all rows.
     */
    private fun onRenameClick(i: Int, bookmarkItem: BookmarkItem, view: View) {
        // Renames the bookmark at index i; a blank title clears it
        fun updateBookmarkName(title: String?) {
            val bookmark = this.bookmark ?: return
            // For example, "  " trims to "" and becomes null, which clears the title.
            val name = title?.trim().takeUnless { it.isNullOrEmpty() }
            // copy keeps the item's position and replaces only its title.
            bookmark.set(i, bookmark.get(i).copy(title = name))
            refreshBookmarks()
        }

        showBookmarkDialog(
            R.string.edit_bookmark,
            bookmarkItem.position.toMillis(),
            ::updateBookmarkName,
            bookmarkItem.title
        )
    }

    private fun showRemoveConfirmation(
        bookmarkView: BookmarkView, bookmarkItem: BookmarkItem, i: Int, view: View
    ) {
        val title = bookmarkItem.title ?: "Untitled"
        // For example, 3725000 ms formats as "1:02:05".
        val time = Util.getStringForTime(timeBuilder, timeFormatter, bookmarkItem.position.toMillis())
        AlertDialog.Builder(bookmarkView.context)
            .setTitle(bookmarkView.resources.getString(R.string.are_you_sure_to_remove))
            .setMessage("$title ($time)")
            .setPositiveButton(R.string.remove) { dialog, which -> removeBookmarkAt(i, dialog, which) }
            .setNegativeButton(R.string.cancel) { dialog, which -> dismissDialog(dialog, which) }
            .show()
    }

    private fun removeBookmarkAt(i: Int, dialog: DialogInterface, which: Int) {
        // removeAt shifts later items down, and the refresh that follows rebuilds the rows so
        // their captured indices match again.
        bookmark?.removeAt(i)
        refreshBookmarks()
        dialog.dismiss()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun refreshBookmarks() {
        contentView.removeAllViews()
        // Returning here skips the add-button update, so a null bookmark leaves the button in its
        // earlier state.
        val bookmark = this.bookmark ?: return

        for (i in 0 until (bookmark.size)) {
            val bookmarkItem = bookmark.get(i)
            val view = BookmarkView(requireContext(), bookmarkItem)

            view.setOnClickListener { onBookmarkClick(bookmarkItem, it) }
            view.setOnRenameButtonClickListener{ onRenameClick(i, bookmarkItem, it) }
            // The confirmation passes the same captured i on to removeBookmarkAt.
            view.setOnRemoveButtonClickListener{ showRemoveConfirmation(view, bookmarkItem, i, it) }
            contentView.addView(view)
        }

        // Limit the number of available bookmarks
        addButton.isEnabled = (bookmark.size < 100)
    }

    private fun loadBookmarks(url: Uri?) {
        // Saves any earlier bookmark before a new one replaces it.
        bookmark?.save()

        if (url == null) {
            return
        }
        // The result arrives through a callback; on failure bookmark becomes null and
        // refreshBookmarks shows an empty list.
        DrmAgent.shared.loadBookmark(url) { bookmark ->
            this.bookmark = bookmark.getOrNull()
            refreshBookmarks()
        }
    }

    /**
     * title is a string resource id, and time is in milliseconds and is shown as the message;
     * callback gets the raw text, and each caller does its own trimming.
     */
    private fun showBookmarkDialog(title: Int, time: Long, callback: (title: String?) -> Unit, defaultValue: String?) {
        val arrInput = EditText(context).apply {
            setText(defaultValue)
            hint = this.resources.getString(R.string.title)
            isSingleLine = true
        }

        // show() returns the dialog, and that return is needed so the key listener below can
        // dismiss it.
        val dialog = AlertDialog.Builder(context)
            .setTitle(resources.getString(title))
            .setMessage(Util.getStringForTime(timeBuilder, timeFormatter, time))
            .setView(FrameLayout(requireContext()).apply {
                addView(arrInput)
                setPadding(
                    Dp(18.0f).toPx,
                    0,
                    Dp(18.0f).toPx,
                    0
                )
            })
            .setPositiveButton(R.string.ok) { dialog, which ->
                callback(arrInput.text.toString())
                // The OK button and the Enter key each run the callback once and then close the
                // dialog.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, which ->
                dialog.dismiss()
            }
            .show()
        // Set after show() because the listener needs the dialog that show() returns.
        arrInput.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Enter arrives as a key down and a key up; only the down submits, so the name is
                // confirmed once.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    callback(arrInput.text.toString())
                    dialog.dismiss()
                }
                // Both Enter events are consumed, so the up event that follows the submitting down
                // event does nothing else; other keys return false and reach the field.
                true
            } else {
                false
            }
        }
    }

    fun show(manager: FragmentManager) {
        // Shows the fragment under the tag "BookmarkDialog".
        show(manager, "BookmarkDialog")
    }
}
