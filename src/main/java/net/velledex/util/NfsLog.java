package net.velledex.util;

import java.util.Locale;
import java.util.function.BiConsumer;

/**
 * Diagnostic logging for the library — disabled by default.
 *
 * <p>A tiny facade: one global {@link Level} below which messages are dropped before any
 * formatting happens, and a pluggable {@link #setSink(BiConsumer) sink} through which an
 * application routes the messages to its own logging infrastructure.
 *
 * <pre>{@code
 * NfsLog.setSink((level, msg) -> myLogger.log(level, msg));
 * NfsLog.setLevel(NfsLog.Level.DEBUG);
 *
 * // driven by a system property:  java -Dnfs4.log=debug ...
 * NfsLog.configureFromProperty("nfs4.log");
 *
 * // to standard error:
 * NfsLog.toStderr(NfsLog.Level.DEBUG);
 * }</pre>
 *
 * <p>Messages are printf-style: the varargs are formatted only when the level is enabled.
 * {@link #setSink(BiConsumer)} takes the level and the formatted message only; a sink that also
 * wants the caller's class name is set with {@link #setSourceSink(Sink)}, and
 * {@link #sideOf(String)} maps that name to a {@link Side}.
 */
public final class NfsLog {

    /** Severity, lowest first; {@link #OFF} disables logging. */
    public enum Level { TRACE, DEBUG, INFO, WARN, ERROR, OFF }

    /** The side of a session a message belongs to. */
    public enum Side { CLIENT, SERVER }

    /**
     * A sink that also sees the caller's fully-qualified class name; {@link #sideOf(String)}
     * interprets the name for the client/server case.
     */
    public interface Sink {
        void accept(Level level, String source, String message);
    }

    /** Discards everything. */
    private static final Sink SILENT = (l, s, m) -> { };

    /**
     * Volatile so a change of level or sink made on one thread is seen by all logging threads
     * without locking.
     */
    private static volatile Level level = Level.OFF;
    private static volatile Sink sink = SILENT;
    /**
     * Only when a source-aware sink is set is the stack walked; a plain sink receives an empty
     * source name.
     */
    private static volatile boolean sourceWanted = false;

    private NfsLog() { }

    // ---- configuration ---------------------------------------------------------------------------

    /** Set the minimum level logged; {@link Level#OFF} (the default) silences the library. */
    public static void setLevel(Level newLevel) { level = newLevel == null ? Level.OFF : newLevel; }

    public static Level level() { return level; }

    /**
     * Parse a level name, case-insensitively: {@code TRACE}, {@code DEBUG}, {@code INFO},
     * {@code WARN}/{@code WARNING}, {@code ERROR}, {@code OFF}/{@code FALSE}/{@code NO}/{@code NONE},
     * and {@code ON}/{@code TRUE}/{@code YES} as aliases of {@code DEBUG}. Returns {@code dflt} on
     * null, blank or unrecognised input.
     */
    public static Level parseLevel(String name, Level dflt) {
        if (name == null) return dflt;
        String t = name.trim();
        if (t.isEmpty()) return dflt;
        return switch (t.toUpperCase(Locale.ROOT)) {
            case "TRACE" -> Level.TRACE;
            case "DEBUG", "ON", "TRUE", "YES" -> Level.DEBUG;
            case "INFO" -> Level.INFO;
            case "WARN", "WARNING" -> Level.WARN;
            case "ERROR" -> Level.ERROR;
            case "OFF", "FALSE", "NO", "NONE" -> Level.OFF;
            default -> dflt;
        };
    }

    /**
     * Route messages to the given consumer (level, formatted message); {@code null} silences output
     * without changing the level. The caller's class is neither captured nor passed on.
     */
    public static void setSink(BiConsumer<Level, String> newSink) {
        sourceWanted = false;
        // The consumer is adapted to a Sink that drops the source argument; a null consumer
        // becomes the silent sink.
        sink = newSink == null ? SILENT : (l, s, m) -> newSink.accept(l, m);
    }

    /** Route messages to a sink that also receives the caller's fully-qualified class name. */
    public static void setSourceSink(Sink newSink) {
        sourceWanted = newSink != null;
        sink = newSink == null ? SILENT : newSink;
    }

    /**
     * Which side of a session the fully-qualified class name {@code source} belongs to:
     * {@link Side#SERVER} for classes in the {@code net.velledex.server} packages and any class whose
     * simple name contains {@code "Server"}, otherwise {@link Side#CLIENT}. {@code null} maps to
     * {@link Side#CLIENT}.
     */
    public static Side sideOf(String source) {
        if (source == null) return Side.CLIENT;
        // Any class under net.velledex.server counts as server side whatever its simple name.
        if (source.startsWith("net.velledex.server.")) return Side.SERVER;
        int lastDot = source.lastIndexOf('.');
        // A name with no dot is taken whole as the simple name.
        String simple = lastDot < 0 ? source : source.substring(lastDot + 1);
        return simple.contains("Server") ? Side.SERVER : Side.CLIENT;
    }

    // ---- emission --------------------------------------------------------------------------------

    /** Whether messages at {@code l} would be emitted — guard for genuinely expensive arguments. */
    public static boolean isEnabled(Level l) { return l.ordinal() >= level.ordinal(); }

    /** Emit {@code format} (printf-style with {@code args}) at level {@code l}, if enabled. */
    public static void log(Level l, String format, Object... args) {
        if (!isEnabled(l)) return;
        String message;
        try {
            // Without arguments the format is used verbatim, so a stray percent sign in a plain
            // message cannot throw.
            message = args.length == 0 ? format : String.format(format, args);
        } catch (RuntimeException e) {
            // A bad format still logs the raw format with the error rather than losing the
            // message.
            message = format + " [log format error: " + e + "]";
        }
        try {
            // A sink that throws is swallowed so logging can never interrupt the caller.
            sink.accept(l, sourceWanted ? callerClass() : "", message);
        } catch (RuntimeException ignored) {
            // a faulty sink must never crash the protocol
        }
    }

    public static void trace(String format, Object... args) { log(Level.TRACE, format, args); }

    public static void debug(String format, Object... args) { log(Level.DEBUG, format, args); }

    public static void info(String format, Object... args) { log(Level.INFO, format, args); }

    public static void warn(String format, Object... args) { log(Level.WARN, format, args); }

    public static void error(String format, Object... args) { log(Level.ERROR, format, args); }

    /** Emit an error with the throwable chain and up to eight stack frames of each appended. */
    public static void error(Throwable t, String format, Object... args) {
        if (!isEnabled(Level.ERROR)) return;
        StringBuilder sb = new StringBuilder();
        // The caller's message is formatted here without a guard; log() then receives the result
        // as the single %s argument, so percent signs in it are not reinterpreted.
        sb.append(args.length == 0 ? format : String.format(format, args));
        for (Throwable c = t; c != null; c = c.getCause()) {
            sb.append("\n  caused by ").append(c);
            StackTraceElement[] st = c.getStackTrace();
            for (int i = 0; i < Math.min(8, st.length); i++) sb.append("\n    at ").append(st[i]);
            // Stops when an exception is its own cause, which would otherwise loop forever.
            if (c.getCause() == c) break;
        }
        log(Level.ERROR, "%s", sb.toString());
    }

    /** The fully-qualified name of the first caller outside this class. */
    private static String callerClass() {
        try {
            return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                    .walk(frames -> frames.map(f -> f.getDeclaringClass().getName())
                            .filter(n -> !n.equals(NfsLog.class.getName()))
                            .findFirst().orElse(""));
        } catch (RuntimeException e) {
            return "";
        }
    }

    // ---- convenience bootstraps ------------------------------------------------------------------

    /** Log to standard error at {@code l}. */
    public static void toStderr(Level l) {
        setLevel(l);
        setSink((lvl, m) -> System.err.println("[nfs4 " + lvl + "] " + m));
    }

    /** Log to standard out at {@code l}. */
    public static void toStdout(Level l) {
        setLevel(l);
        setSink((lvl, m) -> System.out.println("[nfs4 " + lvl + "] " + m));
    }

    /**
     * Reads the level from the given system property ({@code -Dnfs4.log=DEBUG}) and, if it is not
     * {@link Level#OFF}, starts logging to stdout. Returns the level parsed ({@link Level#OFF} when
     * the property is absent or unrecognised).
     */
    public static Level configureFromProperty(String propertyName) {
        Level l = parseLevel(System.getProperty(propertyName), Level.OFF);
        // An absent or unrecognised property leaves logging untouched rather than switching it
        // off.
        if (l != Level.OFF) toStdout(l);
        return l;
    }
}
