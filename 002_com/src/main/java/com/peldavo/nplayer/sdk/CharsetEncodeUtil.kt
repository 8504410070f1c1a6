package com.peldavo.nplayer.sdk

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharsetEncoder
import java.nio.charset.CodingErrorAction

internal object CharsetEncodeUtil {
    /**
     * Encodes [string] with [charsetEncoder], handling malformed input according to [codingErrorAction].
     * [errorMessageFormat] names the result in the error raised when the encoder returns null.
     */
    fun encodeString(
        charsetEncoder: CharsetEncoder,
        codingErrorAction: CodingErrorAction,
        string: String,
        errorMessageFormat: String
    ): ByteBuffer {
        // onMalformedInput changes the encoder itself, so the action stays set on the passed
        // encoder. With REPORT, encode throws CharacterCodingException on malformed input.
        val buffer: ByteBuffer? = charsetEncoder.onMalformedInput(codingErrorAction).encode(CharBuffer.wrap(string))
        return buffer ?: throw NullPointerException("$errorMessageFormat must not be null")
    }
}
