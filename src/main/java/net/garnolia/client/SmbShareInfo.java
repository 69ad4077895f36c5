package net.garnolia.client;

/**
 * Information about one share exposed by a server.
 */
public final class SmbShareInfo {

    /** The {@link #type()} constant for a disk share ({@code STYPE_DISKTREE}). */
    public static final int TYPE_DISK = 0x00000000;
    /** The {@link #type()} constant for a printer share. */
    public static final int TYPE_PRINT = 0x00000001;
    /** The {@link #type()} constant for a device share. */
    public static final int TYPE_DEVICE = 0x00000002;
    /** The {@link #type()} constant for an IPC share ({@code IPC$}). */
    public static final int TYPE_IPC = 0x00000003;

    /** {@code STYPE_SPECIAL}: an administrative share such as {@code IPC$}/{@code ADMIN$}/{@code C$}. */
    private static final int STYPE_SPECIAL = 0x80000000;
    /** {@code STYPE_TEMPORARY}: a temporary share. */
    private static final int STYPE_TEMPORARY = 0x40000000;

    /**
     * The low four bits carry the base type; the high bits are the special and temporary flags,
     * masked off by type().
     */
    private static final int TYPE_MASK = 0x0000000F;

    private final String name;
    private final int rawType;
    private final String comment;

    public SmbShareInfo(String name, int rawType, String comment) {
        this.name = name;
        this.rawType = rawType;
        this.comment = comment;
    }

    /** The share name, e.g. {@code "projects"}, {@code "IPC$"}, or {@code "C$"}. */
    public String name() {
        return name;
    }

    /** The base share type ({@link #TYPE_DISK}, {@link #TYPE_PRINT}, {@link #TYPE_DEVICE}, {@link #TYPE_IPC}). */
    public int type() {
        // For example a raw type of 0x80000000 gives 0 (disk), and 0x80000003 gives 3 (IPC).
        return rawType & TYPE_MASK;
    }

    /** The raw {@code STYPE_*} type bits exactly as the server reported them (including special/temporary flags). */
    public int rawType() {
        return rawType;
    }

    /** The human-readable share comment, or {@code null}/empty if none. */
    public String comment() {
        return comment;
    }

    /** Whether this is a disk share. */
    public boolean isDisk() {
        return type() == TYPE_DISK;
    }

    /** Whether this is the IPC share. */
    public boolean isIpc() {
        return type() == TYPE_IPC;
    }

    /** Whether this is a hidden share (its name ends with {@code $}). */
    public boolean isHidden() {
        // Based only on the trailing '$' in the name, independent of STYPE_SPECIAL; a null name is
        // never hidden.
        return name != null && name.endsWith("$");
    }

    /** Whether this is a special/administrative share ({@code STYPE_SPECIAL}, eg {@code ADMIN$}/{@code C$}/{@code IPC$}). */
    public boolean isSpecial() {
        // STYPE_SPECIAL is the sign bit, so a special share has a negative rawType; test the bit,
        // never compare with zero.
        return (rawType & STYPE_SPECIAL) != 0;
    }

    /** Whether this is a temporary share. */
    public boolean isTemporary() {
        return (rawType & STYPE_TEMPORARY) != 0;
    }

    private String typeName() {
        switch (type()) {
            case TYPE_DISK: return "disk";
            case TYPE_PRINT: return "print";
            case TYPE_DEVICE: return "device";
            case TYPE_IPC: return "ipc";
            // Unknown base types still print, with their number, e.g. "type5".
            default: return "type" + type();
        }
    }

    /** Returns the share name, its type, and any flags and comment, on one line. */
    @Override
    public String toString() {
        return name
                + " (" + typeName()
                + (isHidden() ? ", hidden" : "")
                + (isSpecial() ? ", special" : "")
                + ")"
                + (comment == null || comment.isEmpty() ? "" : " " + comment);
    }
}
