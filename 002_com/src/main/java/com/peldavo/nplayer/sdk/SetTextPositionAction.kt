/*
 * Captures a subtitle view, a position and an alignment so that the position change can run later
 * as a plain no-argument function.
 */
package com.peldavo.nplayer.sdk

internal class SetTextPositionAction(view: SubtitleView, position: SubtitleTextPosition, alignment: SubtitleTextAlignment) : () -> Unit {
    private val position: SubtitleTextPosition
    private val alignment: SubtitleTextAlignment
    private val view: SubtitleView

    init {
        this.view = view
        this.position = position
        this.alignment = alignment
    }

    override fun invoke() {
        view.setTextPosition(position, this.alignment)
    }
}
