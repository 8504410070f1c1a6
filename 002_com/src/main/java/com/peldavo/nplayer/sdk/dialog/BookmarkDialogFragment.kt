/*
 * Shows a full-screen dialog listing the bookmarks of the player's current media item, where the
 * user can add, rename, remove or seek to them. When the view is created, it builds a header row
 * and an empty scrollable list. It then passes the current item's URI and a BookmarkResultHandler
 * to DrmAgent.loadBookmark. refreshList rebuilds the rows from the bookmark field, and every edit
 * changes that bookmark in place and calls refreshList again. The bookmark is saved before each
 * load and in onDestroy, and a BookmarkDismissListener stays registered on the player from
 * onCreate to onDestroy.
 */
package com.peldavo.nplayer.sdk.dialog

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import app.dialogs.BookmarkDismissListener
import app.dialogs.BookmarkResultHandler
import com.peldavo.nplayer.sdk.Bookmark
import com.peldavo.nplayer.sdk.BookmarkItem
import com.peldavo.nplayer.sdk.DrmAgent
import com.peldavo.nplayer.sdk.MediaPlayerView
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.extensions.toPx
import com.peldavo.nplayer.sdk.extensions.uri
import java.time.Duration
import java.util.Formatter
import java.util.Locale

/**
 * The player arrives only through the constructor, so an instance the system re-creates has a null
 * attachedPlayer. In that case onCreate dismisses it and onCreateView returns no view.
 */
class BookmarkDialogFragment(private val attachedPlayer: Player? = null) : DialogFragment() {
    /**
     * Throws IllegalStateException for a fragment that the system re-created without a player.
     */
    val player: Player
        get() = checkNotNull(attachedPlayer)

    /**
     * Built with a reference to this fragment, added to the player in onCreate and removed in
     * onDestroy.
     */
    private val playerListener = BookmarkDismissListener(this)
    /**
     * While this is null, the list stays empty, add, rename and remove change nothing, and nothing
     * is saved.
     */
    var bookmark: Bookmark? = null

    private lateinit var contentView: LinearLayout
    /**
     * getStringForTime clears this builder on each call, so one builder and formatter serve every
     * dialog message; for example, 65000 ms gives "1:05" and 3725000 ms gives "1:02:05".
     */
    private val timeBuilder = StringBuilder()
    private val formatter = Formatter(timeBuilder, Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system through the no-argument constructor, it has no player and
        // closes.
        if (attachedPlayer == null) {
            dismissAllowingStateLoss()
            return
        }
        player.addListener(playerListener)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Saves edits made while the dialog was open.
        bookmark?.save()

        // Reads attachedPlayer rather than player, which would throw for a player-less instance.
        attachedPlayer?.removeListener(playerListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a view, onViewCreated is never called, so its reads of player are skipped.
        if (attachedPlayer == null) {
            return null
        }
        return LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            orientation = LinearLayout.VERTICAL

            background = this.resources.getDrawable(
                R.drawable.dialog_bg,
                this.context.getTheme()
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.apply {
            this.window?.apply {
                // Stretches the window to full screen and drops the default background and
                // dimming, so only the root's dialog_bg is drawn.
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }

        // Header row, with the add icon at the left, the title centred and Done at the right.
        val topView = RelativeLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        (view as ViewGroup).addView(topView)

        topView.apply {
            addView(
                ImageView(this@BookmarkDialogFragment.context).apply {
                    // A 36dp square with 8dp padding on every side leaves a 20dp area for the
                    // icon.
                    layoutParams = RelativeLayout.LayoutParams((36f.dp).toPx, (36f.dp).toPx).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
                    setPadding((8f.dp).toPx, (8f.dp).toPx, (8f.dp).toPx, (8f.dp).toPx)
                    setImageResource(R.drawable.ic_plus)
                    setOnClickListener { onAddClick(it) }
                    setColorFilter(MediaPlayerView.appearance.tintColor.toArgb())
                }
            )

            addView(
                TextView(this@BookmarkDialogFragment.context).apply {
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }

                    text = resources.getString(R.string.bookmark)
                    (8f.dp).toPx.also { setPadding(it, it, it, it) }
                }
            )

            addView(
                TextView(this@BookmarkDialogFragment.context).apply {
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }

                    text = resources.getString(R.string.done)
                    (8f.dp).toPx.also { setPadding(it, it, it, it) }
                    setOnClickListener { onDoneClick(it) }
                }
            )
        }

        val scrollView = ScrollView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        (view as ViewGroup).addView(scrollView)

        // contentView is lateinit, so refreshList must not run before this assignment or it throws
        // UninitializedPropertyAccessException.
        contentView = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            orientation = LinearLayout.VERTICAL
        }

        scrollView.addView(contentView)

        // If there is no current item or it has no URI, nothing is loaded and the list stays
        // empty.
        val uri = player.currentMediaItem?.uri

        // Saves any bookmark held from an earlier view before another is loaded.
        bookmark?.save()

        if (uri != null) {
            DrmAgent.shared.loadBookmark(uri, BookmarkResultHandler(this))
        }
    }

    fun show(manager: FragmentManager) {
        // Shows the dialog under a fixed tag.
        super.show(manager, "BookmarkDialog")
    }

    fun refreshList() {
        // Every row is rebuilt, so each row's captured index matches the bookmark's current order
        // after any add, rename or remove.
        contentView.removeAllViews()

        bookmark?.also {
            for (i in 0 until it.size) {
                val bookmarkItem = it.get(i)

                BookmarkView(requireContext(), bookmarkItem).apply {
                    setOnClickListener { onSeekClick(bookmarkItem, it) }
                    // i is captured per row and stays correct only because every change rebuilds
                    // the rows.
                    setOnRenameButtonClickListener { onRenameClick(i, bookmarkItem, it) }
                    setOnRemoveButtonClickListener { onRemoveClick(this, bookmarkItem, i, it) }
                }.also {
                    contentView.addView(it)
                }
            }
        }
    }

    /**
     * The message shows the formatted position. OK or Enter hands the text to setBookmarkName and
     * closes the dialog, while Cancel only closes it.
     */
    private fun showBookmarkEditDialog(labelResId: Int, position: Long, setBookmarkName: (String) -> Unit, initialName: String?) {
        val edittext = EditText(context)
        edittext.setText(initialName)
        edittext.setHint(edittext.resources.getString(R.string.title))
        edittext.setSingleLine()

        val dialog = AlertDialog.Builder(context)
            .setTitle(resources.getString(labelResId))
            .setMessage(Util.getStringForTime(timeBuilder, formatter, position))
            .setView(FrameLayout(requireContext()).apply {
                addView(edittext)

                setPadding((18f.dp).toPx, 0, (18f.dp).toPx, 0)
            })
            .setPositiveButton(R.string.ok) { dialog, _ ->
                setBookmarkName(edittext.text.toString())
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .show()

        // Set after show() so that dialog is in scope. Enter is consumed on both key down and key
        // up, but only the down event commits, so the name is passed once per press.
        edittext.setOnKeyListener { view, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    setBookmarkName(edittext.text.toString())
                    dialog.dismiss()
                }

                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }
    }

    private fun onAddClick(view: View) {
        // Taken before the prompt opens, so the bookmark marks the moment of the tap, not the
        // moment of confirming.
        val position = player.currentPosition

        // Adds a bookmark at the captured position; a null title stays untitled
        fun newBookmark(title: String?) {
            // For example, a position of 90500 ms with the text " Intro " adds an item at 90.5 s
            // titled "Intro".
            val duration = Duration.ofMillis(position)
            bookmark?.add(BookmarkItem(title?.trim(), duration))
            refreshList()
        }

        showBookmarkEditDialog(
            R.string.new_bookmark,
            position,
            ::newBookmark,
            null
        )
    }

    private fun onDoneClick(view: View) {
        // Dismissing leads to onDestroy, where the bookmark is saved.
        dismiss()
    }

    private fun onSeekClick(bookmarkItem: BookmarkItem, view: View) {
        // Converts the stored Duration back to the milliseconds that seekTo expects.
        player.seekTo(bookmarkItem.position.toMillis())
    }

    private fun onRenameClick(position: Int, bookmarkItem: BookmarkItem, view: View) {
        // A blank name clears the title
        fun updateBookmarkName(title: String?) {
            bookmark?.also {
                // For example, "  " trims to "" and becomes null, while " Chorus " becomes
                // "Chorus".
                val name = title?.trim()?.ifEmpty { null }
                // Replaces the item with a copy, so its position stays the same.
                it.set(position, it.get(position).copy(title = name))
                refreshList()
            }
        }

        showBookmarkEditDialog(
            R.string.edit_bookmark,
            bookmarkItem.position.toMillis(),
            ::updateBookmarkName,
            bookmarkItem.title
        )
    }

    private fun onRemoveClick(bookmarkView: BookmarkView, bookmarkItem: BookmarkItem, position: Int, view: View) {
        AlertDialog.Builder(bookmarkView.context)
            .setTitle(bookmarkView.resources.getString(R.string.are_you_sure_to_remove))
            .setMessage(
                "${bookmarkItem.title ?: "Untitled"} (${Util.getStringForTime(timeBuilder, formatter, bookmarkItem.position.toMillis())})"
            )
            .setPositiveButton(R.string.remove) { dialog, _ ->
                bookmark?.apply {
                    // Uses the index captured when the row was built.
                    removeAt(position)
                }

                // Later items move down one index, so the rows must be rebuilt to capture fresh
                // indices.
                refreshList()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }
}
