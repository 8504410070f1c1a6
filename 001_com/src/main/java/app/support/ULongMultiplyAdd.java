/*
 * Computes factor * other + value modulo 2^64, so unsigned operands give unsigned results.
 */
package app.support;

public abstract class ULongMultiplyAdd {
    public static long multiplyAddULong(long factor, long other, long value) {
        return factor * other + value;
    }
}
