/*
 * Encodes each PlayerState variant as a four-byte tag from 1 to 4 followed by that variant's
 * fields, and decodes it back. Every variant starts with a timestamp and a position. Playing adds
 * a rate double, and seeking adds a target position. read, write and allocationSize each switch
 * over the same four variants and must agree on tags and field order. If they do not, a reader
 * takes later fields from the wrong offsets.
 */
package app.drm

import java.nio.ByteBuffer
import uniffi.drm_agent.RustBufferConverter

object PlaybackEventConverter : RustBufferConverter<PlayerState> {
    /**
     * The tag is consumed first and picks the branch; an unknown tag throws before any payload
     * bytes are read.
     */
    override fun read(buf: ByteBuffer): PlayerState = when (buf.getInt()) {
        1 -> PlayingState(
            timestamp = TimestampConverter.read(buf),
            position = DurationConverter.read(buf),
            rate = buf.getDouble(),
        )
        2 -> PausedState(
            timestamp = TimestampConverter.read(buf),
            position = DurationConverter.read(buf),
        )
        3 -> StoppedState(
            timestamp = TimestampConverter.read(buf),
            position = DurationConverter.read(buf),
        )
        // SeekingState is the only variant with two durations: position is read before
        // targetPosition, and write keeps that order.
        4 -> SeekingState(
            timestamp = TimestampConverter.read(buf),
            position = DurationConverter.read(buf),
            targetPosition = DurationConverter.read(buf),
        )
        else -> throw RuntimeException("invalid enum value, something is very wrong!!")
    }

    override fun write(value: PlayerState, buf: ByteBuffer) {
        // Tags written here must match the branches in read: 1 playing, 2 paused, 3 stopped, 4
        // seeking.
        when (value) {
            is PlayingState -> {
                buf.putInt(1)
                TimestampConverter.write(value.timestamp, buf)
                DurationConverter.write(value.position, buf)
                buf.putDouble(value.rate)
            }
            is PausedState -> {
                buf.putInt(2)
                TimestampConverter.write(value.timestamp, buf)
                DurationConverter.write(value.position, buf)
            }
            is StoppedState -> {
                buf.putInt(3)
                TimestampConverter.write(value.timestamp, buf)
                DurationConverter.write(value.position, buf)
            }
            is SeekingState -> {
                buf.putInt(4)
                TimestampConverter.write(value.timestamp, buf)
                DurationConverter.write(value.position, buf)
                DurationConverter.write(value.targetPosition, buf)
            }
        }.let { /* this makes the `when` an expression which is required */ }
    }

    /**
     * With no else branch, this when compiles only if the four cases cover every PlayerState, so a
     * new variant needs a branch here, in write and in read. For example, a PlayingState takes 4
     * bytes for the tag, plus the timestamp size, plus the position size, plus 8 bytes for the
     * rate.
     */
    override fun allocationSize(value: PlayerState) = when(value) {
        is PlayingState -> 4UL + TimestampConverter.allocationSize(value.timestamp) +
                DurationConverter.allocationSize(value.position) + 8UL
        is PausedState -> 4UL + TimestampConverter.allocationSize(value.timestamp) +
                DurationConverter.allocationSize(value.position)
        is StoppedState -> 4UL + TimestampConverter.allocationSize(value.timestamp) +
                DurationConverter.allocationSize(value.position)
        is SeekingState -> 4UL + TimestampConverter.allocationSize(value.timestamp) +
                DurationConverter.allocationSize(value.position) +
                DurationConverter.allocationSize(value.targetPosition)
    }
}
