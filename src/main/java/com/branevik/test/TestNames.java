package com.branevik.test;

// Every name the tests hand to the server, in one place.
// Names start with the marker and carry the run's id, so a prefix match finds them.
public class TestNames{

	/**
	 * Changing the marker makes cleanUp and isTestUser miss users left by earlier runs.
	 */
	public static final String MARKER = "BraneVikTest_";
	public static final String SEP = "_";
	// What a run without an id gets.
	public static final String ID_FALLBACK = "00000";
	public static final int ID_LENGTH = 5;

	/**
	 * Read on every call, so changing the system property mid-run changes all later names.
	 */
	public static String testId(){
		return pad(System.getProperty("branevik.test.id", ""));
	}

	// Exactly 5 characters: cut when longer, filled with '_' when shorter.
	public static String pad(String id){
		String s = id==null?"":id.trim();
		if(s.equals("")){
			return ID_FALLBACK;
		}
		if(s.length()>ID_LENGTH){
			s = s.substring(0, ID_LENGTH);
		}
		while(s.length()<ID_LENGTH){
			s = s + SEP;
		}
		return s;
	}

	public static String user(int index){
		return user(userId(index));
	}

	public static String user(String user_id){
		return MARKER+testId()+SEP+pad(user_id);
	}

	// The user id for a test user number, zero-padded to 5; longer numbers keep their last 5 digits.
	public static String userId(int index){
		String s = String.valueOf(index);
		while(s.length()<ID_LENGTH){
			s = "0"+s;
		}
		if(s.length()>ID_LENGTH){
			s = s.substring(s.length()-ID_LENGTH);
		}
		return s;
	}

	// "this run's test users", in the form every prefix match takes
	public static String userPrefix(){
		return MARKER+testId()+SEP;
	}

	// Is this name from any test run at all?
	public static boolean isTestUser(String name){
		if(name==null){
			return false;
		}
		if(name.startsWith(MARKER)){
			return true;
		}
		return false;
	}

	// Is it the current run's own? (isTestUser is true for all testId values).
	public static boolean isOwnTestUser(String name){
		if(name!=null && name.startsWith(userPrefix())){
			return true;
		}
		return false;
	}

	// The user id out of a test user's name, "" for a name that is not ours.
	public static String userIdOf(String name){
		if(!isTestUser(name)){
			return "";
		}
		int at = MARKER.length()+ID_LENGTH;
		if(at>=name.length()){
			return "";
		}
		return name.substring(at+1);
	}

	// Rejects login names the server would alter or the admin API would not take unchanged.
	public static void validate(String name) throws Exception{
		if(name==null || name.equals("")){
			throw new Exception("Empty test user name.");
		}
		char first = name.charAt(0);
		if(first=='~'){
			throw new Exception("Test user name \""+name+"\" starts with '~': the server reads that as a share login and strips it.");
		}
		if(first=='!'){
			throw new Exception("Test user name \""+name+"\" starts with '!': the server reads that as \"kick my other sessions\" and strips it.");
		}
		if(!((first>='a' && first<='z') || (first>='A' && first<='Z'))){
			throw new Exception("Test user name \""+name+"\" has to start with a letter.");
		}
		if(name.toUpperCase().startsWith("$ASCII$")){
			throw new Exception("Test user name \""+name+"\" starts with $ASCII$, which the server reads as a transfer mode.");
		}
		for(int x=0; x<name.length(); x++){
			char c = name.charAt(x);
			boolean ok =
					(c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9') || c=='_' || c=='-';
			if(!ok){
				throw new Exception("Test user name \""+name+"\" holds '"+c+"'. Only letters, digits, '_' and '-' survive the login path and the admin API unchanged.");
			}
		}
		// Names the server reserves for itself.
		if(name.equalsIgnoreCase("default") || name.equalsIgnoreCase("TempAccount") || name.equalsIgnoreCase("template") || name.equalsIgnoreCase("system")){
			throw new Exception("Test user name \""+name+"\" is reserved by the server.");
		}
	}

	// The run's group.
	public static String group(){
		return MARKER+testId()+SEP+"group";
	}

	// The limited admin
	public static String limitedAdmin(){
		return MARKER+testId()+SEP+"ladmin";
	}

	// The outsider user.
	public static String outsider(){
		return MARKER+testId()+SEP+"outsider";
	}

	// A folder name carrying the same run marker as the users.
	public static String folder(String what, String date){
		return what+SEP+MARKER+testId()+SEP+date;
	}

}
