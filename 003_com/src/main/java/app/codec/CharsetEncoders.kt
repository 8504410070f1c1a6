/*
 * Encodes a string to bytes with a caller-supplied encoder. It first sets how malformed input is
 * treated and turns a null result into a NullPointerException.
 */
package app.codec

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharsetEncoder
import java.nio.charset.CodingErrorAction

object CharsetEncoders {
    /**
     * Encodes [string] with [encoder] after applying [action] to malformed input.
     * Throws a [NullPointerException] naming [expression] if the encoder yields no buffer.
     */
    @JvmStatic
    fun encode(
        encoder: CharsetEncoder,
        action: CodingErrorAction,
        string: String,
        expression: String
    ): ByteBuffer {
        // The action stays set on the passed encoder after this returns, so later uses of the same
        // encoder inherit it.
        encoder.onMalformedInput(action)
        val buffer: ByteBuffer? = encoder.encode(CharBuffer.wrap(string))
        if (buffer == null) {
            throw NullPointerException("$expression must not be null")
        }
        return buffer
    }
}
