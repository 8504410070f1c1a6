/*
 * Converts between Kotlin values and RustBuffers: lift reads one value from a returned buffer and
 * then frees it, while lower allocates a buffer sized by allocationSize, writes big-endian data
 * into it and records the written length.
 */
package uniffi.drm_agent

import java.nio.ByteOrder

/**
 * @suppress
 */
interface RustBufferConverter : FfiConverter<Any, RustBuffer.ByValue> {

    override fun lift(value: RustBuffer.ByValue): Any {
        val byteBuf = value.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            // If the value ends before the buffer does, the reader and writer disagree on the
            // layout, so the call fails instead of silently dropping bytes.
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBufferHelper.free(value)
        }
    }

    override fun lower(value: Any): RustBuffer.ByValue {
        val rbuf = RustBufferHelper.alloc(allocationSize(value))
        try {
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity)
            bbuf.order(ByteOrder.BIG_ENDIAN)
            write(value, bbuf)
            // Record how many bytes were actually written.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            // On any failure the newly allocated buffer is released, because the caller never
            // receives it.
            RustBufferHelper.free(rbuf)
            throw e
        }
    }
}
