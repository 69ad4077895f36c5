package net.garnolia.client.smb2;

/**
 * The SMB2 / SMB3 protocol dialects, valued by their on-the-wire dialect revision
 * (MS-SMB2 2.2.3 "Dialect"). {@link #isSmb3()} tells the SMB3-only behaviour apart from SMB 2.x.
 */
public enum Smb2Dialect {

    /** SMB 1.x; never returned by {@link #of(int)}. */
    SMB_1(0x0100, "1.0"),
    /** SMB 2.0.2. */
    SMB_2_0_2(0x0202, "2.0.2"),
    /** SMB 2.1. */
    SMB_2_1(0x0210, "2.1"),
    /** SMB 3.0. */
    SMB_3_0(0x0300, "3.0"),
    /** SMB 3.0.2. */
    SMB_3_0_2(0x0302, "3.0.2"),
    /** SMB 3.1.1. */
    SMB_3_1_1(0x0311, "3.1.1"),
    /** Wildcard revision standing for any SMB 2.x dialect. */
    SMB_2_WILDCARD(0x02FF, "2.???");

    private final int value;
    private final String label;

    Smb2Dialect(final int value, final String label) {
        this.value = value;
        this.label = label;
    }

    /** The 16-bit dialect revision as it appears on the wire. */
    public int value() {
        return value;
    }

    /** Human-readable dialect string, e.g. {@code "3.1.1"}. */
    public String label() {
        return label;
    }

    /** Whether this dialect (or a later revision) is an SMB3-family dialect. */
    public boolean isSmb3() {
        // The wildcard 0x02FF is below 0x0300, so the explicit exclusion only guards against
        // reordering of values.
        return value >= SMB_3_0.value && this != SMB_2_WILDCARD;
    }

    /** Whether this dialect understands multi-credit operations (SMB 2.1 and later). */
    public boolean supportsMultiCredit() {
        // Excludes the wildcard, whose 0x02FF would otherwise pass the 0x0210 test.
        return value >= SMB_2_1.value && this != SMB_2_WILDCARD;
    }

    /** Whether this dialect defines negotiate contexts (introduced with SMB 3.1.1). */
    public boolean supportsNegotiateContexts() {
        // Only 3.1.1 passes; the wildcard 0x02FF is below 0x0311.
        return value >= SMB_3_1_1.value;
    }

    /** Whether this dialect is at least as new as {@code other} (ordered by wire value). */
    public boolean atLeast(final Smb2Dialect other) {
        // Pure numeric comparison, so the wildcard 0x02FF ranks above SMB 2.1 and below 3.0.
        return value >= other.value;
    }

    /** Resolves a 16-bit dialect revision to the known dialect, or {@code null} if unknown. */
    public static Smb2Dialect of(final int dialectRevision) {
        // Linear scan over the few constants; SMB_1 is skipped so an 0x0100 revision returns null.
        for (final Smb2Dialect d : values())
            if (d.value == dialectRevision && d != SMB_1)
                return d;
        return null;
    }

    @Override
    public String toString() {
        return "SMB " + label;
    }
}
