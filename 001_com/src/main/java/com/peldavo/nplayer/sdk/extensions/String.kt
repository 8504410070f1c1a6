/*
 * Splits a string at its last dot; with no dot, the stem is the whole string and the extension is
 * empty.
 */
package com.peldavo.nplayer.sdk.extensions

val String.deletingPathExtension: String get() = substringBeforeLast(".")
val String.pathExtension: String get() = substringAfterLast(".", "")
