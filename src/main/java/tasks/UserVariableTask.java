/*
 * Runs a job step that evaluates each configured variable, varName then varName1, varName2 and so
 * on, against every item that passes the source filter, and stores the result in a scope chosen by
 * the name's prefix: global, persistent, user info, item, execute log, info, or tracker plus info
 * by default. Marker pairs inside the value can also parse properties, JSON or XML onto items,
 * save, load or add to named lists in info, and HMAC-SHA256 sign a span. Work happens on newItems,
 * a clone of items; extra items made along the way are appended after all variables are done.
 * Parsed keys go through putParsed and list or dynamic names through isReservedDynamicKey, so
 * protected item fields and reserved job keys are refused unless the task allows it.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Base64;
import com.branevik.client.Common;
import com.branevik.client.VRL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Variable-setting task; all state it touches comes from the prefs, items, info and threads given
 * to the constructor plus fields inherited from Task such as newItems, tracker and task_bridge.
 */
public class UserVariableTask extends Task{

        //RESERVED_DYNAMIC_KEYS : job keys (case-insensitive) that a substituted variable name must never target.
        private static final String[] RESERVED_DYNAMIC_KEYS = { "server_item", "jumpCount", "findCount", "job_max_runtime_hours", "job_max_runtime_minutes", "task_max_runtime_hours", "task_max_runtime_minutes", "start", "end", "scheduleName", "SESSION_RID", "log_file", "user_log_path", "user_log_file", "job_log_name", "id", "status", "final_status", "active_items", "connections", "settings", "history_obj_path", "errors", "error_tasks", "last_error", "last_scope", "items", "newItems", "tracker", "user", "user_info", "return_tracker", "restore_job", "waitQueue", "running_threads", "new_job_id", "updated_last_success_times", "file_time_updater_started", "lastUploadStats", "last_execute_log", "filtered_count", "selected_users"};
        //PROTECTED_ITEM_KEYS : exact (case-insensitive) item-level fields that a {properties_*} / {json_*} / {xml_*} parse must never overwrite
        private static final String[] PROTECTED_ITEM_KEYS = { "url", "url_2", "path", "name", "type", "protocol", "vItem", "vItems", "metaInfo", "uploadStats", "downloadStats", "execute_log", "acceptAnyCert", "trustore_path", "login_config", "kerberos_config", "ssh_two_factor", "box_client_id", "box_enterprise_id", "box_public_key_id", "box_jwt_config_content", "box_store_jwt_json", "user_realm", "auth_security", "gateway_url_prefix", "dropbox_team_member_email", "onedriveTenant", "onedrive_user_id", "onedrive_my_shares", "onedrive_share_name", "team_drive", "gdrive_corpora", "secure_data", "dfs_enabled", "s3_acl", "pasv", "properties_parse_start", "properties_parse_end", "json_parse_start", "json_parse_end", "xml_parse_start", "xml_parse_end", "load_list_start", "load_list_end", "save_list_start", "save_list_end", "add_list_start", "add_list_end", "sign_hmacsha256_end" };
        //PROTECTED_ITEM_PREFIXES : key prefixes of item fields that parsed values must never overwrite
        private static final String[] PROTECTED_ITEM_PREFIXES = { "the_file_", "connect_", "vfs_", "oauth", "oidc_", "script", "s3_rolesanywhere", "s3_assume_role", "s3_roles_with_webidentity", "azure_user_delegation_", "sharepoint_", "smb3_", "server_side_encrypt", "custom_allowed", "custom_enable", "custom_supports", "sign_hmacsha256_start" };
        //PROTECTED_ITEM_CONTAINS : substrings marking credential / secret fields
        private static final String[] PROTECTED_ITEM_CONTAINS = { "password", "passphrase", "secret", "credential", "token", "private_key", "privatekey", "keystore", "keytab", "key_pass", "key_path", "key_location", "host_key", "_pass", "dmz", "_script", "shared_url" };

        /**
         * Only hands prefs, items, info and threads to Task; nothing happens here until run is
         * called.
         */
        public UserVariableTask(Properties prefs, Vector items, Properties info, Vector threads){
                super(prefs, items, info, threads);
        }

        /**
         * Catches every Exception itself and records it in error, so callers see a failure through
         * that field and the logged report, not a throw.
         */
        public void run(){
                Properties fake_item = null;
                try{
                        // create working copy of the items list
                        newItems = (Vector)items.clone();

                        // add in a fake empty item if there are no items
                        if(items.size() == 0){
                                // With an empty item list the per-item loops would never run and
                                // no variable would be set, so one placeholder item is added; it
                                // is taken out again at the end of run whether or not an error
                                // happened.
                                fake_item = new Properties();
                                fake_item.put("url", "virtual://nothing");
                                fake_item.put("name", "fake empty name");
                                fake_item.put("the_file_name", "fake empty name");
                                fake_item.put("the_file_path", "/nothing/");
                                newItems.addElement(fake_item);
                        }

                        // lastItem is the last item any loop visited, matching or not; it is used
                        // for remove_item and for putting an item back after a failure.
                        Properties lastItem = null;
                        boolean found_item = false;


                        // load the connection profile info to store in each item
                        Properties connectProfile = new Properties();

                        // A task name containing {connect_start} is expanded against a throwaway
                        // item holding only a url, and the resulting string is used to load a
                        // connection profile; otherwise connectProfile stays empty and no connect_
                        // keys are added.
                        if(prefs.getProperty("name").indexOf("{connect_start}") >= 0){
                                String current_name = prefs.getProperty("name");
                                Properties fake_item2 = new Properties();
                                fake_item2.put("url", "virtual://nothing");
                                current_name = replace_vars_line(current_name, fake_item2, info);
                                connectProfile = loadConnectProfile(new VRL(current_name));
                        }

                        // set filtered_count
                        int filtered_count = 0;
                        // First pass only counts items that pass the source filter, so
                        // {filtered_count} is available in user_info before any variable is
                        // evaluated; e.g. 5 items with 3 matches stores "3".
                        for(int x = 0; x < newItems.size(); x++){
                                Start.checkStatus(tracker, this);
                                Properties item = (Properties)newItems.elementAt(x);
                                lastItem = item;
                                String url = item.getProperty("url");
                                // make sure the item matches the source select filter
                                if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)){
                                        filtered_count++;
                                }
                        }

                        // set filtered_count
                        Properties user_info = (Properties)info.get("user_info");
                        // Without user_info in info a new one is made and marked with site
                        // (SERVER_VIEW), then put back into info so USER_INFO_ variables and
                        // filtered_count share that one object.
                        if( user_info == null ){
                                user_info = new Properties();
                                user_info.put("site", "(SERVER_VIEW)");
                        }
                        info.put("user_info", user_info);
                        user_info.put("filtered_count", "" + filtered_count);

                        String varName = null;
                        String varValue = null;
                         boolean allow_protected= prefs.getProperty("allow_protected_item_keys", "false").equals("true");// override that lets parsed keys replace protected item fields, off by default
                        Vector extra_items = new Vector();
                        // Variable slots are read as varName, varName1, varName2 and so on,
                        // stopping at the first missing name or after 1000 slots; with varName,
                        // varName1 and varName3 set, varName3 is never read because varName2 is
                        // absent.
                        for(int xx=0; xx<1000; xx++){
                                String addon = xx+"";
                                if( xx == 0 ){
                                        addon = "";
                                }
                                if( prefs.containsKey("varName"+addon) == false){
                                        break;
                                }

                                varName = prefs.getProperty("varName"+addon, "");
                                varValue = prefs.getProperty("varValue"+addon, "");
                                // The upper-cased name picks the scope below, so prefixes such as
                                // global_ or Item_ match regardless of case, while the key stored
                                // is the case-preserving expansion of varName.
                                String scope = varName.toUpperCase();
                                // resolve {share:} once for this variable against the whole item list, then reuse it for every item below.
                                String val2 = null;
                                boolean val2_inert_on = false;
                                // A value containing {share:} is expanded once against the whole
                                // newItems list, not per item, so every matching item below gets
                                // the same text and the same inert flag.
                                if( varValue.indexOf("{share:") >= 0 ){
                                        // The flag returned by beginRawTemplate is handed back to
                                        // endRawTemplate in a finally block, so the raw-template
                                        // state is closed even when the expansion throws.
                                        boolean outermost2 = beginRawTemplate(varValue);
                                        try{
                                                val2 = replace_varsInert(varValue, newItems, info);
                                                val2_inert_on = Common.inertValuesEnabled();
                                        }finally{
                                                endRawTemplate(outermost2);
                                        }
                                }

                                // iterate through items in-order
                                for(int x = 0; x < newItems.size(); x++){
                                        // Status is checked before each item so a stopped or
                                        // cancelled job ends the loop between items; any exception
                                        // it throws is handled by the catch at the end of run.
                                        Start.checkStatus(tracker, this);
                                        Properties item = (Properties)newItems.elementAt(x);
                                        lastItem = item;
                                        String url = item.getProperty("url");

                                        // make sure the item matches the source select filter
                                        if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)){
                                                // found_item records that at least one item matched
                                                // any variable; remove_item only acts when it is
                                                // true.
                                                found_item = true;
                                                lastItem = item;

                                                // add the connection profile info to each item
                                                Start.checkStatus(tracker, this);
                                                // Profile values are copied onto each matching item
                                                // as connect_ keys on every variable pass; that
                                                // prefix is protected in isProtectedItemKey, so
                                                // parsed data cannot replace them.
                                                Enumeration keys = connectProfile.keys();
                                                while(keys.hasMoreElements()){
                                                        String key2 = keys.nextElement().toString();
                                                        item.put("connect_"+key2, connectProfile.getProperty(key2));
                                                }

                                                // The key is varName expanded against this item, so
                                                // one variable can write a different key for each
                                                // item, e.g. varName ITEM_{name} writing ITEM_a.txt
                                                // and ITEM_b.txt.
                                                String key = replace_vars_line(varName, item, info);
                                                String valInert;
                                                // Markers are looked for in valInert, and only
                                                // restorePinned turns the placeholders back, so
                                                // values that came from substitution are not
                                                // mistaken for marker text while the spans are
                                                // located.
                                                boolean markers_inert;//true when the expansion left the markers in inert (pinned) form
                                                // A shared value computed before the loop is reused
                                                // as is; otherwise the value is expanded for this
                                                // item inside the same begin/end raw-template
                                                // pairing.
                                                if( val2 != null ){
                                                        valInert = val2;
                                                        markers_inert = val2_inert_on;
                                                }else{
                                                        boolean outermost = beginRawTemplate(varValue);
                                                        try{
                                                                valInert = expandInert(varValue, item, info, 0);
                                                                markers_inert = Common.inertValuesEnabled();
                                                        }finally{
                                                                endRawTemplate(outermost);
                                                        }
                                                }
                                                // {index} is the item position, only replaced for ITEM_ scopes (not ITEM_EXECUTE_LOG).
                                                if( scope.startsWith("ITEM_") && !scope.startsWith("ITEM_EXECUTE_LOG") && varValue.indexOf("{index}") >= 0 ){
                                                        // {index} becomes the item's position in newItems
                                                        // counting from 0, e.g. "part_{index}" on the third
                                                        // item gives "part_2"; it is replaced only for ITEM_
                                                        // scopes other than ITEM_EXECUTE_LOG.
                                                        valInert = Common.replace_str(valInert, "{index}", "" + x);
                                                }
                                                // val is the version with real braces and percent
                                                // signs used for storage; valInert is kept for
                                                // locating marker spans further down.
                                                String val = restorePinned(valInert, markers_inert);
                                                // name_substituted is true when expanding varName
                                                // changed it; only such names are checked against
                                                // the reserved job keys in the default scope.
                                                boolean name_substituted = !varName.equals(key);

                                                // GLOBAL_ values go into a global_variables
                                                // Properties held in Common.System2, created on
                                                // first use, and are also sent to task_bridge when
                                                // one is set.
                                                if( scope.startsWith("GLOBAL_") ){
                                                        if( Common.System2.get("global_variables") == null ){
                                                                Common.System2.put("global_variables", new Properties());
                                                        }
                                                        Properties global_variables = (Properties)Common.System2.get("global_variables");
                                                        global_variables.put(key, val);
                                                        if( task_bridge != null ){
                                                                // The bridge is called by reflection on a method
                                                                // named setGlobalVariable that takes two Object
                                                                // arguments; a missing method throws, and the catch
                                                                // below logs it as the task error.
                                                                task_bridge.getClass().getDeclaredMethod("setGlobalVariable", new Class[]{Object.class, Object.class}).invoke(task_bridge, new Object[]{key, val});
                                                        }
                                                }
                                                else if( scope.startsWith("PERSIST_") ){
                                                        // PERSIST_ values are kept in a persistent_variables
                                                        // Properties in Common.System2, created on first
                                                        // use.
                                                        Properties persistent_variables = (Properties)Common.System2.get("persistent_variables");
                                                        if( persistent_variables == null ){
                                                                persistent_variables = new Properties();
                                                                Common.System2.put("persistent_variables", persistent_variables);
                                                        }
                                                        persistent_variables.put(key, val);
                                                        // An empty value deletes the key, so setting a
                                                        // PERSIST_ variable to "" is the way to clear it.
                                                        if( val.equals("") ){
                                                                persistent_variables.remove(key);
                                                        }

                                                        // Each write stamps a time entry in the map and
                                                        // gives the saved file that same time as its
                                                        // last-modified value, so the stored stamp and the
                                                        // file date agree.
                                                        long time = System.currentTimeMillis();
                                                        persistent_variables.put("time", ""+time);
                                                        // The whole map is written again on every PERSIST_
                                                        // assignment to persistent_job_variables.XML in the
                                                        // directory named by the prefs system property.
                                                        Common.writeXMLObject(System.getProperty("branevik.prefs") + "persistent_job_variables.XML", persistent_variables, "variables");
                                                        new File(System.getProperty("branevik.prefs") + "persistent_job_variables.XML").setLastModified(time);
                                                }
                                                else if( scope.startsWith("USER_INFO_") ){
                                                        // USER_INFO_ writes into the user_info object
                                                        // already stored in info, so later tasks reading
                                                        // info see the value.
                                                        user_info.put(key, val);
                                                }
                                                else if( scope.startsWith("ITEM_EXECUTE_LOG") ){
                                                        // ITEM_EXECUTE_LOG always writes to the fixed
                                                        // execute_log field, whatever key varName expands
                                                        // to; it is tested before ITEM_ because ITEM_ would
                                                        // also match it.
                                                        item.put("execute_log", val);
                                                }
                                                else if( scope.startsWith("ITEM_") ){
                                                        // ITEM_ keys are written straight onto the item with
                                                        // no protection check; only keys that come from
                                                        // parsing go through putParsed.
                                                        item.put(key, val);
                                                }
                                                else if( scope.startsWith("INFO_") ){
                                                        // INFO_ values live only in the task info, not in
                                                        // the tracker.
                                                        info.put(key, val);
                                                }
                                                else{
                                                        // key names produced by varName substitution cannot land on reserved job keys
                                                        if( name_substituted && isReservedDynamicKey(key) ){
                                                                // Example: varName {field} that expands to status is
                                                                // refused, while a literal varName status is stored,
                                                                // because the check needs the name to have been
                                                                // changed by substitution.
                                                                msg("Refusing to set reserved job key from a substituted variable name: "+key);
                                                        }else{
                                                                // default (no prefix) scope is stored in both tracker and info
                                                                tracker.put(key, val);
                                                                // Default scope values are written to both tracker
                                                                // and info.
                                                                info.put(key, val);
                                                        }
                                                }
                                                //marker spans are located in the inert copy of the value and restored before being parsed.
                                                String inner = markerInner(varValue, valInert, markers_inert, "{properties_parse_start}", "{properties_parse_end}");
                                                // Properties text between the markers is loaded with
                                                // Properties.load and each key is placed on the
                                                // current item through putParsed.
                                                if( inner != null ){
                                                        Properties tmp = new Properties();
                                                        tmp.load(new StringReader(inner));
                                                        Enumeration pkeys = tmp.keys();
                                                        while( pkeys.hasMoreElements() ){
                                                                String pkey = pkeys.nextElement().toString();
                                                                // parsed keys land directly on the item, protected fields are refused unless allowed
                                                                putParsed(item, pkey, tmp.getProperty(pkey, ""), allow_protected);
                                                        }
                                                }
                                                //here we take an entire items list and replace it with a list in task info
                                                inner = markerInner(varValue, valInert, markers_inert, "{load_list_start}", "{load_list_end}");
                                                if( inner != null ){
                                                        // Clearing newItems also ends this item loop, so
                                                        // later items are not processed for this variable;
                                                        // the named list from info becomes extra_items and
                                                        // is appended after all variables, and further extra
                                                        // items are added to that same list object.
                                                        newItems.clear();
                                                        extra_items = (Vector)info.get(inner);
                                                }
                                                inner = markerInner(varValue, valInert, markers_inert, "{save_list_start}", "{save_list_end}");
                                                if( inner != null ){
                                                        // A list name that is a reserved job key is only
                                                        // accepted when it was written literally between the
                                                        // markers; a name produced by substitution is
                                                        // refused.
                                                        if( listNameRefused(varValue, "{save_list_start}", "{save_list_end}", inner) ){
                                                                msg("Refusing to save a list over reserved job key: "+inner);
                                                        }else{
                                                                // The saved list is built fresh from newItems,
                                                                // keeping only items that pass the source filter,
                                                                // and replaces whatever list info held under that
                                                                // name.
                                                                Vector list_copy = new Vector();
                                                                for( int xxx=0; xxx<newItems.size(); xxx++ ){
                                                                        Start.checkStatus(tracker, this);
                                                                        Properties item2 = (Properties)newItems.elementAt(xxx);
                                                                        String url2 = item2.getProperty("url");
                                                                        // make sure the item matches the source select filter
                                                                        if( Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item2, info)), Common.url_decode(url2), false, 0) ){
                                                                                list_copy.addElement(item2);
                                                                        }
                                                                }
                                                                info.put(inner, list_copy);
                                                        }
                                                }
                                                //add the current item to a named list in task info
                                                inner = markerInner(varValue, valInert, markers_inert, "{add_list_start}", "{add_list_end}");
                                                if( inner != null ){
                                                        if( listNameRefused(varValue, "{add_list_start}", "{add_list_end}", inner) ){
                                                                msg("Refusing to add to a list over reserved job key: "+inner);
                                                        }else{
                                                                // add_list appends the current item itself, not a
                                                                // copy, creating the list on first use, so the same
                                                                // item can end up in the list once per matching
                                                                // variable pass.
                                                                Vector v = (Vector)info.get(inner);
                                                                if( v == null ){
                                                                        v = new Vector();
                                                                }
                                                                v.addElement(item);
                                                                info.put(inner, v);
                                                        }
                                                }
                                                inner = markerInner(varValue, valInert, markers_inert, "{json_parse_start}", "{json_parse_end}");
                                                if( inner != null ){
                                                        // A JSON array makes one new item per element, while
                                                        // a JSON object writes its fields onto the current
                                                        // item.
                                                        Object obj = JSONValue.parse(inner);
                                                        if( obj instanceof JSONArray ){
                                                                JSONArray ja = (JSONArray)obj;
                                                                for( int xxx=0; xxx<ja.size(); xxx++ ){
                                                                        Properties item2 = (Properties)item.clone();
                                                                        item2.put("url", "json://" + xxx + "/");
                                                                        Object obj2 = ja.get(xxx);
                                                                        if( obj2 instanceof JSONObject ){
                                                                                JSONObject jo = (JSONObject)obj2;
                                                                                Object[] a = jo.entrySet().toArray();
                                                                                for( int i = 0; i < a.length; i++ ){
                                                                                        // The key is the entry's text before the first "=",
                                                                                        // and the value is read back from the object by that
                                                                                        // key and turned into text.
                                                                                        String key2 = a[i].toString().split("=")[0];
                                                                                        putParsed(item2, key2, jo.get(key2) + "", allow_protected);
                                                                                }
                                                                        }
                                                                        // New items go to extra_items rather than newItems,
                                                                        // so the running loop does not visit them; they join
                                                                        // the list only after all variables are processed.
                                                                        extra_items.addElement(item2);
                                                                }
                                                        }else if( obj instanceof JSONObject ){
                                                                JSONObject jo = (JSONObject)obj;
                                                                Object[] a = jo.entrySet().toArray();
                                                                for( int i = 0; i < a.length; i++ ){
                                                                        String key2 = a[i].toString().split("=")[0];
                                                                        putParsed(item, key2, jo.get(key2) + "", allow_protected);
                                                                }
                                                        }
                                                }
                                                inner = markerInner(varValue, valInert, markers_inert, "{xml_parse_start}", "{xml_parse_end}");
                                                if( inner != null ){
                                                        // The span is turned into UTF-8 bytes and read with
                                                        // Common.readXMLObject; a Properties result and a
                                                        // Vector result are each handled, and any other
                                                        // result is ignored.
                                                        ByteArrayInputStream is = new ByteArrayInputStream(inner.getBytes("UTF-8"));
                                                        Object o2 = Common.readXMLObject(is);
                                                        if( o2 instanceof Properties ){
                                                                Properties p = (Properties)o2;
                                                                Enumeration pkeys = p.keys();
                                                                while( pkeys.hasMoreElements() ){
                                                                        String pkey = pkeys.nextElement().toString();
                                                                        putParsed(item, pkey, p.getProperty(pkey, ""), allow_protected);
                                                                }
                                                        }
                                                        // A Vector result writes all its entries flat onto
                                                        // the current item with a position prefix so entries
                                                        // do not collide, e.g. key id of the second entry
                                                        // becomes v_1_id.
                                                        if( o2 instanceof Vector ){
                                                                Vector v = (Vector)o2;
                                                                for( int xxx=0; xxx<v.size(); xxx++ ){
                                                                        Object vo = v.get(xxx);
                                                                        if( vo instanceof Properties ){
                                                                                Properties p = (Properties)vo;
                                                                                Enumeration pkeys = p.keys();
                                                                                while( pkeys.hasMoreElements() ){
                                                                                        String pkey = pkeys.nextElement().toString();
                                                                                        putParsed(item, "v_" + xxx + "_" + pkey, p.getProperty(pkey, ""), allow_protected);
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                }
                                                // Presence is tested in the raw varValue but
                                                // positions in valInert, so a start marker that
                                                // expansion removed is reported as an unmatched
                                                // marker, not skipped.
                                                if( varValue.indexOf("{sign_hmacsha256_start:") >= 0 ){
                                                        int sign_start = valInert.indexOf("{sign_hmacsha256_start:");
                                                        // The key part ends at the first "}" after the start
                                                        // marker and the signed text ends at
                                                        // {sign_hmacsha256_end} after that, e.g.
                                                        // {sign_hmacsha256_start:P}hello{sign_hmacsha256_end}
                                                        // gives key text P and data hello.
                                                        int pass_end = (sign_start < 0) ? -1 : valInert.indexOf("}", sign_start);
                                                        int sign_end = (pass_end < 0) ? -1 : valInert.indexOf("{sign_hmacsha256_end}", pass_end);
                                                        if( sign_start < 0 || pass_end < 0 || sign_end < 0 ){
                                                                throw new Exception("Variable marker {sign_hmacsha256_start:} has no matching {sign_hmacsha256_end} in task "+prefs.getProperty("name", ""));
                                                        }
                                                        String pass = valInert.substring(sign_start+"{sign_hmacsha256_start:".length(), pass_end);
                                                        String value = valInert.substring(pass_end+"}".length(), sign_end);
                                                        // the signature is computed over the spans restored to real braces
                                                        pass = restorePinned(pass, markers_inert);
                                                        value = restorePinned(value, markers_inert);
                                                        Mac mac = Mac.getInstance("HmacSHA256");
                                                        // The key text is Base64-decoded for the HmacSHA256
                                                        // key, and the UTF-8 bytes of the data are signed.
                                                        mac.init(new SecretKeySpec(Base64.decode(pass), "HmacSHA256"));
                                                        // The raw MAC bytes are stored on the item as Base64
                                                        // text under sign_hmacsha256_value, replacing any
                                                        // earlier signature.
                                                        String signed_signature = new String(Base64.encodeBytes(mac.doFinal(value.getBytes("UTF-8"))));
                                                        item.put("sign_hmacsha256_value", signed_signature);
                                                }
                                                // Logging and stats happen once per matching item
                                                // per variable, after every marker has been handled,
                                                // so an exception in a marker skips them for that
                                                // item.
                                                log(true, "true", item);

                                                // Masking applies only to the message; the stored
                                                // value is the real one.
                                                if( key.toLowerCase().indexOf("password") >= 0 ){
                                                        val = "**********";
                                                }
                                                msg(key+"="+val);
                                                addStat(item, true);
                                                // With use_first or process_first only the first
                                                // matching item is set for each variable; the outer
                                                // loop still goes on to the next variable.
                                                if( prefs.getProperty("use_first", "false").equals("true") || prefs.getProperty("process_first", "false").equals("true") ){
                                                        break;
                                                }
                                        }
                                }
                        }
                        // Items gathered from JSON arrays or a loaded list join newItems only now,
                        // after every variable has run.
                        newItems.addAll(extra_items);
                        // remove_item drops lastItem, the last item the loops visited, and only
                        // when at least one item matched.
                        if( found_item && prefs.getProperty("remove_item", "false").equals("true") ){
                                newItems.remove(lastItem);
                        }

                }

                catch(Exception e){
                        // The exception is kept in error and logged with a null item, since the
                        // failing item may be partway through.
                        this.error = e;
                        msg(e);

                        // log error report
                        log(false, e.toString(), null);
                        // lastItem is put back if it is missing from newItems, which happens when
                        // a load_list cleared the list before the failure.
                        if(newItems.indexOf(lastItem) < 0){
                                newItems.addElement(lastItem);
                        }
                }
                // The placeholder item is removed on both success and failure, so it never reaches
                // later tasks.
                if( fake_item != null ){
                        newItems.remove(fake_item);
                }
        }
        //markerInner : returns the content between start and end marker restored to real braces, null when the start marker is not in varValue. Throws when the markers cannot be matched.
        private String markerInner(String varValue, String val, boolean inert, String startMarker, String endMarker) throws Exception{
                // Returns null when the raw value never held the start marker, so the caller skips
                // that feature; a marker that is in varValue but cannot be paired in the expanded
                // text throws and fails the task.
                if( varValue.indexOf(startMarker) < 0 ){
                        return null;
                }
                int s = val.indexOf(startMarker);
                // The end marker is searched only after the start marker, so text before the start
                // marker cannot close the span.
                int e = (s < 0) ? -1 : val.indexOf(endMarker, s + startMarker.length());
                if( s < 0 || e < 0 ){
                        throw new Exception("Variable marker "+startMarker+" has no matching "+endMarker+" in task "+prefs.getProperty("name", ""));
                }
                // Example: "{xml_parse_start}<x/>{xml_parse_end}" gives the span "<x/>", then
                // placeholders are turned back into real characters when the expansion was inert.
                String span = val.substring(s + startMarker.length(), e);
                return restorePinned(span, inert);
        }

        //restorePinned : turns the inert placeholder characters back into {, } and %.
        private static String restorePinned(String s, boolean inert){
                // Three private-use code points stand for {, } and %; with inert off or a null
                // input the string comes back unchanged.
                if( inert && s != null ){
                        return s.replace('\uE000', '{').replace('\uE001', '}').replace('\uE002', '%');
                }
                return s;
        }

        // listNameRefused : true when a list name is a reserved job key and was not written literally between the markers in the original varValue.
        private boolean listNameRefused(String rawValue, String startMarker, String endMarker, String inner){
                // Names that are not reserved are always accepted, whatever the raw text held.
                if( !isReservedDynamicKey(inner) ){
                        return false;
                }
                // Markers missing from the raw value mean the name could not have been written
                // there literally, so a reserved name is refused.
                int s = rawValue.indexOf(startMarker);
                int e = (s < 0) ? -1 : rawValue.indexOf(endMarker, s + startMarker.length());
                if( s < 0 || e < 0 ){
                        return true;
                }
                // Example: "{save_list_start}items{save_list_end}" is accepted because the literal
                // text equals the name, while "{save_list_start}{n}{save_list_end}" expanding to
                // items is refused.
                return !rawValue.substring(s + startMarker.length(), e).equals(inner);
        }

        //putParsed : writes a parsed key onto an item, refusing protected keys unless allow_protected_item_keys=true.
        private boolean putParsed(Properties item, String key, String value, boolean allow_protected){
                // The boolean result says whether the key was written; callers here ignore it and
                // rely on the message for refused keys.
                if( allow_protected == false && isProtectedItemKey(key) ){
                        msg("Refusing parsed key that would replace a protected item field: "+key);
                        return false;
                }
                item.put(key, value);
                return true;
        }

        //isReservedDynamicKey : exact case-insensitive match against RESERVED_DYNAMIC_KEYS.
        public static boolean isReservedDynamicKey(String key){
                // Example: STATUS or Status matches status and is reserved; statuses is not, since
                // only whole names match.
                for(int x = 0; x < RESERVED_DYNAMIC_KEYS.length; x++){
                        if(RESERVED_DYNAMIC_KEYS[x].equalsIgnoreCase(key)) return true;
                }
                return false;
        }

        //isProtectedItemKey : case-insensitive check against exact protected names, protected prefixes and protected substrings.
        public static boolean isProtectedItemKey(String key){
                // Exact names are checked first, then lower-cased prefixes, then lower-cased
                // substrings; any hit protects the key.
                for(int x = 0; x < PROTECTED_ITEM_KEYS.length; x++){
                        if(PROTECTED_ITEM_KEYS[x].equalsIgnoreCase(key)) return true;
                }
                // The prefix and substring lists are compared against the lower-cased key, e.g.
                // Connect_Host starts with connect_ and is protected.
                String lower = key.toLowerCase();
                for(int x = 0; x < PROTECTED_ITEM_PREFIXES.length; x++){
                        if(lower.startsWith(PROTECTED_ITEM_PREFIXES[x])) return true;
                }
                // Example: ftp_password holds password, and db_pass holds _pass; a plain key such
                // as size matches nothing and is allowed.
                for(int x = 0; x < PROTECTED_ITEM_CONTAINS.length; x++){
                        if(lower.indexOf(PROTECTED_ITEM_CONTAINS[x]) >= 0) return true;
                }
                return false;
        }
}
