/*
 * Counts and slices text by the grapheme boundaries of a default-locale BreakIterator rather than
 * by UTF-16 chars, so a character written as several chars counts as one.
 */
package com.peldavo.nplayer.sdk.utils

import java.text.BreakIterator
import java.util.Locale

object GraphemeUtils {

    fun getLength(text: String): Int {
        var length = 0
        val graphemes = BreakIterator.getCharacterInstance(Locale.getDefault()).apply {
            setText(text)
        }
        // Each step to a later boundary ends one grapheme, so empty text gives 0.
        while (graphemes.next() != -1) {
            length++
        }
        return length
    }

    fun substring(text: String, startIndex: Int, endIndex: Int): String {
        var startOffset = -1
        var endOffset = -1
        var index = 0
        val graphemes = BreakIterator.getCharacterInstance(Locale.getDefault()).apply {
            setText(text)
        }
        // Each pass, prev and next bound the grapheme at position index.
        var prev = graphemes.first()
        var next = graphemes.next()
        while (next != -1) {
            if (index == startIndex) {
                startOffset = prev
            }
            if (index == endIndex) {
                endOffset = prev
                break
            }
            index++

            prev = next
            next = graphemes.next()
        }
        // The boundary at the end of the text is not visited by the loop
        if (index == startIndex && startOffset == -1) {
            startOffset = prev
        }
        if (index == endIndex && endOffset == -1) {
            endOffset = prev
        }
        // For "ab" with indices 2 and 2, both offsets become 2 and the result is "". An index past
        // the count, or endIndex below startIndex, leaves an offset of -1, so substring throws.
        return text.substring(startOffset, endOffset)
    }
}
