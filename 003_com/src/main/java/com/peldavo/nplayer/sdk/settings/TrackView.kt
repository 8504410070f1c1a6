/*
 * A settings list row that shows a title line and a detail line stacked on the left, with an
 * indicator icon on the right. The icon is tinted with the player appearance colour. Selection
 * state controls whether the icon shows. The subtitle page uses a check icon and sets selection
 * per track. The video page uses an arrow and never sets selection, so its arrow stays visible.
 */
package com.peldavo.nplayer.sdk.settings

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.core.content.ContextCompat
import com.peldavo.nplayer.sdk.MediaPlayerView
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.extensions.toPx

internal class TrackView(
    context: Context, text: String, detailText: String, disclosureIndicatorId: Int) : LinearLayout(context)
{
    private val checkView: ImageView

    init
    {
        // This inner horizontal row is the only direct child; it gets the same padding on all four
        // sides.
        val container = LinearLayout(context).also { container ->
            container.layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            container.orientation = HORIZONTAL
            val padding = Dp(8f).toPx
            container.setPadding(padding,padding,padding,padding)
            addView(container)
        }

        // Width 0 with weight 1 lets the text column take all width the indicator leaves over, so
        // long text cannot push the icon off the row.
        LinearLayout(context).also { group ->
            group.layoutParams = LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )

            group.orientation = VERTICAL
            container.addView(group)

            TextView(context).also { titleView ->
                titleView.layoutParams = LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                titleView.setTextColor(ContextCompat.getColor(context, R.color.settings_content))
                titleView.text = text
                group.addView(titleView)
            }


            TextView(context).also { detailTextView ->
                detailTextView.layoutParams = LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                detailTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                detailTextView.setTextColor(ContextCompat.getColor(context, R.color.settings_content))
                detailTextView.text = detailText
                group.addView(detailTextView)
            }
        }

        // Held in a field because setSelected toggles its visibility later. It is fixed at 20 dp
        // wide and centred vertically against the text column.
        checkView = ImageView(context).also { chevron ->
            chevron.layoutParams = LayoutParams(
                Dp(20f).toPx,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also {
                it.gravity = Gravity.CENTER_VERTICAL
            }

            chevron.setImageResource(disclosureIndicatorId)
            // Safe to read during init even though it is declared below: tintColor is a getter
            // without a backing field, so it is computed on each access.
            chevron.setColorFilter(tintColor)
        }
        container.addView(checkView)
    }

    private val tintColor: Int
        get() = MediaPlayerView.appearance.tintColor.toArgb()

    override fun setSelected(selected: Boolean)
    {
        // INVISIBLE rather than GONE keeps the 20 dp slot, so text in selected and unselected rows
        // stays aligned.
        checkView.visibility = if (selected) View.VISIBLE else View.INVISIBLE

        super.setSelected(selected)
    }
}
