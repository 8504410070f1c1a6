/*
 * Shows the attached player's media items as a full-screen list inside a dialog, marking the
 * current item, and on a tap seeks to that item and closes. onCreate registers a listener on the
 * player and onDestroy removes it; a fragment without a player dismisses itself and builds no
 * view. onCreateView returns the vertical root, and onViewCreated styles the window, adds a header
 * with a title and a done button, then a scroll view whose inner list is kept in contentView and
 * filled by populateItems.
 */
package com.peldavo.nplayer.sdk.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.media3.common.Player
import app.bookmark.callbacks.PlaylistDismissListener
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.extensions.title
import com.peldavo.nplayer.sdk.extensions.toPx

internal class PlaylistDialogFragment(
    private val attachedPlayer: Player? = null
) : DialogFragment(){
    /**
     * Throws IllegalStateException for a fragment that the system re-created without a player.
     */
    val player: Player
        get() = checkNotNull(attachedPlayer)

    /**
     * One instance per fragment, so the reference removed in onDestroy is the same one added in
     * onCreate.
     */
    private val playerListener: Player.Listener =
        PlaylistDismissListener(this)

    /**
     * Inner list inside the ScrollView, assigned in onViewCreated; populateItems reads it, so
     * calling that earlier makes the lateinit access throw.
     */
    private lateinit var contentView: LinearLayout

    private companion object {
        fun dismissOnClick(fragment: PlaylistDialogFragment) = View.OnClickListener {
            fragment.dismiss()
        }

        fun seekToItemOnClick(fragment: PlaylistDialogFragment, index: Int) =
            View.OnClickListener {
                // Seeks only when a different row is tapped, so tapping the current item closes
                // without restarting it; e.g. current 2, tap 2 gives no seek, tap 0 seeks to item
                // 0's default position.
                if (fragment.player.currentMediaItemIndex != index) {
                    fragment.player.seekToDefaultPosition(index)
                }
                fragment.dismiss()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Re-created by the system through the no-argument constructor, it has no player and
        // closes.
        if (attachedPlayer == null) {
            dismissAllowingStateLoss()
            // Returning here skips addListener, which is why onDestroy removes null-safely.
            return
        }
        player.addListener(playerListener)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Null-safe because a fragment without a player never added the listener.
        attachedPlayer?.removeListener(playerListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = if (attachedPlayer == null) null else LinearLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        orientation = LinearLayout.VERTICAL
        background = resources.getDrawable(R.drawable.dialog_bg, context.theme)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stretches the window to full size with a transparent background and no dimming, so the
        // root's dialog_bg drawable is the only visible backdrop.
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        val headerView = RelativeLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        (view as ViewGroup).addView(headerView)

        TextView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // The title is centered in the header, while the done button below sits at the
                // right edge.
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            text = resources.getString(R.string.playlist)
            setPadding(8.dp.toPx, 8.dp.toPx,8.dp.toPx,8.dp.toPx)
        }.also {
            headerView.addView(it)
        }

        TextView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            text = resources.getString(R.string.done)
            setPadding(8.dp.toPx, 8.dp.toPx,8.dp.toPx,8.dp.toPx)
            setOnClickListener(dismissOnClick(this@PlaylistDialogFragment))
        }.also {
            headerView.addView(it)
        }

        ScrollView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }.also {
            (view as ViewGroup).addView(it)
        }.run {
            // Inside run the ScrollView is the receiver, so this.addView below puts the list into
            // the ScrollView rather than into the root.
            LinearLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.VERTICAL
            }.also {
                contentView = it
            }.also {
                this.addView(it)
            }
        }

        populateItems()
    }

    /**
     * Uses a fixed fragment tag for every playlist dialog.
     */
    fun show(manager: FragmentManager) = show(manager, "PlaylistDialog")

    private fun populateItems() {
        // Clears earlier rows so a repeated call does not append duplicates.
        contentView.removeAllViews()
        (0 until player.mediaItemCount)
            .map {
                player.getMediaItemAt(it)
            }
            .forEachIndexed { index, mediaItem ->
                MediaItemView(requireContext(), mediaItem.title.toString()).also {
                    // Only the row whose position equals currentMediaItemIndex is marked; e.g.
                    // with 3 items and current index 1, just the second row.
                    it.setPlaying(index == player.currentMediaItemIndex)
                }.also {
                    // Each row's listener captures its own index from this loop.
                    it.setOnClickListener(seekToItemOnClick(this, index))
                }.also {
                    contentView.addView(it)
                }
            }
    }
}
