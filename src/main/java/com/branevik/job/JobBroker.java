package com.branevik.job;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.xml.CrushXMLObjectInputStream;
import com.branevik.xml.CrushXMLObjectOutputStream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;

/**
 * The job broker. This part is its registry of running jobs: the tracker of each job Start runs
 * is listed from its start until its end, so the host can find, pause and cancel it; and the
 * server's task bridge, shared by every task.
 *
 * Run as a program it is the job broker service: it takes job requests on a loopback socket,
 * runs each job through Start and answers with the finished run (see main).
 */
public class JobBroker {
    /** The host's services (branevik.handlers.TaskBridge), loaded by name on first use. */
    public static Object task_bridge = null;
    /** The trackers of the running jobs. */
    public static Vector running_tasks = new Vector();

    public static void addRunningTask(Properties tracker) {
        synchronized (running_tasks) {
            if (indexOfRunningTask(tracker) < 0)
                running_tasks.addElement(tracker);
        }
    }

    public static void removeRunningTask(Properties tracker) {
        synchronized (running_tasks) {
            int x = indexOfRunningTask(tracker);
            if (x >= 0)
                running_tasks.removeElementAt(x);
        }
    }

    /** The position of this very tracker in the list (not of an equal one), or -1. */
    public static int indexOfRunningTask(Properties tracker) {
        synchronized (running_tasks) {
            for (int x = 0; x < running_tasks.size(); x++) {
                if (running_tasks.elementAt(x) == tracker)
                    return x;
            }
            return -1;
        }
    }

    // The job broker service
    /** When set (-Dbranevik.restart_on_job_key_change=true), a connection with a wrong token ends the process, so that whoever started the broker starts it again with the new key. */
    public static boolean RESTART_ON_JOB_KEY_CHANGE = System.getProperty("branevik.restart_on_job_key_change", "false").equals("true");
    /** Set to stop taking connections and requests. */
    public static boolean shutting_down = false;
    /** The key every connection's token must match. */
    static String auth_key = null;

    /**
     * Starts the broker: {@code JobBroker <port> <key file>} listens on 127.0.0.1:port (0 takes a
     * free one; the line "JobBroker listening on 127.0.0.1:<port>" names it) and serves each
     * connection that sends the key in the file as its token. The persistent job variables of
     * earlier runs are loaded first.
     */
    public static void main(String[] args) throws Exception {
        auth_key = new String(Files.readAllBytes(new File_S(args[1]).toPath()), "UTF8").trim();
        loadPersistentVariables();
        ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("JobBroker listening on 127.0.0.1:" + ss.getLocalPort());
        new SocketAcceptTask(ss).run();
    }

    /** Loads the persistent job variables kept by earlier runs (<branevik.prefs>persistent_job_variables.XML) into Common.System2 "persistent_variables", as the host does at its start. */
    public static void loadPersistentVariables() {
        Object persistent = Common.readXMLObject(new File_S(System.getProperty("branevik.prefs") + "persistent_job_variables.XML"));
        if (persistent instanceof Properties)
            Common.System2.put("persistent_variables", persistent);
    }

    public static void debug(String s) {
        Common.log("JOB_BROKER", 0, s);
    }

    /** Reads the token the peer sends first (as DataOutput.writeUTF) and compares it with the key. */
    public static boolean validate_auth_token(Socket sock) throws Exception {
        String token = null;
        try {
            token = new DataInputStream(sock.getInputStream()).readUTF();
        } catch (IOException e) {
            debug("No token from " + sock.getRemoteSocketAddress() + ":" + e);
            return false;
        }
        return auth_key != null && MessageDigest.isEqual(token.getBytes("UTF8"), auth_key.getBytes("UTF8"));
    }

    /**
     * Serves one connection until the peer closes it: each request is a Properties read with
     * CrushXMLObjectInputStream, and each gets one reply written with CrushXMLObjectOutputStream
     * (Java serialization, or length-framed XML when branevik.jobs_object_stream_xml_serialization
     * is true). A request with action=run_job runs the job saved as scheduleName with the request's
     * items, event and user_info, through Start as the server runs its job plug-in; the reply is
     * the run's info: status, new_job_id, log_file, tracker, newItems. Other replies hold an error.
     */
    public static void doActions(Socket sock) throws Exception {
        CrushXMLObjectOutputStream out = new CrushXMLObjectOutputStream(sock.getOutputStream());
        CrushXMLObjectInputStream in = new CrushXMLObjectInputStream(sock.getInputStream());
        try {
            while (!shutting_down) {
                Properties request = null;
                try {
                    request = (Properties) in.readObject();
                } catch (EOFException e) {
                    break;
                }
                Properties reply = new Properties();
                try {
                    if (request.getProperty("action", "").equals("run_job"))
                        reply = runJob(request);
                    else
                        reply.put("error", "Unknown action:" + request.getProperty("action", ""));
                } catch (Exception e) {
                    debug("" + e);
                    reply.put("error", "" + e);
                }
                out.writeObject(reply);
                out.flush();
                out.reset();
            }
        } finally {
            sock.close();
        }
    }

    static Properties runJob(Properties request) throws Exception {
        Properties settings = Start.loadJob(request.getProperty("scheduleName", ""));
        if (settings == null)
            throw new Exception("No job " + request.getProperty("scheduleName", "") + ".");
        Start s = new Start();
        Properties p = s.getDefaults();
        p.putAll(settings);
        s.setSettings(p);
        Properties info = new Properties();
        info.put("action", "event");
        info.put("event", request.containsKey("event") ? request.get("event") : new Properties());
        info.put("items", request.containsKey("items") ? request.get("items") : new Vector());
        if (request.containsKey("user_info"))
            info.put("user_info", request.get("user_info"));
        info.put("return_tracker", "true");
        s.run(info);
        Properties reply = new Properties();
        Properties tracker = (Properties) info.get("tracker");
        reply.put("status", tracker == null ? "error" : tracker.getProperty("status", ""));
        reply.put("new_job_id", info.getProperty("new_job_id", ""));
        reply.put("log_file", info.getProperty("log_file", ""));
        if (tracker != null)
            reply.put("tracker", plain(tracker));
        if (info.get("newItems") != null)
            reply.put("newItems", plain(info.get("newItems")));
        return reply;
    }

    /** A copy of a Properties/Vector tree whose exceptions are their text, which the reader's class filter (and XML) takes whatever their class. */
    static Object plain(Object o) {
        if (o instanceof Properties) {
            Properties p = new Properties();
            for (Object key : ((Properties) o).keySet())
                p.put(key, plain(((Properties) o).get(key)));
            return p;
        } else if (o instanceof Vector) {
            Vector v = new Vector();
            for (int x = 0; x < ((Vector) o).size(); x++)
                v.addElement(plain(((Vector) o).elementAt(x)));
            return v;
        }
        return o instanceof Throwable ? "" + o : o;
    }
}
