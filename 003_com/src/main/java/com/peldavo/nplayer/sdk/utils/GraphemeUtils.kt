/*
 * Counts and slices text by user-perceived characters (grapheme clusters) using the default
 * locale's BreakIterator, not by UTF-16 code units.
 */
package com.peldavo.nplayer.sdk.utils

import java.text.BreakIterator
import java.util.Locale

object GraphemeUtils {
    fun getLength(text: String) : Int {
        val boundary = BreakIterator.getCharacterInstance(Locale.getDefault())
        boundary.setText(text)
        var length = 0
        // Each next() up to DONE moves past one cluster, so the count equals the number of
        // clusters; empty text gives 0.
        var end = boundary.next()

        while(end != BreakIterator.DONE) {
            length ++

            end = boundary.next()
        }

        return length
    }

    /**
     * Both indices must lie between 0 and the cluster count, with startIndex <= endIndex;
     * otherwise an offset stays -1 and substring throws. For three clusters, substring(1, 3) ends
     * the loop with indexCounter 3, so endOffset is the text length.
     */
    fun substring(text: String, startIndex: Int, endIndex: Int): String {
        val boundary = BreakIterator.getCharacterInstance(Locale.getDefault())
        boundary.setText(text)
        var indexCounter = 0
        var startOffset = -1
        var endOffset = -1

        // lastIndex is the char offset where the cluster numbered indexCounter begins.
        var lastIndex = boundary.first()
        var index = boundary.next()

        while(index != BreakIterator.DONE) {
            if (indexCounter == startIndex) {
                startOffset = lastIndex
            }

            if (indexCounter == endIndex) {
                endOffset = lastIndex
                break
            }

            lastIndex = index
            index = boundary.next()
            indexCounter ++
        }

        // The end of the text is a boundary as well
        if (indexCounter == startIndex) {
            startOffset = lastIndex
        }
        if (indexCounter == endIndex) {
            endOffset = lastIndex
        }

        // The offsets are char positions, so a cluster is never split.
        return text.substring(startOffset, endOffset)
    }
}
