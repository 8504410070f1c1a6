/*
 * Callbacks for resize, auto-hide, settings, paired begin/end seeking and screen lock; each
 * defaults to a no-op, so implementers override only what they handle.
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
