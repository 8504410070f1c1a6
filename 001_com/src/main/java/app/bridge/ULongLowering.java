/*
 * Passes the long to ULong.constructor_impl, which keeps its 64 bits unchanged as a ULong, then
 * hands that to f.a and returns the RustBuffer it gives.
 */
package app.bridge;

import kotlin.ULong;

import uniffi.drm_agent.RustBuffer;
import uniffi.drm_agent.f;

public abstract class ULongLowering {
    public static RustBuffer.ByValue lowerULong(long value, f FfiBuffer) {
        return (f.a(ULong.constructor_impl(value)));
    }
}
