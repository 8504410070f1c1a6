/*
 * Callback interface for player control actions; every method has an empty default body, so
 * implementers override only what they handle.
 */
package com.peldavo.nplayer.sdk

interface MediaPlayerControlDelegate {
    fun doSetResizeMode(resizeMode: Int) {
    }

    fun doResetAutoHideControl() {
    }

    fun doRemoveAutoHideControl() {
    }

    fun doOpenSettings() {
    }

    fun doBeginSeekForward() {
    }

    fun doEndSeekForward() {
    }

    fun doBeginSeekBack() {
    }

    fun doEndSeekBack() {
    }

    fun doLockScreen() {
    }

    fun doUnlockScreen() {
    }
}
