package app.support;

import kotlin.ULong;

public abstract class ULongMultiplyAdd {
    public static long multiplyAddULong(long factor, long other, long value) {
        // Keeps only the low 64 bits of factor*other+value; 3, 4, 5 gives 17.
        return (ULong.constructor_impl(ULong.constructor_impl(factor) * other) + value);
    }
}
