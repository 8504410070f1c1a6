package app.model

import app.support.BufferWriter
import app.support.ULongAdd
import app.support.ULongMultiplyAdd
import java.nio.ByteBuffer

/** Buffer sizes of serialized values, as unsigned sums. */
object Sizes {
    fun add(size: Long, other: Long): Long = ULongAdd.addULong(size, other)

    /** Upper bound of a length-prefixed string: [length] chars of at most [bytesPerChar] bytes plus [prefix]. */
    fun compute(length: Int, bytesPerChar: Long, prefix: Long): Long =
        ULongMultiplyAdd.multiplyAddULong(length.toLong(), bytesPerChar, prefix)
}

object PrefixSizes {
    fun add(size: Long, other: Long): Long = Sizes.add(size, other)

    fun forLength(length: Int, bytesPerChar: Long, prefix: Long): Long = Sizes.compute(length, bytesPerChar, prefix)
}

/** Writes encoded text into a buffer behind its i32 length. */
object BufferCopier {
    fun copy(encoded: ByteBuffer, buf: ByteBuffer, data: ByteBuffer) = BufferWriter.writeLengthPrefixed(encoded, buf, data)
}
