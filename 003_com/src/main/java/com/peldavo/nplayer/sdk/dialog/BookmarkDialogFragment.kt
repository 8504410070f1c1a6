/*
 * Shows a full-screen bookmark dialog for the player's current media item, with its views built in
 * code: a header row (add, title, done) over a scrollable list. The bookmark is loaded
 * asynchronously for the current item's uri and handed to onBookmarkLoaded. Every add, rename or
 * remove changes the bookmark and then rebuilds the whole list through refreshBookmarkList. The
 * bookmark is saved before it is replaced and when the fragment is destroyed. The player reaches
 * the fragment only through the secondary constructor, so a fragment restored with the no-arg
 * constructor dismisses itself.
 */
package com.peldavo.nplayer.sdk.dialog

import android.app.AlertDialog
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
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import app.dialog.BookmarkDismissListener
import app.dialog.NewBookmarkFunction
import app.dialog.UpdateBookmarkNameFunction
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

class BookmarkDialogFragment() : DialogFragment() {
    /**
     * This is the only place _player is set; an instance recreated with the no-arg constructor
     * keeps it null.
     */
    constructor(player: Player) : this() {
        this._player = player
    }

    companion object

    private var _player: Player? = null

    /**
     * Throws IllegalStateException while _player is null, so it is read only after onCreate or
     * onCreateView has seen a player.
     */
    val player: Player
        get() = checkNotNull(_player)

    private val playerListener = BookmarkDismissListener(this)
    private var bookmark: Bookmark? = null

    /**
     * One buffer and formatter are shared by every call to Util.getStringForTime, both in the edit
     * dialog and in the remove prompt.
     */
    private val timeBuilder = StringBuilder()
    private val timeFormatter = Formatter(timeBuilder, Locale.getDefault())

    private lateinit var addButton: ImageView
    private lateinit var contentView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // when the fragment is restored with null player
        if (_player == null) {
            // Returning here skips addListener, and onDestroy's safe call on _player then has
            // nothing to remove.
            dismissAllowingStateLoss()
            return
        }

        player.addListener(playerListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Saves before dropping the reference so that edits made in the dialog are kept when it
        // closes.
        bookmark?.save()
        bookmark = null

        _player?.removeListener(playerListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null view onViewCreated does not run, so addButton and contentView stay
        // uninitialised; refreshBookmarkList guards against this.
        if (_player == null) {
            return null
        }
        return LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
            background = ResourcesCompat.getDrawable(resources, R.drawable.dialog_bg, context.theme)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val window = dialog?.window
        if (window != null) {
            // A full-size, transparent, undimmed window lets the root view's dialog_bg drawable
            // supply the whole look.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setBackgroundDrawable(ColorDrawable(0))
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // Smart cast; the root built in onCreateView is a LinearLayout.
        view as ViewGroup

        RelativeLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            view.addView(this)

            ImageView(context).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    36.dp.toPx,
                    36.dp.toPx
                ).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                val paddingSize = 8.dp.toPx
                setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
                setImageResource(R.drawable.ic_plus)
                setOnClickListener { addBookmarkClick(it) }
                setColorFilter(MediaPlayerView.appearance.tintColor.toArgb())
                // Kept so that refreshBookmarkList can disable adding when the list is full.
                addButton = this
            }.also(::addView)

            TextView(context).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
                text = resources.getString(R.string.bookmark)
                val paddingSize = 8.dp.toPx
                setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
            }.also(::addView)

            TextView(context).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                text = resources.getString(R.string.done)
                val paddingSize = 8.dp.toPx
                setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
                setOnClickListener { dismissClick(it) }
            }.also(::addView)
        }

        ScrollView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            view.addView(this)

            LinearLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.VERTICAL
                // Bookmark rows are added to this layout.
                contentView = this
            }.also(::addView)
        }

        // With no current item the uri is null, and reloadBookmark then only saves and clears the
        // old bookmark.
        val uri = player.currentMediaItem?.uri
        reloadBookmark(uri)
    }

    fun show(manager: FragmentManager) {
        show(manager, "BookmarkDialog")
    }

    private fun refreshBookmarkList() {
        // The load callback can arrive when no view exists, before the lateinit views are set.
        view ?: return
        contentView.removeAllViews()
        val bookmark = this.bookmark ?: return
        // Each row captures its index i, which rename and remove use, so the list must be rebuilt
        // after every change to keep the indexes matching.
        for (i in 0 until bookmark.size) {
            val item = bookmark[i]
            contentView.addView(BookmarkView(requireContext(), item).apply {
                setOnClickListener { seekToItemClick(item, it) }
                setOnRenameButtonClickListener { renameItemClick(i, item, it) }
                setOnRemoveButtonClickListener { confirmRemoveItem(item, i) }
            })
        }
        // Caps the list at 100 items: at size 99 the button is enabled, at 100 it is disabled.
        addButton.isEnabled = bookmark.size < 100
    }

    private fun reloadBookmark(uri: Uri?) {
        // The previous bookmark is saved before it is replaced, so switching uri keeps its edits.
        this.bookmark?.save()
        this.bookmark = null
        uri ?: return

        DrmAgent.shared.loadBookmark(uri, ::onBookmarkLoaded)
    }

    private fun onBookmarkLoaded(result: Result<Bookmark>) {
        // A failed load leaves bookmark null. The list is then cleared, adding does nothing, and
        // addButton keeps its earlier state.
        this.bookmark = result.getOrNull()
        refreshBookmarkList()
    }

    private fun showBookmarkEditDialog(
        title: Int,
        positionMs: Long,
        onConfirmed: (String) -> Unit,
        initialName: String? = null
    ) {
        val editText = EditText(context).apply {
            setText(initialName)
            hint = resources.getString(R.string.title)
            setSingleLine()
        }
        // The message shows the bookmark position as a time, e.g. 83000 ms as "1:23".
        val messageText = Util.getStringForTime(timeBuilder, timeFormatter, positionMs)
        val dialog = AlertDialog.Builder(context)
            .setTitle(resources.getString(title))
            .setMessage(messageText)
            .setView(FrameLayout(requireContext()).apply {
                addView(editText)
                setPadding(18.dp.toPx, 0, 18.dp.toPx, 0)
            })
            .setPositiveButton(R.string.ok) { dialog, _ ->
                onConfirmed(editText.text.toString())
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .show()

        // Pressing Enter confirms with the current text, just as the OK button does.
        editText.setOnKeyListener { v, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        onConfirmed(editText.text.toString())
                        dialog.dismiss()
                    }
                    true
                }
                else -> false
            }
        }
    }

    private fun addBookmarkClick(view: View) {
        // The position is captured when the button is clicked, so playback that continues while
        // the user types does not move the bookmark.
        val pos = player.currentPosition

        showBookmarkEditDialog(R.string.new_bookmark, pos, NewBookmarkFunction(this, pos))
    }

    // titles are trimmed and cut to 100 graphemes
    internal fun newBookmark(pos: Long, name: String?) {
        val position = Duration.ofMillis(pos)
        // Before the bookmark has loaded, the add is ignored.
        bookmark?.let { bookmark ->
            val title = name?.trim()?.let {
                // For example, a 150-grapheme name keeps its first 100 graphemes. Unlike a
                // rename, a blank name is stored as an empty string and not as null.
                if (GraphemeUtils.getLength(it) > 100) GraphemeUtils.substring(it, 0, 100) else it
            }
            bookmark.add(BookmarkItem(title, position))
        }
        refreshBookmarkList()
    }

    private fun dismissClick(view: View) {
        dismiss()
    }

    private fun seekToItemClick(item: BookmarkItem, view: View) {
        // Seeks within the current media item to the saved position.
        player.seekTo(item.position.toMillis())
    }

    private fun renameItemClick(index: Int, item: BookmarkItem, view: View) {
        showBookmarkEditDialog(R.string.edit_bookmark, item.position.toMillis(), UpdateBookmarkNameFunction(this, index), item.title)
    }

    // an empty name clears the title
    internal fun updateBookmarkName(index: Int, name: String?) {
        val bookmark = this.bookmark ?: return
        // A blank or whitespace-only name becomes a null title.
        val title = name?.trim()?.takeIf { it.isNotEmpty() }
        // Reads whatever is at index now, not the captured item, and replaces only its title.
        bookmark.set(index, bookmark.get(index).copy(title = title))
        refreshBookmarkList()
    }

    /**
     * As an extension on the row view, context and resources here come from that BookmarkView.
     */
    private fun BookmarkView.confirmRemoveItem(item: BookmarkItem, index: Int) {
        AlertDialog.Builder(context)
            .setTitle(resources.getString(R.string.are_you_sure_to_remove))
            .setMessage("${item.title ?: "Untitled"} (${Util.getStringForTime(timeBuilder, timeFormatter, item.position.toMillis())})")
            .setPositiveButton(R.string.remove) { dialog, _ ->
                bookmark?.removeAt(index)
                // Rebuilding the list gives the rows after the removed one their new, lower
                // indexes.
                refreshBookmarkList()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
