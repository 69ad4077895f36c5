package com.jniwrapper;

/**
 * The SignedLong class encapsulates a signed native number whose size is taken
 * from the platform context.
 */
public final class SignedLong extends NativeNumber
{

    public SignedLong()
    {
        // Width comes from getLongLength and the value is signed.
        super(PlatformContext.getLongLength(), true);
    }


    private SignedLong(HandleHolder other)
    {
        this();
        // Copies the handle value, not the storage.
        setHandle(other.getHandle());
    }


    public final Object clone()
    {
        return new SignedLong(this);
    }
}
