/*
 * Reads and writes PlaybackEndReason as a four-byte one-based ordinal, so allocationSize is the
 * same 4 for every value.
 */
package app.drm

import java.nio.ByteBuffer
import uniffi.drm_agent.RustBufferConverter

object EnumValueConverter : RustBufferConverter<PlaybackEndReason> {
    override fun read(buf: ByteBuffer): PlaybackEndReason =
        try {
            // Tag 0 gives index -1 and a tag above the constant count overshoots; both end in the
            // RuntimeException.
            PlaybackEndReason.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun write(value: PlaybackEndReason, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }

    override fun allocationSize(value: PlaybackEndReason) = 4UL
}
