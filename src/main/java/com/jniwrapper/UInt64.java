package com.jniwrapper;

import java.math.BigInteger;

/**
 * The UInt64 class encapsulates a 64-bit unsigned integer.<br>
 */
public class UInt64 extends Int32Value {
    /**
     * 2^64 - 1, the largest unsigned 64-bit value.
     */
    private static BigInteger MAX_VALUE = new BigInteger("18446744073709551615");

    static {
        MAX_VALUE.add(BigInteger.ONE);
    }

    /**
     * Creates a new UInt64 object with the value 0.
     */
    public UInt64() {
        super(0L);
    }

    public final long getHandle() {
        return super.getHandle();
    }
}
