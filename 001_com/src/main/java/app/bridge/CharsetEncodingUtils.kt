/*
 * Encodes a string with the given encoder after setting its malformed-input action, which stays
 * set on that encoder afterward. With a reporting action, bad input throws.
 */
package app.bridge

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharsetEncoder
import java.nio.charset.CodingErrorAction

object CharsetEncodingUtils {
    @JvmStatic
    @Throws(CharacterCodingException::class)
    fun encodeString(
        encoder: CharsetEncoder,
        action: CodingErrorAction?,
        input: String?,
        label: String?
    ): ByteBuffer {
        encoder.onMalformedInput(action)
        return encoder.encode(CharBuffer.wrap(input))
    }
}
