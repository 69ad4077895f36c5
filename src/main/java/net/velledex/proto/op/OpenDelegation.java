/*
 * Models the delegation union in an OPEN result. Type 0 has no body. Types 1 and 2 carry a
 * stateid, a recall flag and an ACE, and type 2 also carries a space limit. Type 3 carries a
 * reason word, followed by a flag only for two reasons. encode and decode mirror each other arm by
 * arm, and unused fields hold zero, false or null; isGranted is true only for types 1 and 2.
 */
package net.velledex.proto.op;

import net.velledex.proto.NfsAce;
import net.velledex.proto.Stateid;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The delegation payload of an {@code OPEN} result.
 */
public record OpenDelegation(
        int type,
        Stateid stateid,
        boolean recall,
        NfsAce permissions,
        int spaceLimitBy,
        long spaceLimitValue,
        int whyNone,
        boolean whyNoneFlag
) {

    public static final int NFS_LIMIT_SIZE = 1;
    public static final int NFS_LIMIT_BLOCKS = 2;

    /** Reasons for granting no delegation. */
    public static final int WND4_NOT_WANTED = 0;
    public static final int WND4_CONTENTION = 1;
    public static final int WND4_RESOURCE = 2;
    public static final int WND4_NOT_SUPP_FTYPE = 3;
    public static final int WND4_WRITE_DELEG_NOT_SUPP_FTYPE = 4;
    public static final int WND4_NOT_SUPP_UPGRADE = 5;
    public static final int WND4_NOT_SUPP_DOWNGRADE = 6;
    public static final int WND4_CANCELLED = 7;
    public static final int WND4_IS_DIR = 8;

    /**
     * A shared type-0 instance, which decode returns instead of allocating.
     */
    public static final OpenDelegation NONE =
            new OpenDelegation(0, null, false, null, 0, 0, 0, false);

    /** Delegation not offered. */
    public static OpenDelegation noneBecause(int why) {
        return new OpenDelegation(3, null, false, null, 0, 0, why, false);
    }

    public boolean isGranted() {
        return type == 1 || type == 2;
    }

    public void encode(Xdr x) {
        x.putInt(type);
        switch (type) {
            case 0 -> { /* void */ }
            case 1 -> {
                stateid.encode(x);
                x.putBool(recall);
                permissions.encode(x);
            }
            case 2 -> {
                stateid.encode(x);
                x.putBool(recall);
                x.putInt(spaceLimitBy);
                if (spaceLimitBy == NFS_LIMIT_SIZE) {
                    x.putLong(spaceLimitValue);
                } else {   // modified_limit4: numblocks, bytes_per_block
                    // The high 32 bits go out first and the low 32 bits second; for example,
                    // spaceLimitValue 0x0000000A00001000 writes 10 and then 4096.
                    x.putInt((int) (spaceLimitValue >>> 32));
                    x.putInt((int) spaceLimitValue);
                }
                permissions.encode(x);
            }
            case 3 -> {
                x.putInt(whyNone);
                // Only reasons 1 and 2 are followed by the boolean, and every other reason ends
                // the arm after the reason word.
                if (whyNone == WND4_CONTENTION || whyNone == WND4_RESOURCE) {
                    x.putBool(whyNoneFlag);
                }
            }
            default -> throw new IllegalStateException("unknown open_delegation_type4 " + type);
        }
    }

    public static OpenDelegation decode(Xdr x) throws XdrException {
        int type = x.getInt();
        switch (type) {
            // Returns the shared NONE, so type-0 results from decode are the same object.
            case 0 -> { return NONE; }
            case 1 -> {
                Stateid s = Stateid.decode(x);
                boolean recall = x.getBool();
                NfsAce ace = NfsAce.decode(x);
                return new OpenDelegation(type, s, recall, ace, 0, 0, 0, false);
            }
            case 2 -> {
                Stateid s = Stateid.decode(x);
                boolean recall = x.getBool();
                int limitBy = x.getInt();
                // Rebuilds the packed form: the first unsigned word is shifted into the high half
                // and OR'd with the second, so 10 and 4096 give 0x0000000A00001000 again.
                long limit = (limitBy == NFS_LIMIT_SIZE)
                        ? x.getLong()
                        : (x.getUnsigned() << 32) | x.getUnsigned();
                NfsAce ace = NfsAce.decode(x);
                return new OpenDelegation(type, s, recall, ace, limitBy, limit, 0, false);
            }
            case 3 -> {
                int why = x.getInt();
                // Because && short-circuits, the boolean is read only for reasons 1 and 2; for any
                // other reason nothing more is consumed and the flag is false.
                boolean flag = (why == WND4_CONTENTION || why == WND4_RESOURCE) && x.getBool();
                return new OpenDelegation(type, null, false, null, 0, 0, why, flag);
            }
            default -> throw new XdrException("unknown open_delegation_type4 " + type);
        }
    }

    @Override public String toString() {
        return switch (type) {
            case 0 -> "delegation[none]";
            case 1 -> "delegation[read " + stateid + "]";
            case 2 -> "delegation[write " + stateid + "]";
            case 3 -> "delegation[none why=" + whyNone + "]";
            default -> "delegation[type=" + type + "]";
        };
    }
}
