package com.jniwrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for buffers and pointers. The implementation is chosen when the class is loaded.
 **/
public abstract class BufferFactory
{
    private final static Logger logger = LoggerFactory.getLogger(BufferFactory.class);

    private static BufferFactory instance;

    /**
     * Later checks override earlier ones. useunsafe applies only if sun.misc.Unsafe loads, safemem
     * overrides it, and a missing java.nio forces the 1.3 factory in every case.
     */
    static
    {
        String factoryName = "com.jniwrapper.BufferFactory14";
        
        // The property only has to be present; any value counts.
        final boolean useUnsafe = getBooleanProperty("com.jniwrapper.useunsafe");
        if (useUnsafe)
        {
            try
            {
                Class.forName("sun.misc.Unsafe");
                factoryName = "com.jniwrapper.BufferFactory14Unsafe";
            }
            catch (Exception e) {}
        }

        final boolean safeMem = getBooleanProperty("com.jniwrapper.safemem");
        if (safeMem)
        {
            factoryName = "com.jniwrapper.BufferFactory13";
        }

        // fall back when java.nio is not available
        try
        {
            Class.forName("java.nio.ByteBuffer");
        }
        catch (ClassNotFoundException e)
        {
            factoryName = "com.jniwrapper.BufferFactory13";
        }

        try
        {
            instance = (BufferFactory)Class.forName(factoryName).newInstance();
        }
        catch (Exception e)
        {
            // Class initialization fails here, so any later use of BufferFactory fails as well.
            logger.error("", e);
            throw new IllegalStateException("Cannot load required factory class: " + factoryName);
        }
    }

    /**
     * Returns whether the system property is set, read in a privileged block.
     *
     * @param property key of the property
     * @return true if the property is defined
     */
    private static boolean getBooleanProperty(final String property)
    {
        // Runs privileged so the property can be read under a security manager even when the
        // caller lacks permission.
        return ((Boolean)AccessController.doPrivileged(new PrivilegedAction()
        {
            public final Object run()
            {
                return new Boolean(System.getProperty(property) != null);
            }
        })).booleanValue();
    }


    protected BufferFactory() {}

    /**
     * Returns instance of the factory that was used for initialization.
     *
     * @return instance of the factory
     */
    public static BufferFactory getInstance()
    {
        // Non-null whenever class initialization succeeded.
        return instance;
    }

    /**
     * Creates and returns new native buffer object.
     *
     * @param array byte array reference
     * @return new buffer that can be used to pass to the native method
     */
    public abstract Buffer2 createNativeBuffer(byte[] array);


    /**
     * Creates and returns new byte buffer object.
     *
     * @param array byte array reference
     * @return new buffer for storing bytes
     */
    public abstract Buffer2 createByteBuffer(byte[] array);

    /**
     * Creates pointer from an <code>int</code> value.
     *
     * @param value_p the pointer value
     * @return new pointer
     */
    public abstract IntegralValue createPointerFromInt(int value_p);


    /**
     * Creates pointer with specified value and size.
     *
     * @param value pointer value
     * @param size the size that should be reserved for the pointer
     * @return new pointer
     */
    public abstract IntegralValue createPointer(long value, int size);
}
