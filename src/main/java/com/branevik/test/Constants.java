/*
 * Holds the relative function path and the query-string templates for each web command. Brace
 * placeholders in the templates are filled by replaceVariables from a Properties. Every command
 * template except login and logout carries a {c2f} slot.
 */
package com.branevik.test;

import com.branevik.client.Common;

import java.util.Properties;

public class Constants {

	/**
	 * A relative path with no leading slash, unlike PATH_USER_INTERFACE.
	 */
	public static final String PATH_WEB_FUNCTION="WebInterface/function/";
	public static final String PATH_USER_INTERFACE="/WebInterface/UserManager/index.html";
	public static final String COMMAND_USER_LOGIN="command=login&username={username}&password={password}&clientid={client_id}";
	public static final String COMMAND_USER_LOGOUT="command=logout";
	public static final String COMMAND_USER_NAME="command=getUserName&c2f={c2f}";
	public static final String COMMAND_GET_USER="command=getUser&serverGroup={serverGroup}&username={user_name}&c2f={c2f}";
	public static final String COMMAND_USER_INFO="command=getUserInfo&path={command_path}&c2f={c2f}";
	public static final String COMMAND_CUSTOM_FORM="command=getCustomForm&form={command_form}&c2f={c2f}";
	public static final String COMMAND_GET_XML_LISTING="command=getXMLListing&command_format=JSONOBJ&path={command_path}&c2f={c2f}";
	public static final String COMMAND_STAT="command=stat&path={command_path}&format=stat_dmz&c2f={c2f}";
	public static final String COMMAND_GET_USER_LIST="command=getUserList&serverGroup={serverGroup}&c2f={c2f}";
	public static final String COMMAND_GET_SERVER_SETTING_ITEMS="command=getServerSettingItems&keys={keys}&c2f={c2f}";
	public static final String COMMAND_GET_SERVER_ITEM="command=getServerItem&key={key}&c2f={c2f}";
	public static final String COMMAND_GET_ADMIN_XML_LISTING="command=getAdminXMLListing&format=JSON&file_mode=user&path={command_path}&serverGroup={serverGroup}&c2f={c2f}";
	public static final String COMMAND_GET_SESSION_TIMEOUT="command=getSessionTimeout&c2f={c2f}";
	public static final String COMMAND_GET_DUMP_STACK="command=dumpStack&c2f={c2f}";
	public static final String COMMAND_ADMIN_ACTION="command=adminAction&action={command_action}&path={command_path}&name={command_name}&c2f={c2f}";
	/**
	 * The user, permissions and vfs_items slots take values already encoded with postXml, because
	 * substitution adds no encoding.
	 */
	public static final String COMMAND_SET_USER_ITEM="command=setUserItem&xmlItem=user&data_action={data_action}&serverGroup={serverGroup}&username={command_user_name}&user={user}&permissions={permissions}&vfs_items={vfs_items}&c2f={c2f}";
	
	public static final String ERROR_MISSING_CRUSHAUTH = "Login failed, no CrushAuth cookie";
	
	/**
	 * For every key in values, including defaults, each {key} is replaced with that key's value,
	 * inserted unencoded. Placeholders with no matching key stay as literal braces. For example,
	 * {key}=timeout turns key={key} into key=timeout. Because key order is unspecified, a value
	 * that itself contains a {placeholder} may or may not be substituted.
	 */
	public static String replaceVariables(String line, Properties values){
		for(String key : values.stringPropertyNames()){
			line = Common.replace_str(line, "{"+ key +"}", values.getProperty(key, ""));
		} return line;
	}
}
