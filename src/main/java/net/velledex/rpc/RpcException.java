package net.velledex.rpc;

import java.io.IOException;

/**
 * Thrown when an RPC call cannot complete normally.
 * <p>
 * Subtypes indicate the broad failure class so callers can map to
 * retry / report decisions.
 */
public class RpcException extends IOException {

    private static final long serialVersionUID = 1L;

    public RpcException(String msg) {
        super(msg);
    }

    public RpcException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /** The server rejected the call at the RPC layer (e.g. {@code MSG_DENIED}). */
    public static final class Denied extends RpcException {
        private static final long serialVersionUID = 1L;
        private final int rejectStat;
        private final int authStat;

        /**
         * authStat only reaches the wire when rejectStat is AUTH_ERROR; for RPC_MISMATCH the reply
         * carries version bounds instead.
         */
        public Denied(int rejectStat, int authStat, String msg) {
            super(msg);
            this.rejectStat = rejectStat;
            this.authStat = authStat;
        }

        public int rejectStat() {
            return rejectStat;
        }

        public int authStat() {
            return authStat;
        }

        /** {@code true} when the server returned {@code RPCSEC_GSS_CREDPROBLEM} or {@code RPCSEC_GSS_CTXPROBLEM}. */
        public boolean isContextProblem() {
            return authStat == RpcConst.RPCSEC_GSS_CREDPROBLEM
                    || authStat == RpcConst.RPCSEC_GSS_CTXPROBLEM;
        }
    }

    /** The server accepted the call but reported an application-level error. */
    public static final class Accept extends RpcException {
        private static final long serialVersionUID = 1L;
        private final int acceptStat;
        private final int lowVersion;
        private final int highVersion;

        /**
         * Leaves both version bounds at zero, which is right for every accept_stat except
         * PROG_MISMATCH.
         */
        public Accept(int acceptStat, String msg) {
            this(acceptStat, 0, 0, msg);
        }

        /**
         * The bounds are encoded into the reply only when acceptStat is PROG_MISMATCH and are
         * ignored otherwise.
         */
        public Accept(int acceptStat, int lowVersion, int highVersion, String msg) {
            super(msg);
            this.acceptStat = acceptStat;
            this.lowVersion = lowVersion;
            this.highVersion = highVersion;
        }

        public int acceptStat() {
            return acceptStat;
        }

        /** Populated for {@code PROG_MISMATCH}; zero otherwise. */
        public int lowVersion() {
            return lowVersion;
        }

        public int highVersion() {
            return highVersion;
        }
    }

    /** No reply within the configured timeout window. */
    public static final class Timeout extends RpcException {
        /**
         * Extends IOException, so a handler that catches IOException catches this too.
         */
        private static final long serialVersionUID = 1L;

        public Timeout(String msg) {
            super(msg);
        }
    }
}
