/*
 * A playlist row: the media item's title on the left and a check mark on the right that shows
 * while the item is the player's current one.
 */
package com.peldavo.nplayer.sdk.dialog

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.peldavo.nplayer.sdk.MediaPlayerView
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.extensions.toPx

internal class MediaItemView(context: Context, title: String) : LinearLayout(context) {
    private val playingView: ImageView

    /** Shows the check mark; INVISIBLE keeps its slot so the titles stay aligned. */
    var isPlaying: Boolean = false
        set(value) {
            field = value
            playingView.visibility = if (value) View.VISIBLE else View.INVISIBLE
        }

    init {
        orientation = HORIZONTAL
        val padding = 8.dp.toPx
        setPadding(padding, padding, padding, padding)

        TextView(context).apply {
            layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            setTextColor(ContextCompat.getColor(context, R.color.settings_content))
            text = title
        }.also(::addView)

        playingView = ImageView(context).apply {
            layoutParams = LayoutParams(20.dp.toPx, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            setImageResource(R.drawable.ic_checked)
            setColorFilter(MediaPlayerView.appearance.tintColor.toArgb())
            visibility = View.INVISIBLE
        }.also(::addView)
    }
}
