package net.velledex.proto.op;

import net.velledex.proto.Fattr4;
import net.velledex.proto.Verifier;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * openflag4. A discriminated union: either no creation is
 * requested, or a full {@code createhow4} follows.
 *
 * @param openType    {@code OPEN4_NOCREATE} or {@code OPEN4_CREATE}
 * @param createMode  one of {@code UNCHECKED4 / GUARDED4 / EXCLUSIVE4 / EXCLUSIVE4_1}
 * @param createAttrs attributes to create with, or {@code null}
 * @param createVerifier verifier for exclusive creates, or {@code null}
 */
public record OpenHow(int openType, int createMode,
                      Fattr4 createAttrs, Verifier createVerifier) {

    /** Open an existing file. */
    public static OpenHow noCreate() {
        return new OpenHow(0, 0, null, null);
    }

    /** Create with UNCHECKED4. */
    public static OpenHow unchecked(Fattr4 attrs) {
        // A null attrs becomes Fattr4.EMPTY, because encode always writes attributes for modes 0,
        // 1 and 3.
        return new OpenHow(1, 0,
                attrs == null ? Fattr4.EMPTY : attrs, null);
    }

    /** Create with GUARDED4. */
    public static OpenHow guarded(Fattr4 attrs) {
        return new OpenHow(1, 1,
                attrs == null ? Fattr4.EMPTY : attrs, null);
    }

    /** NFSv4.1 exclusive create: the verifier plus attributes in one round trip. */
    public static OpenHow exclusive(Verifier verifier, Fattr4 attrs) {
        // Mode 3 carries both a verifier and attributes. The verifier must be non-null, or encode
        // will fail.
        return new OpenHow(1, 3,
                attrs == null ? Fattr4.EMPTY : attrs, verifier);
    }

    public boolean isCreate() { return openType == 1; }

    public void encode(Xdr x) {
        x.putInt(openType);
        // Any openType other than 1 writes no body, which matches decode.
        if (openType != 1) {
            return;
        }
        x.putInt(createMode);
        switch (createMode) {
            case 0, 1 -> createAttrs.encode(x);
            // Mode 2 needs createVerifier. None of the factories here builds that mode.
            case 2 -> createVerifier.encode(x);
            case 3 -> {
                createVerifier.encode(x);
                createAttrs.encode(x);
            }
            default -> throw new IllegalStateException("unknown createmode4 " + createMode);
        }
    }

    public static OpenHow decode(Xdr x) throws XdrException {
        int openType = x.getInt();
        if (openType != 1) {
            // Non-create open types keep their raw value. No mode word follows on the wire.
            return new OpenHow(openType, 0, null, null);
        }
        int mode = x.getInt();
        return switch (mode) {
            case 0, 1 ->
                    new OpenHow(openType, mode, Fattr4.decode(x), null);
            case 2 ->
                    new OpenHow(openType, mode, null, Verifier.decode(x));
            case 3 -> {
                // The verifier precedes the attributes, in the same order as encode.
                Verifier v = Verifier.decode(x);
                yield new OpenHow(openType, mode, Fattr4.decode(x), v);
            }
            default -> throw new XdrException("unknown createmode4 " + mode);
        };
    }

    @Override public String toString() {
        if (!isCreate()) return "openhow[no-create]";
        String modeName = switch (createMode) {
            case 0 -> "unchecked";
            case 1 -> "guarded";
            case 2 -> "exclusive";
            case 3 -> "exclusive4.1";
            default -> "mode(" + createMode + ")";
        };
        return "openhow[create " + modeName + "]";
    }
}
