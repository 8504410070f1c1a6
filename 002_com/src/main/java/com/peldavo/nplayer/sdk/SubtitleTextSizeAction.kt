package com.peldavo.nplayer.sdk

/**
 * An action that sets the subtitle view text size.
 *
 * This class provides a simple way to update subtitle text size on demand.
 *
 * @property subtitleView The SubtitleView to update.
 * @property textSize The desired subtitle text size.
 */
internal class SubtitleTextSizeAction(
    val subtitleView: SubtitleView,
    val textSize: MediaPlayerActivityConfiguration.SubtitleTextSize
) : () -> Unit
{
    // Kept as a function object so the size is applied whenever the caller runs it.
    override fun invoke()
    {
        subtitleView.setTextSize(textSize)
    }

}
