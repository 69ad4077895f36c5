package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * {@code settime4}: how a time attribute is to be set. Both XDR arms are modelled.
 *
 * @param how 1 to set to the client's time, 0 to set to the server's clock.
 * @param time present exactly when {@code how} is 1.
 */
public record SetTime(int how, NfsTime time)
{
	/** Set to the given client time. */
	public static SetTime toClientTime(NfsTime t) {
		return new SetTime(1, t);
	}

	/** Set to whatever the server's clock says. */
	public static SetTime toServerTime() {
		return new SetTime(0, null);
	}

	/** @return {@code true} if a time is carried. */
	public boolean hasTime() {
		return how == 1;
	}

	public void encode(Xdr x) {
		x.putInt(how);
		if (how == 1) {
			// Guards against a record built directly with how 1 and no time, which the constructor
			// does not stop.
			if (time == null) {
				throw new IllegalStateException("SET_TO_CLIENT_TIME4 with no time");
			}
			time.encode(x);
		}
	}

	/**
	 * @throws XdrException if {@code time_how4} has any value but the two defined
	 *         arms.
	 */
	public static SetTime decode(Xdr x) throws XdrException {
		int how = x.getInt();
		// Any how other than 0 or 1 is never built here, but the constructor accepts one, and
		// encode then writes only the int.
		if (how == 1) {
			return new SetTime(how, NfsTime.decode(x));
		}
		if (how == 0) {
			return new SetTime(how, null);
		}
		// An unknown arm has an unknown length, so nothing after it can be parsed.
		throw new XdrException("settime4 has time_how4 " + how
				+ ", which is not one of the two defined values; "
				+ "the attribute stream cannot be parsed past this point");
	}

	@Override
	public String toString() {
		return hasTime() ? "settime4[client " + time + "]" : "settime4[server clock]";
	}
}
