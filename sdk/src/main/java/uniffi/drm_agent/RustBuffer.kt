/*
 * UniFFI runtime types of the drm_agent binding: the by-value buffer the native side allocates and
 * frees, the foreign byte slice, the future continuation callback, and the converter interfaces.
 * Values inside a buffer are big-endian.
 */
package uniffi.drm_agent

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * This field order fixes the struct's memory layout, which must match the native side: two 64-bit
 * sizes, then the data pointer.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue
    class ByReference : RustBuffer(), Structure.ByReference

    companion object {
        internal fun alloc(size: ULong = 0UL): ByValue = RustBufferHelper.allocate(size.toLong())

        internal fun free(buf: ByValue) = RustBufferHelper.free(buf)
    }

    /**
     * This gives a view of the first len bytes only, not the full capacity, in big-endian order.
     * It returns null when data is null. The view points into native memory, which free releases.
     */
    fun asByteBuffer(): ByteBuffer? = data?.getByteBuffer(0, len)?.also { it.order(ByteOrder.BIG_ENDIAN) }
}

@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    /**
     * Unlike RustBuffer, the length here is a 32-bit Int.
     */
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}

internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}

/**
 * Turns the error buffer of a failed call into the exception to throw.
 */
interface ErrorHandler {
    fun lift(error_buf: RustBuffer.ByValue): Exception
}

interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType
    fun read(buf: ByteBuffer): KotlinType
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)

    /**
     * The buffer is sized by allocationSize and written through a view of its whole capacity. len
     * is then set to the bytes actually written, so an estimate may run high. If the estimate runs
     * low, write overflows; the buffer is then freed and the error rethrown.
     */
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also { it.order(ByteOrder.BIG_ENDIAN) }
            write(value, bbuf)
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            RustBuffer.free(rbuf)
            throw e
        }
    }

    /**
     * The value must consume every byte; leftover bytes mean reader and writer disagree. The
     * buffer is freed in every case, so the caller must not touch rbuf afterwards.
     */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }
}

interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    /**
     * Lifting takes ownership of the buffer, which liftFromRustBuffer frees.
     */
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}
