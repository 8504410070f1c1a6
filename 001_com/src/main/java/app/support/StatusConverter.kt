/*
 * Converts PlaybackFinishReason to and from a 4-byte integer holding its ordinal plus one, so wire
 * value 1 is the first constant.
 */
package app.support

import java.nio.ByteBuffer
import uniffi.drm_agent.FfiConverterRustBuffer

object StatusConverter : FfiConverterRustBuffer<PlaybackFinishReason> {
    override fun read(buf: ByteBuffer): PlaybackFinishReason {
        // Zero or too-large wire values fail indexing and become a RuntimeException.
        try { return PlaybackFinishReason.values()[buf.getInt() - 1] } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: PlaybackFinishReason) = 4UL

    override fun write(value: PlaybackFinishReason, buffer: ByteBuffer) {
        buffer.putInt(value.ordinal + 1)
    }
}
