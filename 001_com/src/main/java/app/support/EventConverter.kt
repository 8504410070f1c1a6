package app.support

import java.nio.ByteBuffer
import uniffi.drm_agent.FfiConverterRustBuffer

/**
 * Each event is an Int tag from 1 to 4 followed by fixed-size fields. The order of fields in write
 * must mirror the order of reads here.
 */
object EventConverter : FfiConverterRustBuffer<EventKind> {
    override fun read(buffer: ByteBuffer): EventKind {
        return when (buffer.getInt()) {
            // Arguments are read left to right, matching the write order: instant, duration,
            // amount.
            1 -> TimedValueEvent(
                TimestampConverter.read(buffer),
                DurationConverter.read(buffer),
                buffer.getDouble()
            )

            2 -> {
                // The timestamp comes first on the wire
                val instant = TimestampConverter.read(buffer)
                // The constructor takes duration before instant. Reading the instant into a local
                // first keeps the wire order intact.
                TimedStartEvent(
                    DurationConverter.read(buffer),
                    instant
                )
            }

            3 -> {
                // The timestamp comes first on the wire
                val instant = TimestampConverter.read(buffer)
                TimedStopEvent(
                    DurationConverter.read(buffer),
                    instant
                )
            }

            // The start duration precedes the end duration on the wire, as in write.
            4 -> TimedRangeEvent(
                TimestampConverter.read(buffer),
                DurationConverter.read(buffer),
                DurationConverter.read(buffer)
            )

            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Sizes depend only on the variant, never on field values. Each timestamp and each duration is
     * counted as 12 bytes and the double as 8. TimedValueEvent is 4 + 12 + 12 + 8 = 36, start and
     * stop events are 28, and TimedRangeEvent is 40.
     */
    override fun allocationSize(value: EventKind): ULong {
        return when (value) {
            is TimedValueEvent -> {
                // Add the size for the Int specifying the variant plus the size needed for all fields
                (4UL + (8UL + 4UL) + (8UL + 4UL) + 8UL)
            }

            is TimedStartEvent -> {
                // Add the size for the Int specifying the variant plus the size needed for all fields
                (4UL + (8UL + 4UL) + (8UL + 4UL))
            }

            is TimedStopEvent -> {
                // Add the size for the Int specifying the variant plus the size needed for all fields
                (4UL + (8UL + 4UL) + (8UL + 4UL))
            }

            is TimedRangeEvent -> {
                // Add the size for the Int specifying the variant plus the size needed for all fields
                (4UL + (8UL + 4UL) + (8UL + 4UL) + (8UL + 4UL))
            }
        }
    }

    /**
     * The buffer must have the allocationSize bytes free. Tags here must match the branches in
     * read.
     */
    override fun write(value: EventKind, buffer: ByteBuffer) {
        when (value) {
            is TimedValueEvent -> {
                buffer.putInt(1)
                TimestampConverter.write(value.instant, buffer)
                DurationConverter.write(value.duration, buffer)
                // The amount is written last as an 8-byte double, after the duration.
                buffer.putDouble(value.amount)
            }

            is TimedStartEvent -> {
                buffer.putInt(2)
                // Instant goes before duration even though TimedStartEvent's constructor lists
                // duration first. Read depends on this order.
                TimestampConverter.write(value.instant, buffer)
                DurationConverter.write(value.duration, buffer)
            }

            is TimedStopEvent -> {
                buffer.putInt(3)
                TimestampConverter.write(value.instant, buffer)
                DurationConverter.write(value.duration, buffer)
            }

            is TimedRangeEvent -> {
                buffer.putInt(4)
                TimestampConverter.write(value.instant, buffer)
                // Swapping start and end here would silently invert ranges on the reading side,
                // since both have the same encoding.
                DurationConverter.write(value.start, buffer)
                DurationConverter.write(value.end, buffer)
            }
        }
    }

}
