/*
 * Runs an end-to-end check of a server's limited user-admin role. It uses the node's admin login
 * to build a group, an outsider user and a limited admin, whose granted permissions come from
 * "perm_" properties. It then logs in as that limited admin and runs the steps that the "do_"
 * properties leave on. test() calls setUp, run and refusals in that order and always calls
 * tearDown afterwards. The `made` vector collects the users to remove, vfs_set marks users whose
 * VFS the limited admin rewrote, and the ok/failed/skipped counters decide the final result. The
 * results are verified by reading the server back with the node admin rather than by trusting call
 * replies.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.VRL;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.Vector;


public class TestLimitedAdmin{

    /**
     * The permissions the limited admin can be granted; allowed_config keeps those switched on, in
     * this order.
     */
    public static final String[] PERMISSIONS={
        "create_user", "delete_user", "batch_update", "modify_inheritance", "password"
    };
    Properties config=null;
    AdminUser admin=null;
    /**
     * Stays null until setUp logs in; scope() compares against this exact instance.
     */
    AdminUser limited=null;
    String server_group="MainUsers";

    String group="";
    String folder="";
    String password="";
    /**
     * Names of users this test put on the server, which tearDown deletes together with the test
     * users it finds in the server listing.
     */
    Vector made=new Vector();
    /**
     * Set before the limited admin tries to create users, even if every attempt then fails;
     * login_check reads it.
     */
    boolean members_by_limited=false;
    /**
     * Users whose VFS the limited admin replaced; login_check treats a shadowed VFS on these as a
     * failure.
     */
    Vector vfs_set=new Vector();
    /**
     * Stays false when the folder is the root, so tearDown never deletes the whole root tree.
     */
    boolean folder_made=false;
    int ok=0;
    int failed=0;
    int skipped=0;

    /**
     * Every user this test creates gets the same password, "1234" unless the step sets one, and
     * login_check relies on that.
     */
    public TestLimitedAdmin(Properties step, AdminUser admin_user){
        config=step;
        admin=admin_user;
        server_group=config.getProperty("server_group", "MainUsers");
        group=TestNames.group();
        folder=Utils.dir(config.getProperty("folder", "/"));
        password=config.getProperty("password", "1234");
    }

    public void test() throws Exception{
        Log.setLogSection("TestLimitedAdmin|" + group + "|");
        if(admin==null)
            throw new Exception("Missing admin user! A limited admin test needs the server node's admin login.");
        // Holds the setup or run exception so that cleanup and the result banner come first; it is
        // rethrown ahead of the failed-check count.
        Exception broke=null;
        try{
            setUp();
            run();
            refusals();
        }catch(Exception e){
            broke=e;
            Log.msg(e);
        }finally{
            // Runs even when setUp stopped partway, so anything already recorded in made, or
            // visible in the server listing, is still removed.
            tearDown();
            Log.msg("===========================================================Limited Admin Result=================================================");
            Log.msg("|Result=| Passed: " + ok + " | Skipped: " + skipped + " | Failed: " + failed + " |");
            Log.msg("=================================================================================================================================");
        }
        if(broke!=null)
            throw broke;
        // Failed checks do not throw on their own, so this is the only place they fail the test.
        if(failed>0)
            throw new Exception("ERROR: " + failed + " limited admin check(s) failed.");
    }


    void setUp() throws Exception{
        task("Build the group");
        Log.msg("Group " + group + " in " + server_group + ", its users work in " + folder);
        // The folder is created before any user points a VFS mount at it.
        admin.adminXMLCreateDirectory(folder);
        folder_made=!folder.equals(Utils.dir("/"));
        // A user named after the group is created by the node admin with one mount on the folder,
        // and it heads the group's member list.
        create_user(group, folder, null);
        // The outsider is made by the node admin outside the limited admin's group, and refusals
        // uses it as the user that must not be touched.
        create_user(TestNames.outsider(), folder + TestNames.outsider() + "/", null);
        admin.adminXMLCreateDirectory(folder + TestNames.outsider() + "/");
        task("Create the limited admin");
        create_limited_admin();
        // The group starts with just its own template user and the limited admin; make_users later
        // rewrites it with every member added.
        set_group(group, group + ";" + TestNames.limitedAdmin());
        // The limited admin connects with the shared password and the "(USER_ADMIN)" site that
        // create_limited_admin gave it.
        limited=new AdminUser(login(TestNames.limitedAdmin(), password));
        limited.login("(USER_ADMIN)");
        Log.msg("Logged in as the limited admin " + TestNames.limitedAdmin() + ", allowed_config = " + allowed_config());
    }

    /**
     * Connection settings reuse the node admin's "url", so every login goes to the same server.
     */
    Properties login(String user, String pass){
        Properties p=new Properties();
        p.put("url", config.getProperty("url", ""));
        p.put("username", user);
        p.put("password", pass);
        return p;
    }

    /**
     * Example: with perm_create_user and perm_password both "true" this gives
     * "create_user,password"; with none true it gives "none".
     */
    String allowed_config(){
        String s="";
        for(int x=0;x<PERMISSIONS.length;x++){
            if(allowed(PERMISSIONS[x]))
                s+=(s.equals("")?"":",")+PERMISSIONS[x];
        }
        return s.equals("")?"none":s;
    }

    boolean allowed(String permission){
        // Only the exact string "true" grants a permission, so a missing or misspelled value means
        // the permission is off.
        return config.getProperty("perm_" + permission, "false").equals("true");
    }

    /**
     * The limited admin addresses users by its group name as serverGroup; any other caller,
     * including null for the node admin, uses the server group.
     */
    String scope(AdminUser as){
        return as!=null && as==limited ? group : server_group;
    }

    boolean does(String what){
        // Steps default to on and only skip when their "do_" property is set to something other
        // than "true".
        return config.getProperty("do_" + what, "true").equals("true");
    }


    /**
     * Creates the limited admin as the node admin. The "(USER_ADMIN)" site and admin_group_name
     * tie it to the group, its own files are read/view only, and it has no VFS mount.
     */
    void create_limited_admin() throws Exception{
        Properties u=new Properties();
        u.put("username", TestNames.limitedAdmin());
        u.put("password", password);
        u.put("root_dir", "/");
        u.put("max_logins", "0");
        u.put("userVersion", "6");
        u.put("version", "1.0");
        u.put("site", "(USER_ADMIN)");
        u.put("admin_group_name", group);
        u.put("allowed_config", allowed_config().equals("none") ? "none" : allowed_config());
        long now=System.currentTimeMillis();
        u.put("created_time", now + "");
        u.put("updated_time", now + "");
        Properties privs=new Properties();
        privs.put("/", "(read)(view)");
        Properties data=new Properties();
        data.put("serverGroup", server_group);
        data.put("user_name", TestNames.limitedAdmin());
        data.put("user", Common.getXMLString(u, "user"));
        data.put("permissions", Common.getXMLString(privs, "privs"));
        data.put("vfs_items", Common.getXMLString(new Vector(), "VFS"));
        String result=admin.createUser(data);
        if(!AdminUser.isOk(result))
            throw new Exception("Could not create the limited admin: " + result);
        // The name is recorded only after the server answers OK, so a failed create leaves nothing
        // for tearDown to chase.
        made.addElement(TestNames.limitedAdmin());
    }


    /**
     * A null path means no VFS mount; otherwise the user gets one mount, named after itself, on
     * that path. Every user gets full rights on "/".
     */
    void create_user(String name, String path, AdminUser as) throws Exception{
        Properties u=new Properties();
        u.put("username", name);
        u.put("password", password);
        u.put("root_dir", "/");
        u.put("max_logins", "0");
        u.put("userVersion", "6");
        u.put("version", "1.0");
        long now=System.currentTimeMillis();
        u.put("created_time", now + "");
        u.put("updated_time", now + "");
        Properties privs=new Properties();
        privs.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
        Properties data=new Properties();
        data.put("serverGroup", scope(as));
        data.put("user_name", name);
        data.put("user", Common.getXMLString(u, "user"));
        data.put("permissions", Common.getXMLString(privs, "privs"));
        data.put("vfs_items", Common.getXMLString(path==null ? new Vector() : vfs(name, new String[]{path}), "VFS"));
        // A null caller means the node admin creates the user in the server group; any other
        // caller creates it in scope(as).
        String result=(as==null ? admin : as).createUser(data);
        if(!AdminUser.isOk(result))
            throw new Exception("Could not create " + name + ": " + result);
        // Users created by another account are recorded by the caller instead, since that create
        // may be expected to fail.
        if(as==null)
            made.addElement(name);
    }

    /**
     * Turns the VFS read back from getUser into the mount shape vfs() builds, so rename can
     * resubmit it. A Properties that already carries vfs_item is kept as is. A non-empty Vector
     * whose first element is Properties is wrapped in a mount that copies name, path and type,
     * defaulting to "", "/" and "DIR". Anything else is dropped, and a non-Vector input gives an
     * empty result.
     */
    static Vector submission_vfs(Object stored){
        Vector out=new Vector();
        if(!(stored instanceof Vector))
            return out;
        Vector v=(Vector)stored;
        for(int x=0;x<v.size();x++){
            Object e=v.elementAt(x);
            if(e instanceof Properties && ((Properties)e).get("vfs_item")!=null){
                out.addElement(e);
            }else if(e instanceof Vector && ((Vector)e).size()!=0 && ((Vector)e).elementAt(0) instanceof Properties){
                Vector inner=(Vector)e;
                Properties first=(Properties)inner.elementAt(0);
                Properties mount=new Properties();
                mount.put("name", first.getProperty("name", ""));
                mount.put("path", first.getProperty("path", "/"));
                mount.put("type", first.getProperty("type", "DIR"));
                mount.put("vfs_item", inner);
                out.addElement(mount);
            }
        }
        return out;
    }

    /**
     * Each path becomes a DIR mount at "/" backed by "FILE:"+path. One path is named after the
     * user; several are named by position, so {a, b} gives folder1 and folder2.
     */
    static Vector vfs(String name, String[] paths){
        Vector vfs_items=new Vector();
        for(int x=0;x<paths.length;x++){
            Properties item=new Properties();
            item.put("url", "FILE:" + paths[x]);
            item.put("type", "DIR");
            Vector one=new Vector();
            one.addElement(item);
            Properties mount=new Properties();
            mount.put("name", paths.length==1 ? name : "folder" + (x+1));
            mount.put("path", "/");
            mount.put("vfs_item", one);
            vfs_items.addElement(mount);
        }
        return vfs_items;
    }

    /**
     * Creates up to count() users named by index, stopping early if a stop is requested. After
     * each success the whole group list is rewritten and, optionally, inheritance from the group
     * is set. It returns the size of members, including any names the vector already held.
     */
    int make_users(Vector members, AdminUser as) throws Exception{
        int count=count();
        for(int x=0;x<count && !Start.isStopRequested();x++){
            String name=TestNames.user(x);
            String own=folder + name + "/";
            // The node admin always makes the user's subfolder, even when the limited admin
            // creates the user.
            if(does("subfolder"))
                admin.adminXMLCreateDirectory(own, false);
            try{
                create_user(name, does("subfolder") ? own : null, as);
                // Recorded before the group update, so a later failure in set_group still leaves
                // the user in the cleanup list.
                if(as!=null)
                    made.addElement(name);
                members.addElement(name);
                set_group(group, group_members(members));
                if(does("inherit"))
                    set_inheritance(name, group);
            }catch(Exception e){
                // A node admin failure aborts the test, but a limited admin failure only ends the
                // loop, and the checks carry on with whoever was created.
                if(as==null)
                    throw e;
                Log.msg("The limited admin could not create " + name + ": " + e.getMessage());
                break;
            }
        }
        return members.size();
    }

    /**
     * These are the steps that need at least one group member to work on.
     */
    boolean needs_users(){
        return does("vfs_one") || does("vfs_many") || does("rename") || does("login") || does("delete");
    }


    void run() throws Exception{
        // Later steps pick members by position: the first for vfs_one and login, the second for
        // vfs_many, and the last for rename and delete.
        Vector members=new Vector();

        if(does("create") && allowed("create_user")){
            task("Create users as the limited admin");
            members_by_limited=true;
            make_users(members, limited);
            // The server listing is counted rather than the create replies, so OK answers for
            // users that never appear still fail the check.
            int really=countExisting(members);
            check(really==count() && really>0, "create " + count() + " user(s) as the limited admin", really + " of " + count() + " really exist on the server");
        }else if(does("create")){
            skip("create users as the limited admin", "create_user is off - that it is refused is checked below");
        }
        // This fallback runs only when the limited admin created no one, for example because
        // create is off or was refused, so the later steps still have members.
        if(members.size()==0 && needs_users()){
            task("Create the users with the node's admin");
            make_users(members, null);
            Log.msg(members.size() + " user(s) created by the node's admin, so the checks below have a user of the group to work on.");
        }

        if(does("vfs_one") && members.size()<1)
            skip("one VFS item", "there is no user of the group to set it on");
        if(does("vfs_one") && members.size()>0){
            task("Give a user one VFS item");
            String name=members.elementAt(0) + "";
            try{
                String path=folder + name + "/";
                // The node admin makes the directory, and the limited admin then writes the mount
                // on the user.
                admin.adminXMLCreateDirectory(path, false);
                setVFS(name, new String[]{path});
                vfs_set.addElement(name);
                // Passing needs exactly one stored mount and no shadow warning, both read fresh
                // from the server through the node admin.
                check(vfs_count(name)==1 && shadow(name).equals(""), "one VFS item on " + name, vfs_count(name) + " item(s) in effect" + shadow(name));
            }catch(Exception e){
                check(false, "one VFS item on " + name, e.getMessage());
            }
        }
        if(does("vfs_many") && members.size()<2)
            skip("two VFS items", members.size() + " user(s) of the group: the check needs two");
        if(does("vfs_many") && members.size()>1){
            task("Give a user two VFS items");
            String name=members.elementAt(1) + "";
            try{
                // For member "u1" the two mounts point at "<folder>u1_a/" and "<folder>u1_b/".
                String a=folder + name + "_a/", b=folder + name + "_b/";
                admin.adminXMLCreateDirectory(a, false);
                admin.adminXMLCreateDirectory(b, false);
                setVFS(name, new String[]{a, b});
                vfs_set.addElement(name);
                check(vfs_count(name)==2 && shadow(name).equals(""), "two VFS items on " + name, vfs_count(name) + " item(s) in effect" + shadow(name));
            }catch(Exception e){
                check(false, "two VFS items on " + name, e.getMessage());
            }
        }

        if(does("rename") && !allowed("create_user"))
            skip("rename a user", "a rename writes the user under a new name, which the server only allows with create_user");
        else if(does("rename") && members.size()<1)
            skip("rename a user", "there is no user of the group to rename");
        else if(does("rename") && members.size()>0){
            task("Rename a user");
            String from=members.elementAt(members.size()-1) + "";
            String to=from + "_renamed";
            try{
                rename(from, to);
                // Judged by the server listing on both names, since the rename call may answer OK
                // without moving the user.
                boolean old_gone=!exists(from), new_there=exists(to);
                check(old_gone && new_there, "rename " + from + " to " + to, old_gone && new_there ? "" : "the call answered OK, but " + from + " is " + (old_gone ? "gone" : "still there") + " and " + to + " is " + (new_there ? "there" : "not there"));
                // The new name is kept for cleanup and replaces the last member, so the delete
                // step that follows targets the renamed user.
                if(old_gone && new_there){
                    made.addElement(to);
                    members.setElementAt(to, members.size()-1);
                }
            }catch(Exception e){
                check(false, "rename " + from, e.getMessage());
            }
        }

        if(does("login") && members.size()<1)
            skip("the login check", "there is no user of the group to log in as");
        if(does("login") && members.size()>0){
            try{
                login_check(members.elementAt(0) + "");
            }catch(Exception e){
                check(false, "the login check", e.getMessage());
            }
        }

        if(does("delete") && members.size()<1)
            skip("delete a user", "there is no user of the group to delete");
        if(does("delete") && members.size()>0){
            task("Delete a user as the limited admin");
            // The last member is deleted, which is the renamed user when the rename step
            // succeeded.
            String name=members.elementAt(members.size()-1) + "";
            String message="";
            boolean gone=false;
            try{
                Properties data=new Properties();
                data.put("serverGroup", scope(limited));
                data.put("user_name", name);
                limited.deleteUser(data);
                // exists is only asked when deleteUser did not throw; after an exception gone
                // stays false.
                gone=!exists(name);
            }catch(Exception e){
                message=e.getMessage();
            }
            // Passes when the outcome matches the permission. With delete_user off and the user
            // still there, false equals false and the check passes; with it on and the user gone,
            // it also passes.
            check(allowed("delete_user")==gone, "delete " + name + " with delete_user " + (allowed("delete_user") ? "on" : "off"), gone ? "it is gone" : "it is still there. " + message);
            if(gone)
                members.removeElementAt(members.size()-1);
        }
    }

    void login_check(String name) throws Exception{
        // Users created by the limited admin without the password permission have nothing to log
        // in with, so this check is skipped rather than failed.
        if(members_by_limited && !allowed("password")){
            skip("the login check", "the limited admin has no \"password\" permission, so the users it creates have no password to log in with");
            return;
        }
        task("The user logs in and lists its VFS");
        Vector stored=stored_vfs_names(name);
        Log.msg("The limited admin gave " + name + " " + stored.size() + " VFS item(s): " + stored);

        // A shadowed VFS on a user the limited admin configured fails at once, because a login
        // would only show the group template's mounts.
        if(vfs_set.contains(name) && !shadow(name).equals("")){
            check(false, name + " sees what the limited admin gave it", "it gets " + stored + " instead" + shadow(name));
            return;
        }
        String url=config.getProperty("login_url", "");
        // Without a login_url the check only asks that at least one mount was stored.
        if(url.equals("")){
            check(stored.size()>0, "read back the VFS of " + name + " (no port given, so nobody logged in)", stored + "");
            return;
        }
        VRL vrl=new VRL(url);
        // The login URL keeps the protocol, host and port of login_url and inserts the member's
        // name and the shared password, both encoded.
        String as=vrl.getProtocol() + "://" + VRL.vrlEncode(name) + ":" + VRL.vrlEncode(password) + "@" + vrl.getHost() + ":" + vrl.getPort() + "/";
        Properties p=new Properties();
        p.put("url", as);
        TestVFS tvfs=null;
        try{
            tvfs=new TestVFS(p);
            tvfs.instant_log=true;
            Vector seen=new Vector();
            // The root listing only feeds the report; the pass or fail decision comes from listing
            // each stored mount below.
            Vector items=tvfs.list("/", true);
            for(int x=0;x<items.size();x++)
                seen.addElement(((Properties)items.elementAt(x)).getProperty("name", ""));
            // Starts false when nothing was stored, so a user with no mounts fails. Any single
            // mount that cannot be listed also turns it false.
            boolean all=stored.size()>0;
            String detail="";
            for(int x=0;x<stored.size();x++){
                String mount=stored.elementAt(x) + "";
                try{
                    tvfs.list("/" + mount + "/", false);
                    detail+=(detail.equals("") ? "" : ", ") + mount + " can be listed";
                }catch(Exception e){
                    all=false;
                    detail+=(detail.equals("") ? "" : ", ") + mount + " cannot be listed: " + e.getMessage();
                }
            }
            check(all, name + " sees what the limited admin gave it", "stored " + stored + ", the root holds " + seen + ". " + detail);
        }catch(Exception e){
            check(false, name + " logs in", e.getMessage());
        }finally{
            if(tvfs!=null){
                // Logout errors are ignored so they cannot replace the check result.
                try{ tvfs.logout(); }catch(Exception e){}
            }
        }
    }


    /**
     * Any exception from the refusal checks counts as one failed check instead of aborting the
     * test.
     */
    void refusals(){
        if(!does("refusals"))
            return;
        try{
            refusals2();
        }catch(Exception e){
            check(false, "the refusal checks", e.getMessage());
        }
    }

    void refusals2() throws Exception{
        // Runs only when create_user is off. A user at index 900 is created as the limited admin,
        // and success is judged by whether it appears on the server.
        if(!allowed("create_user")){
            task("Refused: create without create_user");
            String name=TestNames.user(900);
            String message="";
            try{
                create_user(name, null, limited);
            }catch(Exception e){
                message=e.getMessage();
            }
            boolean there=exists(name);
            // A user created despite the refusal is recorded so that tearDown removes it.
            if(there)
                made.addElement(name);
            check(!there, "create is refused without create_user", there ? "the user was created anyway" : "refused: " + message);
        }
        // Needs the outsider to have been created in setUp; the limited admin then tries to delete
        // it, addressing it through its own group.
        if(!allowed("delete_user") && made.contains(TestNames.outsider())){
            task("Refused: delete without delete_user");
            String message="";
            try{
                Properties data=new Properties();
                data.put("serverGroup", scope(limited));
                data.put("user_name", TestNames.outsider());
                limited.deleteUser(data);
            }catch(Exception e){
                message=e.getMessage();
            }
            // Passes while the outsider still exists.
            check(exists(TestNames.outsider()), "delete is refused without delete_user", exists(TestNames.outsider()) ? "refused: " + message : "the user was deleted anyway");
        }
        task("Refused: a user outside the group");
        // Always runs. The outsider's full user XML is captured before and after the limited admin
        // tries to replace its VFS, and any difference fails the check.
        String before=userXml(TestNames.outsider());
        String message="";
        try{
            setVFS(TestNames.outsider(), new String[]{folder});
        }catch(Exception e){
            message=e.getMessage();
        }
        String after=userXml(TestNames.outsider());
        // Identical XML passes. If no error was raised, the report notes that the call answered OK
        // anyway.
        check(before.equals(after), "the limited admin cannot change a user outside its group", before.equals(after) ? "unchanged" + (message.equals("") ? " (but the call answered OK - a silent refusal)" : ", refused: " + message) : "IT CHANGED THE USER");
    }


    void tearDown(){
        task("Remove everything this test made");
        // With keep set to "true" nothing is removed and the limited admin session is not closed
        // either.
        if(config.getProperty("keep", "false").equals("true")){
            Log.msg("\"Keep what it made\" is on: " + made.size() + " user(s), the group " + group + " and " + folder + " are left on the server.");
            return;
        }
        if(limited!=null){
            try{
                limited.close();
            }catch(Throwable e){}
        }
        // Users to delete are the own-test users found in the server group plus everything in
        // made, with duplicates removed. Each delete failure is logged and the loop moves on.
        Vector all=new Vector();
        try{
            Vector on_server=admin.getUserList(server_group);
            for(int x=0;x<on_server.size();x++){
                String name=on_server.elementAt(x) + "";
                if(TestNames.isOwnTestUser(name) && all.indexOf(name)<0)
                    all.addElement(name);
            }
        }catch(Exception e){
            Log.msg(e);
        }
        for(int x=0;x<made.size();x++){
            if(all.indexOf(made.elementAt(x))<0)
                all.addElement(made.elementAt(x));
        }
        int deleted=0;
        for(int x=0;x<all.size();x++){
            try{
                Properties data=new Properties();
                data.put("serverGroup", server_group);
                data.put("user_name", all.elementAt(x));
                admin.deleteUser(data);
                deleted++;
            }catch(Exception e){
                Log.msg("Could not delete " + all.elementAt(x) + ": " + e.getMessage());
            }
        }
        try{
            // An empty member list makes set_group send the delete action, which removes the
            // group.
            set_group(group, "");
        }catch(Exception e){
            Log.msg("Could not remove the group " + group + ": " + e.getMessage());
        }
        boolean folder_gone=false;
        if(folder_made){
            try{
                delete_tree(folder, 0);
                folder_gone=true;
            }catch(Exception e){
                Log.msg("Could not remove " + folder + ": " + e.getMessage());
            }
        }
        Log.msg(deleted + " of " + all.size() + " user(s) deleted, the group removed, " + folder + (folder_gone ? " removed. The server is as it was." : " is still there."));
    }

    /**
     * Deletes a folder tree through the admin listing, depth-first. Empty entries and the folder's
     * own entry are skipped, names ending in "/" are recursed into, and other entries are removed
     * directly. The folder itself goes last, without its trailing slash, so "/t/a/" is sent as
     * "/t/a". Going past ten levels below the start throws before anything at that level is
     * deleted.
     */
    void delete_tree(String path, int depth) throws Exception{
        if(depth>10)
            throw new Exception("Folder nested deeper than 10 levels: " + path);
        Vector items=admin.getAdminXMLListing(Utils.dir(path), server_group);
        for(int x=0;x<items.size();x++){
            String item=Common.url_decode(items.elementAt(x) + "");
            if(item.equals("") || Utils.dir(item).equals(Utils.dir(path)))
                continue;
            if(item.endsWith("/"))
                delete_tree(item, depth+1);
            else
                admin.adminXMLDeleteDirectory(item);
        }
        admin.adminXMLDeleteDirectory(path.endsWith("/") ? path.substring(0, path.length()-1) : path);
    }


    int count() throws Exception{
        try{
            // The count defaults to 3 and is trimmed. Zero or a negative count is rejected through
            // the same message as text that is not a number.
            int n=Integer.parseInt(config.getProperty("count", "3").trim());
            if(n<1)
                throw new NumberFormatException();
            return n;
        }catch(NumberFormatException e){
            throw new Exception("How many users should the limited admin create? \"" + config.getProperty("count", "") + "\" is not a number.");
        }
    }

    /**
     * Example: group "G", limited admin "L" and members [u0, u1] give "G;L;u0;u1". The limited
     * admin stays in the group on every rewrite.
     */
    String group_members(Vector members){
        String s=group + ";" + TestNames.limitedAdmin();
        for(int x=0;x<members.size();x++)
            s+=";" + members.elementAt(x);
        return s;
    }

    /**
     * An empty usernames value selects the "delete" action, and anything else "add". Each braced
     * placeholder in the command matches a key set in c, which comes from the node admin's command
     * config.
     */
    void set_group(String name, String usernames) throws Exception{
        Properties c=admin.getCommandConfig();
        c.put("group_name", name);
        c.put("usernames", Common.url_encode(usernames));
        c.put("serverGroup", server_group);
        post(admin, "command=setUserItem&xmlItem=groups&data_action=" + (usernames.equals("") ? "delete" : "add") + "&serverGroup={serverGroup}&group_name={group_name}&usernames={usernames}&c2f={c2f}", c, "set group " + name);
    }

    /**
     * Makes the user inherit from the given parent, using the node admin's command config.
     */
    void set_inheritance(String user, String parent) throws Exception{
        Properties c=admin.getCommandConfig();
        c.put("inheritance_name", parent);
        c.put("usernames", Common.url_encode(user));
        c.put("serverGroup", server_group);
        post(admin, "command=setUserItem&xmlItem=inheritance&data_action=add&serverGroup={serverGroup}&inheritance_name={inheritance_name}&usernames={usernames}&c2f={c2f}", c, "inherit " + user + " from " + parent);
    }

    /**
     * Reads the user's current record and permissions through the node admin and keeps them,
     * replacing only the VFS with vfs(name, paths). The command goes out with the limited admin's
     * config and its group as serverGroup. An unreadable user gets an empty record and full
     * default rights on "/".
     */
    void setVFS(String name, String[] paths) throws Exception{
        Properties got=user_items(name);
        Properties user=got==null ? new Properties() : (Properties)got.get("user");
        if(user==null)
            user=new Properties();
        Properties privs=got==null ? null : (Properties)got.get("permissions");
        if(privs==null){
            privs=new Properties();
            privs.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
        }
        Properties c=limited.getCommandConfig();
        c.put("data_action", "replace");
        c.put("serverGroup", scope(limited));
        c.put("command_user_name", name);
        c.put("user", AdminUser.postXml(Common.getXMLString(user, "user")));
        c.put("permissions", AdminUser.postXml(Common.getXMLString(privs, "privs")));
        c.put("vfs_items", AdminUser.postXml(Common.getXMLString(vfs(name, paths), "VFS")));
        post(limited, "command=setUserItem&xmlItem=user&data_action={data_action}&serverGroup={serverGroup}&username={command_user_name}&user={user}&permissions={permissions}&vfs_items={vfs_items}&c2f={c2f}".replace("data_action={data_action}", "data_action=replace"), c, "set " + paths.length + " VFS item(s) on " + name);
    }

    /**
     * Resubmits the user as a "new" item under the new name, with old_username set to the old one.
     * Both username and user_name become the new name, and the stored VFS is reshaped by
     * submission_vfs. A missing permissions block becomes empty privs.
     */
    void rename(String from, String to) throws Exception{
        Properties got=user_items(from);
        Properties user=got==null ? new Properties() : (Properties)got.get("user");
        if(user==null)
            user=new Properties();
        user.put("username", to);
        user.put("user_name", to);
        Properties privs=got==null ? new Properties() : (Properties)got.get("permissions");
        Vector vfs_items=got==null ? new Vector() : submission_vfs(got.get("vfs_items"));
        Properties c=limited.getCommandConfig();
        c.put("serverGroup", scope(limited));
        c.put("command_user_name", to);
        c.put("old_username", Common.url_encode(from));
        c.put("user", AdminUser.postXml(Common.getXMLString(user, "user")));
        c.put("permissions", AdminUser.postXml(Common.getXMLString(privs==null ? new Properties() : privs, "privs")));
        c.put("vfs_items", AdminUser.postXml(Common.getXMLString(vfs_items, "VFS")));
        post(limited, "command=setUserItem&xmlItem=user&data_action=new&serverGroup={serverGroup}&username={command_user_name}&old_username={old_username}&user={user}&permissions={permissions}&vfs_items={vfs_items}&c2f={c2f}", c, "rename " + from + " to " + to);
    }

    /**
     * Reads through the node admin in the server group. Any exception, or a missing response_data,
     * gives null, which every caller treats as no data.
     */
    Properties user_items(String name){
        try{
            Properties data=new Properties();
            data.put("serverGroup", server_group);
            data.put("user_name", name);
            Properties response=admin.getUser(data);
            Properties response_data=(Properties)response.get("response_data");
            return response_data==null ? null : (Properties)response_data.get("user_items");
        }catch(Exception e){
            return null;
        }
    }

    /**
     * A miss is retried once after 1.5 seconds to allow for a lagging listing, so each absent name
     * costs that wait in countExisting.
     */
    boolean exists(String name){
        if(in_list(name))
            return true;
        try{
            Thread.sleep(1500);
        }catch(InterruptedException e){}
        return in_list(name);
    }

    /**
     * A listing error is logged and counted as absent.
     */
    boolean in_list(String name){
        try{
            return admin.getUserList(server_group).indexOf(name)>=0;
        }catch(Exception e){
            Log.msg(e);
            return false;
        }
    }

    int countExisting(Vector names){
        int n=0;
        for(int x=0;x<names.size();x++){
            if(exists(names.elementAt(x) + ""))
                n++;
        }
        return n;
    }

    /**
     * Returns "" when all is well or when the user cannot be read. Otherwise it returns text
     * starting with ". ", ready to append to a check detail.
     */
    String shadow(String name){
        Properties items=user_items(name);
        Properties user=items==null ? null : (Properties)items.get("user");
        if(user!=null && !user.containsKey("root_dir"))
            return ". " + name + " has no root_dir of its own, so its VFS is resolved through inheritance to the group template and the mounts written on the user are not used";
        return "";
    }

    int vfs_count(String name){
        return stored_vfs_names(name).size();
    }

    /**
     * Reads the same two stored shapes as submission_vfs and returns mount names. Properties
     * without a name, and vectors whose first element has an empty name, are skipped.
     */
    Vector stored_vfs_names(String name){
        Vector out=new Vector();
        Properties items=user_items(name);
        Object o=items==null ? null : items.get("vfs_items");
        if(!(o instanceof Vector))
            return out;
        Vector v=(Vector)o;
        for(int x=0;x<v.size();x++){
            Object e=v.elementAt(x);
            if(e instanceof Properties && ((Properties)e).getProperty("name")!=null)
                out.addElement(((Properties)e).getProperty("name"));
            else if(e instanceof Vector && ((Vector)e).size()>0 && ((Vector)e).elementAt(0) instanceof Properties){
                String n=((Properties)((Vector)e).elementAt(0)).getProperty("name", "");
                if(!n.equals(""))
                    out.addElement(n);
            }
        }
        return out;
    }

    String userXml(String name){
        Properties items=user_items(name);
        // An unreadable user gives "", so two failed reads compare as equal.
        if(items==null)
            return "";
        try{
            return Common.getXMLString(items, "user_items");
        }catch(Exception e){
            return "";
        }
    }

    /**
     * The status is response_status when the reply parses to Properties, and the raw reply
     * otherwise. "error", "fail" or "denied" anywhere in it, in any case, throws with the status
     * as the message.
     */
    void post(AdminUser as, String command, Properties c, String what) throws Exception{
        String result=Utils.httpPostCall("WebInterface/function/", command, c);
        byte[] temp=result.getBytes("UTF8");
        Object o=Utils.readXMLObject(new ByteArrayInputStream(temp, 0, temp.length));
        String status=o instanceof Properties ? ((Properties)o).getProperty("response_status", "") : result;
        Log.msg(what + " : " + status);
        if(status.toLowerCase().indexOf("error")>=0 || status.toLowerCase().indexOf("fail")>=0 || status.toLowerCase().indexOf("denied")>=0)
            throw new Exception(status);
    }

    void task(String name){
        Log.msg("=== Task: " + name + " ===");
    }

    /**
     * Each call adds one pass or one fail. A null or empty detail is left out of the log line.
     */
    void check(boolean passed, String what, String detail){
        if(passed)
            ok++;
        else
            failed++;
        Log.msg((passed ? "PASS: " : "FAIL: ") + what + (detail==null || detail.equals("") ? "" : " - " + detail));
    }

    /**
     * Counts the skip and writes a task header, so skipped steps stand out in the log like run
     * ones.
     */
    void skip(String what, String why){
        skipped++;
        task(what);
        Log.msg("SKIP: " + what + (why==null || why.equals("") ? "" : " - " + why));
    }
}
