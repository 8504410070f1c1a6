/*
 * Encodes PlaybackFinishReason as its ordinal plus one in 4 bytes, so reordering the enum's
 * constants changes every encoded value.
 */
package uniffi.drm_agent

import app.model.PlaybackFinishReason
import java.nio.ByteBuffer

// Enum converter
public object StatusCodeConverter: FfiConverterRustBuffer<PlaybackFinishReason> {
    override fun read(buf: ByteBuffer): PlaybackFinishReason =
        try {
        // Tag 1 gives index 0. Tag 0, or any tag past the last constant, throws and is caught
        // below.
        PlaybackFinishReason.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: PlaybackFinishReason) = 4UL

    override fun write(value: PlaybackFinishReason, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
