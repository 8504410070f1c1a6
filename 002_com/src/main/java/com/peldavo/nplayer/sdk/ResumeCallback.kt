package com.peldavo.nplayer.sdk

import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the held coroutine with the received Result as its success value, so a failed Result
 * reaches the waiting code without being thrown.
 */
class ResumeCallback(val continuation: CancellableContinuation<Result<Any?>>) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        continuation.resumeWith(Result.success(result))
    }
}
