/*
 * Shared callback for results that need no handling; it accepts success and failure alike and does
 * nothing.
 */
package com.peldavo.nplayer.sdk

val ResultIgnoringCallback: (Result<*>) -> Unit = { }
