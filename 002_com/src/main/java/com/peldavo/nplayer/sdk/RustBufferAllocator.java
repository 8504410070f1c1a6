package com.peldavo.nplayer.sdk;

import uniffi.drm_agent.RustBuffer;
import uniffi.drm_agent.RustBufferHelper;

public abstract class RustBufferAllocator {
    /**
     * Allocates a native buffer of size bytes. A negative size, read as unsigned, becomes a very
     * large request.
     */
    public static RustBuffer.ByValue allocateBuffer(long size, RustBufferHelper helper) {
        // ULong is a value class over long, so the unsigned size keeps the same bits
        long unsignedSize = size;
        // the helper must not be null
        helper.getClass();
        return RustBufferHelper.alloc(unsignedSize);
    }
}
