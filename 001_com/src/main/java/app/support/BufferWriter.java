/*
 * Writes data's remaining byte count as an int, then those bytes. The count is read first because
 * put empties data.
 */
package app.support;

import java.nio.ByteBuffer;

public abstract class BufferWriter {
    public static void writeLengthPrefixed(ByteBuffer self, ByteBuffer buf, ByteBuffer data) {
        buf.putInt(data.remaining());
        buf.put(data);
    }
}
