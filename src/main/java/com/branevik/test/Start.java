/*
 * Runs each server test configuration in turn. main sets JVM-wide branevik.* system properties,
 * collects configuration Properties from every command-line path (or the current folder when none
 * is given), and hands each one to testServer, checking the stop file before each. testServer runs
 * only enabled configurations and logs exceptions instead of throwing them, so one failing server
 * does not end the run. After the loop, main waits for the log queue to drain and exits.
 */
package com.branevik.test;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class Start
{
    public static final String version = "1.0.0";
    
    public static void main(String[] args)
    {
        try
        {
            System.getProperties().put("branevik.max_threads", "20000");
            if(System.getProperty("branevik.users")==null)
            {
                // An existing branevik.users value passed on the command line is kept.
                System.getProperties().put("branevik.users", "./");
            }
            
            System.getProperties().put("branevik.version", "11");
            System.getProperties().put("branevik.v12_beta", "true");
            
            Log.msg("=============================== Start Test. Version : " + version + " ===============================");
            
            Log.msg("Load configuration files.");
            
            Vector configs = new Vector();
            if( args.length!=0 )
            {
                for(int x=0;x<args.length;x++)
                {
                    // Results are appended in argument order, so configurations run in that order.
                    configs.addAll(Utils.loadConfigs(args[x]));
                }
            }
            else
            {
                // Default - load configurations from the current folder.
                configs = Utils.loadConfigs("./");
            }
            if( configs!=null )
                Log.msg("Found " + configs.size() + " configuration file");

            // Testing all enabled servers
            for(int x=0;x<configs.size();x++)
            {
                // The stop file is checked only between configurations, so a server test already
                // running is not interrupted here.
                if( isStopRequested() )
                {
                    Log.msg("Stop requested. Skipping the remaining configurations.");
                    break;
                }
                Properties config = (Properties) configs.get(x);
                // A null or non-Properties entry returns from main without testing the remaining
                // entries; the finally block still exits.
                if( config!=null && config instanceof Properties )
                {
                    testServer(config);
                }
                else
                    return;
            }
            
            Log.setCurrentConfig("");
            if( isStopRequested() )
                Log.msg("Test stopped on request.");
            Log.msg("============================== End Test. Version : " + version + "   ================================");
    
            // Give the log writer time to flush
            int count = 0;
            // Polls every 100 ms for at most 1000 rounds, so exit waits up to about 100 seconds
            // for queued log lines to be written.
            while( Log.logDisk.size()!=0 && count<1000 )
            {
                Thread.sleep(100);
                count++;
            }
            System.exit(0);
        }
        catch(Exception e)
        {
            Log.msg(e);
        }
        finally
        {
            // The process exits with status 0 whether the run ended normally, returned early or
            // logged an exception.
            System.exit(0);
        }
    }
    
    /**
     A run is asked to stop by creating the file named in the
     branevik.test.stop_file system property.
    */
    public static boolean isStopRequested()
    {
        // With the property unset or empty, no stop is ever reported; otherwise the file's
        // existence alone is the signal, and its contents are not read.
        String stop_file = System.getProperty("branevik.test.stop_file", "");
        if( !stop_file.equals("") && new File(stop_file).exists() )
            return true;
        return false;
    }

    public static void testServer(Properties config)
    {
        try
        {
            // Only the exact string "true" enables a configuration; a missing key defaults to
            // "false".
            if( config.getProperty("test_enabled", "false").equals("true") )
            {
                Log.server_name = config.getProperty("server_name", "");

                Log.msg("CONFIGURATION FILE : " + "@@@@@ " + config.getProperty("server_name", "") + " @@@@@");
                if( !config.getProperty("server_name", "").equals("") )
                    Log.setCurrentConfig(config.getProperty("server_name", ""));
                
                TestBraneVikServer test_server = new TestBraneVikServer(config);
                test_server.test();
    
                // Clears any log section set during the test (TestAdminUser sets "TestAdmin"), so
                // the next configuration's lines do not carry it.
                Log.setLogSection("");
            }
            else
            {
                Log.msg("Test is not enabled for configuration: " + config.getProperty("server_name", ""));
            }
        }
        catch(Exception e)
        {
            Log.msg(e);
        }
    }
}
