/*
 * Base for numeric parameters, each starting on a LongSlotAccessor at offset 0. Equality, hashing
 * and text all derive from the getHandle value that subclasses supply.
 */
package com.jniwrapper;

/**
 * Base class for numeric parameters.
 */
abstract class NumericParameter extends Parameter implements HandleHolder
{
	protected NumericParameter() {
		super(new LongSlotAccessor(), 0);
	}

	public boolean equals(Object other) {
		// Equal to any HandleHolder with the same handle, even one of another type.
		if (other instanceof HandleHolder) {
            return getHandle() == ((HandleHolder) other).getHandle();
        }

        return super.equals(other);
	}

	public int hashCode()
	{
		long val = getHandle();
		// Folds the high and low 32 bits together, as Long.hashCode does.
		return (int) (val ^ (val >>> 32));
	}


	public String toString()
	{
		return Long.toString(getHandle());
	}
}
