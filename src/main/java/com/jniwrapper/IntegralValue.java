package com.jniwrapper;

/**
 * Represents the interface for all classes that have the <code>longValue()</code> and <code>intValue()</code>
 * methods declared in the <code>Number</code> class from the standard SDK.
 * <br/>It extends
 * {@link com.jniwrapper.Buffer2 Buffer2}.
 */
public interface IntegralValue extends Buffer2
{
    /**
     * Returns the value of the specified object as a <code>long</code>.
     * @return the value of this object represented as <code>long</code>
     */
    public long longValue();

    /**
     * Returns the value of the specified object as an <code>integer</code>.
     * @return the value of this object represented as <code>integer</code>
     */
    public int intValue();
}
