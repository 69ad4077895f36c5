package net.velledex.proto;

import java.util.Arrays;

/**
 * Validation and handling of object names (component4, the {@code name} half of a
 * {@code pathname4}).
 * <p>
 * A component may not be empty, may not contain a {@code '/'} or a NUL, and is capped
 * at {@link #MAX_COMPONENT_LENGTH}. {@code "."} and {@code ".."} are resolved by the
 * <em>client</em> and must never appear on the wire.
 * </p>
 * <p>
 * There is no character allowlist and no Unicode normalisation; names are checked
 * as given.
 * </p>
 */
public final class Nfs4Name {

	/** The limit on a single component. */
	public static final int MAX_COMPONENT_LENGTH = 255;

	private Nfs4Name() {}

	/**
	 * Checks one component.
	 *
	 * @return {@code null} if the name is acceptable, otherwise why it is not.
	 */
	public static String validate(String name) {
		if (name == null) {
			return "name is null";
		}
		if (name.isEmpty()) {
			return "name is empty";
		}
		// Checked before the length and character scan, so these two names get the specific
		// message rather than passing as ordinary short names.
		if (name.equals(".") || name.equals("..")) {
			return "'" + name + "' is resolved by the client and must not appear on the wire";
		}
		// Counts UTF-16 chars, not bytes, so a name of 255 chars can take more than 255 bytes once
		// encoded as UTF-8.
		if (name.length() > MAX_COMPONENT_LENGTH) {
			return "name is " + name.length() + " characters, the limit is "
					+ MAX_COMPONENT_LENGTH;
		}
		// Stops at the first '/' or NUL, so only the first offending character is reported.
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '/') {
				return "name contains a path separator";
			}
			if (c == 0) {
				return "name contains a NUL";
			}
		}
		return null;
	}

	/** @return {@code true} if {@link #validate} would return {@code null}. */
	public static boolean isValid(String name) {
		return validate(name) == null;
	}

	/**
	 * Splits a path on {@code '/'} into its components, dropping empty ones so a leading
	 * or doubled slash does not produce a component.
	 * <p>
	 * This is for callers who hold a path <em>string</em>. It cannot express a name
	 * containing a {@code '/'} or an empty name.
	 * </p>
	 * <p>
	 * Every component is checked with {@link #validate}, so a path cannot smuggle in
	 * {@code "."} or {@code ".."}.
	 * </p>
	 *
	 * @throws IllegalArgumentException if a component is invalid.
	 */
	public static String[] split(String path) {
		// Null, empty and "/" all mean the root and give an empty array, which parentOf and
		// baseNameOf turn into "".
		if (path == null || path.isEmpty() || path.equals("/")) {
			return new String[0];
		}
		// String.split drops trailing empty strings but keeps leading and inner ones, which the
		// two loops below skip.
		String[] raw = path.split("/");
		// First pass only counts, so the result array is sized exactly and needs no copy.
		int n = 0;
		for (String s : raw) {
			if (!s.isEmpty()) {
				n++;
			}
		}
		String[] out = new String[n];
		int at = 0;
		for (String s : raw) {
			if (s.isEmpty()) {
				continue;
			}
			// One bad component rejects the whole path; nothing is returned partially.
			String bad = validate(s);
			if (bad != null) {
				throw new IllegalArgumentException("invalid path '" + path + "': " + bad);
			}
			out[at++] = s;
		}
		return out;
	}

	/**
	 * Joins components into a path string for display or logging. Unambiguous only when
	 * no component contains a {@code '/'}.
	 */
	public static String join(String... components) {
		return String.join("/", components);
	}

	/**
	 * The parent of the named path, for callers who already hold a string. {@code ""} for
	 * a top-level name.
	 */
	public static String parentOf(String path) {
		String[] parts = split(path);
		if (parts.length <= 1) {
			return "";
		}
		// Rejoined without a leading slash, so "/a/b/c" gives "a/b", not "/a/b".
		return String.join("/", java.util.Arrays.copyOf(parts, parts.length - 1));
	}

	/**
	 * The last component of a path string ({@code ""} for the root).
	 */
	public static String baseNameOf(String path) {
		String[] parts = split(path);
		return parts.length == 0 ? "" : parts[parts.length - 1];
	}
}
