/*
 * Decodes a RustBuffer's bytes as UTF-8 and frees the buffer afterwards, while read takes a 4-byte
 * length prefix in the ByteBuffer's own byte order.
 */
package uniffi.drm_agent

import java.nio.ByteBuffer

object FfiConverterString: FfiConverter<String, RustBuffer.ByValue> {
    // Lifting takes the string length from `RustBuffer.len` instead of a
    // length prefix written into the buffer.
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            RustBufferHelper.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        // For example, a prefix of 3 followed by 0x61 0x62 0x63 yields "abc" and moves the
        // position forward by 7.
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    override fun allocationSize(value: String): ULong {
        throw NullPointerException()
    }

    override fun write(value: String, buf: ByteBuffer) {
        throw NullPointerException()
    }
}
