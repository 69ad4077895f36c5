package com.lanmetia.nq.resolver;

import com.lanmetia.nq.auth.PasswordCredentials;
import com.lanmetia.nq.config.Config;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Run by ResolverTest inside a network namespace of its own (loopback only, multicast routed to
 * it): starts the peers (dnsmasq on 127.0.0.1:53, LLMNR, NetBIOS name service and WS-Discovery
 * responders, an in-memory LDAP directory on 127.0.0.1:389), runs the resolver jobs and prints
 * one "name=result" line for each.
 */
public class NamespacePeers {

	static final byte[] LOOPBACK = { 127, 0, 0, 1 };

	public static void main(String[] args) throws Exception {
		// dnsmasq answers only the listed records. It has an A record for fs1.example.test, SRV
		// records for the domain controllers of example.test (localhost:389) and broken.test
		// (dc9.broken.test, given no address here), and a PTR record for 127.0.0.1. With
		// --no-resolv and --no-hosts, nothing else is consulted.
		Process dnsmasq = new ProcessBuilder("dnsmasq", "--no-daemon", "--port=53", "--listen-address=127.0.0.1",
				"--bind-interfaces", "--no-resolv", "--no-hosts", "--user=root", "--group=root", "--pid-file=",
				"--address=/fs1.example.test/127.0.0.1",
				"--srv-host=_ldap._tcp.dc._msdcs.example.test,localhost,389",
				"--srv-host=_ldap._tcp.dc._msdcs.broken.test,dc9.broken.test,389",
				"--ptr-record=1.0.0.127.in-addr.arpa,fs1.example.test").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		InMemoryDirectoryServer ldap = directory();
		try {
			responder(5355, "224.0.0.252", NamespacePeers::llmnrAnswer);
			responder(137, null, NamespacePeers::netbiosAnswer);
			responder(3702, "239.255.255.250", NamespacePeers::wsdAnswer);
			// The pause gives dnsmasq and the responders time to bind before the first query.
			Thread.sleep(500);
			Config.jnq.set("DNS", "127.0.0.1");
			Config.jnq.set("DNS_RETRY", 0);
			Config.jnq.set("ENABLE_ANONYMOUS_LDAP", true);
			runJobs();
		} finally {
			ldap.shutDown(true);
			dnsmasq.destroy();
			dnsmasq.waitFor();
		}
		System.exit(0);
	}

	private static void runJobs() throws Exception {
		Resolver resolver = new Resolver();
		ResolvedObject first = resolver.nameToIps("fs1.example.test");
		print("dns.name", first.getResolveSource() + " " + first.getResolveType() + " " + first.getAllIps());
		// The lookup uses different case and must return the very same object, so the cached entry
		// is matched without regard to case.
		print("dns.cached", String.valueOf(first == resolver.nameToIps("FS1.example.test")));
		print("dns.reverse", String.valueOf(resolver.ipToNames("127.0.0.1").getAllHosts()));
		List<String> dcs = new ArrayList<>();
		resolver.getDCNameByDomain("example.test", dcs);
		print("dns.dc", String.valueOf(dcs));

		// The credentials are empty apart from the domain, which relies on ENABLE_ANONYMOUS_LDAP
		// set above. The answer comes from the crossRef entry whose nETBIOSName EXAMPLE carries
		// the dNSRoot example.test.
		print("ldap.fqdn", new LdapResolver(new PasswordCredentials("", "", "EXAMPLE"), resolver)
				.shortDomainNameToFqdn("example", "example.test"));

		// dnsmasq has no record for llmnrhost, so only the LLMNR responder can supply its address.
		ResolvedObject llmnr = resolver.nameToIps("llmnrhost");
		print("llmnr", null == llmnr ? "null" : llmnr.getResolveSource() + " " + llmnr.getAllIps());

		// With the internal LLMNR off, nbhost can only be answered by the NetBIOS responder, and
		// nohost by no peer at all.
		Config.jnq.set("DISABLEINTERNALLLMNR", true);
		ResolvedObject netbios = resolver.nameToIps("nbhost");
		print("netbios", null == netbios ? "null" : netbios.getResolveSource() + " " + netbios.getAllIps());
		print("unknown", String.valueOf(resolver.nameToIps("nohost")));
		// The SRV target of broken.test has no address record, so the domain is expected to
		// resolve with an empty address list.
		ResolvedObject deadDc = resolver.nameToIps("broken.test");
		print("dns.deadDc", deadDc.getResolveType() + " " + deadDc.getAllIps());

		// The DNS cache is cleared so the old resolver sends its own queries instead of reusing
		// entries cached by the jobs above.
		Config.jnq.set("USE_OLD_RESOLVER", true);
		DnsCache.clearDnsCache();
		Resolver old = new Resolver();
		ResolvedObject oldName = old.nameToIps("fs1.example.test");
		List<String> oldDcs = new ArrayList<>();
		old.getDCNameByDomain("example.test", oldDcs);
		print("old.dns", oldName.getResolveSource() + " " + oldName.getAllIps() + " " + oldDcs + " "
				+ old.ipToNames("127.0.0.1").getAllHosts());
		ResolvedObject oldNetbios = old.nameToIps("nbhost");
		print("old.netbios", null == oldNetbios ? "null" : oldNetbios.getResolveSource() + " " + oldNetbios.getAllIps());

		// The callback may run on the scan threads while the main thread later reads the list, so
		// a thread-safe list is used.
		List<List<String>> found = new CopyOnWriteArrayList<>();
		ServerCallback callback = servers -> {
			List<String> ips = new ArrayList<>();
			servers.forEach(server -> ips.add(server.getServerIP()));
			found.add(ips);
		};
		WsdScan wsd = new WsdScan(callback, 1500);
		SubnetScan scan = new SubnetScan(wsd, 1500, callback);
		wsd.start();
		scan.start();
		// Waits at most 10 seconds for the subnet scan; the expected result is one list holding
		// the responder's address, then an empty list.
		scan.join(10000);
		print("discovery", String.valueOf(found));
	}

	private static void print(String name, String result) {
		System.out.println(name + "=" + result);
		// Each line is flushed at once so it reaches the parent's pipe before System.exit.
		System.out.flush();
	}

	/**
	 * Schema checking is off, so entries need only the attributes given. The root DSE advertises
	 * configurationNamingContext, under which the Partitions container and its crossRef entry sit.
	 */
	private static InMemoryDirectoryServer directory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=example,DC=test");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByAddress(LOOPBACK),
				389, null));
		config.setCustomRootDSEAttributes(
				Arrays.asList(new Attribute("configurationNamingContext", "CN=Configuration,DC=example,DC=test")));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: DC=example,DC=test", "objectClass: domain", "dc: example");
		server.add("dn: CN=Configuration,DC=example,DC=test", "objectClass: container", "cn: Configuration");
		server.add("dn: CN=Partitions,CN=Configuration,DC=example,DC=test", "objectClass: container", "cn: Partitions");
		server.add("dn: CN=EXAMPLE,CN=Partitions,CN=Configuration,DC=example,DC=test", "objectClass: crossRef",
				"cn: EXAMPLE", "nETBIOSName: EXAMPLE", "dNSRoot: example.test");
		server.startListening();
		return server;
	}

	interface Answer {
		byte[] answer(byte[] query, int length);
	}

	/**
	 * Binds the UDP port on all addresses and joins the multicast group on lo when one is given. A
	 * daemon thread replies to each datagram's sender; a null answer means no reply, and any
	 * exception ends the thread.
	 */
	private static void responder(int port, String group, Answer answer) throws Exception {
		MulticastSocket socket = new MulticastSocket(new InetSocketAddress(port));
		if (null != group) {
			socket.joinGroup(new InetSocketAddress(InetAddress.getByName(group), 0), NetworkInterface.getByName("lo"));
		}
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[65536];
			while (true) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					byte[] reply = answer.answer(packet.getData(), packet.getLength());
					if (null != reply) {
						socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					}
				} catch (Exception e) {
					return;
				}
			}
		}, "responder-" + port);
		thread.setDaemon(true);
		thread.start();
	}

	/** LLMNR: answers the A question for "llmnrhost" with 127.0.0.1. */
	private static byte[] llmnrAnswer(byte[] query, int length) {
		// Walks the question name from offset 12, just past the 12-byte header, one label at a
		// time (a length byte, then that many characters) up to the zero byte; for example 9
		// "llmnrhost" 0. The type is the two bytes after that zero.
		int end = 12;
		StringBuilder name = new StringBuilder();
		while (query[end] != 0) {
			name.append(name.length() > 0 ? "." : "").append(new String(query, end + 1, query[end], StandardCharsets.US_ASCII));
			end += query[end] + 1;
		}
		int type = ((query[end + 1] & 0xFF) << 8) | (query[end + 2] & 0xFF);
		if (!"llmnrhost".equalsIgnoreCase(name.toString()) || 1 != type) {
			return null;
		}
		// The question ends after the zero byte, the 2-byte type and the 2-byte class, hence end +
		// 5. The reply is the query cut to that point plus room for a 16-byte answer record.
		int questionEnd = end + 5;
		byte[] reply = Arrays.copyOf(query, questionEnd + 16);
		// In byte 2, 0x80 sets the response bit and byte 3 clears the rest of the flags. Byte 7
		// makes the answer count 1. The record uses pointer C0 0C back to the name at offset 12,
		// type A, class IN, TTL 30 and 4 data bytes holding 127.0.0.1.
		reply[2] = (byte) 0x80;
		reply[3] = 0;
		reply[7] = 1;
		byte[] record = { (byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 30, 0, 4, 127, 0, 0, 1 };
		System.arraycopy(record, 0, reply, questionEnd, record.length);
		return reply;
	}

	/** NetBIOS name service: answers the name query for NBHOST<20> with 127.0.0.1. */
	private static byte[] netbiosAnswer(byte[] query, int length) {
		// Responses (bit 0x80 of byte 2) are skipped, as are packets too short to hold a name
		// query: a 12-byte header, a 34-byte encoded name and 4 bytes of type and class make 50.
		if (length < 50 || 0 != (query[2] & 0x80)) {
			return null;
		}
		StringBuilder name = new StringBuilder();
		// In first-level NetBIOS encoding each name byte is split into two nibbles, each added to
		// 'A'. Decoding starts at 13, after the length byte at 12, and reads 15 characters;
		// trimming then drops the space padding.
		for (int i = 0; i < 15; i++) {
			name.append((char) (((query[13 + 2 * i] - 'A') << 4) | (query[14 + 2 * i] - 'A')));
		}
		if (!"NBHOST".equals(name.toString().trim())) {
			return null;
		}
		// A 12-byte header, the 34-byte name copied from the query, 10 bytes of type, class, TTL
		// and length, and 6 bytes of NB flags and address make 62.
		byte[] reply = new byte[12 + 34 + 10 + 6];
		reply[0] = query[0];
		reply[1] = query[1];
		// 0x85 sets the response, authoritative-answer and recursion-desired bits with opcode 0;
		// byte 7 makes the answer count 1.
		reply[2] = (byte) 0x85;
		reply[7] = 1;
		System.arraycopy(query, 12, reply, 12, 34);
		// Type NB (0x20), class IN, TTL 30, 6 data bytes holding flags 0 and then 127.0.0.1.
		byte[] tail = { 0, 0x20, 0, 1, 0, 0, 0, 30, 0, 6, 0, 0, 127, 0, 0, 1 };
		System.arraycopy(tail, 0, reply, 46, tail.length);
		return reply;
	}

	/** WS-Discovery: answers a Probe with a ProbeMatches relating to its message id. */
	private static byte[] wsdAnswer(byte[] query, int length) {
		String text = new String(query, 0, length, StandardCharsets.UTF_8);
		int start = text.indexOf("<wsa:MessageID>");
		if (!text.contains("/discovery/Probe<") || start < 0) {
			return null;
		}
		// 15 is the length of the opening tag. The id is echoed in RelatesTo so the prober can
		// match the reply to its Probe.
		String id = text.substring(start + 15, text.indexOf("</wsa:MessageID>"));
		return ("<soap:Envelope><soap:Header><wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches"
				+ "</wsa:Action><wsa:RelatesTo>" + id + "</wsa:RelatesTo></soap:Header><soap:Body><wsd:ProbeMatches/>"
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}
}
