/*
 * Exercises the server's admin API with the admin account from the configuration. testAdmin logs
 * in, reads the user list and a set of server settings, creates a time-stamped folder under the
 * server's home directory, then creates and deletes a throwaway user in the MainUsers group.
 * test_folder and test_user_name record what may exist on the server, and each is cleared once
 * removed. close() therefore deletes only what is left, and it must follow testAdmin because
 * testAdmin never deletes the folder.
 */
package com.branevik.test;

import com.branevik.client.Common;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class TestAdminUser extends TestUser
{
    private String test_folder = "";
    private String test_user_group = "";
    /**
     * Set before the user is created and cleared after it is deleted, so close() tries a delete
     * whenever creation started but deletion did not finish.
     */
    private String test_user_name = "";

    static final String params = "url,username,password,client_id";
    public TestAdminUser(Properties config) throws Exception
    {
        super(config);

        // Log lines from here on carry this section until it is changed; Start.testServer clears
        // it after the test.
        Log.setLogSection("TestAdmin");
    }

    public void testAdmin() throws Exception
    {
        admin_user.login();
        
        // Get user list.
        admin_user.getUserList("MainUsers");
                
        // Getting the server settings
        String server_setting_keys = "server_groups," + 
                                    "random_password_length," +
                                    "min_password_length," +
                                    "min_password_numbers," + 
                                    "min_password_lowers," +
                                    "min_password_uppers," + 
                                    "min_password_specials," +
                                    "unsafe_password_chars," +
                                    "blank_passwords," + 
                                    "email_templates," +
                                    "plugins," +
                                    "miniURLs," +
                                    "user_default_folder_privs," +
                                    "miniURLHost," +
                                    "tunnels," +
                                    "CustomForms," +
                                    "registration_name," +
                                    "rid," +
                                    "replicate_session_host_port";
        // The return values of these reads are discarded; an exception from any of them ends
        // testAdmin.
        admin_user.getServerSettingItems(server_setting_keys);
        
        admin_user.getServerItem("server_settings/server_list");
        
        // The test folder goes in the HOME of this server
        String home_dir = admin_user.getHomeDir();
        if( !home_dir.endsWith("/") )
            home_dir += "/";
        
        // Generate folder path, use date and time so we can track tests better
        SimpleDateFormat yyyy_MM_dd_HH_mm = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.US);
        String test_folder_home = TestNames.folder("BraneVikTest", yyyy_MM_dd_HH_mm.format(new Date()));
        
        // Assigned before the directory is created, so close() attempts the delete even if the
        // create call threw.
        test_folder = home_dir + test_folder_home;
        
        admin_user.adminXMLCreateDirectory(test_folder);
        
        // Generate user name to test later
        test_user_group = "MainUsers";
        test_user_name = TestNames.user("admin");
        
        // Create new user
        createUser(test_user_group, test_user_name);
        
        // Delete user
        deleteTestUser();
    }
    
    void deleteTestUser() throws Exception
    {
        // Delete the test user
        Properties delete_user_data = new Properties();
        delete_user_data.put("serverGroup", test_user_group);
        delete_user_data.put("user_name", test_user_name);
        admin_user.deleteUser(delete_user_data);
        
        // Cleared only after deleteUser returns, so a failed delete leaves the name set for
        // close() to retry.
        test_user_name = "";
    }

    /**
     * The user is named by the parameter, which hides the field of the same name; the field must
     * already hold that name for close() to clean up.
     */
    public void createUser(String serverGroup, String test_user_name) throws Exception, IOException
    {
        // Create the user properties
        Properties p = new Properties();

        // Root folder
        p.put("root_dir", "/");

        // Set the user id and password
        p.put("username", test_user_name);
        p.put("password", "1234");

        // Set max logins
        p.put("max_logins", "0");

        // Versions and dates
        p.put("userVersion", "6");
        p.put("version", "1.0");
        long current_date = System.currentTimeMillis();
        p.put("created_time", current_date + "");
        p.put("updated_time", current_date + "");

        // Create user_xml
        String user_xml = Common.getXMLString(p, "user");

        // Create permissions
        Properties permissions = new Properties();
        // Grants read, view and resume on the root only.
        permissions.put("/", "(read)(view)(resume)");
        String permissions_xml = Common.getXMLString(permissions, "privs");

        // Set VFS items
        Vector vfs_items = new Vector();
        String vfs_items_xml = Common.getXMLString(vfs_items, "VFS");

        // Create user
        Properties create_user_data = new Properties();
        create_user_data.put("serverGroup", serverGroup);
        create_user_data.put("user_name", test_user_name);
        create_user_data.put("user", user_xml);
        create_user_data.put("permissions", permissions_xml);
        create_user_data.put("vfs_items", vfs_items_xml);
        admin_user.createUser(create_user_data);
    }

    public void close() throws Exception
    {
        Exception failed = null;
        // A user-delete failure is held, not thrown at once, so the folder below is still removed
        // before the error is rethrown.
        if( !test_user_name.equals("") )
        {
            try
            {
                deleteTestUser();
            }
            catch(Exception deleteUser)
            {
                failed = deleteUser;
                Log.msg(deleteUser);
            }
        }
        
        if( !test_folder.equals("") )
        {
            admin_user.adminXMLDeleteDirectory(test_folder);
            test_folder = "";
        }

        if( failed!=null )
            throw failed;
    }
}
