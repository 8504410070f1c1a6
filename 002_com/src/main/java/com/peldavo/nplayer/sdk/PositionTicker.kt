package com.peldavo.nplayer.sdk

import java.lang.ref.WeakReference
import java.time.Duration
import kotlin.jvm.internal.Ref

internal class PositionTicker(
    private val playerRef: WeakReference<DelegatingMediaPlayer>,
    private val lastPosition: Ref.ObjectRef<Long?>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing once the player has been garbage-collected.
        playerRef.get()?.apply {
            val currentLastPosition = lastPosition
            // The state is the weakly held player itself, so the ticker keeps no strong reference.
            val currentState = this
            // 16: Player.COMMAND_GET_CURRENT_MEDIA_ITEM
            if (innerPlayer.isCommandAvailable(16)) {
                val posMs = basePlayer.currentPosition
                // Do not publish update if position is the same
                if (currentLastPosition.element == null || posMs != currentLastPosition.element) {
                    currentLastPosition.element = posMs
                    val duration = Duration.ofMillis(posMs)
                    currentState.currentPositionTime = duration
                    eventDispatcher.dispatchTimeUpdate(duration)

                    // Handle repeat if applicable
                    val range = currentState.repeatRange
                    // The range is half-open. With 10s to 20s, positions 9999 ms and 20000 ms both
                    // seek to 10000 ms.
                    if (range != null && (posMs < range.start.toMillis() || posMs >= range.end.toMillis())) {
                        seekTo(range.start.toMillis())
                    }
                }
            }
        }
    }
}
