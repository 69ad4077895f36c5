package com.branevik.test;

import com.branevik.client.Common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
    Remembers the original value of every server setting a test changes,
    writes backups of the server's settings before the first change goes
    out, and puts everything back at the end. If putting a value back does
    not actually return it, the backups are kept on disk so it can be done
    by hand.
*/
public class ServerPrefs
{
    /** Where the original values of anything this test changed are saved. */
    public static final String BACKUP_FILE = "server_limits_backup.XML";
    /** The whole server_settings tree, before the first change. */
    public static final String SETTINGS_FILE = "server_settings_backup.XML";
    /** The server's own prefs.XML, if it can be reached at all. */
    public static final String PREFS_BACKUP = "prefs.XML.backup";

    
    /**
     * The admin session every read and write to the server goes through; all backups and restores
     * use it, so it must be logged in before arm or set is called.
     */
    AdminUser admin = null;
    /** The original value of every setting that was changed. */
    Properties original = new Properties();
    /** What was actually written, to tell a real change from a repeat. */
    Properties current = new Properties();
    /**
     * Set once by arm so the backups are written only before the first change, never again when
     * later settings are changed.
     */
    boolean armed = false;
    /**
     * Only true once a value was really sent; finish and restore do nothing to the server while it
     * is false.
     */
    boolean changed = false;
    /**
     * True only after restore both sent every original back and read them all back equal; any
     * later set makes it false again.
     */
    boolean clean = false;
    
    public ServerPrefs(AdminUser admin)
    {
        this.admin = admin;
    }
    
    public boolean changed()
    {
        return changed;
    }
    
    /** 
        Before anything is written: read the whole server_settings tree
        and put it in a file, and if the server's own prefs.XML can be
        reached, a plain copy of that too.
    */
    public void arm() throws Exception
    {
        if( armed )
            return;
        // Set before the read, so a failed read is not retried and no second backup overwrites the
        // first.
        armed = true;
        
        Object o = admin.getServerItem("server_settings");
        // Throwing here stops set before any change goes out, since there is no backup to fall
        // back on.
        if( !(o instanceof Properties) )
            throw new Exception("Could not read the server's settings, so nothing was changed.");
        write(SETTINGS_FILE, (Properties) o, "server_settings");
        
        String reach = copyPrefs();
        Log.msg("The server's settings are about to be changed. " + 
                (reach.equals("") ? 
                    "The admin API's copy of them is in " + SETTINGS_FILE + "." : 
                    "The server's own prefs.XML was copied from " + reach + 
                    " into " + PREFS_BACKUP + ", and the admin API's copy of the settings is in " + SETTINGS_FILE + ".") + 
                " Both go again at the end if everything is put back.");
    }
    
    /** 
        A straight binary copy of the server's own prefs.XML from the
        server's home folder. Returns the path it was copied from, or
        an empty string if it could not be reached or copied.
    */
    String copyPrefs()
    {
        try
        {
            String home = admin.getHomeDir();
            if( home==null || home.trim().equals("") )
                return "";
            File f = new File(home.trim(), "prefs.XML");
            if( !f.exists() || !f.canRead() )
            {
                Log.msg("The server's own prefs.XML is not reachable from here (" + f.getAbsolutePath() + "), so " + 
                        SETTINGS_FILE + " is the backup. That is normal for a server on another machine.");
                return "";
            }
            File out = new File(Log.log_dir + PREFS_BACKUP);
            if( out.getParentFile()!=null )
                out.getParentFile().mkdirs();
            InputStream in = new FileInputStream(f);
            try
            {
                OutputStream os = new FileOutputStream(out);
                try
                {
                    byte[] b = new byte[65536];
                    int read = 0;
                    // Reading stops at 0 or -1; the 64 KB buffer only bounds each chunk, not the
                    // file size.
                    while( (read=in.read(b)) > 0 )
                        os.write(b, 0, read);
                }
                finally
                {
                    os.close();
                }
            }
            finally
            {
                in.close();
            }
            return f.getAbsolutePath();
        }
        catch(Throwable e)
        {
            Log.msg("The server's own prefs.XML could not be copied (" + e + "), so " + 
                    SETTINGS_FILE + " is the backup.");
            return "";
        }
    }
    
    /** Reads one setting from the server; the server_settings/ prefix may be left out. */
    public String read(String item) throws Exception
    {
        Object o = admin.getServerItem("server_settings");
        if( !(o instanceof Properties) )
            throw new Exception("Could not read the server's settings.");
        // An item already starting with server_settings is used as is, so "server_settings/a/b"
        // and "a/b" name the same setting.
        return value((Properties) o, item.startsWith("server_settings") ? item : "server_settings/" + item);
    }
    
    /** 
        Change one server setting. The server_settings/ prefix may be left
        out. The old value is fetched from the server itself the first time
        a setting is changed, and the backup file is rewritten so it is on
        disk before the change goes out.
    */
    public void set(String item, String value) throws Exception
    {
        item = item.startsWith("server_settings") ? item : "server_settings/" + item;
        arm();
        
        // Only the first change records the original; a second set of the same item must not store
        // the test's own value as the original.
        if( !original.containsKey(item) )
        {
            String was = read(item);
            original.put(item, was);
            // The backup is rewritten before the change is sent, so a crash mid-run still leaves
            // every original on disk.
            write(BACKUP_FILE, original, "limits");
        }
        String now = current.containsKey(item) ? 
                        current.getProperty(item, "") : original.getProperty(item, "");
        // Both the remembered value and the live one must match to skip; if the server drifted,
        // the value is sent again.
        if( now.equals(value) && read(item).equals(value) )
        {
            Log.msg("Server setting for this test: " + item + " is already " + show(item, value) + ".");
            return;
        }
        setServerItem(admin, item, value);
        current.put(item, value);
        changed = true;
        clean = false;
        Log.msg("Server setting for this test: " + item + " " + show(item, now) + " -> " + show(item, value));
    }
    
    /** Put one setting back to what it really was, without waiting for the end. */
    public void revert(String item) throws Exception
    {
        item = item.startsWith("server_settings") ? item : "server_settings/" + item;
        if( !original.containsKey(item) )
            return;
        // current is left as is, so a later set of the same value compares against a stale entry
        // but still rechecks the server.
        setServerItem(admin, item, original.getProperty(item, ""));
        Log.msg("Server setting back to what it was: " + item + " = " + show(item, original.getProperty(item, "")));
    }
    
    /** 
        Put everything back, then read it back to check it. Returns how
        many could not be put back, 0 being a fully clean end. 
    */
    public int restore()
    {
        if( !changed )
            return 0;
        int done = 0;
        int failed = 0;
        Enumeration e = original.keys();
        while( e.hasMoreElements() )
        {
            String item = e.nextElement().toString();
            try
            {
                // One failed item does not stop the rest; each is tried and counted.
                setServerItem(admin, item, original.getProperty(item, ""));
                done++;
                Log.msg("Server setting back to what it was: " + item + " = " + show(item, original.getProperty(item, "")));
            }
            catch(Exception x)
            {
                failed++;
                Log.msg("Could not put " + item + " back to " + show(item, original.getProperty(item, "")) + ": " + x.getMessage());
            }
        }
        
        // the restore is verified against the server and not just trusted
        String check = "";
        try
        {
            Object o = admin.getServerItem("server_settings");
            if( o instanceof Properties )
            {
                Enumeration e2 = original.keys();
                while( e2.hasMoreElements() )
                {
                    String item = e2.nextElement().toString();
                    String got = value((Properties) o, item);
                    // A missing path reads as an empty string, so an original of empty compares
                    // equal to a setting that is gone.
                    if( !got.equals(original.getProperty(item, "")) )
                        check += (check.equals("") ? "" : ", ") + item + " is " + show(item, got) + " and should be " + show(item, original.getProperty(item, ""));
                }
            }
            else
                check = "the settings could not be read back";
        }
        catch(Exception x)
        {
            check = "the settings could not be read back: " + x.getMessage();
        }
        if( !check.equals("") )
            Log.msg("The server does not have the original values back: " + check);
        
        // clean needs both every write to succeed and the read-back to agree; either alone keeps
        // the backups.
        clean = failed==0 && check.equals("");
        Log.msg(done + " server setting(s) put back" + 
                (failed > 0 ? ", " + failed + " could not be" : "") + 
                (clean ? " and the server has them again." : "."));
        return failed;
    }
    
    /** The end of the run: restore, and delete the backups unless something did not come back. */
    public void finish()
    {
        if( !changed )
        {
            // Armed but unchanged means backups were written yet nothing differs, so they are
            // removed.
            if( armed )
                drop();
            return;
        }
        restore();
        if( !clean )
        {
            Log.msg("The backups stay in the run folder: " + BACKUP_FILE + " to replay (BraneVikTestUI can do it from the Runs list), " + 
                    SETTINGS_FILE + " and " + PREFS_BACKUP + " to read.");
            return;
        }
        drop();
        Log.msg("Nothing of the server's settings is left changed, so the backups were deleted.");
    }
    
    void drop()
    {
        String[] names = new String[]{BACKUP_FILE, SETTINGS_FILE, PREFS_BACKUP};
        for(int x=0;x<names.length;x++)
        {
            try
            {
                File f = new File(Log.log_dir + names[x]);
                if( f.exists() )
                    f.delete();
            }
            catch(Throwable t)
            {
            }
        }
    }
    
    /** 
        Set one server setting. key is the full path, server_settings/... 
    */
    public static void setServerItem(AdminUser admin, String key, String data) throws Exception
    {
        Properties command_config = admin.getCommandConfig();
        command_config.put("key", key);
        // After URL encoding a plus is %2B; encoding its percent again gives %252B so a later
        // decode does not turn it into a space.
        command_config.put("data", Common.url_encode(data).replace("%2B", "%252B"));
        String result = Utils.httpPostCall("WebInterface/function/", 
                    "command=setServerItem&key={key}&data_type=text&data={data}&c2f={c2f}", 
                    command_config);
        byte[] temp = result.getBytes("UTF8");
        Object o = Utils.readXMLObject(new ByteArrayInputStream(temp, 0, temp.length));
        String status = o instanceof Properties ? ((Properties) o).getProperty("response_status", "") : "";
        // Any status containing "error" or "fail", in any case, counts as a failure; an unreadable
        // reply passes silently.
        if( status.toLowerCase().indexOf("error") >= 0 || status.toLowerCase().indexOf("fail") >= 0 )
            throw new Exception("setServerItem " + key + ": " + status);
    }
    
    /** What a setting is shown as in a log - never a password. */
    static String show(String item, String value)
    {
        String lower = item.toLowerCase();
        // Matches anywhere in the full path, so a key like "passive" is hidden too.
        boolean sensitive = lower.indexOf("pass")>=0 || lower.indexOf("secret")>=0 || 
                            lower.indexOf("token")>=0 || lower.indexOf("_key")>=0 || lower.endsWith("key");
        if( sensitive && value!=null && !value.equals("") )
            return "(" + value.length() + " characters, not written here)";
        return value==null || value.equals("") ? "(empty)" : value;
    }
    
    static String value(Properties p, String item)
    {
        String[] parts = item.split("/");
        Object o = p;
        // parts[0] is the server_settings root itself and the last part is the leaf key, so only
        // the middle parts are walked; numeric parts index into a Vector.
        for(int x=1;x<parts.length-1;x++)
        {
            if( o instanceof Properties )
                o = ((Properties) o).get(parts[x]);
            else if( o instanceof Vector )
                o = ((Vector) o).elementAt(Integer.parseInt(parts[x]));
        }
        // Any missing step or non-Properties parent yields an empty string rather than an error.
        return o instanceof Properties ? 
                    ((Properties) o).getProperty(parts[parts.length-1], "") : "";
    }
    
    void write(String name, Properties p, String root) throws Exception
    {
        File f = new File(Log.log_dir + name);
        if( f.getParentFile()!=null )
            f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try
        {
            out.write(Common.getXMLString(p, root).getBytes("UTF8"));
        }
        finally
        {
            out.close();
        }
    }
}
