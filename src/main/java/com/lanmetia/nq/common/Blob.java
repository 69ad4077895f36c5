package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * Blob represents a byte array together with its length
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class Blob {
    /**
     *  the blob
     */
    public byte[] data;

    /**
     *  the blob len
     */
    public int len;

    /**
     * Creates an empty blob with no data
     */
    public Blob() {
        // len stays 0 while data is null; code reading data must check for null first.
        data = null;
        len = 0;
    }

    /**
     * Creates a blob with a new zeroed buffer
     *
     * @param size buffer size
     */
    public Blob(int size) {
        data = new byte[size];
        // len starts equal to the capacity and may later be lowered to mark how much is in use.
        len = data.length;
    }

    /**
     * Creates a blob wrapping the given array
     *
     * @param data the data array, not copied
     */
    public Blob(byte[] data) {
        this.data = data;
        // Throws NullPointerException when data is null.
        this.len = data.length;
    }

    /**
     * Creates a copy of another blob
     *
     * @param blob blob to copy
     */
    public Blob(Blob blob) {
        // The copy holds only the used length; any spare capacity beyond len is dropped.
        this(blob.len);
        if (blob.data != null) {
            System.arraycopy(blob.data, 0, data, 0, blob.len);
        }
    }

    @Override
    public String toString() {
        return "Blob [len=" + len + ", data=" + HexBuilder.toHex(data, len) + "]";
    }

}
