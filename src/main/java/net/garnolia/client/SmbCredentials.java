package net.garnolia.client;

import java.util.Arrays;

/**
 * Credentials for authenticating to an SMB server.
 *
 * <p>Credential flavours:
 * <ul>
 *   <li>{@link Type#PASSWORD} — domain / user / password</li>
 *   <li>{@link Type#NT_HASH} — domain / user / 16-byte NT hash (pass-the-hash)</li>
 *   <li>{@link Type#ANONYMOUS} — empty user</li>
 *   <li>{@link Type#GUEST} — explicit guest user</li>
 *   <li>{@link Type#KERBEROS_PASSWORD} — Kerberos with user + password</li>
 *   <li>{@link Type#KERBEROS_SUBJECT} — Kerberos via an externally authenticated subject</li>
 * </ul>
 *
 * <p>Passwords are held as {@code char[]} so they can be cleared
 * (see {@link #clear()}).
 */
public final class SmbCredentials {

    public enum Type {
        /** Username + password. */
        PASSWORD,
        /** Username + raw NT hash (16 bytes). */
        NT_HASH,
        /** Anonymous / null session. */
        ANONYMOUS,
        /** Guest (explicit). */
        GUEST,
        /** Kerberos with username + password. */
        KERBEROS_PASSWORD,
        /** Kerberos via an externally authenticated subject. */
        KERBEROS_SUBJECT
    }

    private final Type type;
    private final String domain;
    private final String username;
    /** Caller-supplied password char[]. Null after {@link #clear()}. */
    private char[] password;
    /** Caller-supplied 16-byte NT hash (NT_HASH type only). Null after {@link #clear()}. */
    private byte[] ntHash;
    /** Optional Service Principal Name override for Kerberos. */
    private String servicePrincipalName;

    /**
     * Null domain and username become empty strings, so domain() and username() never return null;
     * password and hash are stored as given.
     */
    private SmbCredentials(Type type, String domain, String username, char[] password, byte[] ntHash) {
        this.type = type;
        this.domain = domain == null ? "" : domain;
        this.username = username == null ? "" : username;
        this.password = password;
        this.ntHash = ntHash;
    }

    /** Builds credentials from explicit domain/user/password. */
    public static SmbCredentials of(String domain, String username, char[] password) {
        // The caller's array is cloned, so clear() wipes only this copy and never the caller's
        // buffer.
        return new SmbCredentials(Type.PASSWORD, domain, username,
                password == null ? new char[0] : password.clone(), null);
    }

    /**
     * A null password becomes an empty array rather than null, so the credential still has type
     * PASSWORD.
     */
    public static SmbCredentials of(String domain, String username, String password) {
        return of(domain, username, password == null ? new char[0] : password.toCharArray());
    }

    /** Parses {@code "DOMAIN\\user"}, {@code "DOMAIN/user"} or {@code "user@domain"} into domain + username. */
    public static SmbCredentials of(String qualified, char[] password) {
        String dom = "";
        String user = qualified == null ? "" : qualified;
        // A backslash wins over a slash; only the first separator splits, e.g. "CORP\\a/b" gives
        // domain "CORP" and user "a/b".
        int bs = user.indexOf('\\');
        if (bs < 0) bs = user.indexOf('/');
        if (bs >= 0) {
            dom = user.substring(0, bs);
            user = user.substring(bs + 1);
        } else {
            int at = user.indexOf('@');
            // "@" at index 0 is not treated as a separator, so "@x" stays the whole username with
            // an empty domain.
            if (at > 0) {
                dom = user.substring(at + 1);
                user = user.substring(0, at);
            }
        }
        return of(dom, user, password);
    }

    public static SmbCredentials of(String qualified, String password) {
        return of(qualified, password == null ? new char[0] : password.toCharArray());
    }

    public static SmbCredentials ntHash(String domain, String username, byte[] hash) {
        if (hash == null || hash.length != 16) {
            throw new IllegalArgumentException("NT hash must be 16 bytes");
        }
        // Length is checked before cloning; the copy is what clear() later zeroes.
        return new SmbCredentials(Type.NT_HASH, domain, username, null, hash.clone());
    }

    public static SmbCredentials anonymous() {
        return new SmbCredentials(Type.ANONYMOUS, "", "", new char[0], null);
    }

    public static SmbCredentials guest(String username) {
        // A null name defaults to "guest"; an empty string is kept as given.
        return new SmbCredentials(Type.GUEST, "", username == null ? "guest" : username, new char[0], null);
    }

    /** Builds Kerberos credentials from username + password. */
    public static SmbCredentials kerberos(String username, char[] password) {
        return new SmbCredentials(Type.KERBEROS_PASSWORD, "", username,
                password == null ? new char[0] : password.clone(), null);
    }

    /** Builds Kerberos credentials for externally-authenticated subjects. */
    public static SmbCredentials kerberosFromSubject() {
        // Holds no password or hash, so password() returns an empty array and ntHash() returns
        // null.
        return new SmbCredentials(Type.KERBEROS_SUBJECT, "", "", null, null);
    }

    public Type type() {
        return type;
    }

    public String domain() {
        return domain;
    }

    public String username() {
        return username;
    }

    /** Returns the password, or an empty array if none is held. */
    public char[] password() {
        // Returns the held array itself, not a copy; the empty array is new on each call.
        return password == null ? new char[0] : password;
    }

    /**
     * Returns the held array or null, for NT_HASH after clear() and for every other type.
     */
    public byte[] ntHash() {
        return ntHash;
    }

    public boolean isAnonymous() {
        return type == Type.ANONYMOUS;
    }

    public boolean isKerberos() {
        return type == Type.KERBEROS_PASSWORD || type == Type.KERBEROS_SUBJECT;
    }

    /**
     * Returns the SPN override on this credential, or null if none is set.
     */
    public String servicePrincipalName() {
        return servicePrincipalName;
    }

    /**
     * Sets an explicit service principal name. Returns {@code this} for chaining.
     */
    public SmbCredentials servicePrincipalName(String spn) {
        this.servicePrincipalName = spn;
        return this;
    }

    /**
     * Zero-fills before dropping the references so the secret does not stay in the arrays; calling
     * again is harmless.
     */
    public void clear() {
        if (password != null) Arrays.fill(password, '\0');
        if (ntHash != null) Arrays.fill(ntHash, (byte) 0);
        password = null;
        ntHash = null;
    }

    @Override
    public String toString() {
        String full = domain.isEmpty() ? username : domain + "\\" + username;
        // Leaves out password and hash; with empty domain and user only the type is shown.
        return "SmbCredentials[" + type + (full.isEmpty() ? "" : " " + full) + "]";
    }
}
