/*
 * Converts PlaybackState to and from a byte buffer. A 4-byte tag from 1 to 4 picks Playing,
 * Paused, Stopped or Seeking, and the variant's fields follow in a fixed order. read,
 * allocationSize and write must agree on that tag table and field order. allocationSize assumes 12
 * bytes for each timestamp or duration, so it depends only on the variant and never on the field
 * values.
 */
package uniffi.drm_agent

import app.model.Paused
import app.model.PlaybackState
import app.model.Playing
import app.model.Seeking
import app.model.Stopped
import java.nio.ByteBuffer

public object TimedEventConverter : FfiConverterRustBuffer<PlaybackState> {
    override fun read(buf: ByteBuffer): PlaybackState {
        return when (buf.getInt()) {
            // Playing reads the timestamp, then the position, then an 8-byte double rate, exactly
            // as write's Playing branch emits them.
            1 -> Playing(
                FfiConverterTimestamp.read(buf),
                FfiConverterDuration.read(buf),
                buf.getDouble(),
            )
            // Paused and Stopped share one layout and are distinguished only by tag 2 or 3.
            2 -> Paused(
                timestamp = FfiConverterTimestamp.read(buf),
                position = FfiConverterDuration.read(buf),
            )
            3 -> Stopped(
                timestamp = FfiConverterTimestamp.read(buf),
                position = FfiConverterDuration.read(buf),
            )
            // Seeking reads two durations: the first becomes position and the second becomes
            // targetPosition, matching write. The arguments are positional, so the constructor's
            // parameter order decides which is which.
            4 -> Seeking(
                FfiConverterTimestamp.read(buf),
                FfiConverterDuration.read(buf),
                FfiConverterDuration.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Worked sizes: Playing is 4 + 12 + 12 + 8 = 36 bytes, Paused and Stopped are 28, and Seeking
     * is 40. These totals must grow if FfiConverterTimestamp or FfiConverterDuration ever write
     * more than 12 bytes.
     */
    @Suppress("UNUSED_PARAMETER")
    override fun allocationSize(value: PlaybackState): ULong =
        when (value) {
            is Playing -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                    12UL + // timestamp
                    12UL + // position
                    8UL // rate
                )
            }
            is Paused -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                    12UL + // timestamp
                    12UL // position
                )
            }
            is Stopped -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                    12UL + // timestamp
                    12UL // position
                )
            }
            is Seeking -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                    12UL + // timestamp
                    12UL + // position
                    12UL // targetPosition
                )
            }
        }

    override fun write(
        value: PlaybackState,
        buf: ByteBuffer,
    ) {
        // The tag always goes first. If the buffer has less room than allocationSize(value), the
        // puts throw BufferOverflowException.
        when (value) {
            is Playing -> {
                buf.putInt(1)
                FfiConverterTimestamp.write(value.timestamp, buf)
                FfiConverterDuration.write(value.position, buf)
                // putDouble writes the rate as 8 bytes, which are the 8UL counted for Playing.
                buf.putDouble(value.rate)
                Unit
            }
            is Paused -> {
                buf.putInt(2)
                FfiConverterTimestamp.write(value.timestamp, buf)
                FfiConverterDuration.write(value.position, buf)
                Unit
            }
            is Stopped -> {
                buf.putInt(3)
                FfiConverterTimestamp.write(value.timestamp, buf)
                FfiConverterDuration.write(value.position, buf)
                Unit
            }
            is Seeking -> {
                buf.putInt(4)
                FfiConverterTimestamp.write(value.timestamp, buf)
                FfiConverterDuration.write(value.position, buf)
                // targetPosition is written after position, so it is the second duration that read
                // expects.
                FfiConverterDuration.write(value.targetPosition, buf)
                Unit
            }
        }
    }
}
