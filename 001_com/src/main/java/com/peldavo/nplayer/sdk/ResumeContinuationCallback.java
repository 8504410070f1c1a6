/*
 * Adapts a one-argument Kotlin function so that calling it resumes a waiting coroutine. Each
 * invoke takes a Result, resumes the stored continuation with that Result as its value, and
 * returns Unit.
 */
package com.peldavo.nplayer.sdk;

import kotlin.Result;
import kotlin.Result$Companion;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class ResumeContinuationCallback implements Function1 {

    public final CancellableContinuationImpl continuation;
    public ResumeContinuationCallback(CancellableContinuationImpl continuation) {
        this.continuation = continuation;
    }

    // Resumes the continuation with the received Result boxed as a plain value.
    @Override
    public final Object invoke(Object obj) {
        Result result = Result.box_impl(((Result) obj).unbox_impl());
        CancellableContinuationImpl cancellableContinuation = this.continuation;
        Result$Companion companion = Result.Companion;
        // Wrapping as a success means a failed inner Result arrives as a value and is not thrown.
        cancellableContinuation.resumeWith(Result.constructor_impl(result));
        return Unit.INSTANCE;
    }
}
