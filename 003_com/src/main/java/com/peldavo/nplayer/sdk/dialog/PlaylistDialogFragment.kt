/*
 * Shows the player's queue as a full-screen dialog, built in code, with one row per media item and
 * the current item marked. It only works with a player passed through the one-argument
 * constructor. A fragment re-created through the no-argument constructor has no player, so
 * onCreate dismisses it at once. onCreate adds playerListener and onDestroy removes it.
 * onViewCreated builds a title bar, with a Done label that dismisses, above a scrolling column.
 * populatePlaylist then fills that column and can be called again to rebuild it. Tapping a row
 * seeks to that item if it is not already current, then closes the dialog.
 */
package com.peldavo.nplayer.sdk.dialog

import android.annotation.SuppressLint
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
import app.dialog.PlaylistDismissListener
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.extensions.title
import com.peldavo.nplayer.sdk.extensions.toPx

class PlaylistDialogFragment: DialogFragment {
    /**
     * This stays null when the fragment was made with the no-argument constructor, and every
     * lifecycle method checks it before using player.
     */
    private var attachedPlayer: Player? = null
    /**
     * The same instance is kept so that removeListener in onDestroy gets the exact object that
     * onCreate added.
     */
    private val playerListener = PlaylistDismissListener(this)

    /**
     * checkNotNull throws IllegalStateException when no player is attached, so use this only after
     * the null checks in onCreate or onCreateView have passed.
     */
    val player: Player
        get() = checkNotNull(attachedPlayer)

    /**
     * The framework re-creates fragments through this constructor, so after re-creation
     * attachedPlayer is null and the dialog closes itself.
     */
    constructor() : super()
    constructor(player: Player) : super() {
        this.attachedPlayer = player
    }

    /**
     * This is assigned only in onViewCreated, so calling populatePlaylist before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contentView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a player the dialog has nothing to show, so it closes and skips adding the
        // listener.
        if (attachedPlayer == null) {
            dismissAllowingStateLoss()
            return
        }
        player.addListener(playerListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        attachedPlayer?.removeListener(playerListener)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returning null means there is no view, so onViewCreated is not called and contentView is
        // never set.
        if (attachedPlayer == null) return null
        return LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
            background = resources.getDrawable(R.drawable.dialog_bg, context.theme)
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The window fills the screen with a transparent, undimmed background, so the root view's
        // dialog_bg drawable is the only backdrop that shows.
        dialog?.window?.run {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // Title
        val titleLayout = RelativeLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        (view as ViewGroup).addView(titleLayout)

        val titleLabel = TextView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }

            text = resources.getString(R.string.playlist)
            val padding = 8.dp.toPx
            setPadding(padding, padding, padding, padding)
        }
        titleLayout.addView(titleLabel)

        val doneLabel = TextView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }

            text = resources.getString(R.string.done)
            val padding = 8.dp.toPx
            setPadding(padding, padding, padding, padding)

            setOnClickListener {
                dismiss()
            }
        }
        titleLayout.addView(doneLabel)

        // Contents
        val scrollView = ScrollView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        (view as ViewGroup).addView(scrollView)

        val linearLayout = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
        }
        contentView = linearLayout
        scrollView.addView(contentView)

        populatePlaylist()
    }

    fun show(manager: FragmentManager) {
        show(manager, "PlaylistDialog")
    }

    fun populatePlaylist() {
        contentView.removeAllViews()
        // The items are read into a list once, so the loop's indexes match player indexes at the
        // moment of the call.
        val mediaItems = (0..<player.mediaItemCount).map { player.getMediaItemAt(it) }
        for ((index, mediaItem) in mediaItems.withIndex()) {
            val mediaItemView = MediaItemView(requireContext(), "${mediaItem.title}")
            mediaItemView.setOnClickListener {
                // With three items and current index 1, tapping row 1 only dismisses, while
                // tapping row 2 seeks to the default position of item 2 and then dismisses.
                if (player.currentMediaItemIndex != index)
                    player.seekToDefaultPosition(index)
                dismiss()
            }
            mediaItemView.isPlaying = player.currentMediaItemIndex == index
            contentView.addView(mediaItemView)
        }
    }
}
