package com.lanmetia.nq.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A security descriptor: owner and group SIDs and the discretionary ACL.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class SecurityDescriptor {
	private final Sid ownerSid;
	private final Sid groupSid;
	private final Dacl dacl;

	public SecurityDescriptor(Sid ownerSid, Sid groupSid, Dacl dacl) {
		this.ownerSid = ownerSid;
		this.groupSid = groupSid;
		this.dacl = dacl;
	}

	public Sid getOwnerSid() {
		return ownerSid;
	}

	public Sid getGroupSid() {
		return groupSid;
	}

	public Dacl getDacl() {
		return dacl;
	}

	/** The discretionary ACL: its entries in order. */
	public static class Dacl {
		/**
		 * getAces returns this list itself, so entries are added and changed in place.
		 */
		private final List<Ace> aces = new ArrayList<>();

		public List<Ace> getAces() {
			return aces;
		}
	}

	/** An access control entry: the SID it applies to. */
	public static class Ace {
		private Sid sid;

		public Ace(Sid sid) {
			this.sid = sid;
		}

		public Sid getSid() {
			return sid;
		}

		/**
		 * The SID of an entry can be replaced after construction, unlike the owner and group of
		 * the descriptor.
		 */
		public void setSid(Sid sid) {
			this.sid = sid;
		}
	}
}
