package com.jniwrapper;

/**
 * Buffer interface for the library. Implementations are created by {@link BufferFactory}.
 */
public interface Buffer2
{
    /**
     * Writes a byte to this buffer.
     *
     * @param offset offset of the location
     * @param value value to write
     */
    void writeByte(int offset, byte value);

    /**
     * Reads a byte from this buffer.
     *
     * @param offset offset of location to read
     * @return the byte of the buffer
     */
    byte readByte(int offset);

    /**
     * Writes a short to this buffer.
     *
     * @param offset offset of the location
     * @param value value to write
     */
    void writeShort(int offset, short value);

    /**
     * Reads short value from the location.
     *
     * @param offset offset in buffer
     * @return short value
     */
    short readShort(int offset);

    /**
     * Writes a integer to this buffer.
     *
     * @param offset offset of the location
     * @param value value to write
     */
    void writeInt(int offset, int value);

    /**
     * Reads an int value from this buffer.
     *
     * @param offset offset of the location
     * @return int value
     */
    int readInt(int offset);

    /**
     * Writes a long to this buffer.
     *
     * @param offset offset of the location
     * @param value value to write
     */
    void writeLong(int offset, long value);

    /**
     * Reads long value from this buffer.
     *
     * @param offset offset of the location
     * @return long value
     */
    long readLong(int offset);

    /**
     * Writes a pointer to this buffer.
     *
     * @param offset offset of the location
     * @param value value to write
     */
    void writePointer(int offset, long value);

    /**
     * Reads a pointer.
     *
     * @param offset offset of the pointer location
     * @return pointer value
     */
    long readPointer(int offset);

    /**
     * Writes a byte array to this buffer.
     *
     * @param offset offset of the location
     * @param array an array to write
     * @param arrayOffset offset inside of the array
     * @param elementSize number of bytes to write
     */
    void writeByteArray(int offset, byte[] array, int arrayOffset, int elementSize);

    /**
     * Reads a byte array from this buffer.
     *
     * @param offset  offset of the location
     * @param array an array to read data to
     * @param bufferOffset offset inside of the array
     * @param elementSize number of bytes to read
     */
    void readByteArray(int offset, byte[] array, int bufferOffset, int elementSize);

    /**
     * Writes a byte array to this buffer from index 0.
     * @param offset destination offset
     * @param array byte array to write
     */
    void writeByteArray(int offset, byte[] array);

    /**
     * Reads bytes from this buffer to a new array.
     *
     * @param offset offset to read from
     * @param len size of the array
     * @return array with data read from this buffer
     */
    byte[] readByteArray(int offset, int len);

    /**
     * Changes the size of this buffer.
     *
     * @param size new size
     */
    void resize(int size);
}
