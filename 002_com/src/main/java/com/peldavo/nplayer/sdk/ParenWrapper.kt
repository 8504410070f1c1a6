/*
 * Function object that returns its input enclosed in parentheses.
 */
package com.peldavo.nplayer.sdk

/**
 * Wraps a pattern in parentheses.
 */
internal object ParenWrapper : (String) -> String {
    /**
     * For example, "a|b" becomes "(a|b)" and empty input gives "()".
     */
    override fun invoke(pattern: String): String {
        return StringBuilder().apply {
            append("(")
            append(pattern)
            append(")")
        }.toString()
    }
}
