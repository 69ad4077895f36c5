package com.branevik.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import net.velledex.client.Nfs4AccessDeniedException;
import net.velledex.client.Nfs4Client;
import net.velledex.client.Nfs4Config;
import net.velledex.client.Nfs4Connection;
import net.velledex.client.Nfs4Credentials;
import net.velledex.client.Nfs4FileExistsException;
import net.velledex.client.Nfs4FileInfo;
import net.velledex.client.Nfs4LockedException;
import net.velledex.client.Nfs4Mount;
import net.velledex.client.Nfs4NoSuchFileException;
import net.velledex.client.Nfs4NotEmptyException;
import net.velledex.client.Nfs4OutOfSpaceException;
import net.velledex.client.Nfs4SessionExpiredException;
import net.velledex.client.Nfs4StaleHandleException;
import net.velledex.client.Nfs4WrongTypeException;
import net.velledex.rpc.RpcConfig;
import net.velledex.rpc.gss.GssConfig;
import net.velledex.rpc.gss.GssService;
import net.velledex.util.NfsLog;

public class NFSClient extends GenericClient {
	volatile Nfs4Client client = null;
    volatile Nfs4Connection connection = null;          // shared connection
    volatile Nfs4Mount mount = null;                    // cached mount of the server root

    Object connectLock = new Object();                  // guards (re)connect + disconnect

    public NFSClient(String url, String header, Vector log) {
        super(header, log);
        fields = new String[] { "username", "password", "clientid", "uid", "gid", "gids", "security",
            "kerberos_principal", "kerberos_keytab", "service_principal", "id_domain", "count_dir_items", "checkEncryptedHeader", "timeout", "read_buffer_size", "write_buffer_size", "privileged_port", "slots" };
        // An "@\" form, with backslashes after the credentials, is turned into forward slashes
        // before parsing.
        if(url.indexOf("@\\")>=0) {
			url = url.replace('\\', '/');
		}
		if(url.toUpperCase().startsWith("NFS:/") && !url.toUpperCase().startsWith("NFS://"))
			url = "NFS://"+url.substring("NFS:/".length());
		this.url = url;
		config.put("protocol", "NFS");
    }

    public String simpleUrl(String url) {
		if(url.indexOf("@")>=0)
			url = "NFS://"+url.substring(url.indexOf("@")+1);
		return url;
	}
    public String login2(String username, String password, String clientid) throws Exception {
    	username = VRL.vrlDecode(username);
    	password = VRL.vrlDecode(password);
		config.put("username", username);
		config.put("password", password);
		if(clientid!=null)
			config.put("clientid", clientid);
		try {
			config.put("logged_out", "false");
            connect();
			return "";
		} catch(Exception e) {
			throw new Exception("login failed:"+e);
		}
	}

    // Build the client config from what the caller configured: port, timeout, privileged port,
   // read/write chunk sizes, slot count and id domain.
   private Nfs4Config buildNfsConfig(int port) {
        Nfs4Config cfg = Nfs4Config.defaults();
        if(port > 0) {
            cfg = cfg.port(port);
        }
        RpcConfig rpc = RpcConfig.defaults();
        if(!config.getProperty("timeout", "").equals("")) {
            // A non-numeric timeout throws NumberFormatException out of connect(), and login2
            // reports it as a login failure. The same value is used for both the connect and the
            // per-call timeout.
            int t = Integer.parseInt(config.getProperty("timeout").trim());
            rpc = rpc.connectTimeoutMs(t).callTimeoutMs(t);
        }
        // Only the exact value "false" turns off the privileged source port. Any other value keeps
        // it on.
        if(config.getProperty("privileged_port", "true").equals("false")) {
            rpc = rpc.privilegedPort(false);
        }
        cfg = cfg.rpc(rpc);
        if(!config.getProperty("read_buffer_size", "").equals(""))
            cfg = cfg.maxReadSize(Integer.parseInt(config.getProperty("read_buffer_size").trim()));
        if(!config.getProperty("write_buffer_size", "").equals(""))
            cfg = cfg.maxWriteSize(Integer.parseInt(config.getProperty("write_buffer_size").trim()));
        if(!config.getProperty("slots", "").equals("")) {
            cfg = cfg.slotCount(Integer.parseInt(config.getProperty("slots").trim()));
        }
        if(!config.getProperty("id_domain", "").equals(""))
            cfg = cfg.idDomain(config.getProperty("id_domain").trim());
        // A stable client owner id derived only from the url and the username, so it stays the same
        // across reconnects.
        cfg = cfg.clientOwnerId("BraneVik/"+simpleUrl(url)+"/"+config.getProperty("username", ""));
        return cfg;
    }

    // Pick the credentials: "none" is anonymous, "krb5", "krb5i" and "krb5p" use Kerberos, anything
    // else (default "sys") is AUTH_SYS.
    private Nfs4Credentials buildCredentials() throws Exception {
		String security = config.getProperty("security", "sys").trim().toLowerCase();
        if(security.equals("none")) {
            return Nfs4Credentials.anonymous();
        }
        if(security.startsWith("krb5")) {
            // The principal is kerberos_principal, or the username when that is not given. A keytab,
            // when given, is used with that principal. An empty service_principal is passed as null.
            GssConfig gss = GssConfig.defaults();
            // A kerberos_principal that is present but blank does not fall back to the username.
            // It stays empty and is not set.
            String principal = config.getProperty("kerberos_principal", config.getProperty("username", "")).trim();
            String keytab = config.getProperty("kerberos_keytab", "").trim();
            if(!keytab.equals(""))
                gss = GssConfig.keytab(principal, keytab);
            else if(!principal.equals(""))
                gss = gss.withPrincipal(principal);
            String servicePrincipal = config.getProperty("service_principal", "").trim();
            if(servicePrincipal.equals(""))
                servicePrincipal = null;
            // The full security label, such as "krb5i", picks the GSS service level.
            return Nfs4Credentials.gss(GssService.fromLabel(security), gss, servicePrincipal);
        }
        // username/password are the fallback numeric uid/gid here.
        int uid = numeric(config.getProperty("uid", ""), numeric(config.getProperty("username", ""), 0));
        int gid = numeric(config.getProperty("gid", ""), numeric(config.getProperty("password", ""), uid));
        return Nfs4Credentials.sys(machineName(), uid, gid, parseGids(config.getProperty("gids", "")));
    }

    private static String machineName() {
        // AUTH_SYS machine name, the local host name or "branevik".
        try {
            String h = java.net.InetAddress.getLocalHost().getHostName();
            return (h != null && !h.equals("")) ? h : "branevik";
        } catch (Exception e) {
            return "branevik";
        }
    }

    private static int numeric(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static int[] parseGids(String s) {
        if(s.trim().equals(""))
            return new int[0];
        // Gids may be separated by spaces, commas or both. For example "10, 20 30" gives {10, 20,
        // 30}.
        String[] parts = s.split("[ ,]+");
        java.util.Vector out = new java.util.Vector();
        for(int x = 0; x < parts.length; x++) {
            if(parts[x].trim().equals(""))
                continue;
            try {
                out.add(Integer.parseInt(parts[x].trim()));
            } catch (Exception e) {
                // A dropped supplementary gid changes access checks, so say so.
                Common.log("NFS_CLIENT", 1, "Ignoring non numeric NFS supplementary group:" + parts[x]);
            }
        }
        int[] gids = new int[out.size()];
        for(int x = 0; x < gids.length; x++)
            gids[x] = ((Integer)out.get(x)).intValue();
        return gids;
    }

    // The NFS library's own logging level. -Dcrushftp.nfs.debug=TRACE|DEBUG|INFO|WARN|ERROR|OFF sets
    // it; otherwise it is TRACE when NFS_CLIENT debug logging is on and OFF when not. Applied each
    // time a client connects.
    private static boolean loggingInstalled = false;
    private static volatile int loggingEmitLevel = 1;

    static synchronized void configureLogging() {
        // A system property wins; otherwise the NFS_CLIENT debug setting decides.
        String requested = System.getProperty("branevik.nfs.debug");
        NfsLog.Level level;
        if(requested == null || requested.trim().length() == 0) {
            // With no system property, the library logs at TRACE when NFS_CLIENT level 2 logging
            // is on. Its lines are then emitted at level 2; with the property they are emitted at
            // level 1.
            level = Common.log("NFS_CLIENT", 2, "") ? NfsLog.Level.TRACE : NfsLog.Level.OFF;
            loggingEmitLevel = 2;
        } else {
            level = NfsLog.parseLevel(requested, null);
            loggingEmitLevel = 1;
            if(level == null) {
                Common.log("NFS_CLIENT", 1,
                        "Unrecognised branevik.nfs.debug value '" + requested
                                + "'; NFS logging stays off. Use TRACE, DEBUG, INFO, WARN, ERROR or OFF.");
                level = NfsLog.Level.OFF;
            }
        }
        NfsLog.setLevel(level);
        // The sink is installed at most once per JVM. Later calls only change the level and the
        // emit level the sink reads.
        if(level == NfsLog.Level.OFF || loggingInstalled)
            return;
        // Route the library's log lines through Common.log, tagged by the side they come from.
        NfsLog.setSourceSink(new NfsLog.Sink() {
            public void accept(NfsLog.Level l, String source, String message) {
                String tag = NfsLog.sideOf(source) == NfsLog.Side.SERVER ? "NFS_SERVER" : "NFS_CLIENT";
                Common.log(tag, loggingEmitLevel, "[" + l + "] " + message);
                // The property is read on every line, so stdout echo can be switched on or off at
                // run time.
                if(System.getProperty("branevik.nfs.debug.stdout", "false").equalsIgnoreCase("true"))
                    System.out.println("[nfs4 " + l + "] " + message);
            }
		});
        loggingInstalled = true;
    }

    // The "url" is nfs://HOST[:PORT]/...; the server root is mounted and paths are resolved below it.
    private void connect() throws Exception {
		synchronized(connectLock) {
            configureLogging();
            checkNotLoggedOut();
            // connect() can run again on a client that already holds a link. Tearing it down first
            // keeps an old session, mount or client from being left open.
            teardown();                                                   // never leak a half open link
            VRL u = new VRL(url);
            String host = u.getHost();
            boolean ok = false;
            try {
                client = new Nfs4Client(buildNfsConfig(u.getPort()));
                connection = client.connect(host, buildCredentials());
                mount = connection.mount("/");                            // open the rooted view
                Common.log("NFS_CLIENT", 2, "Mounted NFSv4.1 "+simpleUrl(url)+" session "+connection.sessionId()
                        +", lease "+connection.leaseSeconds()+"s, "+connection.foreChannel().maxRequests()+" slots");
                ok = true;
            } finally {
				// Any failure after the client is created undoes whatever was opened, so the
				// fields are never left half assigned.
				if(!ok) {
					teardown();
				}
			}
        }
    }

    // Calls racing here must not multiply reconnects: the first caller holding a dead connection
    // rebuilds, the rest see a live one and move on.
    private void reconnect(Nfs4Connection dead) throws Exception {
		synchronized(connectLock) {
            // Skip the rebuild only when the caller's connection is no longer current and the
            // current one is open. A null dead connection always rebuilds.
            if(dead != null && connection != null && connection.isOpen() && connection != dead)
                return; // another caller already rebuilt it
            Common.log("NFS_CLIENT", 1, "Rebuilding the NFS connection to "+simpleUrl(url)+"; anything still open on the old one is finished.");
            teardown();
            connect();
        }
    }

    public void logout() {
		try {
			super.logout();
		} catch(Exception e) {
			this.log(e);
		}
        // teardown also runs on paths the user never logged out of, so the flag is set here.
        config.put("logged_out", "true");
        teardown();
    }

    // An operation after logout() must fail fast with a closed-session error rather than quietly
    // dial a fresh connection.
    private void checkNotLoggedOut() throws Exception {
		// login2 resets this flag to "false", so a fresh login reopens the client.
		if(config.getProperty("logged_out", "false").equals("true"))
			throw new Exception("Error: The NFS client session has already been closed. "+simpleUrl(url));
    }

    // Idempotent: every step tolerant of nulls and of earlier failure, so connect() can call it
    // before assigning the fields.
    private void teardown() {
		synchronized(connectLock) {
            try { if(mount != null) mount.close(); } catch (Exception e) { }
            try { if(connection != null) connection.close(); } catch (Exception e) { }
            try { if(client != null) client.close(); } catch (Exception e) { }
            mount = null;
            connection = null;
            client = null;
        }
    }

    // The shared mount, (re)connecting lazily when there is none or its connection is closed.
    private Nfs4Mount getMount() throws Exception {
		// The lock is reentrant, so reconnect() and connect() can take it again from here without
		// deadlocking.
		synchronized(connectLock) {
            checkNotLoggedOut();
            // A mount whose connection has closed counts as missing. The closed connection is
            // passed along so reconnect() can spot a rebuild that happened meanwhile.
            if(mount == null || connection == null || !connection.isOpen())
                reconnect(connection);
            return mount;
        }
    }

    // One NFS call with the session-expired retry: a dead session or dead connection during the call
    // is rebuilt once and the call replayed. Statuses about the file itself surface at once.
    private Object onMount(MountOp op) throws Exception {
		Nfs4Mount m = getMount();
        // The connection is captured before the call, so reconnect() can tell whether another
        // thread has already replaced it.
        Nfs4Connection ranOn = m.connection();
        try {
            return op.run(m);
        } catch (Exception e) {
			// The retry runs at most once. A second failure from the replayed call propagates
			// unchanged.
			if(sessionIsGone(e, ranOn)) {
                Common.log("NFS_CLIENT", 1, "NFS session or connection went away, reconnecting and retrying once:"+e);
                reconnect(ranOn);
                return op.run(getMount());
            }
            throw e;
        }
    }

    // File statuses are not connection state; only an expired session or a closed connection is.
    private boolean sessionIsGone(Exception e, Nfs4Connection ranOn) {
        if(e instanceof Nfs4NoSuchFileException)
            return false;
        if(e instanceof Nfs4AccessDeniedException)
            return false;
        if(e instanceof Nfs4FileExistsException)
            return false;
        if(e instanceof Nfs4NotEmptyException)
            return false;
        if(e instanceof Nfs4WrongTypeException)
            return false; // stat()/list() catch this and branch
        if(e instanceof Nfs4OutOfSpaceException)
            return false;
        if(e instanceof Nfs4LockedException)
            return false;
        // A stale handle is about the file, not the session, so it is surfaced without a
        // reconnect.
        if(e instanceof Nfs4StaleHandleException)
            return false;
        if(e instanceof Nfs4SessionExpiredException)
            return true;
		// Exceptions of other types count as a lost session only when the connection they ran on
		// is now closed.
		if(ranOn == null)
            return false;
        return !ranOn.isOpen(); // the connection closed with the call in flight
    }

    private interface MountOp {
		Object run(Nfs4Mount m) throws Exception;
	}

    // The path below the host part of the url, without the leading and trailing slashes.
    private String pathIn(String fullUrl) {
		String s = fullUrl.replace('\\', '/');
		int scheme = s.indexOf("://");
		if(scheme >= 0)
			s = s.substring(scheme+3);
		int slash = s.indexOf("/");
		if(slash < 0)
			return "";
		s = s.substring(slash+1);
		while(s.endsWith("/"))
			s = s.substring(0, s.length()-1);
		return s;
	}

    public Properties stat(String path) throws Exception {
		// Callers pass paths starting with "/". That slash is dropped because url already ends in
		// one.
		path = url+path.substring(1);
        final String nfsPath = pathIn(path);
        Nfs4FileInfo info = null;
        try {
            info = (Nfs4FileInfo)onMount(new MountOp() {
	        	public Object run(Nfs4Mount m) throws Exception {
	        		return m.stat(nfsPath);
				}
			});
        } catch (Nfs4NoSuchFileException e) {
			// No such item: fall through and return null, logging the miss.
			Common.log("NFS_CLIENT", 2, "NFS stat: no such item:" + nfsPath);
        } catch (Nfs4WrongTypeException e) {
            Common.log("NFS_CLIENT", 2, "NFS stat: not a directory along the path:" + nfsPath);
        }
        // Under a per-thread test flag, a missing item throws instead of returning null.
        if(info == null && System.getProperty("branevik.isTestCall"+Thread.currentThread().getId(), "false").equals("true"))
			throw new Exception("Item not found...");
		if(info == null)
            return null;
		return stat(info, path);
    }

    public Properties stat(Nfs4FileInfo info, String path) throws Exception {
		Properties dir_item = new Properties();
        // An empty name (such as the mount root) falls back to the host of the url.
        String name = info.name();
        if(name.equals(""))
            name = new VRL(path).getHost();
		// CR is written as "%0A" and LF as "%0D", so a name containing line breaks cannot split a
		// listing line.
		dir_item.put("name", name.replaceAll("\r", "%0A").replaceAll("\n", "%0D"));
		dir_item.put("size", "0");
        Common.log("NFS_CLIENT", 2, "List on " + path + "sub item name  : " + name + " is directory:  "+info.isDirectory());
        if(info.isDirectory()) {
			if(!path.endsWith("/"))
				path += "/";
			dir_item.put("type", "DIR");
			dir_item.put("permissions", "drwxrwxrwx");
			dir_item.put("size", "1");
			if(this.config.getProperty("count_dir_items", "false").equals("true")) {
				// With count_dir_items on, the size of a directory is its number of non-dot
				// children. This costs one list call per directory.
				dir_item.put("size", String.valueOf(countChildren(pathIn(path))));
			}
        } else {
			dir_item.put("type", "FILE");
			dir_item.put("permissions", "-rwxrwxrwx");
			dir_item.put("size", getSize(info, path)+"");
		}
		dir_item.put("url", path);
        dir_item.put("link", info.isSymbolicLink()?"true":"false");
        dir_item.put("num_items", "1");
        dir_item.put("owner", info.owner() == null ? "user" : info.owner());
        dir_item.put("group", info.ownerGroup() == null ? "group" : info.ownerGroup());
        dir_item.put("protocol", "file");
		dir_item.put("root_dir", Common.all_but_last(new VRL(dir_item.getProperty("url")).getPath()));
        setFileDateInfo(info.modifiedMillis(), dir_item);
		return dir_item;
	}

    private long getSize(Nfs4FileInfo info, String path) {
		// With checkEncryptedHeader on, the size comes from Common.getFileSize on the url instead
		// of the size the server reported.
		if(config.getProperty("checkEncryptedHeader", "false").equals("true")) {
			return Common.getFileSize(path);
		}
        return info.size();
    }

    // Counts the children whose names do not start with a dot.
    private int countChildren(final String nfsPath) throws Exception {
        final java.util.List children = (java.util.List)onMount(new MountOp() {
	        public Object run(Nfs4Mount m) throws Exception {
				return m.list(nfsPath);
			}
		});
		int count = 0;
        for(int x = 0; x < children.size(); x++) {
            if(!((Nfs4FileInfo)children.get(x)).name().startsWith("."))
				count++;
		}
		return count;
	}

    public Vector list(String path, final Vector list) throws Exception {
		if(!path.replace('\\', '/').endsWith("/"))
			path += "/";
		final String originalPath = path;
		path = url+path.substring(1);
        if(!path.endsWith("/"))
            path += "/";
        final String fullPath = path;
        final String nfsPath = pathIn(fullPath);
        Common.log("NFS_CLIENT", 2, "Getting list for:"+fullPath);

        // A path that is not a directory lists as that single item. Entries are bare names; the full
        // url is rebuilt below from the requested directory and the child name.
        final boolean[] singleItem = new boolean[1];
        java.util.List children = (java.util.List)onMount(new MountOp() {
            public Object run(Nfs4Mount m) throws Exception {
                try {
                    // The wrong-type fallback runs inside the op, so it shares the single
                    // reconnect retry.
                    return m.list(nfsPath);
                } catch (Nfs4WrongTypeException e) {
                    Vector single = new Vector();
                    single.add(m.stat(nfsPath));
                    singleItem[0] = true;
                    return single;
                }
            }
        });
        for(int x = 0; x < children.size(); x++) {
            Nfs4FileInfo info = (Nfs4FileInfo)children.get(x);
            try {
                String childName = info.name();
                Common.log("NFS_CLIENT", 2, "List on " + fullPath + "found name : " + childName);
                // For a directory, the child url is built from the requested path, not from the server entry. For
                // example, "/d/" plus "f" gives url + "d/f". A single item keeps the requested path.
                String childPath = singleItem[0] ? fullPath.substring(0, fullPath.length()-1) : url + (originalPath + childName).substring(1);
                Common.log("NFS_CLIENT", 2, "List on " + fullPath + "found path : " + childPath);
                Properties dir_item = stat(info, childPath);
                if(dir_item.getProperty("type").equalsIgnoreCase("FILE")) {
                    dir_item.put("size", getSize(info, childPath)+"");
                }
                list.add(dir_item);
            } catch (Exception e) {
                Common.log("NFS_CLIENT", 1, x+" of "+children.size()+":"+"Invalid file, or dead alias:" + info.name());
                Common.log("NFS_CLIENT", 1, e);
			}
		}
		return list;
	}

    private void setFileDateInfo(long modified, Properties dir_item) {
		Date itemDate = new Date(modified);
		dir_item.put("modified", itemDate.getTime() + "");
		dir_item.put("month", months[Integer.parseInt(mm.format(itemDate))]);
		dir_item.put("day", dd.format(itemDate));
		String time_or_year = hhmm.format(itemDate);
		// Items from another calendar year show the year instead of the time, as ls does.
		// branevik.ls.year forces the year every time.
		if(!yyyy.format(itemDate).equals(yyyy.format(new Date()))
				|| System.getProperty("branevik.ls.year", "false").equals("true"))
			time_or_year = yyyy.format(itemDate);
		dir_item.put("time_or_year", time_or_year);
	}

    protected InputStream download3(String path, final long startPos, long endPos, boolean binary) throws Exception {
		path = url+path.substring(1);
        final String nfsPath = pathIn(path);
        Common.log("NFS_CLIENT", 2, "Downloading:"+path);
        InputStream fin = (InputStream)onMount(new MountOp() {
        	public Object run(Nfs4Mount m) throws Exception {
				// The read starts at startPos; a negative startPos is clamped to 0.
				return m.read(nfsPath, startPos>0 ? startPos : 0);
			}
		});
        // A positive endPos caps the stream at the byte range from startPos to endPos.
        if(endPos > 0) {
			fin = getLimitedInputStream(fin, startPos, endPos);
		}
		this.in = fin;
		return in;
	}

    protected OutputStream upload3(String path, final long startPos, final boolean truncate, boolean binary) throws Exception {
		path = url+path.substring(1);
        final String nfsPath = pathIn(path);
        Common.log("NFS_CLIENT", 2, "Uploading:"+path);
        OutputStream fout = (OutputStream)onMount(new MountOp() {
        	public Object run(Nfs4Mount m) throws Exception {
				// New files are created with mode 0644. A negative startPos is clamped to 0.
				return m.write(nfsPath, startPos>0 ? startPos : 0, truncate, 0644);
			}
		});
        this.out = fout;
		return out;
	}

    public boolean mdtm(String path, final long modified) throws Exception {
		path = url+path.substring(1);
        final String nfsPath = pathIn(path);
		onMount(new MountOp() {
	        public Object run(Nfs4Mount m) throws Exception {
	            // Only the modification time is set. The -1 is passed for the other time.
	            m.setTimes(nfsPath, modified, -1);
	            return null;
		    }
		});
		return true;
	}

	public boolean rename(String rnfr, String rnto, final boolean overwrite) {
		rnfr = url+rnfr.substring(1);
		rnto = url+rnto.substring(1);
		try {
			final String src = pathIn(rnfr);
            final String dst = pathIn(rnto);
			// Without overwrite, refuse when the target already exists.
            if(!overwrite) {
	            // The exists check and the rename are separate calls, so another writer can still
	            // create the target in between.
	            Boolean taken = (Boolean)onMount(new MountOp() {
		    	    public Object run(Nfs4Mount m) throws Exception {
	                    return Boolean.valueOf(m.exists(dst));
	                }
	            });
	            if(taken.booleanValue())
					return false; // would overwrite
            }
			Boolean done = (Boolean)onMount(new MountOp() {
	    	    public Object run(Nfs4Mount m) throws Exception {
                    // The rename may have taken effect even though the call failed, so check before we throw an exception
                    try {
                        m.rename(src, dst);
                    } catch(Exception e) {
                        // If the source is gone and the target exists, the rename has taken
                        // effect, so it counts as success. A retry on a new session might
                        // otherwise hit a missing source.
                        if(!m.exists(src) && m.exists(dst)) {
                            return Boolean.TRUE;
                        }
		    			throw e;
					}
					return Boolean.TRUE;
                }
            });
			return done.booleanValue();
		} catch (Exception e) {
			log(e);
		}
		return false;
	}

    public boolean delete(String path) {
		path = url+path.substring(1);
		try {
            final String nfsPath = pathIn(path);
            onMount(new MountOp() {
	            public Object run(Nfs4Mount m) throws Exception {
                    // A directory is deleted with all of its contents.
                    if(m.isDirectory(nfsPath))
                        m.deleteRecursive(nfsPath);
                    else
                        m.delete(nfsPath);
                    return null;
                }
            });
            return true;
        } catch (Exception e1) {
            Exception e = e1;
            // A missing item gets the usual "cannot find the file" message and is not logged.
			if(e instanceof Nfs4NoSuchFileException)
            {
				e = new Exception("The system cannot find the file specified:"+path, e);
			}
            // Misses are not logged. The check matches the message text, so any error whose text
            // contains "find the file" is also left unlogged.
            if((""+e).indexOf("find the file")<0){
				log(e);
			}
		}
		return false;
	}

    public boolean makedir(String path) {
		path = url+path.substring(1);
		try {
            final String nfsPath = pathIn(path);
            onMount(new MountOp() {
	            public Object run(Nfs4Mount m) throws Exception {
                    try {
                        m.mkdir(nfsPath);
                    } catch (Nfs4FileExistsException e) {
                        Common.log("NFS_CLIENT", 2, e);
                    }
                    return null;
                }
            });
			return true;
		} catch (Exception e) {
			log(e);
		}
		return false;
	}

    public boolean makedirs(String path) throws Exception {
		final String nfsPath = pathIn(url+path.substring(1));
        // An empty path is the mount root, which always exists, so no call is made.
        if(nfsPath.equals(""))
			return true; // the root
		try {
            onMount(new MountOp() {
	            public Object run(Nfs4Mount m) throws Exception {
                    m.mkdirs(nfsPath);
                    return null;
                }
            });
			return true;
		} catch(Exception e) {
			log(e);
		}
		return false;
	}

}
