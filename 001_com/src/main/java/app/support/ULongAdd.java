/*
 * Adds two longs. With two's-complement wraparound this is also unsigned 64-bit addition.
 */
package app.support;

public abstract class ULongAdd {
    public static long addULong(long value, long other) {
        return value + other;
    }
}
