/*
 * Maps integer status and error codes from four groups to symbolic names, and renders a code as
 * bracketed text. A static initializer builds four private HashMaps once, when the class is first
 * initialized, and nothing in this class writes to them afterward. errorCodeToString probes the
 * maps in a fixed order (client, then nq, then SMB, then NetBIOS), returns the first matching name
 * or null, and writes a trace message on every call. formatStatusCode calls errorCodeToString and
 * pairs any name it finds with the number, shown in decimal or in hex depending on its size.
 * ErrorCodeInfo is the code-and-name pair that every map stores as its value.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.HashMap;
import java.util.Map;

/**
 * The class holds only static state and static methods, and nothing in this file reads the marker
 * annotations placed on it. Every name lookup goes through the two public static methods below,
 * which share the four maps built by the static initializer.
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class ErrorCodesSummary {
	/**
	 * The constructor is private and empty, so code outside this class cannot create an instance.
	 * The maps are class-level rather than per instance, and every lookup shares the same four
	 * tables.
	 */
	private ErrorCodesSummary(){
	}

	/**
	 * Holds the client-layer codes, all negative, with keys between -101 and -155 as put below.
	 * Like the other three maps, its keys are Integer values boxed from int literals. A lookup
	 * with an int boxes it the same way and matches by value through Integer.equals, not by object
	 * identity. It is the first map errorCodeToString consults, so its names take precedence over
	 * all the others.
	 */
	private static Map<Integer, ErrorCodeInfo> clientExceptionMap;
	/**
	 * Holds the nq group, with keys between -11 and -29. errorCodeToString checks it second, so if
	 * a code were ever put both here and in the client map, the client name would be returned and
	 * this one would never be seen.
	 */
	private static Map<Integer, ErrorCodeInfo> nqExceptionMap;
	/**
	 * This is the largest map: SMB status values, including zero, a few small positives, and
	 * 32-bit values with the sign bit set. Those values are written as negative decimal literals
	 * because they do not fit a positive int. It is probed third, after the client and nq maps.
	 */
	private static Map<Integer, ErrorCodeInfo> smbExceptionMap;
	/**
	 * Holds the NetBIOS codes -501 to -509 and is probed last. Its names are returned only when
	 * none of the three earlier maps holds the same key.
	 */
	private static Map<Integer, ErrorCodeInfo> netbiosExceptionMap;
		
	static{
		// The four maps must be created before any put, because each put dereferences its field.
		// If a put were moved above its map's creation, class initialization would throw
		// NullPointerException. That error surfaces as ExceptionInInitializerError, and the class
		// stays unusable for the rest of the run.
		clientExceptionMap = new HashMap<Integer, ErrorCodeInfo>();
		nqExceptionMap = new HashMap<Integer, ErrorCodeInfo>();
		smbExceptionMap = new HashMap<Integer, ErrorCodeInfo>();
		// Class initialization runs this block exactly once, under the JVM's initialization lock.
		// Its writes become visible to every thread that later touches the class. The maps are
		// plain HashMaps, and after this block the methods of this class only read them.
		netbiosExceptionMap = new HashMap<Integer, ErrorCodeInfo>();
		
		// Each entry stores the same number twice: once as the map key and once inside the
		// ErrorCodeInfo. As a result, getErrorcode on a looked-up entry returns the key that found
		// it. For example, errorCodeToString(-101) matches here in the first map probed and
		// returns "ERR_MOUNTERROR" without touching the other three maps.
		clientExceptionMap.put(-101, new ErrorCodeInfo(-101,"ERR_MOUNTERROR"));
		clientExceptionMap.put(-102, new ErrorCodeInfo(-102,"ERR_SERVERCONNECT"));
		clientExceptionMap.put(-103, new ErrorCodeInfo(-103,"ERR_BADPARAM"));
		clientExceptionMap.put(-104, new ErrorCodeInfo(-104,"ERR_INTERNAL"));
		clientExceptionMap.put(-105, new ErrorCodeInfo(-105,"ERR_ACCESSDENIED"));
		clientExceptionMap.put(-106, new ErrorCodeInfo(-106,"ERR_IO"));
		clientExceptionMap.put(-107, new ErrorCodeInfo(-107,"ERR_BADDATA"));
		// Names are returned exactly as each literal reads. Any caller that compares the returned
		// string against text must match this spelling character for character, because no
		// normalization is applied anywhere in the lookup.
		clientExceptionMap.put(-108, new ErrorCodeInfo(-108,"ERR_DFSCAHCEOVERFLOW"));
		// The text ERR_TIMEOUT appears under -109 here, under -19 in the nq map, and under -505 in
		// the NetBIOS map. The name alone therefore does not identify the group or the number.
		// formatStatusCode keeps the number beside the name, which separates them:
		// "[ERR_TIMEOUT,-109]" versus "[ERR_TIMEOUT,-19]".
		clientExceptionMap.put(-109, new ErrorCodeInfo(-109,"ERR_TIMEOUT"));
		clientExceptionMap.put(-110, new ErrorCodeInfo(-110,"ERR_NOTSUPPORTED"));
		clientExceptionMap.put(-111, new ErrorCodeInfo(-111,"ERR_CONNECTION"));
		clientExceptionMap.put(-112, new ErrorCodeInfo(-112,"ERR_INVALID_CREDITS"));
		clientExceptionMap.put(-113, new ErrorCodeInfo(-113,"ERR_BADACCESS"));
		clientExceptionMap.put(-114, new ErrorCodeInfo(-114,"ERR_BADFILE"));
		clientExceptionMap.put(-115, new ErrorCodeInfo(-115,"ERR_NETWORK"));
		clientExceptionMap.put(-116, new ErrorCodeInfo(-116,"ERR_SHARINGVIOLATION"));
		clientExceptionMap.put(-117, new ErrorCodeInfo(-117,"ERR_ALREADYEXISTS"));
		clientExceptionMap.put(-118, new ErrorCodeInfo(-118,"ERR_DISKFULL"));
		clientExceptionMap.put(-119, new ErrorCodeInfo(-119,"ERR_WRONGDISK"));
		clientExceptionMap.put(-120, new ErrorCodeInfo(-120,"ERR_BADMEDIA"));
		clientExceptionMap.put(-121, new ErrorCodeInfo(-121,"ERR_BADPATH"));
		clientExceptionMap.put(-122, new ErrorCodeInfo(-122,"ERR_BADREQ"));
		clientExceptionMap.put(-123, new ErrorCodeInfo(-123,"ERR_NOTREADY"));
		clientExceptionMap.put(-124, new ErrorCodeInfo(-124,"ERR_BADSECTOR"));
		clientExceptionMap.put(-125, new ErrorCodeInfo(-125,"ERR_MOREDATA"));
		clientExceptionMap.put(-126, new ErrorCodeInfo(-126,"ERR_INVALIDNAME"));
		clientExceptionMap.put(-127, new ErrorCodeInfo(-127,"ERR_LOCK"));
		clientExceptionMap.put(-128, new ErrorCodeInfo(-128,"ERR_NOWRITE"));
		clientExceptionMap.put(-129, new ErrorCodeInfo(-129,"ERR_BADPIPE"));
		clientExceptionMap.put(-130, new ErrorCodeInfo(-130,"ERR_PIPEBUSY"));
		clientExceptionMap.put(-131, new ErrorCodeInfo(-131,"ERR_PIPECLOSING"));
		clientExceptionMap.put(-132, new ErrorCodeInfo(-132,"ERR_NOTCONNECTED"));
		clientExceptionMap.put(-133, new ErrorCodeInfo(-133,"ERR_DONTSUPPORTIPC"));
		clientExceptionMap.put(-134, new ErrorCodeInfo(-134,"ERR_DIFFDEVICE"));
		clientExceptionMap.put(-135, new ErrorCodeInfo(-135,"ERR_NOFIDS"));
		clientExceptionMap.put(-136, new ErrorCodeInfo(-136,"ERR_INVFID"));
		clientExceptionMap.put(-137, new ErrorCodeInfo(-137,"ERR_BADDIRECTORY"));
		clientExceptionMap.put(-138, new ErrorCodeInfo(-138,"ERR_ACCOUNTLOCKEDOUT"));
		clientExceptionMap.put(-139, new ErrorCodeInfo(-139,"ERR_ACCOUNTEXPIRED"));
		clientExceptionMap.put(-140, new ErrorCodeInfo(-140,"ERR_ACCOUNTDISABLED"));
		clientExceptionMap.put(-141, new ErrorCodeInfo(-141,"ERR_INVALIDLOGONHOURS"));
		clientExceptionMap.put(-142, new ErrorCodeInfo(-142,"ERR_USEREXISTS"));
		clientExceptionMap.put(-143, new ErrorCodeInfo(-143,"ERR_USERNOTFOUND"));
		clientExceptionMap.put(-144, new ErrorCodeInfo(-144,"ERR_VOLUMEDISMOUNTED"));
		clientExceptionMap.put(-145, new ErrorCodeInfo(-145,"ERR_DIRNOTEMPTY"));
		clientExceptionMap.put(-146, new ErrorCodeInfo(-146,"ERR_SESSIONREAUTHREQUIRED"));
		clientExceptionMap.put(-147, new ErrorCodeInfo(-147,"ERR_NORESOURCE"));
		clientExceptionMap.put(-148, new ErrorCodeInfo(-148,"ERR_BADDFS"));
		clientExceptionMap.put(-149, new ErrorCodeInfo(-149,"ERR_SHARINGPAUSED"));
		clientExceptionMap.put(-150, new ErrorCodeInfo(-150,"ERR_SERVERUNAVAILABLE"));
		clientExceptionMap.put(-151, new ErrorCodeInfo(-151,"ERR_SHAREUNAVAILABLE"));

		// A code inside the client range that has no put of its own gets no name.
		// errorCodeToString returns null for it, and formatStatusCode prints only the number. For
		// example, -154 passes the magnitude test as 154, finds no name, and comes out as "[-154]"
		// with no comma.
		clientExceptionMap.put(-152, new ErrorCodeInfo(-152,"ERR_FILENOTOPEN"));
		clientExceptionMap.put(-153, new ErrorCodeInfo(-153,"ERR_QUIC"));
		// With a magnitude of 155, below 1000, this code is printed in decimal.
		// formatStatusCode(-155) therefore yields "[ERR_RESOLVER,-155]".
		clientExceptionMap.put(-155, new ErrorCodeInfo(-155,"ERR_RESOLVER"));
		
		// Puts need not follow numeric order (-13 comes before -12 here) because a HashMap lookup
		// depends only on the key, not on insertion sequence. Order would matter only for a
		// repeated key in the same map, where the later put silently replaces the earlier value.
		nqExceptionMap.put(-11, new ErrorCodeInfo(-11,"ERR_LOCKCOUNT"));
		nqExceptionMap.put(-13, new ErrorCodeInfo(-13,"ERR_REPOSITORYITEM"));
		nqExceptionMap.put(-12, new ErrorCodeInfo(-12,"ERR_SERVERNAME"));
		nqExceptionMap.put(-14, new ErrorCodeInfo(-14,"ERR_SERVERADDRESS"));
		nqExceptionMap.put(-15, new ErrorCodeInfo(-15,"ERR_FALSEALARM"));
		nqExceptionMap.put(-16, new ErrorCodeInfo(-16,"ERR_SOCKET"));
		nqExceptionMap.put(-17, new ErrorCodeInfo(-17,"ERR_MEMORY"));
		nqExceptionMap.put(-18, new ErrorCodeInfo(-18,"ERR_CREDENTIALS"));
		nqExceptionMap.put(-19, new ErrorCodeInfo(-19,"ERR_TIMEOUT"));
		nqExceptionMap.put(-20, new ErrorCodeInfo(-20,"ERR_PARAMETER"));
		nqExceptionMap.put(-21, new ErrorCodeInfo(-21,"ERR_BADFORMAT"));
		nqExceptionMap.put(-22, new ErrorCodeInfo(-22,"ERR_NOSUPPORT"));
		nqExceptionMap.put(-23, new ErrorCodeInfo(-23,"ERR_GENERAL"));
		nqExceptionMap.put(-24, new ErrorCodeInfo(-24,"ERR_SHARENAME"));
		nqExceptionMap.put(-25, new ErrorCodeInfo(-25,"ERR_DFS_CONFIG"));
		nqExceptionMap.put(-26, new ErrorCodeInfo(-26,"ERR_SERVER_TIMEOUT"));
		nqExceptionMap.put(-27, new ErrorCodeInfo(-27,"ERR_SKIP_REFERRAL"));
		// This name lacks the ERR_ prefix that its neighbours carry. The name is copied through
		// unchanged, so formatStatusCode(-29) gives "[NO_CREDITS,-29]", and code that filters
		// names by prefix would not match it.
		nqExceptionMap.put(-29, new ErrorCodeInfo(-29,"NO_CREDITS"));
		
		// Zero is a key here, so a success value still gets a name: formatStatusCode(0) yields
		// "[STATUS_SUCCESS,0]" rather than "[0]". The client and nq maps hold only negative keys,
		// so a zero code reaches this third probe before it matches.
		smbExceptionMap.put(0, new ErrorCodeInfo(0,"STATUS_SUCCESS"));
		// Small positive codes print in decimal because their magnitude is below 1000.
		// formatStatusCode(259) yields "[STATUS_PENDING,259]", and 122 yields
		// "[STATUS_INSUFFICIENT_BUFFER,122]".
		smbExceptionMap.put(268, new ErrorCodeInfo(268,"STATUS_ENUMDIR"));
		smbExceptionMap.put(259, new ErrorCodeInfo(259,"STATUS_PENDING"));
		smbExceptionMap.put(261, new ErrorCodeInfo(261,"STATUS_MORE_ENTRIES"));
		smbExceptionMap.put(263, new ErrorCodeInfo(263,"STATUS_SOME_UNMAPPED"));
		smbExceptionMap.put(267, new ErrorCodeInfo(267,"STATUS_NOTIFY_CLEANUP"));
		smbExceptionMap.put(122, new ErrorCodeInfo(122,"STATUS_INSUFFICIENT_BUFFER"));	
		// At 1797, the magnitude is at least 1000, so formatStatusCode switches to the hex branch
		// and yields "[STATUS_UNKNOWN_PRINTER_DRIVER,0x705 (1797)]". The threshold looks only at
		// the absolute value, not at which map held the name.
		smbExceptionMap.put(1797, new ErrorCodeInfo(1797,"STATUS_UNKNOWN_PRINTER_DRIVER"));	
		smbExceptionMap.put(1804, new ErrorCodeInfo(1804,"STATUS_INVALID_DATATYPE"));	
	
	
		// SMB status codes
		smbExceptionMap.put(-2147483643, new ErrorCodeInfo(-2147483643,"STATUS_BUFFER_OVERFLOW"));
		// These keys lie just above Integer.MIN_VALUE, which is -2147483648. Integer.toHexString
		// prints the unsigned two's-complement form of a negative int, so
		// formatStatusCode(-2147483642) shows "[STATUS_NO_MORE_FILES,0x80000006 (-2147483642)]".
		// The decimal in parentheses keeps the signed value that callers pass in.
		smbExceptionMap.put(-2147483642, new ErrorCodeInfo(-2147483642,"STATUS_NO_MORE_FILES"));
		smbExceptionMap.put(-2147483632, new ErrorCodeInfo(-2147483632,"STATUS_DEVICE_OFF_LINE"));
		smbExceptionMap.put(-2147483622, new ErrorCodeInfo(-2147483622,"STATUS_NO_MORE_ENTRIES"));
		smbExceptionMap.put(-2147483603, new ErrorCodeInfo(-2147483603,"STATUS_STOPPED_ON_SYMLINK"));
		// From here the keys start near -1073741823, which Integer.toHexString renders as
		// c0000001. That gives "[STATUS_UNSUCCESSFUL,0xc0000001 (-1073741823)]". The hex digits
		// come out in lowercase because toHexString produces lowercase, and the "0x" prefix is
		// added by formatStatusCode, not by the library.
		smbExceptionMap.put(-1073741823, new ErrorCodeInfo(-1073741823,"STATUS_UNSUCCESSFUL"));
		smbExceptionMap.put(-1073741822, new ErrorCodeInfo(-1073741822,"STATUS_NOT_IMPLEMENTED"));
		smbExceptionMap.put(-1073741821, new ErrorCodeInfo(-1073741821,"STATUS_INVALID_INFO_CLASS"));
		smbExceptionMap.put(-1073741820, new ErrorCodeInfo(-1073741820,"STATUS_INFO_LENGTH_MISMATCH"));
		smbExceptionMap.put(-1073741819, new ErrorCodeInfo(-1073741819,"STATUS_ACCESS_VIOLATION"));
		smbExceptionMap.put(-1073741818, new ErrorCodeInfo(-1073741818,"STATUS_IN_PAGE_ERROR"));
		smbExceptionMap.put(-1073741817, new ErrorCodeInfo(-1073741817,"STATUS_PAGEFILE_QUOTA"));
		smbExceptionMap.put(-1073741816, new ErrorCodeInfo(-1073741816,"STATUS_INVALID_HANDLE"));
		smbExceptionMap.put(-1073741815, new ErrorCodeInfo(-1073741815,"STATUS_BAD_INITIAL_STACK"));
		smbExceptionMap.put(-1073741814, new ErrorCodeInfo(-1073741814,"STATUS_BAD_INITIAL_PC"));
		smbExceptionMap.put(-1073741813, new ErrorCodeInfo(-1073741813,"STATUS_INVALID_CID"));
		smbExceptionMap.put(-1073741812, new ErrorCodeInfo(-1073741812,"STATUS_TIMER_NOT_CANCELED"));
		// A caller passing -1073741811 misses in the client map and the nq map, then hits here and
		// receives "STATUS_INVALID_PARAMETER". A hit in this map therefore costs three containsKey
		// calls plus one get, and a miss everywhere costs four containsKey calls.
		smbExceptionMap.put(-1073741811, new ErrorCodeInfo(-1073741811,"STATUS_INVALID_PARAMETER"));
		smbExceptionMap.put(-1073741810, new ErrorCodeInfo(-1073741810,"STATUS_NO_SUCH_DEVICE"));
		smbExceptionMap.put(-1073741809, new ErrorCodeInfo(-1073741809,"STATUS_NO_SUCH_FILE"));
		smbExceptionMap.put(-1073741808, new ErrorCodeInfo(-1073741808,"STATUS_INVALID_DEVICE_REQUEST"));
		smbExceptionMap.put(-1073741807, new ErrorCodeInfo(-1073741807,"STATUS_END_OF_FILE"));
		smbExceptionMap.put(-1073741806, new ErrorCodeInfo(-1073741806,"STATUS_WRONG_VOLUME"));
		smbExceptionMap.put(-1073741805, new ErrorCodeInfo(-1073741805,"STATUS_NO_MEDIA_IN_DEVICE"));
		smbExceptionMap.put(-1073741804, new ErrorCodeInfo(-1073741804,"STATUS_UNRECOGNIZED_MEDIA"));
		smbExceptionMap.put(-1073741803, new ErrorCodeInfo(-1073741803,"STATUS_NONEXISTENT_SECTOR"));
		smbExceptionMap.put(-1073741802, new ErrorCodeInfo(-1073741802,"STATUS_MORE_PROCESSING_REQUIRED"));
		smbExceptionMap.put(-1073741801, new ErrorCodeInfo(-1073741801,"STATUS_NO_MEMORY"));
		smbExceptionMap.put(-1073741800, new ErrorCodeInfo(-1073741800,"STATUS_CONFLICTING_ADDRESSES"));
		smbExceptionMap.put(-1073741799, new ErrorCodeInfo(-1073741799,"STATUS_NOT_MAPPED_VIEW"));
		smbExceptionMap.put(-1073741798, new ErrorCodeInfo(-1073741798,"STATUS_UNABLE_TO_FREE_VM"));
		smbExceptionMap.put(-1073741797, new ErrorCodeInfo(-1073741797,"STATUS_UNABLE_TO_DELETE_SECTION"));
		smbExceptionMap.put(-1073741796, new ErrorCodeInfo(-1073741796,"STATUS_INVALID_SYSTEM_SERVICE"));
		smbExceptionMap.put(-1073741795, new ErrorCodeInfo(-1073741795,"STATUS_ILLEGAL_INSTRUCTION"));
		smbExceptionMap.put(-1073741794, new ErrorCodeInfo(-1073741794,"STATUS_INVALID_LOCK_SEQUENCE"));
		smbExceptionMap.put(-1073741793, new ErrorCodeInfo(-1073741793,"STATUS_INVALID_VIEW_SIZE"));
		smbExceptionMap.put(-1073741792, new ErrorCodeInfo(-1073741792,"STATUS_INVALID_FILE_FOR_SECTION"));
		smbExceptionMap.put(-1073741791, new ErrorCodeInfo(-1073741791,"STATUS_ALREADY_COMMITTED"));
		// The client map also holds ERR_ACCESSDENIED, but under -105. These are separate keys, and
		// nothing here converts one into the other, so the caller gets whichever name matches the
		// exact number passed. formatStatusCode(-1073741790) yields
		// "[STATUS_ACCESS_DENIED,0xc0000022 (-1073741790)]".
		smbExceptionMap.put(-1073741790, new ErrorCodeInfo(-1073741790,"STATUS_ACCESS_DENIED"));
		smbExceptionMap.put(-1073741789, new ErrorCodeInfo(-1073741789,"STATUS_BUFFER_TOO_SMALL"));
		smbExceptionMap.put(-1073741788, new ErrorCodeInfo(-1073741788,"STATUS_OBJECT_TYPE_MISMATCH"));
		smbExceptionMap.put(-1073741787, new ErrorCodeInfo(-1073741787,"STATUS_NONCONTINUABLE_EXCEPTION"));
		smbExceptionMap.put(-1073741786, new ErrorCodeInfo(-1073741786,"STATUS_INVALID_DISPOSITION"));
		smbExceptionMap.put(-1073741785, new ErrorCodeInfo(-1073741785,"STATUS_UNWIND"));
		smbExceptionMap.put(-1073741784, new ErrorCodeInfo(-1073741784,"STATUS_BAD_STACK"));
		smbExceptionMap.put(-1073741783, new ErrorCodeInfo(-1073741783,"STATUS_INVALID_UNWIND_TARGET"));
		smbExceptionMap.put(-1073741782, new ErrorCodeInfo(-1073741782,"STATUS_NOT_LOCKED"));
		smbExceptionMap.put(-1073741781, new ErrorCodeInfo(-1073741781,"STATUS_PARITY_ERROR"));
		smbExceptionMap.put(-1073741780, new ErrorCodeInfo(-1073741780,"STATUS_UNABLE_TO_DECOMMIT_VM"));
		smbExceptionMap.put(-1073741779, new ErrorCodeInfo(-1073741779,"STATUS_NOT_COMMITTED"));
		smbExceptionMap.put(-1073741778, new ErrorCodeInfo(-1073741778,"STATUS_INVALID_PORT_ATTRIBUTES"));
		smbExceptionMap.put(-1073741777, new ErrorCodeInfo(-1073741777,"STATUS_PORT_MESSAGE_TOO_LONG"));
		smbExceptionMap.put(-1073741776, new ErrorCodeInfo(-1073741776,"STATUS_INVALID_PARAMETER_MIX"));
		smbExceptionMap.put(-1073741775, new ErrorCodeInfo(-1073741775,"STATUS_INVALID_QUOTA_LOWER"));
		smbExceptionMap.put(-1073741774, new ErrorCodeInfo(-1073741774,"STATUS_DISK_CORRUPT_ERROR"));
		smbExceptionMap.put(-1073741773, new ErrorCodeInfo(-1073741773,"STATUS_OBJECT_NAME_INVALID"));
		smbExceptionMap.put(-1073741772, new ErrorCodeInfo(-1073741772,"STATUS_OBJECT_NAME_NOT_FOUND"));
		smbExceptionMap.put(-1073741771, new ErrorCodeInfo(-1073741771,"STATUS_OBJECT_NAME_COLLISION"));
		smbExceptionMap.put(-1073741770, new ErrorCodeInfo(-1073741770,"STATUS_HANDLE_NOT_WAITABLE"));
		smbExceptionMap.put(-1073741769, new ErrorCodeInfo(-1073741769,"STATUS_PORT_DISCONNECTED"));
		smbExceptionMap.put(-1073741768, new ErrorCodeInfo(-1073741768,"STATUS_DEVICE_ALREADY_ATTACHED"));
		smbExceptionMap.put(-1073741767, new ErrorCodeInfo(-1073741767,"STATUS_OBJECT_PATH_INVALID"));
		smbExceptionMap.put(-1073741766, new ErrorCodeInfo(-1073741766,"STATUS_OBJECT_PATH_NOT_FOUND"));
		smbExceptionMap.put(-1073741765, new ErrorCodeInfo(-1073741765,"STATUS_OBJECT_PATH_SYNTAX_BAD"));
		smbExceptionMap.put(-1073741764, new ErrorCodeInfo(-1073741764,"STATUS_DATA_OVERRUN"));
		smbExceptionMap.put(-1073741763, new ErrorCodeInfo(-1073741763,"STATUS_DATA_LATE_ERROR"));
		smbExceptionMap.put(-1073741762, new ErrorCodeInfo(-1073741762,"STATUS_DATA_ERROR"));
		smbExceptionMap.put(-1073741761, new ErrorCodeInfo(-1073741761,"STATUS_CRC_ERROR"));
		smbExceptionMap.put(-1073741760, new ErrorCodeInfo(-1073741760,"STATUS_SECTION_TOO_BIG"));
		smbExceptionMap.put(-1073741759, new ErrorCodeInfo(-1073741759,"STATUS_PORT_CONNECTION_REFUSED"));
		smbExceptionMap.put(-1073741758, new ErrorCodeInfo(-1073741758,"STATUS_INVALID_PORT_HANDLE"));
		smbExceptionMap.put(-1073741757, new ErrorCodeInfo(-1073741757,"STATUS_SHARING_VIOLATION"));
		smbExceptionMap.put(-1073741756, new ErrorCodeInfo(-1073741756,"STATUS_QUOTA_EXCEEDED"));
		smbExceptionMap.put(-1073741755, new ErrorCodeInfo(-1073741755,"STATUS_INVALID_PAGE_PROTECTION"));
		smbExceptionMap.put(-1073741754, new ErrorCodeInfo(-1073741754,"STATUS_MUTANT_NOT_OWNED"));
		smbExceptionMap.put(-1073741753, new ErrorCodeInfo(-1073741753,"STATUS_SEMAPHORE_LIMIT_EXCEEDED"));
		smbExceptionMap.put(-1073741752, new ErrorCodeInfo(-1073741752,"STATUS_PORT_ALREADY_SET"));
		smbExceptionMap.put(-1073741751, new ErrorCodeInfo(-1073741751,"STATUS_SECTION_NOT_IMAGE"));
		smbExceptionMap.put(-1073741750, new ErrorCodeInfo(-1073741750,"STATUS_SUSPEND_COUNT_EXCEEDED"));
		smbExceptionMap.put(-1073741749, new ErrorCodeInfo(-1073741749,"STATUS_THREAD_IS_TERMINATING"));
		smbExceptionMap.put(-1073741748, new ErrorCodeInfo(-1073741748,"STATUS_BAD_WORKING_SET_LIMIT"));
		smbExceptionMap.put(-1073741747, new ErrorCodeInfo(-1073741747,"STATUS_INCOMPATIBLE_FILE_MAP"));
		smbExceptionMap.put(-1073741746, new ErrorCodeInfo(-1073741746,"STATUS_SECTION_PROTECTION"));
		smbExceptionMap.put(-1073741745, new ErrorCodeInfo(-1073741745,"STATUS_EAS_NOT_SUPPORTED"));
		smbExceptionMap.put(-1073741744, new ErrorCodeInfo(-1073741744,"STATUS_EA_TOO_LARGE"));
		smbExceptionMap.put(-1073741743, new ErrorCodeInfo(-1073741743,"STATUS_NONEXISTENT_EA_ENTRY"));
		smbExceptionMap.put(-1073741742, new ErrorCodeInfo(-1073741742,"STATUS_NO_EAS_ON_FILE"));
		smbExceptionMap.put(-1073741741, new ErrorCodeInfo(-1073741741,"STATUS_EA_CORRUPT_ERROR"));
		smbExceptionMap.put(-1073741740, new ErrorCodeInfo(-1073741740,"STATUS_FILE_LOCK_CONFLICT"));
		smbExceptionMap.put(-1073741739, new ErrorCodeInfo(-1073741739,"STATUS_LOCK_NOT_GRANTED"));
		smbExceptionMap.put(-1073741738, new ErrorCodeInfo(-1073741738,"STATUS_DELETE_PENDING"));
		smbExceptionMap.put(-1073741737, new ErrorCodeInfo(-1073741737,"STATUS_CTL_FILE_NOT_SUPPORTED"));
		smbExceptionMap.put(-1073741736, new ErrorCodeInfo(-1073741736,"STATUS_UNKNOWN_REVISION"));
		smbExceptionMap.put(-1073741735, new ErrorCodeInfo(-1073741735,"STATUS_REVISION_MISMATCH"));
		smbExceptionMap.put(-1073741734, new ErrorCodeInfo(-1073741734,"STATUS_INVALID_OWNER"));
		smbExceptionMap.put(-1073741733, new ErrorCodeInfo(-1073741733,"STATUS_INVALID_PRIMARY_GROUP"));
		smbExceptionMap.put(-1073741732, new ErrorCodeInfo(-1073741732,"STATUS_NO_IMPERSONATION_TOKEN"));
		smbExceptionMap.put(-1073741731, new ErrorCodeInfo(-1073741731,"STATUS_CANT_DISABLE_MANDATORY"));
		smbExceptionMap.put(-1073741730, new ErrorCodeInfo(-1073741730,"STATUS_NO_LOGON_SERVERS"));
		smbExceptionMap.put(-1073741729, new ErrorCodeInfo(-1073741729,"STATUS_NO_SUCH_LOGON_SESSION"));
		smbExceptionMap.put(-1073741728, new ErrorCodeInfo(-1073741728,"STATUS_NO_SUCH_PRIVILEGE"));
		smbExceptionMap.put(-1073741727, new ErrorCodeInfo(-1073741727,"STATUS_PRIVILEGE_NOT_HELD"));
		smbExceptionMap.put(-1073741726, new ErrorCodeInfo(-1073741726,"STATUS_INVALID_ACCOUNT_NAME"));
		smbExceptionMap.put(-1073741725, new ErrorCodeInfo(-1073741725,"STATUS_USER_EXISTS"));
		smbExceptionMap.put(-1073741724, new ErrorCodeInfo(-1073741724,"STATUS_NO_SUCH_USER"));
		smbExceptionMap.put(-1073741723, new ErrorCodeInfo(-1073741723,"STATUS_GROUP_EXISTS"));
		smbExceptionMap.put(-1073741722, new ErrorCodeInfo(-1073741722,"STATUS_NO_SUCH_GROUP"));
		smbExceptionMap.put(-1073741721, new ErrorCodeInfo(-1073741721,"STATUS_MEMBER_IN_GROUP"));
		smbExceptionMap.put(-1073741720, new ErrorCodeInfo(-1073741720,"STATUS_MEMBER_NOT_IN_GROUP"));
		smbExceptionMap.put(-1073741719, new ErrorCodeInfo(-1073741719,"STATUS_LAST_ADMIN"));
		smbExceptionMap.put(-1073741718, new ErrorCodeInfo(-1073741718,"STATUS_WRONG_PASSWORD"));
		smbExceptionMap.put(-1073741717, new ErrorCodeInfo(-1073741717,"STATUS_ILL_FORMED_PASSWORD"));
		smbExceptionMap.put(-1073741716, new ErrorCodeInfo(-1073741716,"STATUS_PASSWORD_RESTRICTION"));
		smbExceptionMap.put(-1073741715, new ErrorCodeInfo(-1073741715,"STATUS_LOGON_FAILURE"));
		smbExceptionMap.put(-1073741714, new ErrorCodeInfo(-1073741714,"STATUS_ACCOUNT_RESTRICTION"));
		smbExceptionMap.put(-1073741713, new ErrorCodeInfo(-1073741713,"STATUS_INVALID_LOGON_HOURS"));
		smbExceptionMap.put(-1073741712, new ErrorCodeInfo(-1073741712,"STATUS_INVALID_WORKSTATION"));
		smbExceptionMap.put(-1073741711, new ErrorCodeInfo(-1073741711,"STATUS_PASSWORD_EXPIRED"));
		smbExceptionMap.put(-1073741710, new ErrorCodeInfo(-1073741710,"STATUS_ACCOUNT_DISABLED"));
		smbExceptionMap.put(-1073741709, new ErrorCodeInfo(-1073741709,"STATUS_NONE_MAPPED"));
		smbExceptionMap.put(-1073741708, new ErrorCodeInfo(-1073741708,"STATUS_TOO_MANY_LUIDS_REQUESTED"));
		smbExceptionMap.put(-1073741707, new ErrorCodeInfo(-1073741707,"STATUS_LUIDS_EXHAUSTED"));
		smbExceptionMap.put(-1073741706, new ErrorCodeInfo(-1073741706,"STATUS_INVALID_SUB_AUTHORITY"));
		smbExceptionMap.put(-1073741705, new ErrorCodeInfo(-1073741705,"STATUS_INVALID_ACL"));
		smbExceptionMap.put(-1073741704, new ErrorCodeInfo(-1073741704,"STATUS_INVALID_SID"));
		smbExceptionMap.put(-1073741703, new ErrorCodeInfo(-1073741703,"STATUS_INVALID_SECURITY_DESCR"));
		smbExceptionMap.put(-1073741702, new ErrorCodeInfo(-1073741702,"STATUS_PROCEDURE_NOT_FOUND"));
		smbExceptionMap.put(-1073741701, new ErrorCodeInfo(-1073741701,"STATUS_INVALID_IMAGE_FORMAT"));
		smbExceptionMap.put(-1073741700, new ErrorCodeInfo(-1073741700,"STATUS_NO_TOKEN"));
		smbExceptionMap.put(-1073741699, new ErrorCodeInfo(-1073741699,"STATUS_BAD_INHERITANCE_ACL"));
		smbExceptionMap.put(-1073741698, new ErrorCodeInfo(-1073741698,"STATUS_RANGE_NOT_LOCKED"));
		smbExceptionMap.put(-1073741697, new ErrorCodeInfo(-1073741697,"STATUS_DISK_FULL"));
		smbExceptionMap.put(-1073741696, new ErrorCodeInfo(-1073741696,"STATUS_SERVER_DISABLED"));
		smbExceptionMap.put(-1073741695, new ErrorCodeInfo(-1073741695,"STATUS_SERVER_NOT_DISABLED"));
		smbExceptionMap.put(-1073741694, new ErrorCodeInfo(-1073741694,"STATUS_TOO_MANY_GUIDS_REQUESTED"));
		smbExceptionMap.put(-1073741693, new ErrorCodeInfo(-1073741693,"STATUS_GUIDS_EXHAUSTED"));
		smbExceptionMap.put(-1073741692, new ErrorCodeInfo(-1073741692,"STATUS_INVALID_ID_AUTHORITY"));
		smbExceptionMap.put(-1073741691, new ErrorCodeInfo(-1073741691,"STATUS_AGENTS_EXHAUSTED"));
		smbExceptionMap.put(-1073741690, new ErrorCodeInfo(-1073741690,"STATUS_INVALID_VOLUME_LABEL"));
		smbExceptionMap.put(-1073741689, new ErrorCodeInfo(-1073741689,"STATUS_SECTION_NOT_EXTENDED"));
		smbExceptionMap.put(-1073741688, new ErrorCodeInfo(-1073741688,"STATUS_NOT_MAPPED_DATA"));
		smbExceptionMap.put(-1073741687, new ErrorCodeInfo(-1073741687,"STATUS_RESOURCE_DATA_NOT_FOUND"));
		smbExceptionMap.put(-1073741686, new ErrorCodeInfo(-1073741686,"STATUS_RESOURCE_TYPE_NOT_FOUND"));
		smbExceptionMap.put(-1073741685, new ErrorCodeInfo(-1073741685,"STATUS_RESOURCE_NAME_NOT_FOUND"));
		smbExceptionMap.put(-1073741684, new ErrorCodeInfo(-1073741684,"STATUS_ARRAY_BOUNDS_EXCEEDED"));
		smbExceptionMap.put(-1073741683, new ErrorCodeInfo(-1073741683,"STATUS_FLOAT_DENORMAL_OPERAND"));
		smbExceptionMap.put(-1073741682, new ErrorCodeInfo(-1073741682,"STATUS_FLOAT_DIVIDE_BY_ZERO"));
		smbExceptionMap.put(-1073741681, new ErrorCodeInfo(-1073741681,"STATUS_FLOAT_INEXACT_RESULT"));
		smbExceptionMap.put(-1073741680, new ErrorCodeInfo(-1073741680,"STATUS_FLOAT_INVALID_OPERATION"));
		smbExceptionMap.put(-1073741679, new ErrorCodeInfo(-1073741679,"STATUS_FLOAT_OVERFLOW"));
		smbExceptionMap.put(-1073741678, new ErrorCodeInfo(-1073741678,"STATUS_FLOAT_STACK_CHECK"));
		smbExceptionMap.put(-1073741677, new ErrorCodeInfo(-1073741677,"STATUS_FLOAT_UNDERFLOW"));
		smbExceptionMap.put(-1073741676, new ErrorCodeInfo(-1073741676,"STATUS_INTEGER_DIVIDE_BY_ZERO"));
		smbExceptionMap.put(-1073741675, new ErrorCodeInfo(-1073741675,"STATUS_INTEGER_OVERFLOW"));
		smbExceptionMap.put(-1073741674, new ErrorCodeInfo(-1073741674,"STATUS_PRIVILEGED_INSTRUCTION"));
		smbExceptionMap.put(-1073741673, new ErrorCodeInfo(-1073741673,"STATUS_TOO_MANY_PAGING_FILES"));
		smbExceptionMap.put(-1073741672, new ErrorCodeInfo(-1073741672,"STATUS_FILE_INVALID"));
		smbExceptionMap.put(-1073741671, new ErrorCodeInfo(-1073741671,"STATUS_ALLOTTED_SPACE_EXCEEDED"));
		smbExceptionMap.put(-1073741670, new ErrorCodeInfo(-1073741670,"STATUS_INSUFFICIENT_RESOURCES"));
		smbExceptionMap.put(-1073741669, new ErrorCodeInfo(-1073741669,"STATUS_DFS_EXIT_PATH_FOUND"));
		smbExceptionMap.put(-1073741668, new ErrorCodeInfo(-1073741668,"STATUS_DEVICE_DATA_ERROR"));
		smbExceptionMap.put(-1073741667, new ErrorCodeInfo(-1073741667,"STATUS_DEVICE_NOT_CONNECTED"));
		smbExceptionMap.put(-1073741666, new ErrorCodeInfo(-1073741666,"STATUS_DEVICE_POWER_FAILURE"));
		smbExceptionMap.put(-1073741665, new ErrorCodeInfo(-1073741665,"STATUS_FREE_VM_NOT_AT_BASE"));
		smbExceptionMap.put(-1073741664, new ErrorCodeInfo(-1073741664,"STATUS_MEMORY_NOT_ALLOCATED"));
		smbExceptionMap.put(-1073741663, new ErrorCodeInfo(-1073741663,"STATUS_WORKING_SET_QUOTA"));
		smbExceptionMap.put(-1073741662, new ErrorCodeInfo(-1073741662,"STATUS_MEDIA_WRITE_PROTECTED"));
		smbExceptionMap.put(-1073741661, new ErrorCodeInfo(-1073741661,"STATUS_DEVICE_NOT_READY"));
		smbExceptionMap.put(-1073741660, new ErrorCodeInfo(-1073741660,"STATUS_INVALID_GROUP_ATTRIBUTES"));
		smbExceptionMap.put(-1073741659, new ErrorCodeInfo(-1073741659,"STATUS_BAD_IMPERSONATION_LEVEL"));
		smbExceptionMap.put(-1073741658, new ErrorCodeInfo(-1073741658,"STATUS_CANT_OPEN_ANONYMOUS"));
		smbExceptionMap.put(-1073741657, new ErrorCodeInfo(-1073741657,"STATUS_BAD_VALIDATION_CLASS"));
		smbExceptionMap.put(-1073741656, new ErrorCodeInfo(-1073741656,"STATUS_BAD_TOKEN_TYPE"));
		smbExceptionMap.put(-1073741655, new ErrorCodeInfo(-1073741655,"STATUS_BAD_MASTER_BOOT_RECORD"));
		smbExceptionMap.put(-1073741654, new ErrorCodeInfo(-1073741654,"STATUS_INSTRUCTION_MISALIGNMENT"));
		smbExceptionMap.put(-1073741653, new ErrorCodeInfo(-1073741653,"STATUS_INSTANCE_NOT_AVAILABLE"));
		smbExceptionMap.put(-1073741652, new ErrorCodeInfo(-1073741652,"STATUS_PIPE_NOT_AVAILABLE"));
		smbExceptionMap.put(-1073741651, new ErrorCodeInfo(-1073741651,"STATUS_INVALID_PIPE_STATE"));
		smbExceptionMap.put(-1073741650, new ErrorCodeInfo(-1073741650,"STATUS_PIPE_BUSY"));
		smbExceptionMap.put(-1073741649, new ErrorCodeInfo(-1073741649,"STATUS_ILLEGAL_FUNCTION"));
		smbExceptionMap.put(-1073741648, new ErrorCodeInfo(-1073741648,"STATUS_PIPE_DISCONNECTED"));
		smbExceptionMap.put(-1073741647, new ErrorCodeInfo(-1073741647,"STATUS_PIPE_CLOSING"));
		smbExceptionMap.put(-1073741646, new ErrorCodeInfo(-1073741646,"STATUS_PIPE_CONNECTED"));
		smbExceptionMap.put(-1073741645, new ErrorCodeInfo(-1073741645,"STATUS_PIPE_LISTENING"));
		smbExceptionMap.put(-1073741644, new ErrorCodeInfo(-1073741644,"STATUS_INVALID_READ_MODE"));
		smbExceptionMap.put(-1073741643, new ErrorCodeInfo(-1073741643,"STATUS_IO_TIMEOUT"));
		smbExceptionMap.put(-1073741642, new ErrorCodeInfo(-1073741642,"STATUS_FILE_FORCED_CLOSED"));
		smbExceptionMap.put(-1073741641, new ErrorCodeInfo(-1073741641,"STATUS_PROFILING_NOT_STARTED"));
		smbExceptionMap.put(-1073741640, new ErrorCodeInfo(-1073741640,"STATUS_PROFILING_NOT_STOPPED"));
		smbExceptionMap.put(-1073741639, new ErrorCodeInfo(-1073741639,"STATUS_COULD_NOT_INTERPRET"));
		smbExceptionMap.put(-1073741638, new ErrorCodeInfo(-1073741638,"STATUS_FILE_IS_A_DIRECTORY"));
		smbExceptionMap.put(-1073741637, new ErrorCodeInfo(-1073741637,"STATUS_NOT_SUPPORTED"));
		smbExceptionMap.put(-1073741636, new ErrorCodeInfo(-1073741636,"STATUS_REMOTE_NOT_LISTENING"));
		smbExceptionMap.put(-1073741635, new ErrorCodeInfo(-1073741635,"STATUS_DUPLICATE_NAME"));
		smbExceptionMap.put(-1073741634, new ErrorCodeInfo(-1073741634,"STATUS_BAD_NETWORK_PATH"));
		smbExceptionMap.put(-1073741633, new ErrorCodeInfo(-1073741633,"STATUS_NETWORK_BUSY"));
		smbExceptionMap.put(-1073741632, new ErrorCodeInfo(-1073741632,"STATUS_DEVICE_DOES_NOT_EXIST"));
		smbExceptionMap.put(-1073741631, new ErrorCodeInfo(-1073741631,"STATUS_TOO_MANY_COMMANDS"));
		smbExceptionMap.put(-1073741630, new ErrorCodeInfo(-1073741630,"STATUS_ADAPTER_HARDWARE_ERROR"));
		smbExceptionMap.put(-1073741629, new ErrorCodeInfo(-1073741629,"STATUS_INVALID_NETWORK_RESPONSE"));
		smbExceptionMap.put(-1073741628, new ErrorCodeInfo(-1073741628,"STATUS_UNEXPECTED_NETWORK_ERROR"));
		smbExceptionMap.put(-1073741627, new ErrorCodeInfo(-1073741627,"STATUS_BAD_REMOTE_ADAPTER"));
		smbExceptionMap.put(-1073741626, new ErrorCodeInfo(-1073741626,"STATUS_PRINT_QUEUE_FULL"));
		smbExceptionMap.put(-1073741625, new ErrorCodeInfo(-1073741625,"STATUS_NO_SPOOL_SPACE"));
		smbExceptionMap.put(-1073741624, new ErrorCodeInfo(-1073741624,"STATUS_PRINT_CANCELLED"));
		smbExceptionMap.put(-1073741623, new ErrorCodeInfo(-1073741623,"STATUS_NETWORK_NAME_DELETED"));
		smbExceptionMap.put(-1073741622, new ErrorCodeInfo(-1073741622,"STATUS_NETWORK_ACCESS_DENIED"));
		smbExceptionMap.put(-1073741621, new ErrorCodeInfo(-1073741621,"STATUS_BAD_DEVICE_TYPE"));
		smbExceptionMap.put(-1073741620, new ErrorCodeInfo(-1073741620,"STATUS_BAD_NETWORK_NAME"));
		smbExceptionMap.put(-1073741619, new ErrorCodeInfo(-1073741619,"STATUS_TOO_MANY_NAMES"));
		smbExceptionMap.put(-1073741618, new ErrorCodeInfo(-1073741618,"STATUS_TOO_MANY_SESSIONS"));
		smbExceptionMap.put(-1073741617, new ErrorCodeInfo(-1073741617,"STATUS_SHARING_PAUSED"));
		smbExceptionMap.put(-1073741616, new ErrorCodeInfo(-1073741616,"STATUS_REQUEST_NOT_ACCEPTED"));
		smbExceptionMap.put(-1073741615, new ErrorCodeInfo(-1073741615,"STATUS_REDIRECTOR_PAUSED"));
		smbExceptionMap.put(-1073741614, new ErrorCodeInfo(-1073741614,"STATUS_NET_WRITE_FAULT"));
		smbExceptionMap.put(-1073741613, new ErrorCodeInfo(-1073741613,"STATUS_PROFILING_AT_LIMIT"));
		smbExceptionMap.put(-1073741612, new ErrorCodeInfo(-1073741612,"STATUS_NOT_SAME_DEVICE"));
		smbExceptionMap.put(-1073741611, new ErrorCodeInfo(-1073741611,"STATUS_FILE_RENAMED"));
		smbExceptionMap.put(-1073741610, new ErrorCodeInfo(-1073741610,"STATUS_VIRTUAL_CIRCUIT_CLOSED"));
		smbExceptionMap.put(-1073741609, new ErrorCodeInfo(-1073741609,"STATUS_NO_SECURITY_ON_OBJECT"));
		smbExceptionMap.put(-1073741608, new ErrorCodeInfo(-1073741608,"STATUS_CANT_WAIT"));
		smbExceptionMap.put(-1073741607, new ErrorCodeInfo(-1073741607,"STATUS_PIPE_EMPTY"));
		smbExceptionMap.put(-1073741606, new ErrorCodeInfo(-1073741606,"STATUS_CANT_ACCESS_DOMAIN_INFO"));
		smbExceptionMap.put(-1073741605, new ErrorCodeInfo(-1073741605,"STATUS_CANT_TERMINATE_SELF"));
		smbExceptionMap.put(-1073741604, new ErrorCodeInfo(-1073741604,"STATUS_INVALID_SERVER_STATE"));
		smbExceptionMap.put(-1073741603, new ErrorCodeInfo(-1073741603,"STATUS_INVALID_DOMAIN_STATE"));
		smbExceptionMap.put(-1073741602, new ErrorCodeInfo(-1073741602,"STATUS_INVALID_DOMAIN_ROLE"));
		smbExceptionMap.put(-1073741601, new ErrorCodeInfo(-1073741601,"STATUS_NO_SUCH_DOMAIN"));
		smbExceptionMap.put(-1073741600, new ErrorCodeInfo(-1073741600,"STATUS_DOMAIN_EXISTS"));
		smbExceptionMap.put(-1073741599, new ErrorCodeInfo(-1073741599,"STATUS_DOMAIN_LIMIT_EXCEEDED"));
		smbExceptionMap.put(-1073741598, new ErrorCodeInfo(-1073741598,"STATUS_OPLOCK_NOT_GRANTED"));
		smbExceptionMap.put(-1073741597, new ErrorCodeInfo(-1073741597,"STATUS_INVALID_OPLOCK_PROTOCOL"));
		smbExceptionMap.put(-1073741596, new ErrorCodeInfo(-1073741596,"STATUS_INTERNAL_DB_CORRUPTION"));
		smbExceptionMap.put(-1073741595, new ErrorCodeInfo(-1073741595,"STATUS_INTERNAL_ERROR"));
		smbExceptionMap.put(-1073741594, new ErrorCodeInfo(-1073741594,"STATUS_GENERIC_NOT_MAPPED"));
		smbExceptionMap.put(-1073741593, new ErrorCodeInfo(-1073741593,"STATUS_BAD_DESCRIPTOR_FORMAT"));
		smbExceptionMap.put(-1073741592, new ErrorCodeInfo(-1073741592,"STATUS_INVALID_USER_BUFFER"));
		smbExceptionMap.put(-1073741591, new ErrorCodeInfo(-1073741591,"STATUS_UNEXPECTED_IO_ERROR"));
		smbExceptionMap.put(-1073741590, new ErrorCodeInfo(-1073741590,"STATUS_UNEXPECTED_MM_CREATE_ERR"));
		smbExceptionMap.put(-1073741589, new ErrorCodeInfo(-1073741589,"STATUS_UNEXPECTED_MM_MAP_ERROR"));
		smbExceptionMap.put(-1073741588, new ErrorCodeInfo(-1073741588,"STATUS_UNEXPECTED_MM_EXTEND_ERR"));
		smbExceptionMap.put(-1073741587, new ErrorCodeInfo(-1073741587,"STATUS_NOT_LOGON_PROCESS"));
		smbExceptionMap.put(-1073741586, new ErrorCodeInfo(-1073741586,"STATUS_LOGON_SESSION_EXISTS"));
		// The numbered parameter names differ only by their suffix, and each maps from a distinct
		// consecutive key. A value between two registered keys gets no name at all, rather than
		// the nearest one.
		smbExceptionMap.put(-1073741585, new ErrorCodeInfo(-1073741585,"STATUS_INVALID_PARAMETER_1"));
		smbExceptionMap.put(-1073741584, new ErrorCodeInfo(-1073741584,"STATUS_INVALID_PARAMETER_2"));
		smbExceptionMap.put(-1073741583, new ErrorCodeInfo(-1073741583,"STATUS_INVALID_PARAMETER_3"));
		smbExceptionMap.put(-1073741582, new ErrorCodeInfo(-1073741582,"STATUS_INVALID_PARAMETER_4"));
		smbExceptionMap.put(-1073741581, new ErrorCodeInfo(-1073741581,"STATUS_INVALID_PARAMETER_5"));
		smbExceptionMap.put(-1073741580, new ErrorCodeInfo(-1073741580,"STATUS_INVALID_PARAMETER_6"));
		smbExceptionMap.put(-1073741579, new ErrorCodeInfo(-1073741579,"STATUS_INVALID_PARAMETER_7"));
		smbExceptionMap.put(-1073741578, new ErrorCodeInfo(-1073741578,"STATUS_INVALID_PARAMETER_8"));
		smbExceptionMap.put(-1073741577, new ErrorCodeInfo(-1073741577,"STATUS_INVALID_PARAMETER_9"));
		smbExceptionMap.put(-1073741576, new ErrorCodeInfo(-1073741576,"STATUS_INVALID_PARAMETER_10"));
		smbExceptionMap.put(-1073741575, new ErrorCodeInfo(-1073741575,"STATUS_INVALID_PARAMETER_11"));
		smbExceptionMap.put(-1073741574, new ErrorCodeInfo(-1073741574,"STATUS_INVALID_PARAMETER_12"));
		smbExceptionMap.put(-1073741573, new ErrorCodeInfo(-1073741573,"STATUS_REDIRECTOR_NOT_STARTED"));
		smbExceptionMap.put(-1073741572, new ErrorCodeInfo(-1073741572,"STATUS_REDIRECTOR_STARTED"));
		smbExceptionMap.put(-1073741571, new ErrorCodeInfo(-1073741571,"STATUS_STACK_OVERFLOW"));
		smbExceptionMap.put(-1073741570, new ErrorCodeInfo(-1073741570,"STATUS_NO_SUCH_PACKAGE"));
		smbExceptionMap.put(-1073741569, new ErrorCodeInfo(-1073741569,"STATUS_BAD_FUNCTION_TABLE"));
		smbExceptionMap.put(-1073741567, new ErrorCodeInfo(-1073741567,"STATUS_DIRECTORY_NOT_EMPTY"));
		smbExceptionMap.put(-1073741566, new ErrorCodeInfo(-1073741566,"STATUS_FILE_CORRUPT_ERROR"));
		smbExceptionMap.put(-1073741565, new ErrorCodeInfo(-1073741565,"STATUS_NOT_A_DIRECTORY"));
		smbExceptionMap.put(-1073741564, new ErrorCodeInfo(-1073741564,"STATUS_BAD_LOGON_SESSION_STATE"));
		smbExceptionMap.put(-1073741563, new ErrorCodeInfo(-1073741563,"STATUS_LOGON_SESSION_COLLISION"));
		smbExceptionMap.put(-1073741562, new ErrorCodeInfo(-1073741562,"STATUS_NAME_TOO_LONG"));
		smbExceptionMap.put(-1073741561, new ErrorCodeInfo(-1073741561,"STATUS_FILES_OPEN"));
		smbExceptionMap.put(-1073741560, new ErrorCodeInfo(-1073741560,"STATUS_CONNECTION_IN_USE"));
		smbExceptionMap.put(-1073741559, new ErrorCodeInfo(-1073741559,"STATUS_MESSAGE_NOT_FOUND"));
		smbExceptionMap.put(-1073741558, new ErrorCodeInfo(-1073741558,"STATUS_PROCESS_IS_TERMINATING"));
		smbExceptionMap.put(-1073741557, new ErrorCodeInfo(-1073741557,"STATUS_INVALID_LOGON_TYPE"));
		smbExceptionMap.put(-1073741556, new ErrorCodeInfo(-1073741556,"STATUS_NO_GUID_TRANSLATION"));
		smbExceptionMap.put(-1073741555, new ErrorCodeInfo(-1073741555,"STATUS_CANNOT_IMPERSONATE"));
		smbExceptionMap.put(-1073741554, new ErrorCodeInfo(-1073741554,"STATUS_IMAGE_ALREADY_LOADED"));
		smbExceptionMap.put(-1073741553, new ErrorCodeInfo(-1073741553,"STATUS_ABIOS_NOT_PRESENT"));
		smbExceptionMap.put(-1073741552, new ErrorCodeInfo(-1073741552,"STATUS_ABIOS_LID_NOT_EXIST"));
		smbExceptionMap.put(-1073741551, new ErrorCodeInfo(-1073741551,"STATUS_ABIOS_LID_ALREADY_OWNED"));
		smbExceptionMap.put(-1073741550, new ErrorCodeInfo(-1073741550,"STATUS_ABIOS_NOT_LID_OWNER"));
		smbExceptionMap.put(-1073741549, new ErrorCodeInfo(-1073741549,"STATUS_ABIOS_INVALID_COMMAND"));
		smbExceptionMap.put(-1073741548, new ErrorCodeInfo(-1073741548,"STATUS_ABIOS_INVALID_LID"));
		smbExceptionMap.put(-1073741547, new ErrorCodeInfo(-1073741547,"STATUS_ABIOS_SELECTOR_NOT_AVAILABLE"));
		smbExceptionMap.put(-1073741546, new ErrorCodeInfo(-1073741546,"STATUS_ABIOS_INVALID_SELECTOR"));
		smbExceptionMap.put(-1073741545, new ErrorCodeInfo(-1073741545,"STATUS_NO_LDT"));
		smbExceptionMap.put(-1073741544, new ErrorCodeInfo(-1073741544,"STATUS_INVALID_LDT_SIZE"));
		smbExceptionMap.put(-1073741543, new ErrorCodeInfo(-1073741543,"STATUS_INVALID_LDT_OFFSET"));
		smbExceptionMap.put(-1073741542, new ErrorCodeInfo(-1073741542,"STATUS_INVALID_LDT_DESCRIPTOR"));
		smbExceptionMap.put(-1073741541, new ErrorCodeInfo(-1073741541,"STATUS_INVALID_IMAGE_NE_FORMAT"));
		smbExceptionMap.put(-1073741540, new ErrorCodeInfo(-1073741540,"STATUS_RXACT_INVALID_STATE"));
		smbExceptionMap.put(-1073741539, new ErrorCodeInfo(-1073741539,"STATUS_RXACT_COMMIT_FAILURE"));
		smbExceptionMap.put(-1073741538, new ErrorCodeInfo(-1073741538,"STATUS_MAPPED_FILE_SIZE_ZERO"));
		smbExceptionMap.put(-1073741537, new ErrorCodeInfo(-1073741537,"STATUS_TOO_MANY_OPENED_FILES"));
		smbExceptionMap.put(-1073741536, new ErrorCodeInfo(-1073741536,"STATUS_CANCELLED"));
		smbExceptionMap.put(-1073741535, new ErrorCodeInfo(-1073741535,"STATUS_CANNOT_DELETE"));
		smbExceptionMap.put(-1073741534, new ErrorCodeInfo(-1073741534,"STATUS_INVALID_COMPUTER_NAME"));
		smbExceptionMap.put(-1073741533, new ErrorCodeInfo(-1073741533,"STATUS_FILE_DELETED"));
		smbExceptionMap.put(-1073741532, new ErrorCodeInfo(-1073741532,"STATUS_SPECIAL_ACCOUNT"));
		smbExceptionMap.put(-1073741531, new ErrorCodeInfo(-1073741531,"STATUS_SPECIAL_GROUP"));
		smbExceptionMap.put(-1073741530, new ErrorCodeInfo(-1073741530,"STATUS_SPECIAL_USER"));
		smbExceptionMap.put(-1073741529, new ErrorCodeInfo(-1073741529,"STATUS_MEMBERS_PRIMARY_GROUP"));
		smbExceptionMap.put(-1073741528, new ErrorCodeInfo(-1073741528,"STATUS_FILE_CLOSED"));
		smbExceptionMap.put(-1073741527, new ErrorCodeInfo(-1073741527,"STATUS_TOO_MANY_THREADS"));
		smbExceptionMap.put(-1073741526, new ErrorCodeInfo(-1073741526,"STATUS_THREAD_NOT_IN_PROCESS"));
		smbExceptionMap.put(-1073741525, new ErrorCodeInfo(-1073741525,"STATUS_TOKEN_ALREADY_IN_USE"));
		smbExceptionMap.put(-1073741524, new ErrorCodeInfo(-1073741524,"STATUS_PAGEFILE_QUOTA_EXCEEDED"));
		smbExceptionMap.put(-1073741523, new ErrorCodeInfo(-1073741523,"STATUS_COMMITMENT_LIMIT"));
		smbExceptionMap.put(-1073741522, new ErrorCodeInfo(-1073741522,"STATUS_INVALID_IMAGE_LE_FORMAT"));
		smbExceptionMap.put(-1073741521, new ErrorCodeInfo(-1073741521,"STATUS_INVALID_IMAGE_NOT_MZ"));
		smbExceptionMap.put(-1073741520, new ErrorCodeInfo(-1073741520,"STATUS_INVALID_IMAGE_PROTECT"));
		smbExceptionMap.put(-1073741519, new ErrorCodeInfo(-1073741519,"STATUS_INVALID_IMAGE_WIN_16"));
		smbExceptionMap.put(-1073741518, new ErrorCodeInfo(-1073741518,"STATUS_LOGON_SERVER_CONFLICT"));
		smbExceptionMap.put(-1073741517, new ErrorCodeInfo(-1073741517,"STATUS_TIME_DIFFERENCE_AT_DC"));
		smbExceptionMap.put(-1073741516, new ErrorCodeInfo(-1073741516,"STATUS_SYNCHRONIZATION_REQUIRED"));
		smbExceptionMap.put(-1073741515, new ErrorCodeInfo(-1073741515,"STATUS_DLL_NOT_FOUND"));
		smbExceptionMap.put(-1073741514, new ErrorCodeInfo(-1073741514,"STATUS_OPEN_FAILED"));
		smbExceptionMap.put(-1073741513, new ErrorCodeInfo(-1073741513,"STATUS_IO_PRIVILEGE_FAILED"));
		smbExceptionMap.put(-1073741512, new ErrorCodeInfo(-1073741512,"STATUS_ORDINAL_NOT_FOUND"));
		smbExceptionMap.put(-1073741511, new ErrorCodeInfo(-1073741511,"STATUS_ENTRYPOINT_NOT_FOUND"));
		smbExceptionMap.put(-1073741510, new ErrorCodeInfo(-1073741510,"STATUS_CONTROL_C_EXIT"));
		smbExceptionMap.put(-1073741509, new ErrorCodeInfo(-1073741509,"STATUS_LOCAL_DISCONNECT"));
		smbExceptionMap.put(-1073741508, new ErrorCodeInfo(-1073741508,"STATUS_REMOTE_DISCONNECT"));
		smbExceptionMap.put(-1073741507, new ErrorCodeInfo(-1073741507,"STATUS_REMOTE_RESOURCES"));
		smbExceptionMap.put(-1073741506, new ErrorCodeInfo(-1073741506,"STATUS_LINK_FAILED"));
		smbExceptionMap.put(-1073741505, new ErrorCodeInfo(-1073741505,"STATUS_LINK_TIMEOUT"));
		smbExceptionMap.put(-1073741504, new ErrorCodeInfo(-1073741504,"STATUS_INVALID_CONNECTION"));
		smbExceptionMap.put(-1073741503, new ErrorCodeInfo(-1073741503,"STATUS_INVALID_ADDRESS"));
		smbExceptionMap.put(-1073741502, new ErrorCodeInfo(-1073741502,"STATUS_DLL_INIT_FAILED"));
		smbExceptionMap.put(-1073741501, new ErrorCodeInfo(-1073741501,"STATUS_MISSING_SYSTEMFILE"));
		smbExceptionMap.put(-1073741500, new ErrorCodeInfo(-1073741500,"STATUS_UNHANDLED_EXCEPTION"));
		smbExceptionMap.put(-1073741499, new ErrorCodeInfo(-1073741499,"STATUS_APP_INIT_FAILURE"));
		smbExceptionMap.put(-1073741498, new ErrorCodeInfo(-1073741498,"STATUS_PAGEFILE_CREATE_FAILED"));
		smbExceptionMap.put(-1073741497, new ErrorCodeInfo(-1073741497,"STATUS_NO_PAGEFILE"));
		smbExceptionMap.put(-1073741496, new ErrorCodeInfo(-1073741496,"STATUS_INVALID_LEVEL"));
		smbExceptionMap.put(-1073741495, new ErrorCodeInfo(-1073741495,"STATUS_WRONG_PASSWORD_CORE"));
		smbExceptionMap.put(-1073741494, new ErrorCodeInfo(-1073741494,"STATUS_ILLEGAL_FLOAT_CONTEXT"));
		smbExceptionMap.put(-1073741493, new ErrorCodeInfo(-1073741493,"STATUS_PIPE_BROKEN"));
		smbExceptionMap.put(-1073741492, new ErrorCodeInfo(-1073741492,"STATUS_REGISTRY_CORRUPT"));
		smbExceptionMap.put(-1073741491, new ErrorCodeInfo(-1073741491,"STATUS_REGISTRY_IO_FAILED"));
		smbExceptionMap.put(-1073741490, new ErrorCodeInfo(-1073741490,"STATUS_NO_EVENT_PAIR"));
		smbExceptionMap.put(-1073741489, new ErrorCodeInfo(-1073741489,"STATUS_UNRECOGNIZED_VOLUME"));
		smbExceptionMap.put(-1073741488, new ErrorCodeInfo(-1073741488,"STATUS_SERIAL_NO_DEVICE_INITED"));
		smbExceptionMap.put(-1073741487, new ErrorCodeInfo(-1073741487,"STATUS_NO_SUCH_ALIAS"));
		smbExceptionMap.put(-1073741486, new ErrorCodeInfo(-1073741486,"STATUS_MEMBER_NOT_IN_ALIAS"));
		smbExceptionMap.put(-1073741485, new ErrorCodeInfo(-1073741485,"STATUS_MEMBER_IN_ALIAS"));
		smbExceptionMap.put(-1073741484, new ErrorCodeInfo(-1073741484,"STATUS_ALIAS_EXISTS"));
		smbExceptionMap.put(-1073741483, new ErrorCodeInfo(-1073741483,"STATUS_LOGON_NOT_GRANTED"));
		smbExceptionMap.put(-1073741482, new ErrorCodeInfo(-1073741482,"STATUS_TOO_MANY_SECRETS"));
		smbExceptionMap.put(-1073741481, new ErrorCodeInfo(-1073741481,"STATUS_SECRET_TOO_LONG"));
		smbExceptionMap.put(-1073741480, new ErrorCodeInfo(-1073741480,"STATUS_INTERNAL_DB_ERROR"));
		smbExceptionMap.put(-1073741479, new ErrorCodeInfo(-1073741479,"STATUS_FULLSCREEN_MODE"));
		smbExceptionMap.put(-1073741478, new ErrorCodeInfo(-1073741478,"STATUS_TOO_MANY_CONTEXT_IDS"));
		smbExceptionMap.put(-1073741477, new ErrorCodeInfo(-1073741477,"STATUS_LOGON_TYPE_NOT_GRANTED"));
		smbExceptionMap.put(-1073741476, new ErrorCodeInfo(-1073741476,"STATUS_NOT_REGISTRY_FILE"));
		smbExceptionMap.put(-1073741475, new ErrorCodeInfo(-1073741475,"STATUS_NT_CROSS_ENCRYPTION_REQUIRED"));
		smbExceptionMap.put(-1073741474, new ErrorCodeInfo(-1073741474,"STATUS_DOMAIN_CTRLR_CONFIG_ERROR"));
		smbExceptionMap.put(-1073741473, new ErrorCodeInfo(-1073741473,"STATUS_FT_MISSING_MEMBER"));
		smbExceptionMap.put(-1073741472, new ErrorCodeInfo(-1073741472,"STATUS_ILL_FORMED_SERVICE_ENTRY"));
		smbExceptionMap.put(-1073741471, new ErrorCodeInfo(-1073741471,"STATUS_ILLEGAL_CHARACTER"));
		smbExceptionMap.put(-1073741470, new ErrorCodeInfo(-1073741470,"STATUS_UNMAPPABLE_CHARACTER"));
		smbExceptionMap.put(-1073741469, new ErrorCodeInfo(-1073741469,"STATUS_UNDEFINED_CHARACTER"));
		smbExceptionMap.put(-1073741468, new ErrorCodeInfo(-1073741468,"STATUS_FLOPPY_VOLUME"));
		smbExceptionMap.put(-1073741467, new ErrorCodeInfo(-1073741467,"STATUS_FLOPPY_ID_MARK_NOT_FOUND"));
		smbExceptionMap.put(-1073741466, new ErrorCodeInfo(-1073741466,"STATUS_FLOPPY_WRONG_CYLINDER"));
		smbExceptionMap.put(-1073741465, new ErrorCodeInfo(-1073741465,"STATUS_FLOPPY_UNKNOWN_ERROR"));
		smbExceptionMap.put(-1073741464, new ErrorCodeInfo(-1073741464,"STATUS_FLOPPY_BAD_REGISTERS"));
		smbExceptionMap.put(-1073741463, new ErrorCodeInfo(-1073741463,"STATUS_DISK_RECALIBRATE_FAILED"));
		smbExceptionMap.put(-1073741462, new ErrorCodeInfo(-1073741462,"STATUS_DISK_OPERATION_FAILED"));
		smbExceptionMap.put(-1073741461, new ErrorCodeInfo(-1073741461,"STATUS_DISK_RESET_FAILED"));
		smbExceptionMap.put(-1073741460, new ErrorCodeInfo(-1073741460,"STATUS_SHARED_IRQ_BUSY"));
		smbExceptionMap.put(-1073741459, new ErrorCodeInfo(-1073741459,"STATUS_FT_ORPHANING"));
		smbExceptionMap.put(-1073741454, new ErrorCodeInfo(-1073741454,"STATUS_PARTITION_FAILURE"));
		smbExceptionMap.put(-1073741453, new ErrorCodeInfo(-1073741453,"STATUS_INVALID_BLOCK_LENGTH"));
		smbExceptionMap.put(-1073741452, new ErrorCodeInfo(-1073741452,"STATUS_DEVICE_NOT_PARTITIONED"));
		smbExceptionMap.put(-1073741451, new ErrorCodeInfo(-1073741451,"STATUS_UNABLE_TO_LOCK_MEDIA"));
		smbExceptionMap.put(-1073741450, new ErrorCodeInfo(-1073741450,"STATUS_UNABLE_TO_UNLOAD_MEDIA"));
		smbExceptionMap.put(-1073741449, new ErrorCodeInfo(-1073741449,"STATUS_EOM_OVERFLOW"));
		smbExceptionMap.put(-1073741448, new ErrorCodeInfo(-1073741448,"STATUS_NO_MEDIA"));
		smbExceptionMap.put(-1073741446, new ErrorCodeInfo(-1073741446,"STATUS_NO_SUCH_MEMBER"));
		smbExceptionMap.put(-1073741445, new ErrorCodeInfo(-1073741445,"STATUS_INVALID_MEMBER"));
		smbExceptionMap.put(-1073741444, new ErrorCodeInfo(-1073741444,"STATUS_KEY_DELETED"));
		smbExceptionMap.put(-1073741443, new ErrorCodeInfo(-1073741443,"STATUS_NO_LOG_SPACE"));
		smbExceptionMap.put(-1073741442, new ErrorCodeInfo(-1073741442,"STATUS_TOO_MANY_SIDS"));
		smbExceptionMap.put(-1073741441, new ErrorCodeInfo(-1073741441,"STATUS_LM_CROSS_ENCRYPTION_REQUIRED"));
		smbExceptionMap.put(-1073741440, new ErrorCodeInfo(-1073741440,"STATUS_KEY_HAS_CHILDREN"));
		smbExceptionMap.put(-1073741439, new ErrorCodeInfo(-1073741439,"STATUS_CHILD_MUST_BE_VOLATILE"));
		smbExceptionMap.put(-1073741438, new ErrorCodeInfo(-1073741438,"STATUS_DEVICE_CONFIGURATION_ERROR"));
		smbExceptionMap.put(-1073741437, new ErrorCodeInfo(-1073741437,"STATUS_DRIVER_INTERNAL_ERROR"));
		smbExceptionMap.put(-1073741436, new ErrorCodeInfo(-1073741436,"STATUS_INVALID_DEVICE_STATE"));
		smbExceptionMap.put(-1073741435, new ErrorCodeInfo(-1073741435,"STATUS_IO_DEVICE_ERROR"));
		smbExceptionMap.put(-1073741434, new ErrorCodeInfo(-1073741434,"STATUS_DEVICE_PROTOCOL_ERROR"));
		smbExceptionMap.put(-1073741433, new ErrorCodeInfo(-1073741433,"STATUS_BACKUP_CONTROLLER"));
		smbExceptionMap.put(-1073741432, new ErrorCodeInfo(-1073741432,"STATUS_LOG_FILE_FULL"));
		smbExceptionMap.put(-1073741431, new ErrorCodeInfo(-1073741431,"STATUS_TOO_LATE"));
		smbExceptionMap.put(-1073741430, new ErrorCodeInfo(-1073741430,"STATUS_NO_TRUST_LSA_SECRET"));
		smbExceptionMap.put(-1073741429, new ErrorCodeInfo(-1073741429,"STATUS_NO_TRUST_SAM_ACCOUNT"));
		smbExceptionMap.put(-1073741428, new ErrorCodeInfo(-1073741428,"STATUS_TRUSTED_DOMAIN_FAILURE"));
		smbExceptionMap.put(-1073741427, new ErrorCodeInfo(-1073741427,"STATUS_TRUSTED_RELATIONSHIP_FAILURE"));
		smbExceptionMap.put(-1073741426, new ErrorCodeInfo(-1073741426,"STATUS_EVENTLOG_FILE_CORRUPT"));
		smbExceptionMap.put(-1073741425, new ErrorCodeInfo(-1073741425,"STATUS_EVENTLOG_CANT_START"));
		smbExceptionMap.put(-1073741424, new ErrorCodeInfo(-1073741424,"STATUS_TRUST_FAILURE"));
		smbExceptionMap.put(-1073741423, new ErrorCodeInfo(-1073741423,"STATUS_MUTANT_LIMIT_EXCEEDED"));
		smbExceptionMap.put(-1073741422, new ErrorCodeInfo(-1073741422,"STATUS_NETLOGON_NOT_STARTED"));
		smbExceptionMap.put(-1073741421, new ErrorCodeInfo(-1073741421,"STATUS_ACCOUNT_EXPIRED"));
		smbExceptionMap.put(-1073741420, new ErrorCodeInfo(-1073741420,"STATUS_POSSIBLE_DEADLOCK"));
		smbExceptionMap.put(-1073741419, new ErrorCodeInfo(-1073741419,"STATUS_NETWORK_CREDENTIAL_CONFLICT"));
		smbExceptionMap.put(-1073741418, new ErrorCodeInfo(-1073741418,"STATUS_REMOTE_SESSION_LIMIT"));
		smbExceptionMap.put(-1073741417, new ErrorCodeInfo(-1073741417,"STATUS_EVENTLOG_FILE_CHANGED"));
		smbExceptionMap.put(-1073741416, new ErrorCodeInfo(-1073741416,"STATUS_NOLOGON_INTERDOMAIN_TRUST_ACCOUNT"));
		smbExceptionMap.put(-1073741415, new ErrorCodeInfo(-1073741415,"STATUS_NOLOGON_WORKSTATION_TRUST_ACCOUNT"));
		smbExceptionMap.put(-1073741414, new ErrorCodeInfo(-1073741414,"STATUS_NOLOGON_SERVER_TRUST_ACCOUNT"));
		smbExceptionMap.put(-1073741413, new ErrorCodeInfo(-1073741413,"STATUS_DOMAIN_TRUST_INCONSISTENT"));
		smbExceptionMap.put(-1073741412, new ErrorCodeInfo(-1073741412,"STATUS_FS_DRIVER_REQUIRED"));
		// Keys are not contiguous after this point. Because lookup is hash-based, gaps cost
		// nothing, and a code that falls into one returns null from errorCodeToString instead of
		// borrowing a neighbouring name.
		smbExceptionMap.put(-1073741407, new ErrorCodeInfo(-1073741407,"STATUS_INVALID_LOCK_RANGE"));
		smbExceptionMap.put(-1073741310, new ErrorCodeInfo(-1073741310,"STATUS_NO_USER_SESSION_KEY"));
		smbExceptionMap.put(-1073741309, new ErrorCodeInfo(-1073741309,"STATUS_USER_SESSION_DELETED"));
		smbExceptionMap.put(-1073741308, new ErrorCodeInfo(-1073741308,"STATUS_RESOURCE_LANG_NOT_FOUND"));
		smbExceptionMap.put(-1073741307, new ErrorCodeInfo(-1073741307,"STATUS_INSUFF_SERVER_RESOURCES"));
		smbExceptionMap.put(-1073741306, new ErrorCodeInfo(-1073741306,"STATUS_INVALID_BUFFER_SIZE"));
		smbExceptionMap.put(-1073741305, new ErrorCodeInfo(-1073741305,"STATUS_INVALID_ADDRESS_COMPONENT"));
		smbExceptionMap.put(-1073741304, new ErrorCodeInfo(-1073741304,"STATUS_INVALID_ADDRESS_WILDCARD"));
		smbExceptionMap.put(-1073741303, new ErrorCodeInfo(-1073741303,"STATUS_TOO_MANY_ADDRESSES"));
		smbExceptionMap.put(-1073741302, new ErrorCodeInfo(-1073741302,"STATUS_ADDRESS_ALREADY_EXISTS"));
		smbExceptionMap.put(-1073741301, new ErrorCodeInfo(-1073741301,"STATUS_ADDRESS_CLOSED"));
		smbExceptionMap.put(-1073741300, new ErrorCodeInfo(-1073741300,"STATUS_CONNECTION_DISCONNECTED"));
		smbExceptionMap.put(-1073741299, new ErrorCodeInfo(-1073741299,"STATUS_CONNECTION_RESET"));
		smbExceptionMap.put(-1073741298, new ErrorCodeInfo(-1073741298,"STATUS_TOO_MANY_NODES"));
		smbExceptionMap.put(-1073741297, new ErrorCodeInfo(-1073741297,"STATUS_TRANSACTION_ABORTED"));
		smbExceptionMap.put(-1073741296, new ErrorCodeInfo(-1073741296,"STATUS_TRANSACTION_TIMED_OUT"));
		smbExceptionMap.put(-1073741295, new ErrorCodeInfo(-1073741295,"STATUS_TRANSACTION_NO_RELEASE"));
		smbExceptionMap.put(-1073741294, new ErrorCodeInfo(-1073741294,"STATUS_TRANSACTION_NO_MATCH"));
		smbExceptionMap.put(-1073741293, new ErrorCodeInfo(-1073741293,"STATUS_TRANSACTION_RESPONDED"));
		smbExceptionMap.put(-1073741292, new ErrorCodeInfo(-1073741292,"STATUS_TRANSACTION_INVALID_ID"));
		smbExceptionMap.put(-1073741291, new ErrorCodeInfo(-1073741291,"STATUS_TRANSACTION_INVALID_TYPE"));
		smbExceptionMap.put(-1073741290, new ErrorCodeInfo(-1073741290,"STATUS_NOT_SERVER_SESSION"));
		smbExceptionMap.put(-1073741289, new ErrorCodeInfo(-1073741289,"STATUS_NOT_CLIENT_SESSION"));
		smbExceptionMap.put(-1073741288, new ErrorCodeInfo(-1073741288,"STATUS_CANNOT_LOAD_REGISTRY_FILE"));
		smbExceptionMap.put(-1073741287, new ErrorCodeInfo(-1073741287,"STATUS_DEBUG_ATTACH_FAILED"));
		smbExceptionMap.put(-1073741286, new ErrorCodeInfo(-1073741286,"STATUS_SYSTEM_PROCESS_TERMINATED"));
		smbExceptionMap.put(-1073741285, new ErrorCodeInfo(-1073741285,"STATUS_DATA_NOT_ACCEPTED"));
		smbExceptionMap.put(-1073741284, new ErrorCodeInfo(-1073741284,"STATUS_NO_BROWSER_SERVERS_FOUND"));
		smbExceptionMap.put(-1073741283, new ErrorCodeInfo(-1073741283,"STATUS_VDM_HARD_ERROR"));
		smbExceptionMap.put(-1073741282, new ErrorCodeInfo(-1073741282,"STATUS_DRIVER_CANCEL_TIMEOUT"));
		smbExceptionMap.put(-1073741281, new ErrorCodeInfo(-1073741281,"STATUS_REPLY_MESSAGE_MISMATCH"));
		smbExceptionMap.put(-1073741280, new ErrorCodeInfo(-1073741280,"STATUS_MAPPED_ALIGNMENT"));
		smbExceptionMap.put(-1073741279, new ErrorCodeInfo(-1073741279,"STATUS_IMAGE_CHECKSUM_MISMATCH"));
		smbExceptionMap.put(-1073741278, new ErrorCodeInfo(-1073741278,"STATUS_LOST_WRITEBEHIND_DATA"));
		smbExceptionMap.put(-1073741277, new ErrorCodeInfo(-1073741277,"STATUS_CLIENT_SERVER_PARAMETERS_INVALID"));
		smbExceptionMap.put(-1073741276, new ErrorCodeInfo(-1073741276,"STATUS_PASSWORD_MUST_CHANGE"));
		smbExceptionMap.put(-1073741275, new ErrorCodeInfo(-1073741275,"STATUS_NOT_FOUND"));
		smbExceptionMap.put(-1073741274, new ErrorCodeInfo(-1073741274,"STATUS_NOT_TINY_STREAM"));
		smbExceptionMap.put(-1073741273, new ErrorCodeInfo(-1073741273,"STATUS_RECOVERY_FAILURE"));
		smbExceptionMap.put(-1073741272, new ErrorCodeInfo(-1073741272,"STATUS_STACK_OVERFLOW_READ"));
		smbExceptionMap.put(-1073741271, new ErrorCodeInfo(-1073741271,"STATUS_FAIL_CHECK"));
		smbExceptionMap.put(-1073741270, new ErrorCodeInfo(-1073741270,"STATUS_DUPLICATE_OBJECTID"));
		smbExceptionMap.put(-1073741269, new ErrorCodeInfo(-1073741269,"STATUS_OBJECTID_EXISTS"));
		smbExceptionMap.put(-1073741268, new ErrorCodeInfo(-1073741268,"STATUS_CONVERT_TO_LARGE"));
		smbExceptionMap.put(-1073741267, new ErrorCodeInfo(-1073741267,"STATUS_RETRY"));
		smbExceptionMap.put(-1073741266, new ErrorCodeInfo(-1073741266,"STATUS_FOUND_OUT_OF_SCOPE"));
		smbExceptionMap.put(-1073741265, new ErrorCodeInfo(-1073741265,"STATUS_ALLOCATE_BUCKET"));
		smbExceptionMap.put(-1073741264, new ErrorCodeInfo(-1073741264,"STATUS_PROPSET_NOT_FOUND"));
		smbExceptionMap.put(-1073741263, new ErrorCodeInfo(-1073741263,"STATUS_MARSHALL_OVERFLOW"));
		smbExceptionMap.put(-1073741262, new ErrorCodeInfo(-1073741262,"STATUS_INVALID_VARIANT"));
		smbExceptionMap.put(-1073741261, new ErrorCodeInfo(-1073741261,"STATUS_DOMAIN_CONTROLLER_NOT_FOUND"));
		smbExceptionMap.put(-1073741260, new ErrorCodeInfo(-1073741260,"STATUS_ACCOUNT_LOCKED_OUT"));
		smbExceptionMap.put(-1073741259, new ErrorCodeInfo(-1073741259,"STATUS_HANDLE_NOT_CLOSABLE"));
		smbExceptionMap.put(-1073741258, new ErrorCodeInfo(-1073741258,"STATUS_CONNECTION_REFUSED"));
		smbExceptionMap.put(-1073741257, new ErrorCodeInfo(-1073741257,"STATUS_GRACEFUL_DISCONNECT"));
		smbExceptionMap.put(-1073741256, new ErrorCodeInfo(-1073741256,"STATUS_ADDRESS_ALREADY_ASSOCIATED"));
		smbExceptionMap.put(-1073741255, new ErrorCodeInfo(-1073741255,"STATUS_ADDRESS_NOT_ASSOCIATED"));
		smbExceptionMap.put(-1073741254, new ErrorCodeInfo(-1073741254,"STATUS_CONNECTION_INVALID"));
		smbExceptionMap.put(-1073741253, new ErrorCodeInfo(-1073741253,"STATUS_CONNECTION_ACTIVE"));
		smbExceptionMap.put(-1073741252, new ErrorCodeInfo(-1073741252,"STATUS_NETWORK_UNREACHABLE"));
		smbExceptionMap.put(-1073741251, new ErrorCodeInfo(-1073741251,"STATUS_HOST_UNREACHABLE"));
		smbExceptionMap.put(-1073741250, new ErrorCodeInfo(-1073741250,"STATUS_PROTOCOL_UNREACHABLE"));
		smbExceptionMap.put(-1073741249, new ErrorCodeInfo(-1073741249,"STATUS_PORT_UNREACHABLE"));
		smbExceptionMap.put(-1073741248, new ErrorCodeInfo(-1073741248,"STATUS_REQUEST_ABORTED"));
		smbExceptionMap.put(-1073741247, new ErrorCodeInfo(-1073741247,"STATUS_CONNECTION_ABORTED"));
		smbExceptionMap.put(-1073741246, new ErrorCodeInfo(-1073741246,"STATUS_BAD_COMPRESSION_BUFFER"));
		smbExceptionMap.put(-1073741245, new ErrorCodeInfo(-1073741245,"STATUS_USER_MAPPED_FILE"));
		smbExceptionMap.put(-1073741244, new ErrorCodeInfo(-1073741244,"STATUS_AUDIT_FAILED"));
		smbExceptionMap.put(-1073741243, new ErrorCodeInfo(-1073741243,"STATUS_TIMER_RESOLUTION_NOT_SET"));
		smbExceptionMap.put(-1073741242, new ErrorCodeInfo(-1073741242,"STATUS_CONNECTION_COUNT_LIMIT"));
		smbExceptionMap.put(-1073741241, new ErrorCodeInfo(-1073741241,"STATUS_LOGIN_TIME_RESTRICTION"));
		smbExceptionMap.put(-1073741240, new ErrorCodeInfo(-1073741240,"STATUS_LOGIN_WKSTA_RESTRICTION"));
		smbExceptionMap.put(-1073741239, new ErrorCodeInfo(-1073741239,"STATUS_IMAGE_MP_UP_MISMATCH"));
		smbExceptionMap.put(-1073741232, new ErrorCodeInfo(-1073741232,"STATUS_INSUFFICIENT_LOGON_INFO"));
		smbExceptionMap.put(-1073741231, new ErrorCodeInfo(-1073741231,"STATUS_BAD_DLL_ENTRYPOINT"));
		smbExceptionMap.put(-1073741230, new ErrorCodeInfo(-1073741230,"STATUS_BAD_SERVICE_ENTRYPOINT"));
		smbExceptionMap.put(-1073741229, new ErrorCodeInfo(-1073741229,"STATUS_LPC_REPLY_LOST"));
		smbExceptionMap.put(-1073741228, new ErrorCodeInfo(-1073741228,"STATUS_IP_ADDRESS_CONFLICT1"));
		smbExceptionMap.put(-1073741227, new ErrorCodeInfo(-1073741227,"STATUS_IP_ADDRESS_CONFLICT2"));
		smbExceptionMap.put(-1073741226, new ErrorCodeInfo(-1073741226,"STATUS_REGISTRY_QUOTA_LIMIT"));
		smbExceptionMap.put(-1073741225, new ErrorCodeInfo(-1073741225,"STATUS_PATH_NOT_COVERED"));
		smbExceptionMap.put(-1073741224, new ErrorCodeInfo(-1073741224,"STATUS_NO_CALLBACK_ACTIVE"));
		smbExceptionMap.put(-1073741223, new ErrorCodeInfo(-1073741223,"STATUS_LICENSE_QUOTA_EXCEEDED"));
		smbExceptionMap.put(-1073741222, new ErrorCodeInfo(-1073741222,"STATUS_PWD_TOO_SHORT"));
		smbExceptionMap.put(-1073741221, new ErrorCodeInfo(-1073741221,"STATUS_PWD_TOO_RECENT"));
		smbExceptionMap.put(-1073741220, new ErrorCodeInfo(-1073741220,"STATUS_PWD_HISTORY_CONFLICT"));
		smbExceptionMap.put(-1073741218, new ErrorCodeInfo(-1073741218,"STATUS_PLUGPLAY_NO_DEVICE"));
		smbExceptionMap.put(-1073741217, new ErrorCodeInfo(-1073741217,"STATUS_UNSUPPORTED_COMPRESSION"));
		smbExceptionMap.put(-1073741216, new ErrorCodeInfo(-1073741216,"STATUS_INVALID_HW_PROFILE"));
		smbExceptionMap.put(-1073741215, new ErrorCodeInfo(-1073741215,"STATUS_INVALID_PLUGPLAY_DEVICE_PATH"));
		smbExceptionMap.put(-1073741214, new ErrorCodeInfo(-1073741214,"STATUS_DRIVER_ORDINAL_NOT_FOUND"));
		smbExceptionMap.put(-1073741213, new ErrorCodeInfo(-1073741213,"STATUS_DRIVER_ENTRYPOINT_NOT_FOUND"));
		smbExceptionMap.put(-1073741212, new ErrorCodeInfo(-1073741212,"STATUS_RESOURCE_NOT_OWNED"));
		smbExceptionMap.put(-1073741211, new ErrorCodeInfo(-1073741211,"STATUS_TOO_MANY_LINKS"));
		smbExceptionMap.put(-1073741210, new ErrorCodeInfo(-1073741210,"STATUS_QUOTA_LIST_INCONSISTENT"));
		smbExceptionMap.put(-1073741209, new ErrorCodeInfo(-1073741209,"STATUS_FILE_IS_OFFLINE"));
		smbExceptionMap.put(-1073741203, new ErrorCodeInfo(-1073741203,"STATUS_DFS_UNAVAILABLE"));
		smbExceptionMap.put(-1073741202, new ErrorCodeInfo(-1073741202,"STATUS_VOLUME_DISMOUNTED"));
		smbExceptionMap.put(-1073741195, new ErrorCodeInfo(-1073741195,"STATUS_NOT_A_REPARSE_POINT"));
		smbExceptionMap.put(-1073741191, new ErrorCodeInfo(-1073741191,"STATUS_IO_REPARSE_TAG_NOT_HANDLED"));
		smbExceptionMap.put(-1073740964, new ErrorCodeInfo(-1073740964,"STATUS_USER_SESSION_EXPIRED"));
		smbExceptionMap.put(-1073740699, new ErrorCodeInfo(-1073740699,"STATUS_INVALID_TOKEN"));
		smbExceptionMap.put(-1073740698, new ErrorCodeInfo(-1073740698,"STATUS_SERVER_UNAVAILABLE"));
		smbExceptionMap.put(-1073740697, new ErrorCodeInfo(-1073740697,"STATUS_FILE_NOT_AVAILABLE"));
		smbExceptionMap.put(-1073740672, new ErrorCodeInfo(-1073740672,"STATUS_SHARE_UNAVAILABLE"));
		smbExceptionMap.put(-1073738018, new ErrorCodeInfo(-1073738018,"STATUS_NO_SUCH_JOB"));
		
		// This is the last SMB key. Integer.toHexString yields c05d0001 for it, so
		// formatStatusCode renders "[STATUS_SMB_BAD_CLUSTER_DIALECT,0xc05d0001 (-1067646975)]".
		smbExceptionMap.put(-1067646975, new ErrorCodeInfo(-1067646975,"STATUS_SMB_BAD_CLUSTER_DIALECT"));


		
		// Netbios status codes
		
		netbiosExceptionMap.put(-501, new ErrorCodeInfo(-501,"ERR_SEND_ERROR"));
		// All NetBIOS codes have a magnitude below 1000, so formatStatusCode always prints them in
		// decimal, as in "[ERR_RECEIVE_ERROR,-502]".
		netbiosExceptionMap.put(-502, new ErrorCodeInfo(-502,"ERR_RECEIVE_ERROR"));
		netbiosExceptionMap.put(-503, new ErrorCodeInfo(-503,"ERR_COMMUNICATION"));
		netbiosExceptionMap.put(-504, new ErrorCodeInfo(-504,"ERR_INVALID_SOCKET"));
		netbiosExceptionMap.put(-505, new ErrorCodeInfo(-505,"ERR_TIMEOUT"));
		netbiosExceptionMap.put(-506, new ErrorCodeInfo(-506,"ERR_GENERAL_ERROR"));
		netbiosExceptionMap.put(-507, new ErrorCodeInfo(-507,"ERR_NO_MORE_DATA"));
		netbiosExceptionMap.put(-508, new ErrorCodeInfo(-508,"ERR_NOT_NETBIOS_NAME"));
		// When this block finishes, the four maps are complete, and a code added to none of them
		// yields null from errorCodeToString. A new code belongs in its group's map only. Putting
		// it into an earlier-probed map as well would hide this entry behind the earlier name.
		netbiosExceptionMap.put(-509, new ErrorCodeInfo(-509,"ERR_ILLEGAL_DATAGRAM_DESTINATION"));


		
	}
	
	/**
	 * Returns the symbolic name for a code by probing the client, nq, SMB and NetBIOS maps in that
	 * order and stopping at the first map that contains the key. Returns null when no map has it.
	 * Every call, hit or miss, writes one trace message with the code and the result. The maps are
	 * only read here, so concurrent callers see the same answers.
	 */
	public static String errorCodeToString(int errorCode){
		// The result stays null unless a branch below assigns it. Callers must therefore handle
		// null, as formatStatusCode does by omitting the name and its comma.
		String errorCodeString = null;
		
		// The containsKey guard ensures that get is called only for a present key, so getName is
		// never invoked on the null that a missing key would return. Each value put by the static
		// block is a constructed ErrorCodeInfo, so a present key always yields an object.
		if(clientExceptionMap.containsKey(errorCode)){
			errorCodeString = clientExceptionMap.get(errorCode).getName();
		} else if(nqExceptionMap.containsKey(errorCode)){
			// This branch is reached only after the client map misses, so it shows the nq name
			// only when the client map has no entry for the code.
			errorCodeString = nqExceptionMap.get(errorCode).getName();
		} else if(smbExceptionMap.containsKey(errorCode))
			errorCodeString = smbExceptionMap.get(errorCode).getName();
			else if (netbiosExceptionMap.containsKey(errorCode)){
				// This is the last probe. A code found in none of the four maps leaves the result
				// null, and that null is what the trace message below records.
				errorCodeString = netbiosExceptionMap.get(errorCode).getName();
				}
			// This call is indented under the NetBIOS branch, but it comes after the whole
			// if/else-if chain, so it runs on every call, whether the lookup hit or missed. A miss
			// logs "errorCodeString=null". The second argument, 1000, is passed through unchanged
			// and is not computed here.
			TraceLog.get().message(
				"errorCode=" + errorCode + ";errorCodeString=" + errorCodeString,
				1000);			
		// The caller receives a string that is shared with the map entry rather than built
		// freshly. For a miss it receives null.
		return errorCodeString;
	}
	
	/**
	 * Builds "[name,number]" when errorCodeToString finds a name, or "[number]" when it does not.
	 * The number appears in decimal when its magnitude is below 1000. Otherwise it appears as
	 * lowercase hex after "0x", followed by the signed decimal in parentheses.
	 */
	public static String formatStatusCode(int status) {
		
		StringBuilder buf = new StringBuilder();
		// The magnitude decides the form: -101 gives "-101", and -1073741823 gives "0xc0000001
		// (-1073741823)". One edge case is Integer.MIN_VALUE. Math.abs returns it unchanged, so it
		// is still negative, the test below 1000 is true, and it prints in plain decimal as
		// "-2147483648".
		final String errText = Math.abs(status) < 1000 ? String.valueOf(status)
				: "0x"+Integer.toHexString(status)+" (" + status + ")";
		// This goes through errorCodeToString, so each formatStatusCode call also emits exactly
		// one trace message. A null result means no map knew the code, and it changes only the
		// appended text, never the number.
		String errorCodeMsg = ErrorCodesSummary.errorCodeToString(status); 
		// The opening bracket is appended before any branching, so the output always starts with
		// "[", even when no name is found.
		buf.append('[');
		// The comma is written only together with a name, which prevents a leading comma when the
		// lookup misses. With a name the result looks like "[ERR_IO,-106]"; without one it is just
		// "[-106]".
		if (errorCodeMsg != null) {
			buf.append(errorCodeMsg);
			buf.append(',');
		}
		// The number always appears, after the optional name, so the output keeps the exact value
		// even for codes that have a name.
		buf.append(errText);
		buf.append(']');
		// The returned string is freshly built on each call, and the method itself holds no state
		// between calls.
		return buf.toString();
	}
	
	/**
	 * Pairs a code with its name as the value type of all four maps. It is a static nested class,
	 * so it carries no reference to an outer instance. That is required, because instances are
	 * created in the static initializer, where no enclosing instance exists. Its package-private
	 * access keeps it usable within this package only.
	 */
	static class ErrorCodeInfo{
		/**
		 * The numeric code is set once by the constructor and has no setter. In every map entry it
		 * equals the key under which the entry is stored.
		 */
		private int errorCode;
		/**
		 * The symbolic text that errorCodeToString hands back. It is assigned only by the
		 * constructor, so an entry's name cannot change after the static block has built the maps.
		 */
		private String name;
		/**
		 * Stores both values exactly as given, without checking that the name is non-null or that
		 * the code matches any map key. Keeping those consistent rests with the puts in the static
		 * initializer.
		 */
		ErrorCodeInfo(int errorCode,String name){
			this.errorCode = errorCode;
			this.name = name;
		}
		
		/**
		 * Returns the stored code. For an entry fetched from a map, this is the same number that
		 * was used as the lookup key.
		 */
		int getErrorcode(){
			return errorCode;
		}
		/**
		 * Returns the stored name string unchanged. errorCodeToString calls this directly, so the
		 * text here is exactly what callers and formatStatusCode output show.
		 */
		String getName(){
			return name;
		}

	}
}
