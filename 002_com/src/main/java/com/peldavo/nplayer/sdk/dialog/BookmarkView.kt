/*
 * Builds one list row for a bookmark: a stretching column with the title, or "Untitled", above the
 * formatted position, followed by rename and remove icon buttons. All content is set once in init
 * from the given item, so a changed item needs a new row. The two setters attach handlers to the
 * buttons, while taps on the row itself go through the ordinary View click listener.
 */
package com.peldavo.nplayer.sdk.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import com.peldavo.nplayer.sdk.BookmarkItem
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.extensions.toPx
import java.util.Formatter
import java.util.Locale

/**
 * Opts in because media3 marks Util, used here for time formatting, as unstable API.
 */
@OptIn(UnstableApi::class)
internal class BookmarkView(context: Context, bookmarkItem: BookmarkItem) : LinearLayout(context) {
    private val renameButton: ImageView
    private val removeButton: ImageView

    init {
        // Each row formats only once, so it keeps its own builder and formatter.
        val timeBuilder = StringBuilder()
        val formatter = Formatter(timeBuilder, Locale.getDefault())

        orientation = LinearLayout.HORIZONTAL
        setPadding((8f.dp).toPx, (8f.dp).toPx, (8f.dp).toPx, (8f.dp).toPx)

        // Zero width with weight 1 gives this column all the width left after the two 30dp
        // buttons.
        LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                weight = 1f
            }

            orientation = LinearLayout.VERTICAL

            // Added before the buttons, so it sits to their left.
            this@BookmarkView.addView(this)

            addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                text = bookmarkItem.title ?: "Untitled"
                textSize = 15f
            })
            addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // For example, a position of 3725000 ms is shown as "1:02:05".
                text = Util.getStringForTime(
                    timeBuilder,
                    formatter,
                    bookmarkItem.position.toMillis()
                )
                textSize = 10f
            })
        }

        // A 30dp box with 3dp padding leaves a 24dp icon area.
        renameButton = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                (30f.dp).toPx,
                (30f.dp).toPx
            )

            (3f.dp).toPx.also {
                setPadding(it, it, it, it)
            }

            setImageResource(R.drawable.ic_edit)

            // Centers the row's children
            gravity = Gravity.CENTER

            setColorFilter(ContextCompat.getColor(context, R.color.rename))
        }
        addView(renameButton)

        removeButton = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                (30f.dp).toPx,
                (30f.dp).toPx
            )

            (3f.dp).toPx.also {
                setPadding(it, it, it, it)
            }

            setImageResource(R.drawable.ic_trashcan)

            // Inside this apply, gravity resolves to the enclosing row rather than the ImageView,
            // so this repeats the row setting made above.
            gravity = Gravity.CENTER

            setColorFilter(ContextCompat.getColor(context, R.color.remove))
        }
        addView(removeButton)
    }

    /**
     * Passing null removes the handler.
     */
    fun setOnRenameButtonClickListener(listener: View.OnClickListener?) {
        renameButton.setOnClickListener(listener)
    }

    fun setOnRemoveButtonClickListener(listener: View.OnClickListener?) {
        removeButton.setOnClickListener(listener)
    }
}
