package com.jniwrapper;

import java.io.UnsupportedEncodingException;

/**
 * <code>StringPointer</code> represents a pointer to an external null-terminated string,
 * read either as ANSI or as wide (UTF-16LE) characters.
 *
 * <p>It does not contain actual character data, just the handle pointing to a string allocated elsewhere.
 */
public final class StringPointer extends CallbackWriter.RawPointer {
    private boolean wide;

    public StringPointer() {
        // The default chooses wide characters when the platform supports Unicode.
        this(PlatformContext.isUnicodeSupported());
    }

    public StringPointer(boolean wide) {
        this.wide = wide;
    }

    /**
     * Reads the referenced string and returns the result as a {@link String}.
     *
     * @return string read from the memory area pointed by this string reference.
     * @throws NullPointerException if the handle stored in this field is null.
     */
    public final String readString() {
        if (isNull())
            throw new NullPointerException("Handle to external string is null");

        long handle = getHandle();
        // stringSize is in bytes, and the terminator is not included.
        int stringSize = wide
            ? PlatformContext.wcslen(handle) * PlatformContext.getWideCharLength()
            : PlatformContext.strlen(handle);

        Buffer2 resBuf = BufferFactory.getInstance().createPointer(handle, stringSize);
        byte[] rvBytes = resBuf.readByteArray(0, stringSize);

        if (wide) {
            try {
                return new String(rvBytes, "UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else {
            // ANSI bytes are decoded with the platform's default charset.
            return new String(rvBytes);
        }
    }
}
