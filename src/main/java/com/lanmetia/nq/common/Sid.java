package com.lanmetia.nq.common;

import com.lanmetia.nq.client.File;
import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.client.User;
import com.lanmetia.nq.client.rpc.Handle;
import com.lanmetia.nq.client.rpc.Lsar;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Representation of the SAMR SID. Within SAMR, SIDs are used to reference an
 * account or other object in the SAM Database and are treated as a QUADWORD
 * alignment structure.
 *
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class Sid implements SmbSerializable, Serializable {
	private static final long serialVersionUID = 70193785619932548L;
	public static final Sid localGroup = new Sid();
	
	private static final Map <String, Sid> WELL_KNOWN_SIDS = new HashMap <String, Sid> ();
	
	private static final String DASH = "-";
	private static final String ERROR = ", error: ";

	// Names of SIDs
	private static final String NT_AUTHORITY = "NT AUTHORITY";
	private static final String BUILTIN = "BUILTIN";
	public static final String NULL_SID = "S-0-0";
	public static final String NONE = "None";
	public static final String EVERYONE = "Everyone";
	public static final String EVERYONE_SID = "S-1-1-0";
	public static final String SYSTEM = "SYSTEM";
	public static final String SYSTEM_SID = "S-1-5-18";
	public static final String THIS_ORGANIZATION = "This Organization";
	public static final String THIS_ORGANIZATION_SID = "S-1-5-15";
	public static final String AUTHENTICATED_USERS = "Authenticated Users";
	public static final String AUTHENTICATED_USERS_SID = "S-1-5-11";
	public static final String GUESTS = "Guests";
	public static final String GUESTS_SID = "S-1-5-32-546";
	public static final String BACKUP_OPERATORS = "Backup Operators";
	public static final String BACKUP_OPERATORS_SID = "S-1-5-32-551";

	public static final int NOT_DEFINED = -1;
	public static final String NOT_DEFINED_STRING = "Not Defined";

	// Fields of SID.
	private int revision = 0;
	private int auth = 0;
	private int[] subs = null;
	private long ttl = 0L;

	/**
	 * Revision is fixed at 1 and the given string is stored as the cached value, so getSidValue
	 * does not rebuild it.
	 */
	private Sid(int aauth, int[] asubs, String asidValue, String asidName, String adomain) {
		setRevision(1);
		setAuth(aauth);
		setSubs(asubs);
		this.sidValue = asidValue;
		setSidName(asidName);
		setDomain(adomain);
		setType(TYPE_WELL_KNOWN_GROUP);
	}

	private Sid(int aauth, int[] asubs, String asidValue, String asidName, String adomain, int atype) {
		setRevision(1);
		setAuth(aauth);
		setSubs(asubs);
		this.sidValue = asidValue;
		setSidName(asidName);
		setDomain(adomain);
		setType(atype);
	}

	/**
	 * Only revision, auth and subs take part in hashing and equality; name, domain, type, ttl and
	 * the cached string are ignored, so a looked-up Sid equals its bare numeric counterpart.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + Arrays.hashCode(getSubs());
		result = (prime * result) + getAuth();
		result = (prime * result) + getRevision();
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Sid other = (Sid) obj;
		return (getAuth() == other.getAuth()) && (getRevision() == other.getRevision())
				&& Arrays.equals(getSubs(), other.getSubs());
	}

	
	
	private String sidName = NOT_DEFINED_STRING;
	private int type = NOT_DEFINED;
	private String domain = NOT_DEFINED_STRING;
	private String sidValue = null;

	public static final int TYPE_NONE = 0;
	public static final int TYPE_USER = 1;
	public static final int TYPE_GROUP = 2;
	public static final int TYPE_DOMAIN = 3;
	public static final int TYPE_ALIAS = 4;
	public static final int TYPE_WELL_KNOWN_GROUP = 5;
	public static final int TYPE_DELETED_ACCOUNT = 6;
	public static final int TYPE_INVALID = 7;
	public static final int TYPE_UNKNOWN = 8;
	public static final int TYPE_COMPUTER = 9;
	public static final int TYPELABEL = 10;
	private static final String[] TYPES_STRINGS = { NONE, "User", "Group", "Domain", "Alias", "Well known group",
			"Deleted account", "Invalid", "Unknown", "Computer", "Label" };

	static {
		localGroup.setRevision(1);
		localGroup.setAuth(5);
		// localGroup stands for S-1-5-32 and is set up here rather than through a constructor.
		localGroup.setSubs(new int[] { 32 });
		
		// Well-known SIDs are keyed by their string form, so lookups must use the exact text, e.g.
		// "S-1-5-18".
		WELL_KNOWN_SIDS.put(EVERYONE_SID, new Sid(1, new int[] { 0 }, EVERYONE_SID, EVERYONE, NONE));
		WELL_KNOWN_SIDS.put(SYSTEM_SID, new Sid(5, new int[] { 18 }, SYSTEM_SID, SYSTEM, NT_AUTHORITY));
		WELL_KNOWN_SIDS.put(THIS_ORGANIZATION_SID, new Sid(5, new int[] { 15 }, THIS_ORGANIZATION_SID,
				THIS_ORGANIZATION, NT_AUTHORITY));
		WELL_KNOWN_SIDS.put(AUTHENTICATED_USERS_SID, new Sid(5, new int[] { 11 }, AUTHENTICATED_USERS_SID,
				AUTHENTICATED_USERS, NT_AUTHORITY));
		WELL_KNOWN_SIDS.put(GUESTS_SID, new Sid(5, new int[] { 32, 546 }, GUESTS_SID, GUESTS, NT_AUTHORITY));
		WELL_KNOWN_SIDS.put(BACKUP_OPERATORS_SID, new Sid(5, new int[] { 32, 551 }, BACKUP_OPERATORS_SID,
				BACKUP_OPERATORS, BUILTIN, Sid.TYPE_ALIAS));
	}

	/**
	 * Default constructor.
	 */
	public Sid() {
	}

	/**
	 * Constructor
	 *
	 * @param sidValue
	 *            the SID value
	 * @throws NqException
	 */
	public Sid(String sidValue) throws NqException {
		TraceLog.get().enter("sidValue = ", sidValue, 200);
		if (null == sidValue) {
			throw new NqException("SID value can't be null", -20);
		}

		// An empty string throws StringIndexOutOfBoundsException here rather than NqException.
		if (sidValue.charAt(0) != 'S') {
			throw new NqException("SID value must start with \"S\"", -20);
		}

		String[] sidComponents = sidValue.split(DASH);
		// At least "S-revision-authority" is needed; with exactly three parts subs stays null.
		if (sidComponents.length < 3) {
			throw new NqException("SID value must contain at least 2 \"" + DASH + "\"",
					-20);
		}

		try {
			setRevision(Integer.parseInt(sidComponents[1]));
		} catch (NumberFormatException nfe) {
			throw new NqException("SID's revision level must be a number; " + nfe.getMessage(), nfe.getStackTrace(),
					-20);
		}

		try {
			setAuth(Integer.parseInt(sidComponents[2]));
		} catch (NumberFormatException nfe) {
			throw new NqException("SID's identifier-authority must be a number; " + nfe.getMessage(), nfe.getStackTrace(),
					-20);
		}

		if (sidComponents.length > 3) {
			int[] tempSubs = new int[sidComponents.length - 3];

			for (int i = 3; i < sidComponents.length; i++) {
				try {
					// Long parsing accepts textual values up to 4294967295; the cast keeps the low
					// 32 bits, so "S-1-5-4294967295" stores -1 and getSidValue prints it back
					// unsigned.
					tempSubs[i - 3] = (int) Long.parseLong(sidComponents[i]);
				} catch (NumberFormatException nfe) {
					throw new NqException("SID's sub-authority " + i + " must be a number; " + nfe.getMessage(),
							nfe.getStackTrace(), -20);
				}
			}

			setSubs(tempSubs);
		}

		this.sidValue = sidValue;
		
		TraceLog.get().exit(200);
	}

	/**
	 * Copy constructor
	 * 
	 * @param sid
	 *            existing SID
	 * @throws NqException
	 */
	public Sid(Sid sid) throws NqException {
		if (null == sid) {
			throw new NqException("sid cannot be null", -20);
		}

		setRevision(sid.getRevision());
		setAuth(sid.getAuth());
		// The subs array is shared, not copied, so changes to it affect both Sids.
		setSubs(sid.getSubs());
		setTtl(sid.getTtl());
		setType(sid.getType());
		setDomain(sid.getDomain());
		this.sidValue = sid.getSidValue();
		setSidName(sid.getSidName());
	}

	/**
	 * Creates Sid instance by account name.
	 *
	 * @param sidName
	 * 
	 * @return the created Sid instance
	 */
	protected static Sid createSidByName(String sidName) {
		TraceLog.get().enter("sidName = ", sidName, 200);
		Sid sid = new Sid();
		sid.sidName = sidName;
		// A name of the form domain\account splits the domain off; a name without a backslash
		// keeps the default domain.
		String[] nameComponents = sidName.split("\\\\");
		if (nameComponents.length > 1) {
			sid.domain = nameComponents[0];
		}

		TraceLog.get().exit(200);
		return sid;
	}

	/**
	 * Compares this SID with passed one.
	 * 
	 * @param sid
	 *            - SID to compare with
	 * @return returns true if SIDs are equals, otherwise returns false
	 */
	public boolean compare(Sid sid) {
		// Unlike equals, this dereferences both subs arrays, so it throws when either Sid has null
		// subs.
		boolean res = false;
		if (getSubs().length != sid.getSubs().length) {
			res = false;
		} else if ((getRevision() == sid.getRevision()) && (getAuth() == sid.getAuth())) {
			int thisSubs[] = getSubs();
			int otherSidSubs[] = sid.getSubs();
			for (int i = 0; i < thisSubs.length; i++) {
				if (thisSubs[i] != otherSidSubs[i]) {
					return false;
				}
			}
			res = true;
		}
		return res;
	}

	/**
	 * Reads the Sid instance from the BufferReader.
	 * 
	 * @param reader
	 *            a BufferReader instance
	 */
	public void read(BufferReader reader) throws NqException {
		// Wire layout: revision byte, sub-authority count byte, then a six-byte big-endian
		// authority of which only the last byte is kept, then count four-byte sub-authorities.
		setRevision(reader.readByte());
		int numAuth = reader.readByte();
		// The upper five authority bytes are skipped, so only authorities 0-255 survive a read.
		reader.skip(5);// not used
		setAuth(reader.readByte());
		int[] tempSubs = new int[numAuth];
		for (int i = 0; i < tempSubs.length; i++) {
			tempSubs[i] = reader.readInt4();
		}
		setSubs(tempSubs);
	}

	/**
	 * Writes the Sid instance to a BufferWriter.
	 * 
	 * @param writer
	 *            a BufferWriter instance
	 * 
	 * @return the size occupied by the Sid instance
	 */
	public int write(BufferWriter writer) throws NqException {
		int offset = writer.getOffset();
		// Writes the same layout read() expects; e.g. S-1-5-32-546 writes 1+1+5+1 header bytes
		// plus 2*4, returning 16.
		writer.writeByte((byte) getRevision());
		int localSubs[] = getSubs();
		// The count is cast to a byte, so at most 255 sub-authorities fit.
		writer.writeByte((byte) localSubs.length);

		writer.writeZeros(5);// not used
		// Authorities above 255 are truncated to their low byte here.
		writer.writeByte((byte) getAuth());
		for (int i = 0; i < localSubs.length; i++) {
			writer.writeUInt4(localSubs[i]);
		}

		return writer.getOffset() - offset;
	}

	/**
	 * Gets the SID type.
	 * 
	 * @return a String representing the SID type
	 */
	public String getTypeString() {
		if (getType() == NOT_DEFINED) {
			return NOT_DEFINED_STRING;
		}

		// Any type outside 0-10 other than NOT_DEFINED throws ArrayIndexOutOfBoundsException.
		return TYPES_STRINGS[getType()];
	}

	/**
	 * String format of the SID
	 * 
	 * @return String format of the SID, example: S-1-2-3
	 */
	public String getSidValue() {
		// A default-constructed Sid has revision 0 and yields null here, which toString then
		// renders as "null".
		if (getRevision() < 1) {
			return null;
		}

		// The string is built once from the numeric fields and cached, so later changes to
		// revision, auth or subs are not reflected in the cached value.
		if (null == sidValue) {
			StringBuilder resultBuilder = new StringBuilder();
			resultBuilder.append("S");
			resultBuilder.append(DASH);
			resultBuilder.append(getRevision());
			resultBuilder.append(DASH);
			resultBuilder.append(getAuth());

			int[] localSubs = getSubs();
			if (null != localSubs) {
				for (int i = 0; i < localSubs.length; i++) {
					resultBuilder.append(DASH);
					// Masking with 0xFFFFFFFFL prints the sub-authority as unsigned, matching how
					// the string constructor parses values above Integer.MAX_VALUE.
					resultBuilder.append(localSubs[i] & 0xFFFFFFFFL);
				}
			}

			sidValue = resultBuilder.toString();
		}

		return sidValue;
	}

	/**
	 * Account name that the sid represents.
	 *
	 * @return the sidName
	 */
	public String getSidName() {
		return sidName;
	}

	/**
	 * Sets account name the sid represents.
	 *
	 * @param sidName
	 */
	public void setSidName(String sidName) {
		this.sidName = sidName;
	}

	/**
	 * A string representation of the SID.
	 * 
	 * @return a formatted String representation of the SID
	 */
	public String toString() {
		String result = getSidValue();
		result += ", name: " + getSidName();
		result += ", sid type: " + getTypeString();
		result += ", domain: " + domain;

		return result;
	}

	/**
	 * Determines whether the SID contains an RID or not.
	 * 
	 * @return true if contains RID
	 */
	public boolean hasRid() {
		// More than four sub-authorities counts as carrying a RID; e.g. S-1-5-21-a-b-c-rid has
		// five.
		return getSubs().length > 4;
	}

	/**
	 * Retrieves the Relative-Id (RID) of the SID.
	 * 
	 * @return RID of the SID
	 */
	public int getRid() {
		// Returns the last sub-authority regardless of hasRid, and throws on an empty or null subs
		// array.
		return getSubs()[getSubs().length - 1];
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	public long getTtl() {
		return ttl;
	}

	public int getType() {
		return type;
	}

	public void setType(int sidType) {
		this.type = sidType;
	}

	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * @param domain
	 *            the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * @return the revision
	 */
	public int getRevision() {
		return revision;
	}

	/**
	 * @param revision
	 *            the revision to set
	 */
	public void setRevision(int revision) {
		this.revision = revision;
	}

	/**
	 * @return the auth
	 */
	public int getAuth() {
		return auth;
	}

	/**
	 * @param auth
	 *            the auth to set
	 */
	public void setAuth(int auth) {
		this.auth = auth;
	}

	/**
	 * @return the subs
	 */
	public int[] getSubs() {
		return subs;
	}

	/**
	 * @param subs
	 *            the subs to set
	 */
	public void setSubs(int[] subs) {
		this.subs = subs;
	}

	/**
	 * The live map is returned; callers that modify it change the shared table.
	 */
	public static Map <String, Sid> getWellKnownSidsMap() {
		return WELL_KNOWN_SIDS;
	}

	/**
	 * Fetches information about ACE's SID and sets this information to the the
	 * {@link Sid} object.
	 *
	 * @param file
	 *            - target file instance on which operation should be performed.
	 * @param user
	 *            - User instance.
	 * @param ace
	 *            - {@link SecurityDescriptor.Ace} instance which contains {@link Sid} instance for which
	 *            information should be fetched.
	 * @param mountParams
	 *            - transport's mount params
	 * @throws NqException
	 */
	public static void fetchAceSidInfo(File file, User user, SecurityDescriptor.Ace ace, MountParams mountParams)
			throws NqException {
		TraceLog.get().enter("file = " + file + ", user = " + user + ", ace = " + ace + ", mountParams = " + mountParams,
				2000);

		Lsar lsar = null;
		Handle handle = null;

		if (null == mountParams) {
			mountParams = new MountParams();
		}

		try {
			lsar = new Lsar(file.getServer().getName(), user.getCredentials(), mountParams);
			// The same access mask is used by all three fetch methods below.
			handle = lsar.openPolicy(2049);

			// Replaces the ace's Sid with the lookup result, so the ace gains the server's numeric
			// SID for the name.
			ace.setSid(lsar.lookupName(handle, ace.getSid().getSidName()));
		} finally {
			if (null != lsar) {
				if (null != handle) {
					lsar.close(handle);
				}

				lsar.close();
			}
		}

		TraceLog.get().exit(2000);
	}

	/**
	 * Fetches information about SIDs from the fetched {@link SecurityDescriptor}
	 * instance and sets this information to the appropriate {@link Sid} instances.
	 * 
	 * @param file
	 *            - target file instance on which operation should be performed.
	 * @param user
	 *            - User instance.
	 * @param sd
	 *            - fetched {@link SecurityDescriptor} instance from which SIDs
	 *            information should be fetched.
	 * @param mountParams
	 *            - transport's mount params
	 */
	public static void fetchSidInfo(File file, User user, SecurityDescriptor sd, MountParams mountParams) {
		TraceLog.get().enter(
				"file = " + file + ", user = " + user + ", sd = " + sd.hashCode() + ", mountParams = " + mountParams,
				2000);

		Lsar lsar = null;
		Handle handle = null;

		if (null == mountParams) {
			mountParams = new MountParams();
		}

		// Unlike fetchAceSidInfo, failures are logged rather than thrown: a connect failure
		// returns early and each SID lookup fails on its own without stopping the rest.
		try {
			try {
				lsar = new Lsar(file.getServer().getName(), user.getCredentials(), mountParams);
				handle = lsar.openPolicy(2049);
			} catch (Exception e) {
				TraceLog.get().error("Failed to fetch Sid information, e: ", e);
				// Returning inside the outer try still runs the finally block, which closes a
				// connection opened before openPolicy failed.
				return;
			}

			Sid ownerSid = sd.getOwnerSid();
			try {
				lsar.lookupSid(handle, ownerSid);
			} catch (Exception e) {
				TraceLog.get().error("Could not fetch ownerSid information, sid: "
						+ ((null != ownerSid) ? ownerSid.getSidValue() : "null") + ERROR + e);
			}

			Sid groupSid = sd.getGroupSid();
			try {
				lsar.lookupSid(handle, groupSid);
			} catch (Exception e) {
				TraceLog.get().error("Could not fetch groupSid information, sid: "
						+ ((null != groupSid) ? groupSid.getSidValue() : "null") + ERROR + e);
			}

			SecurityDescriptor.Dacl dacl = sd.getDacl();
			// A null dacl throws NullPointerException here and ends the remaining lookups.
			List <SecurityDescriptor.Ace> aces = dacl.getAces();
			if (null != aces) {
				Iterator <SecurityDescriptor.Ace> iter = aces.iterator();
				while (iter.hasNext()) {
					SecurityDescriptor.Ace ace = iter.next();

					try {
						lsar.lookupSid(handle, ace.getSid());
					} catch (Exception e) {
						TraceLog.get().error("Could not fetch SID information, sid: " + ace.getSid().getSidValue() + ERROR + e);
					}
				}
			}
		} finally {
			if (null != lsar) {
				try {
					// The policy handle may be null if openPolicy failed; any exception from
					// closing it is discarded so the connection itself still closes.
					lsar.close(handle);
				} catch (Exception e) {
					// failure to close the policy handle is ignored
				}

				lsar.close();
			}
		}

		TraceLog.get().exit(2000);
	}

	/**
	 * Fetches information about owner SID from the fetched
	 * {@link SecurityDescriptor} instance and sets this information to the
	 * appropriate {@link Sid} instance.
	 * 
	 * @param file
	 *            - target file instance on which operation should be performed.
	 * @param user
	 *            - User instance.
	 * @param sd
	 *            - fetched {@link SecurityDescriptor} instance from which SIDs
	 *            information should be fetched.
	 * @param mountParams
	 *            - transport's mount params
	 */
	public static void fetchOwnerSidInfo(File file, User user, SecurityDescriptor sd, MountParams mountParams) {
		TraceLog.get().enter(
				"file = " + file + ", user = " + user + ", sd = " + sd.hashCode() + ", mountParams = " + mountParams,
				2000);

		Lsar lsar = null;
		Handle handle = null;

		Sid ownerSid = null;

		if (null == mountParams) {
			mountParams = new MountParams();
		}

		try {
			try {
				lsar = new Lsar(file.getServer().getName(), user.getCredentials(), mountParams);
				handle = lsar.openPolicy(2049);
			} catch (Exception e) {
				TraceLog.get().error("Failed to fetch Sid information, e: ", e);
				return;
			}

			ownerSid = sd.getOwnerSid();
			try {
				lsar.lookupSid(handle, ownerSid);
			} catch (Exception e) {
				TraceLog.get().error("Could not fetch ownerSid information, sid: "
						+ ((null != ownerSid) ? ownerSid.getSidValue() : "null") + ERROR + e);
			}
		} finally {
			if (null != lsar) {
				try {
					lsar.close(handle);
				} catch (Exception e) {
					// failure to close the policy handle is ignored
				}

				lsar.close();
			}
		}

		// ownerSid stays null in the trace when the connection could not be opened.
		TraceLog.get().exit(ownerSid, 2000);
	}
}
