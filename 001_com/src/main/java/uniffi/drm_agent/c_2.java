/*
 * Declares two overloads named a, plus read, which yields an Object from a ByteBuffer.
 */
package uniffi.drm_agent;

import java.nio.ByteBuffer;

public interface c_2 {

    long a(Object obj);

    void a(Object value, ByteBuffer data);

    Object read(ByteBuffer buf);
}
