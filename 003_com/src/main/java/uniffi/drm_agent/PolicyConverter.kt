/*
 * Converts DrmAgentWatermarkSettings in one field order shared by read and write: interval,
 * duration, position tag, text color, opacity, text size, text. No field is optional, so no
 * presence bytes appear, and allocationSize must count each of these fields in turn.
 */
package uniffi.drm_agent

import app.codec.CharsetEncoders
import app.model.BufferCopier
import app.model.DrmAgentWatermarkPosition
import app.model.DrmAgentWatermarkSettings
import app.model.PrefixSizes
import app.model.Sizes

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

// Reads, sizes and writes `DrmAgentWatermarkSettings` in the byte layout passed over the FFI
object PolicyConverter : FfiConverterRustBuffer<DrmAgentWatermarkSettings> {
    override fun allocationSize(value: DrmAgentWatermarkSettings): ULong {
        // Example of the fixed part: 12 + 12 for the two durations, 4 for the tag and 8 + 8 for
        // the doubles give 44 bytes before the two strings.
        val intervalSize = 12L + 12L // interval and duration
        val watermarkPositionSize = 4L // Enum "tag"
        val textColorSize = Sizes.compute(value.textColor.length, 3L, 4L)
        val doubleSize = 8L // textOpacity and textSize are doubles
        val textSize = Sizes.compute(value.text.length, 3L, 4L)
        // One double's 8 bytes are in the sum and the other is passed to PrefixSizes.add, so both
        // doubles are counted.
        val sizeWithoutText = PrefixSizes.add(
            textColorSize +
                    intervalSize +
                    watermarkPositionSize +
                    doubleSize,
            doubleSize
        )
        return PrefixSizes.add(textSize, sizeWithoutText).toULong()
    }

    override fun read(buf: ByteBuffer): DrmAgentWatermarkSettings = DrmAgentWatermarkSettings(
        interval = DurationConverter.read(buf),
        duration = DurationConverter.read(buf),
        position = try {
            // The tag is stored as ordinal + 1, so tag 1 maps to values()[0]. Tag 0 gives index
            // -1, and a tag past the last entry overflows the array, so both cases end in the
            // catch.
            DrmAgentWatermarkPosition.values()[buf.int - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        },
        textColor = StringConverter.read(buf),
        textOpacity = buf.double,
        textSize = buf.double,
        text = StringConverter.read(buf)
    )

    override fun write(value: DrmAgentWatermarkSettings, buf: ByteBuffer) {
        with(value) {
            DurationConverter.write(interval, buf)
            DurationConverter.write(duration, buf)
            buf.putInt(position.ordinal + 1)
            val textColorBytes = CharsetEncoders.encode(
                Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, textColor, "run(...)"
            )
            BufferCopier.copy(textColorBytes, buf, textColorBytes)
            buf.putDouble(textOpacity)
            buf.putDouble(textSize)
            val textBytes = CharsetEncoders.encode(
                Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, text, "run(...)"
            )
            BufferCopier.copy(textBytes, buf, textBytes)
        }
    }
}
