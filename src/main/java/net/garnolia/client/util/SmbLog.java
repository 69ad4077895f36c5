package net.garnolia.client.util;

/**
 * The library's log, written to stderr as {@code LEVEL Class: message}. Warnings and errors are
 * always written; debug and trace lines (trace carries PDU hex dumps) only with
 * {@code -Dsmb3.trace=true}.
 *
 * <p>Messages use {@code {0}}, {@code {1}}, ... placeholders; each argument is put in as
 * {@link String#valueOf(Object)}, so numbers such as ports print without grouping.
 */
public final class SmbLog {

    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final boolean TRACE = Boolean.getBoolean("smb3.trace");

    private final String name;

    private SmbLog(String name) {
        this.name = name;
    }

    public static SmbLog of(Class<?> type) {
        return new SmbLog(type.getSimpleName());
    }

    /** True when {@code -Dsmb3.trace=true} was given. */
    public static boolean traceEnabled() {
        return TRACE;
    }

    public void trace(String format, Object... args) {
        if (TRACE) {
            write("TRACE", format(format, args), null);
        }
    }

    public void debug(String format, Object... args) {
        if (TRACE) {
            write("DEBUG", format(format, args), null);
        }
    }

    public void warn(String format, Object... args) {
        write("WARN", format(format, args), null);
    }

    public void warn(String message, Throwable cause) {
        write("WARN", message, cause);
    }

    public void error(String message, Throwable cause) {
        write("ERROR", message, cause);
    }

    private void write(String level, String message, Throwable cause) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ").append(message);
        if (cause != null) {
            sb.append(": ").append(cause);
        }
        System.err.println(sb);
        // Stack traces appear only in trace mode; otherwise the cause shows as its toString() on
        // the same line.
        if (cause != null && TRACE) {
            cause.printStackTrace(System.err);
        }
    }

    /** Replaces each {@code {n}} with {@code String.valueOf(args[n])}; other text is kept as it is. */
    static String format(String format, Object... args) {
        // With no arguments the text comes back untouched, so braces in it are never interpreted.
        if (args == null || args.length == 0) {
            return format;
        }
        StringBuilder sb = new StringBuilder(format.length() + 32);
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            int close = c == '{' ? format.indexOf('}', i) : -1;
            // At least one character must lie between the braces, so "{}" is copied as literal
            // text.
            if (close > i + 1) {
                String index = format.substring(i + 1, close);
                // Only up to three digits naming an existing argument are replaced; "{5}" with two
                // arguments, or "{x}", stays literal.
                if (index.length() <= 3 && index.chars().allMatch(Character::isDigit) && Integer.parseInt(index) < args.length) {
                    sb.append(String.valueOf(args[Integer.parseInt(index)]));
                    i = close + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
