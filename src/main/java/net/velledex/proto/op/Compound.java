package net.velledex.proto.op;

import java.util.ArrayList;
import java.util.List;

import net.velledex.proto.Nfs4Const;
import net.velledex.proto.Nfs4Errors;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The COMPOUND envelope. A compound is an ordered list of operations sharing
 * {@linkplain Args#tag a tag} for diagnostics; the server executes them in order
 * and stops at the first failure, returning the results of everything up to and
 * including the failing operation.
 *
 * <p>{@link Args#of} builds a compound for minor version 1.
 */
public final class Compound {

    private Compound() {}

    /**
     * COMPOUND4args: tag, minor version and the operation list.
     */
    public record Args(String tag, int minorVersion, List<NfsOpArg> operations) {
        public Args {
            // The list is copied and made unmodifiable, so the caller can keep changing its own
            // list without touching an encoded compound; a null list or a null element throws
            // here.
            operations = List.copyOf(operations);
        }

        public static Args of(String tag, List<NfsOpArg> operations) {
            // Minor version is fixed at 1; a compound for another minor version has to use the
            // canonical constructor.
            return new Args(tag, 1, operations);
        }

        public void encode(Xdr x) {
            // A null tag is written as an empty string so that the wire always carries a string.
            x.putString(tag == null ? "" : tag);
            x.putInt(minorVersion);
            x.putInt(operations.size());
            for (NfsOpArg op : operations) {
                NfsOps.encode(op, x);
            }
        }

        public static Args decode(Xdr x) throws XdrException {
            // The tag is capped at 1024 bytes so that a peer cannot force a large string
            // allocation.
            String tag = x.getString(1024);
            int minor = x.getInt();
            int n = x.getInt();
            // The count is peer-controlled and otherwise sizes an allocation.
            if (n < 0 || n > 4096) {
                throw new XdrException("COMPOUND declares " + Integer.toUnsignedString(n)
                        + " operations; the limit is 4096");
            }
            // The initial capacity is capped at 64 so that a declared count of 4096 with a short
            // body does not preallocate the full array.
            List<NfsOpArg> ops = new ArrayList<>(Math.min(n, 64));
            for (int i = 0; i < n; i++) {
                NfsOpArg op = NfsOps.decodeArg(x);
                ops.add(op);
                // An unknown operation is terminal: its arguments were not consumed,
                // so nothing after it is safe to read as an operation. The Illegal op
                // is the final element.
                if (op instanceof NfsOpArg.Illegal) {
                    break;
                }
            }
            // When the loop stopped at Illegal, the list is shorter than n, and the remaining
            // bytes in x are left unread.
            return new Args(tag, minor, ops);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("COMPOUND(").append(tag).append(")[");
            for (int i = 0; i < operations.size(); i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(Nfs4Const.opName(operations.get(i).opcode()));
            }
            return sb.append(']').toString();
        }
    }

    /**
     * COMPOUND4res. Carries the result of every operation executed, in order, up to
     * and including the failing one. The successful prefix is kept when
     * {@code status} is non-zero.
     */
    public record Res(int status, String tag, List<NfsOpRes> results) {
        public Res {
            // The results are copied for the same reason as the operation list in Args.
            results = List.copyOf(results);
        }

        /**
         * This builds a reply with no results, for a compound that failed before any operation
         * ran.
         */
        public static Res failed(int status, String tag) {
            return new Res(status, tag, List.of());
        }

        public void encode(Xdr x) {
            x.putInt(status);
            x.putString(tag == null ? "" : tag);
            x.putInt(results.size());
            for (NfsOpRes r : results) {
                NfsOps.encode(r, x);
            }
        }

        /**
         * The results are decoded strictly in the declared count; unlike Args.decode, there is no
         * early stop, so every result must be decodable.
         */
        public static Res decode(Xdr x) throws XdrException {
            int status = x.getInt();
            String tag = x.getString(1024);
            int n = x.getInt();
            // See Args.decode: bounded on the peer-supplied count.
            if (n < 0 || n > 4096) {
                throw new XdrException("COMPOUND reply declares " + Integer.toUnsignedString(n)
                        + " results; the limit is 4096");
            }
            List<NfsOpRes> out = new ArrayList<>(Math.min(n, 64));
            for (int i = 0; i < n; i++) {
                out.add(NfsOps.decodeRes(x));
            }
            return new Res(status, tag, out);
        }

        public boolean isOk() {
            return status == 0;
        }

        /** The result of the operation at {@code index}, or null when it never ran. */
        public NfsOpRes at(int index) {
            // An out-of-range index, including a negative one, yields null instead of throwing,
            // because a failed compound returns fewer results than it had operations.
            return index >= 0 && index < results.size() ? results.get(index) : null;
        }

        /** First result for {@code opcode}, or null when there is none. */
        public NfsOpRes first(int opcode) {
            for (NfsOpRes r : results) {
                if (r.opcode() == opcode) {
                    return r;
                }
            }
            return null;
        }

        /** Last result for {@code opcode}, or null when there is none. */
        public NfsOpRes last(int opcode) {
            NfsOpRes found = null;
            for (NfsOpRes r : results) {
                if (r.opcode() == opcode) {
                    found = r;
                }
            }
            return found;
        }

        /**
         * The last result when the compound did not complete successfully. A failing
         * compound stops at its first failure, so that last result is the one that
         * failed; null when the compound succeeded, returned no results, or its last
         * result is itself successful.
         */
        public NfsOpRes failedOp() {
            // A non-zero status with an empty result list, as built by failed, also gives null.
            if (isOk() || results.isEmpty()) {
                return null;
            }
            NfsOpRes last = results.get(results.size() - 1);
            // A failed status whose last result reports success yields null, not that result.
            return last.isOk() ? null : last;
        }

        @Override
        public String toString() {
            NfsOpRes failed = failedOp();
            if (failed != null) {
                return "COMPOUND(" + tag + ") -> " + Nfs4Errors.name(status)
                        + " at " + Nfs4Const.opName(failed.opcode())
                        + " (" + results.size() + " of the operations ran)";
            }
            return "COMPOUND(" + tag + ") -> " + Nfs4Errors.name(status)
                    + " " + results.size() + " results";
        }
    }
}
