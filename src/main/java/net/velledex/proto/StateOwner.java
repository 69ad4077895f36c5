package net.velledex.proto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * {@code state_owner4}: the owner of a set of state.
 *
 * @param clientId the client that holds the state.
 * @param owner opaque owner name, at most 1024 bytes.
 */
public record StateOwner(
		long clientId,
		byte[] owner)
{
	public StateOwner {
		if (owner == null) {
			throw new IllegalArgumentException("owner == null");
		}
		// Checked in the constructor, so of() throws too when a name's UTF-8 form exceeds 1024
		// bytes, even if it has fewer chars.
		if (owner.length > 1024) {
			throw new IllegalArgumentException("state owner is " + owner.length
					+ " bytes, RFC 5661 caps it at 1024");
		}
		// Defensive copy; equals and hashCode depend on these bytes staying fixed.
		owner = owner.clone();
	}

	/**
	 * A text owner, encoded as UTF-8.
	 *
	 * @param clientId the client that holds the state.
	 * @param name the owner name.
	 * @return the owner.
	 */
	public static StateOwner of(long clientId, String name) {
		return new StateOwner(clientId, name.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns an independent copy of the owner. */
	public byte[] owner() {
		return owner.clone();
	}

	public void encode(Xdr x) {
		x.putLong(clientId);
		x.putBytes(owner);
	}

	public static StateOwner decode(Xdr x) throws XdrException {
		long clientId = x.getLong();
		// Variable-length opaque, so encode writes a length word first, unlike the fixed stateid
		// and verifier fields.
		byte[] owner = x.getBytes(1024);
		return new StateOwner(clientId, owner);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StateOwner s
				&& s.clientId == clientId
				&& Arrays.equals(owner, s.owner);
	}

	@Override
	public int hashCode() {
		// Same fields as equals, so equal owners always hash alike.
		return Long.hashCode(clientId) * 31 + Arrays.hashCode(owner);
	}

	@Override
	public String toString() {
		return "state_owner4[clientid=" + Long.toHexString(clientId)
				+ " owner=" + Hex.brief(owner, 16) + "]";
	}
}
