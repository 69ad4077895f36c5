/*
 * Obtains and renews OAuth access tokens for the client framework and shows the current token
 * response as a small pseudo directory. login2 decrypts stored secrets into config and calls
 * renewAccessToken, which picks one grant by oauth_grant_type: cloud VM lookups, a signed JWT
 * bearer grant, OIDC federation (optionally followed by Google domain wide delegation), a
 * self-signed OIDC assertion, refresh token, client secret, or certificate and private key JWT
 * client assertions. A response holding access_token replaces oauth_info, and stat renews it once
 * it is within 300 seconds of expiry. Request bodies, URLs and claims are filled from config
 * through replace_variables, which rejects unknown {oauth_...} and {oidc_...} placeholders. The
 * signing key and keystore certificate are parsed once and kept in fields for later assertions.
 */
package com.branevik.client;

import com.branevik.security.auth.JwtSecurityHelper;
import com.branevik.security.auth.SecurityTokenService;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Relies on config, url, log and parseStat from GenericClient; all token state lives in the three
 * fields below and in config.
 */
public class OAuthClient extends GenericClient{
	
	/**
	 * Latest successful token response; once renewAccessToken has stored one it always holds
	 * access_token and expires_in. Empty before login and after logout.
	 */
	Properties oauth_info = new Properties();
	/**
	 * Keystore certificate, loaded once by buildJwtAssertion and reused for x5t and x5c on later
	 * assertions.
	 */
	X509Certificate cert = null;
	/**
	 * Parsed signing key, filled on first use by assertionPrivateKey or buildJwtAssertion and then
	 * reused by both.
	 */
	PrivateKey private_key = null;
	
	public OAuthClient(String url, String header, Vector log){
		super(header, log);
		if(!url.endsWith("/"))
			url += "/";
		this.url = url;
	}
	
	/**
	 * Prepares config and fetches the first token. It returns "Success" or "Failure!" when the
	 * grant completes, but decryption errors and grant errors are thrown.
	 */
	public String login2(String username, String password, String clientid) throws Exception{
		// The password arrives VRL-encoded and is stored decoded, so replace_variables fills
		// {password} with the plain value.
		password = VRL.vrlDecode(password);
		config.put("username", username);
		config.put("password", password);
		// Stored secrets are kept encrypted in config; here they are decrypted and written back,
		// so every later body builder and token call sees plaintext. A value that fails to decrypt
		// aborts the login instead of sending ciphertext.
		if(!config.getProperty("oauth_client_secret", "").equals("")) {
			String client_secret = "";
			try {
				client_secret = Common.encryptDecrypt(config.getProperty("oauth_client_secret", ""), false);
			} catch (Exception e) {
				log(e);
				throw new Exception("Error OAUTH: Client secret is invalid!");
			}
			config.put("oauth_client_secret", client_secret);
		}
		// The refresh token used by the refresh_token grant gets the same decrypt-and-replace
		// step.
		if(!config.getProperty("oauth_refresh_token", "").equals("")) {
			String refresh_token = "";
			try {
				refresh_token = Common.encryptDecrypt(config.getProperty("oauth_refresh_token", ""), false);
			} catch (Exception e) {
				log(e);
				throw new Exception("Error OAUTH: Refresh token is invalid!");
			}
			config.put("oauth_refresh_token", refresh_token);
		}
		// A blank timeout becomes "10000", so httpConfig forwards one with every token request.
		if(config.getProperty("timeout", "").equals("")) {
			config.put("timeout", "10000");
		}
		
		// renewAccessToken either replaces oauth_info with a response holding access_token or
		// leaves it untouched, so success is judged by that key afterwards. On failure only key
		// names are logged, not their values.
		renewAccessToken();
		if(oauth_info.containsKey("access_token"))
			return "Success";
		else {
			log("Error OAUTH: Failed to retrieve access token! Get token response: " + oauth_info.keySet().toString());
			return "Failure!";
		}
	}
	
	/**
	 * Presents the token response as a directory: one zero-byte entry per oauth_info key, named
	 * after the key and stamped with the current time, so a caller can pick out a single field
	 * such as access_token. The path argument is not consulted, and an empty oauth_info adds
	 * nothing.
	 */
	public Vector list(String path, Vector list) throws Exception {
		SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		Enumeration<Object> keys =oauth_info.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement().toString();
			// -rwxrwxrwx   1    owner   group   0   20171010151526  OCT 10 2017 /test.txt
			Date d = new Date();
			// The line follows the layout in the sample above so parseStat can split it like any
			// other listing line; the size column is always 0.
			String line = "-rwxrwxrwx   1    owner   group   0   "+yyyyMMddHHmmss.format(d)+"   "+dd.format(d)+" "+yyyy.format(d)+" /"+key;
			Properties stat = parseStat(line);
			stat.put("url", this.url+stat.getProperty("name"));
			list.addElement(stat);
		}
		return list;
	}
	
	/**
	 * Returns the live oauth_info object, or null before any token exists. renewAccessToken
	 * installs a fresh Properties object, so a map returned by an earlier call keeps the old token
	 * values.
	 */
	public Properties stat(String path) throws Exception {
		if(oauth_info.size() > 0) {
			// Renewal happens 300 seconds early: with expires_in 3600 and token_start t, it runs
			// once now minus t exceeds (3600 - 300) * 1000 = 3,300,000 ms, i.e. after 55 minutes.
			// A lifetime of 300 seconds or less renews on every call. A failed renewal throws and
			// leaves the old token in place.
			if(oauth_info.containsKey("token_start") && oauth_info.containsKey("expires_in") && (System.currentTimeMillis() - Long.parseLong(oauth_info.getProperty("token_start")) > (Long.parseLong(oauth_info.getProperty("expires_in")) - 300) * 1000)) {
				//token start + expires in  < now, then token expired or going to expire in 5 minutes, then refresh
				renewAccessToken();
			}
			return oauth_info;
		}
		return null;
	}

	/**
	 * Closes the connection first, then drops the token so stat returns null until the next login.
	 */
	public void logout() throws Exception {
		close();
		oauth_info.clear();
	}
	
	public Properties httpConfig() {
		return httpConfig(new Properties());
	}
	/**
	 * Copies just the HTTP settings, a non-blank timeout and use_dmz (default "false"), into the
	 * given map, creating one when null. Token request maps pass through here right before
	 * sending, so every grant shares both settings.
	 */
	public Properties httpConfig(Properties http_config) {
		if(http_config == null)	http_config = new Properties();
		String timeout = config.getProperty("timeout", "").trim();
		if(!timeout.equals("")) {
			http_config.put("timeout", timeout);
		}
		http_config.put("use_dmz", config.getProperty("use_dmz", "false"));
		return http_config;
	}
	
	/**
	 * Runs one grant chosen by oauth_grant_type and stores its result. An empty grant type throws;
	 * a value matching no branch leaves p null, so nothing changes. The normalising step at the
	 * end supplies the token_start and expires_in that stat's expiry check needs.
	 */
	public void renewAccessToken() throws Exception {
		if(config.getProperty("oauth_grant_type", "").equals("")) {
			throw new Exception("Error OAUTH: Configuration error: grant type not configured.");
		}
		Properties p = null;
		if(config.getProperty("oauth_grant_type", "").equals("azure_vm_lookup")) {
			// The VM lookups are handed to SecurityTokenService with the resource and client id
			// (Azure) or the scopes (Google), plus the trimmed timeout and use_dmz; no config
			// secret is passed.
			p = SecurityTokenService.load_azure_vm_token(config.getProperty("azure_vm_resource", ""), config.getProperty("azure_vm_client_id", ""), config.getProperty("timeout", "").trim(), config.getProperty("use_dmz", ""));
		} else if(config.getProperty("oauth_grant_type", "").equals("google_vm_lookup")) {
			p = SecurityTokenService.load_google_vm_token(config.getProperty("google_vm_scopes", ""), config.getProperty("timeout", "").trim(), config.getProperty("use_dmz", ""));
		} else if(config.getProperty("oauth_grant_type", "refresh_token").equals("jwt_assertion")) {
			p = exchangeAssertionForAccessToken();
		} else if(config.getProperty("oauth_grant_type", "").equals("oidc_federated")) {
			// A null federation result is passed on as an empty token, which
			// exchangeDelegatedUserToken rejects with its own message.
			p = exchangeOidcAssertionForToken();
			// With domain wide delegation the federated token is traded in for a
			// token of the impersonated user.
			if(useDomainWideDelegation())
				p = exchangeDelegatedUserToken(p==null?"":p.getProperty("access_token",""));
		} else if(config.getProperty("oauth_grant_type", "").equals("oidc_self")) {
			// No network call: the self-signed OIDC assertion itself becomes the access token.
			p = signOidcAssertionAsToken();
		} else if(config.getProperty("oauth_grant_type", "refresh_token").equals("refresh_token")) {
			// A custom body is attached only when useCustomAccessTokenBody says so; otherwise no
			// request_body key is set.
			Properties token_config = new Properties();
			token_config.put("refresh_token", config.getProperty("oauth_refresh_token", ""));
			token_config.put("client_id", config.getProperty("oauth_client_id", ""));
			token_config.put("client_secret", config.getProperty("oauth_client_secret", ""));
			token_config.put("oauth_url", config.getProperty("oauth_token_endpoint_url", ""));
			token_config.put("cache", "true");
			token_config = httpConfig(token_config);
			if(useCustomAccessTokenBody())
				token_config.put("request_body", buildAccessTokenRequestBody());
			p = SecurityTokenService.oauth_renew_tokens(token_config);
		} else if(config.getProperty("oauth_grant_type", "").equals("client_credentials")) {
			// Unlike the refresh branch, a body is always sent: buildAccessTokenRequestBody yields
			// the custom body or CLIENT_CREDENTIALS_DEFAULT_BODY with url-encoded values. The
			// empty tenant keeps this cache entry apart from the assertion grants below, which put
			// a key fingerprint there.
			Properties grant_token_config = new Properties();
			grant_token_config.put("url", config.getProperty("oauth_token_endpoint_url", ""));
			grant_token_config.put("client_id", config.getProperty("oauth_client_id", ""));
			grant_token_config.put("client_secret", config.getProperty("oauth_client_secret", ""));
			grant_token_config.put("tenant","");
			grant_token_config.put("scope", config.getProperty("oauth_scopes", ""));
			grant_token_config.put("request_body", buildAccessTokenRequestBody());
			grant_token_config = httpConfig(grant_token_config);
			p = SecurityTokenService.oauth_client_credential_grant_token(grant_token_config);
		} else if(config.getProperty("oauth_grant_type", "").equals("client_credentials_cert")) {
			// The certificate assertion is sent as client_assertion of a
			// client_credentials grant, not through the jwt-bearer grant.
			String token_url = config.getProperty("oauth_token_endpoint_url", "").trim();
			// The trimmed URL serves as both POST target and assertion aud, so it is checked
			// before any key is loaded.
			if(token_url.equals(""))
				throw new Exception("Error OAUTH: Token Endpoint URL is missing! Azure: https://login.microsoftonline.com/<tenant-id>/oauth2/v2.0/token");
			String assertion = buildCertAssertion(token_url);
			
			Properties grant_token_config = new Properties();
			grant_token_config.put("url", token_url);
			grant_token_config.put("client_id", config.getProperty("oauth_client_id", ""));
			// The request map gets an empty client_secret; authentication rests on the assertion
			// inside request_body.
			grant_token_config.put("client_secret", "");
			// Part of the token cache key: two certificates, or a certificate and
			// a secret, can not hand out each other's token.
			grant_token_config.put("tenant", token_url + "~cert~" + assertionKeyFingerprint());
			grant_token_config.put("scope", config.getProperty("oauth_scopes", ""));
			grant_token_config.put("request_body", buildAssertionTokenRequestBody(assertion));
			grant_token_config = httpConfig(grant_token_config);
			p = SecurityTokenService.oauth_client_credential_grant_token(grant_token_config);
		} else if(config.getProperty("oauth_grant_type", "").equals("client_credentials_jwt")) {
			// A private key JWT client assertion, sent the same way as a certificate
			// assertion.
			String token_url = config.getProperty("oauth_token_endpoint_url", "").trim();
			if(token_url.equals(""))
				throw new Exception("Error OAUTH: Token Endpoint URL is missing! It is also the audience of the client assertion.");
			// Unlike the certificate branch, which fixes RS256 and needs a thumbprint,
			// buildPrivateKeyJwtAssertion requires a key id and picks the algorithm.
			String assertion = buildPrivateKeyJwtAssertion(token_url);
			
			Properties grant_token_config = new Properties();
			grant_token_config.put("url", token_url);
			grant_token_config.put("client_id", config.getProperty("oauth_client_id", ""));
			grant_token_config.put("client_secret", "");
			// Part of the token cache key: two keys must not hand out each other's token.
			grant_token_config.put("tenant", token_url + "~pkjwt~" + assertionKeyFingerprint());
			grant_token_config.put("scope", config.getProperty("oauth_scopes", ""));
			grant_token_config.put("request_body", buildAssertionTokenRequestBody(assertion));
			grant_token_config = httpConfig(grant_token_config);
			p = SecurityTokenService.oauth_client_credential_grant_token(grant_token_config);
		}
		// Only a response carrying access_token is stored. It replaces oauth_info as a new object
		// rather than being merged, so keys from an older response do not survive.
		if(p!=null  && p.containsKey("access_token")) {
			oauth_info = new Properties();
			oauth_info.putAll(p);
			// Grants here stamp time in milliseconds; it is copied to token_start when that is
			// absent. A missing expires_in is taken as 3600 seconds. A response with neither time
			// nor token_start is never refreshed by stat.
			if(oauth_info.containsKey("time") && !oauth_info.containsKey("token_start")) {
				oauth_info.put("token_start", oauth_info.getProperty("time"));
			}
			if(!oauth_info.containsKey("expires_in")) {
				oauth_info.put("expires_in", "3600");
			}
			// After a successful renewal the config is marked logged in again.
			config.put("logged_out", "false");
		}
	}

	/**
	 * Runs the JWT bearer grant: builds and signs the assertion, wraps it in the form body and
	 * POSTs it to oauth_token_endpoint_url. A 2xx answer is parsed and stamped with time for
	 * expiry tracking; any other status throws IOException carrying the response text.
	 */
	public Properties exchangeAssertionForAccessToken() throws Exception {

		String assertion = buildJwtAssertion();
		
		String oauth_jwt_get_access_token_body = buildJwtTokenRequestBody(assertion);
		
		URLConnection urlc = URLConnection.openConnection(new VRL(config.getProperty("oauth_token_endpoint_url", "")), httpConfig());
		
		urlc.setDoOutput(true);
		urlc.setRequestMethod("POST");
		urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		OutputStream out = urlc.getOutputStream();
		out.write(oauth_jwt_get_access_token_body.getBytes("UTF8"));
		out.close();
		int code = urlc.getResponseCode();
		String result = Common.consumeResponse(urlc.getInputStream());

		if(code>=200 && code<=299) {
			Properties p = SecurityTokenService.parseTokenResponse(result);
			p.put("time", ""+System.currentTimeMillis());
			return p;
		} else {
			throw new IOException(result);
		}
	}
	
	/**
	 * Default form bodies. The useCustom... checks compare a stored body to these exact strings,
	 * so changing one makes stored copies of the old text count as custom bodies.
	 */
	public static final String OIDC_DEFAULT_TOKEN_REQUEST_BODY =
		"client_id={oauth_client_id}&scope={oauth_scopes}" +
		"&client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer" +
		"&client_assertion={oauth_jwt_assertion}" +
		"&grant_type=client_credentials";
	
	public static final String REFRESH_TOKEN_DEFAULT_BODY =
		"client_id={oauth_client_id}&client_secret={oauth_client_secret}&refresh_token={oauth_refresh_token}&grant_type=refresh_token";

	public static final String CLIENT_CREDENTIALS_DEFAULT_BODY =
		"client_id={oauth_client_id}&client_secret={oauth_client_secret}&scope={oauth_scopes}&grant_type=client_credentials";

	public static final String JWT_ASSERTION_DEFAULT_BODY =
		"grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&assertion={oauth_jwt_assertion}";

	/**
	 * Used for an api.box.com target, where the client id and secret go along with the assertion;
	 * defaultJwtTokenRequestBody chooses it.
	 */
	public static final String JWT_ASSERTION_BOX_BODY =
		"grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&assertion={oauth_jwt_assertion}" +
		"&client_id={oauth_client_id}&client_secret={oauth_client_secret}";

	/**
	 * Same text as OIDC_DEFAULT_TOKEN_REQUEST_BODY; buildAssertionTokenRequestBody uses it for
	 * certificate and private key JWT assertions.
	 */
	public static final String CLIENT_CREDENTIALS_CERT_DEFAULT_BODY =
		"client_id={oauth_client_id}&scope={oauth_scopes}" +
		"&client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer" +
		"&client_assertion={oauth_jwt_assertion}" +
		"&grant_type=client_credentials";

	//	Claims the grant sets itself; custom claims may not override them.
	public static final String RESERVED_CLAIMS = ",iss,sub,aud,exp,nbf,iat,jti,";
	
	//	The only variables this provider fills. Any other {oauth_...} or {oidc_...}
	//	variable is reported as a mistake instead of being sent as literal text.
	public static final String KNOWN_VARIABLES = ",oauth_cert_thumbprint,oauth_client_credentials_get_access_token_body,"
		+"oauth_client_id,oauth_client_secret,oauth_custom_token_request_body,oauth_grant_type,oauth_jwt_algorithm,oauth_jwt_audience,"
		+"oauth_jwt_current_time,oauth_jwt_custom_token_request_body,oauth_jwt_get_access_token_body,oauth_jwt_issuer,oauth_jwt_kid,"
		+"oauth_jwt_private_key,oauth_jwt_private_key_pass,oauth_jwt_subject,oauth_profile,oauth_refresh_token,oauth_scopes,"
		+"oauth_token_endpoint_url,oidc_audience,oidc_custom_token_request_body,oidc_dwd,oidc_dwd_body,oidc_dwd_custom_body,"
		+"oidc_dwd_service_account,oidc_dwd_sign_url,oidc_dwd_subject,oidc_exp_minutes,oidc_server_id,oidc_subject,"
		+"oidc_token_request_body,oauth_jwt_assertion,oauth_jwt_claims,oauth_jwt_jks_path,oauth_jwt_jks_pass,oauth_jwt_jks_alias,";

	/**
	 * Fills values without url-encoding, as custom bodies, claims and URLs need: each value goes
	 * in as typed.
	 */
	public String replace_variables(String input) throws Exception{
		return replace_variables(input, false);
	}

	/**
	 * With encode each value is url-encoded as it goes in, as the built-in form bodies need: a
	 * secret or scope holding "&", "+" or "=" would otherwise cut the form apart.
	 */
	public String replace_variables(String input, boolean encode) throws Exception{
		// Only config keys starting with oauth_ or oidc_, plus username and password, are
		// substituted. Example: with oauth_client_id="abc", "client_id={oauth_client_id}" becomes
		// "client_id=abc".
		Enumeration<Object> keys = config.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement().toString();
			if(!key.startsWith("oauth_") && !key.startsWith("oidc_") && !key.equals("username") && !key.equals("password"))
				continue;
			String val = "";
			// A Properties value, such as a claims map, contributes its inner keys as
			// placeholders; its own {key} is then replaced by an empty string because val stays
			// "".
			if(config.get(key) instanceof Properties) {
				Properties p = (Properties) config.get(key);
				Enumeration<Object> keys2 = p.keys();
				while(keys2.hasMoreElements()) {
					String key2 = keys2.nextElement().toString();
					String val2 = p.getProperty(key2);
					if(val2!=null)
						input = Common.replace_str(input, "{"+key2+"}", encode ? Common.url_encode(val2) : val2);
				}
			}else {
				val = config.getProperty(key);
			}
			if(val!=null)
				input = Common.replace_str(input, "{"+key+"}", encode ? Common.url_encode(val) : val);
		}
		//	Text functions in braces are filled in as well.
		try {
			// Runs after substitution, so a substituted value can take part in a text function; a
			// failing text function is only logged and the text is kept as it stands.
			input = Common.textFunctions(input, "{", "}", false);
		} catch(Exception e) {
			log("Error OAUTH: Variable replacement: " + e);
		}
		//	An {oauth_...} or {oidc_...} variable that is not known is mistyped; report it
		//	instead of sending it to the partner as literal text.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{((?:oauth|oidc)_[A-Za-z0-9_]*)\\}").matcher(input);
		String unknown = "";
		while(m.find()) {
			if(KNOWN_VARIABLES.indexOf(","+m.group(1)+",")>=0)
				continue;
			if(unknown.indexOf("{"+m.group(1)+"}")>=0)
				continue;
			unknown += (unknown.equals("")?"":", ") + "{" + m.group(1) + "}";
		}
		if(!unknown.equals(""))
			throw new Exception("Error OAUTH: Unknown variable "+unknown+" - check the spelling in the token request body or the claims.");
		//	Known variables still left have no value and are removed. {oauth_jwt_assertion}
		//	stays, it is filled in later, once the assertion has been signed.
		return input.replaceAll("\\{(oauth|oidc)_(?!jwt_assertion\\})[A-Za-z0-9_]*\\}", "");
	}
	
	public static final double MAX_SELF_SIGNED_MINUTES = 60.0;
	
	//	Lifetime of a self-signed assertion: 5 minutes by default, capped at
	//	MAX_SELF_SIGNED_MINUTES.
	public double cappedExpMinutes() {
		// Examples: unset gives 5; "abc" fails to parse and keeps 5; "0" or "-2" fall back to 5;
		// "90" is cut to 60; "0.5" stays 0.5.
		double minutes = 5.0;
		try {
			minutes = Double.parseDouble(config.getProperty("oidc_exp_minutes", "5").trim());
		} catch(Exception e) {
		}
		if(minutes<=0)
			minutes = 5.0;
		if(minutes > MAX_SELF_SIGNED_MINUTES)
			minutes = MAX_SELF_SIGNED_MINUTES;
		return minutes;
	}

	public String getOidcAssertion(String oidcServerId) throws Exception {
		// Issuers come from the shared Common.System2 map under branevik.oidc_issuers, keyed by
		// server id; a missing map and a missing id give the same not-found error. The enabled
		// flag (default true), subject and audience are all checked before any signing.
		Properties issuers = (Properties) com.branevik.client.Common.System2.get("branevik.oidc_issuers");
		Properties oidc_server_config = issuers == null ? null : (Properties) issuers.get(oidcServerId);
		if(oidc_server_config==null)
			throw new Exception("Error OAUTH: OIDC issuer not found: " + oidcServerId);
		if(!oidc_server_config.getProperty("oidc_issuer_enabled", "true").equals("true"))
			throw new Exception("Error OAUTH: The OIDC Server is disabled, so it will not sign assertions.");
		if(config.getProperty("oidc_subject", "").trim().equals(""))
			throw new Exception("Error OAUTH: OIDC subject is missing! It must match the subject identifier the identity provider expects.");
		if(oidcAudience().equals(""))
			throw new Exception("Error OAUTH: OIDC audience is missing! Azure workload identity federation wants api://AzureADTokenExchange; Google wants the workload identity pool provider, //iam.googleapis.com/projects/<number>/locations/global/workloadIdentityPools/<pool>/providers/<provider>.");

		Properties jwt_config = new Properties();
		jwt_config.put("issuer", oidc_server_config.getProperty("oidc_issuer_url",""));
		jwt_config.put("subject", config.getProperty("oidc_subject", ""));
		jwt_config.put("audience", oidcAudience());
		jwt_config.put("typ", "JWT");
		// The lifetime comes from cappedExpMinutes, the same value signOidcAssertionAsToken turns
		// into expires_in.
		jwt_config.put("exp", ""+cappedExpMinutes());
		jwt_config.put("current_time", "true");
		jwt_config.put("jwt_id", "64");
		// The private key is looked up per issuer, and its public half is rebuilt from the encoded
		// private key.
		PrivateKey signingKey = JwtSecurityHelper.oidcSigningKey(oidcServerId);
		//	The algorithm and the key id are computed from the signing key, so they
		//	can not disagree with it.
		PublicKey signingPublicKey = JwtSecurityHelper.oidcPublicKey(signingKey.getEncoded());
		jwt_config.put("algorithm", JwtSecurityHelper.getJwsAlgorithm(signingPublicKey));
		jwt_config.put("kid", JwtSecurityHelper.oidcJwkThumbprint(signingPublicKey));
		jwt_config.put("key", signingKey);
		return JwtSecurityHelper.buildJwtAssertion(jwt_config);
	}
	
	/**
	 * Trimmed, so a value of spaces counts as missing in getOidcAssertion.
	 */
	public String oidcAudience() {
		return config.getProperty("oidc_audience", "").trim();
	}
	
	/**
	 * Example: with the flag unset and a stored body equal to CLIENT_CREDENTIALS_DEFAULT_BODY this
	 * returns false, so the built-in encoded form is used. A flag of "true" forces nothing; only
	 * the body content decides.
	 */
	public boolean useCustomAccessTokenBody() {
		//	An explicit "false" turns the custom body off; otherwise a body that is
		//	neither empty nor one of the defaults is used.
		String flag = config.getProperty("oauth_custom_token_request_body", "").trim();
		String body = config.getProperty("oauth_client_credentials_get_access_token_body", "").trim();
		if(flag.equalsIgnoreCase("false"))
			return false;
		if( body.equals("") || body.equals(REFRESH_TOKEN_DEFAULT_BODY) 
				|| body.equals(CLIENT_CREDENTIALS_DEFAULT_BODY) 
				|| body.equals(OIDC_DEFAULT_TOKEN_REQUEST_BODY) ) { 
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Custom bodies are filled as typed, without encoding; built-in bodies get each value
	 * url-encoded. Any grant type other than client_credentials gets the refresh token form.
	 */
	public String buildAccessTokenRequestBody() throws Exception{
		String str = "";
		if(useCustomAccessTokenBody()) {
			str = config.getProperty("oauth_client_credentials_get_access_token_body", "");
			str = replace_variables(str);
		} else {
			if(config.getProperty("oauth_grant_type", "").equals("client_credentials")) {
				str = CLIENT_CREDENTIALS_DEFAULT_BODY;
			} else {
				str = REFRESH_TOKEN_DEFAULT_BODY;
			}
			str = replace_variables(str, true);
		}
		return str;
	}
	
	/**
	 * An explicit "true" and a missing flag give the same answer, so only "false" changes the
	 * outcome.
	 */
	public boolean useCustomOidcTokenRequestBody() {
		//	Unless the flag is an explicit "false", a non-empty body decides.
		String flag = config.getProperty("oidc_custom_token_request_body", "").trim();
		String body = config.getProperty("oidc_token_request_body", "").trim();
		if(flag.equalsIgnoreCase("false"))
			return false;
		if(flag.equalsIgnoreCase("true"))
			return !body.equals("");
		return !body.equals("");
	}
	
	/**
	 * Only the word true, in any case and ignoring surrounding spaces, turns delegation on.
	 */
	public boolean useDomainWideDelegation() {
		return config.getProperty("oidc_dwd","").trim().equalsIgnoreCase("true");
	}
	
	/**
	 * Needs both the flag and a non-blank body; otherwise dwdClaimsPayload uses
	 * DWD_CLAIMS_DEFAULT_BODY.
	 */
	public boolean useCustomDwdBody() {
		return config.getProperty("oidc_dwd_custom_body","").trim().equalsIgnoreCase("true") && !config.getProperty("oidc_dwd_body","").trim().equals("");
	}
	
	public static final String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";
	public static final String GOOGLE_TOKEN_URL = "https://oauth2.googleapis.com/token";
	/**
	 * dwdSignUrl fills {oidc_dwd_service_account}; exchangeDelegatedUserToken refuses accounts
	 * containing /, ? or #, so the value stays inside one path segment.
	 */
	public static final String DWD_SIGN_URL_DEFAULT =
		"https://iamcredentials.googleapis.com/v1/projects/-/serviceAccounts/{oidc_dwd_service_account}:signJwt";
	//	Default claims of the domain wide delegation JWT that the service account signs.
	public static final String DWD_CLAIMS_DEFAULT_BODY =
		"{\"iss\":\"{oidc_dwd_service_account}\",\"sub\":\"{oidc_dwd_subject}\",\"scope\":\"{oauth_scopes}\",\"aud\":\""+GOOGLE_TOKEN_URL+"\"}";
	
	//	The IAM signJwt URL, with the variables filled in.
	public String dwdSignUrl() throws Exception {
		// A configured URL replaces the default entirely; either way it is filled without
		// encoding, and the caller checks it for https.
		String url = config.getProperty("oidc_dwd_sign_url","").trim();
		if(url.equals(""))
			url = DWD_SIGN_URL_DEFAULT;
		return replace_variables(url).trim();
	}
	
	public static void assertHttpsEndpoint(String url, String what) throws Exception {
		if(!url.toLowerCase().startsWith("https://"))
			throw new Exception("Error OAUTH: "+what+" must be an https:// URL, because a credential is sent to it: "+(url.equals("")?"(empty)":url));
	}
	
	public String dwdClaimsPayload() throws Exception {
		// Placeholders are filled only in claim values, never in claim names, and only after the
		// JSON has parsed.
		String json = useCustomDwdBody() ? config.getProperty("oidc_dwd_body","").trim() : DWD_CLAIMS_DEFAULT_BODY;
		Object parsed = org.json.simple.JSONValue.parse(json);
		if(!(parsed instanceof org.json.simple.JSONObject))
			throw new Exception("Error OAUTH: The delegation claims must be a JSON object, for example "+DWD_CLAIMS_DEFAULT_BODY);
		org.json.simple.JSONObject claims = new org.json.simple.JSONObject();
		java.util.Iterator it = ((org.json.simple.JSONObject) parsed).entrySet().iterator();
		while(it.hasNext()) {
			java.util.Map.Entry e = (java.util.Map.Entry)it.next();
			//	null claims are left out
			if(e.getValue()==null)
				continue;
			// Each value becomes text before filling, so a numeric or boolean claim from a custom
			// body is sent as a JSON string; a value that fills to empty, such as scope with no
			// oauth_scopes, is kept as "".
			claims.put(""+e.getKey(), replace_variables(e.getValue()+""));
		}
		// iat and exp are seconds since the epoch: with now 1,000,000 and the default 5 minutes,
		// exp is 1,000,000 + 300 = 1,000,300. Values given in the body win.
		long now = System.currentTimeMillis()/1000;
		if(!claims.containsKey("iat"))
			claims.put("iat", now);
		if(!claims.containsKey("exp"))
			claims.put("exp", now + (long)(cappedExpMinutes()*60));
		return claims.toJSONString();
	}
	
	//	Google's security token service is recognised by the token endpoint URL.
	public boolean isGoogleSts() {
		// A plain substring test on the lower-cased URL, so any host or path containing
		// sts.googleapis.com matches.
		if(config.getProperty("oauth_token_endpoint_url", "").trim().toLowerCase().indexOf("sts.googleapis.com")>=0)
			return true;
		return false;
	}
	
	//	Token endpoints that take the assertion through a token exchange grant with a client_id.
	public boolean isTokenExchangeIdp() {
		// Recognised by path fragments of the lower-cased token URL; these endpoints get the token
		// exchange form with client_id instead of the client_assertion form.
		String url = config.getProperty("oauth_token_endpoint_url", "").trim().toLowerCase();
		if(url.indexOf("/protocol/openid-connect/token")>=0)
			return true;
		if(url.indexOf("/as/token.oauth2")>=0)
			return true;
		if(url.indexOf(".auth0.com/oauth/token")>=0)
			return true;
		return false;
	}

	public String buildOidcTokenRequestBody(String assertion) throws Exception {
		String str = "";
		if(useCustomOidcTokenRequestBody()) {
			str = config.getProperty("oidc_token_request_body", "");
			str = replace_variables(str);
			// In a custom body the assertion is url-encoded while the other variables go in as
			// typed.
			str = Common.replace_str(str, "{oauth_jwt_assertion}", Common.url_encode(assertion));
		} else {
			//	Every value is url encoded on its own, the joining & are left alone.
			if(isGoogleSts()) {
				String audience = Common.url_encode(oidcAudience());
				//	With domain wide delegation the federated token only needs to call
				//	IAM; the user's scopes go into the delegated token.
				String googleScope = useDomainWideDelegation()
					? CLOUD_PLATFORM_SCOPE
					: config.getProperty("oauth_scopes", CLOUD_PLATFORM_SCOPE);
				// The cloud-platform default applies only when oauth_scopes is absent altogether;
				// a stored empty value is sent as an empty scope.
				String scope = Common.url_encode(googleScope);
				str = "grant_type="+Common.url_encode("urn:ietf:params:oauth:grant-type:token-exchange")
					+ "&audience=" + audience
					+ "&scope=" + scope
					+ "&requested_token_type="+Common.url_encode("urn:ietf:params:oauth:token-type:access_token")
					+ "&subject_token_type="+Common.url_encode("urn:ietf:params:oauth:token-type:jwt")
					+ "&subject_token=" + Common.url_encode(assertion);
			} else if(isTokenExchangeIdp()) {
				str = "grant_type="+Common.url_encode("urn:ietf:params:oauth:grant-type:token-exchange")
					+ "&client_id=" + Common.url_encode(config.getProperty("oauth_client_id", ""))
					+ "&subject_token_type="+Common.url_encode("urn:ietf:params:oauth:token-type:jwt")
					+ "&requested_token_type="+Common.url_encode("urn:ietf:params:oauth:token-type:access_token")
					+ "&subject_token=" + Common.url_encode(assertion);
				// scope is appended only when configured, whereas the other two shapes always send
				// one.
				if(!config.getProperty("oauth_scopes", "").trim().equals("")) {
					str += "&scope=" + Common.url_encode(config.getProperty("oauth_scopes", "").trim());
				}
			} else {
				// The fallback shape is a client_credentials grant carrying the assertion as
				// client_assertion; an absent oauth_scopes gets the literal default scope, while
				// an empty one is sent empty.
				String client_id = config.getProperty("oauth_client_id", "");
				String scope = Common.url_encode(config.getProperty("oauth_scopes", "https://graph.microsoft.com/.default"));
				str = "client_id=" + Common.url_encode(client_id) + "&scope=" + scope
					+ "&client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer"
					+ "&client_assertion=" + Common.url_encode(assertion)
					+ "&grant_type=client_credentials";
			}
		}
		return str;
	}
	
	/**
	 * No request is made; the signed assertion is returned as the token. Example: with the 5
	 * minute default, expires_in is 300, which stat treats as due once a millisecond has passed,
	 * so each stat signs a fresh assertion.
	 */
	public Properties signOidcAssertionAsToken() throws Exception {
		String oidcServerId = config.getProperty("oidc_server_id", "");
		if(oidcServerId.equals(""))
			throw new Exception("Error OAUTH: OIDC issuer is not configured! Pick the OIDC Server this item signs with.");
		Properties p = new Properties();
		p.put("access_token", getOidcAssertion(oidcServerId));
		p.put("expires_in", "" + (long)(cappedExpMinutes()*60));
		p.put("time", System.currentTimeMillis() + "");
		return p;
	}

	/**
	 * Signs an assertion with the configured OIDC issuer and trades it at the token endpoint,
	 * using the body from buildOidcTokenRequestBody. Non-2xx answers throw IOException with the
	 * status and response text.
	 */
	public Properties exchangeOidcAssertionForToken() throws Exception {
		String oidcServerId = config.getProperty("oidc_server_id", "");
		if(oidcServerId.equals(""))
			throw new Exception("Error OAUTH: oidc_server_id not configured.");
		String assertion = getOidcAssertion(oidcServerId);
		
		//	Without a token endpoint URL, the tenant specific Azure endpoint is built
		//	from azure_tenant_id.
		String tokenUrl = config.getProperty("oauth_token_endpoint_url","").trim();
		if(tokenUrl.equals("")) {
			String tenantId = config.getProperty("azure_tenant_id","").trim();
			if(tenantId.equals(""))
				throw new Exception("Error OAUTH: Token Endpoint URL is missing! Either set it to https://login.microsoftonline.com/<tenant-id>/oauth2/v2.0/token, or configure azure_tenant_id. The 'common' endpoint does not support workload identity federation.");
			tokenUrl = "https://login.microsoftonline.com/" + tenantId + "/oauth2/v2.0/token";
		}
		String body = buildOidcTokenRequestBody(assertion);
		
		URLConnection urlc = URLConnection.openConnection(new VRL(tokenUrl), httpConfig());
		
		urlc.setDoOutput(true);
		urlc.setRequestMethod("POST");
		urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		OutputStream out = urlc.getOutputStream();
		out.write(body.getBytes("UTF8"));
		out.close();
		int code = urlc.getResponseCode();
		String result = Common.consumeResponse(urlc.getInputStream());

		if(code>=200 && code<=299) {
			Properties p = SecurityTokenService.parseTokenResponse(result);
			p.put("time", System.currentTimeMillis() + "");
			return p;
		} else {
			throw new IOException("OIDC token exchange error ("+code+"): "+result);
		}
	}
	
	//	Has the service account sign the delegation claims through IAM signJwt,
	//	authenticated with the federated token. 401 and 403 mean the federated
	//	identity may not sign for that service account.
	public String signJwtWithServiceAccount(String signUrl, String federatedToken, String payload) throws Exception {
		String serviceAccount = config.getProperty("oidc_dwd_service_account","").trim();
		// The claims travel as a JSON string inside the payload field, which is why
		// dwdClaimsPayload returns serialised JSON rather than a map.
		org.json.simple.JSONObject request = new org.json.simple.JSONObject();
		request.put("payload", payload);
		
		URLConnection urlc = URLConnection.openConnection(new VRL(signUrl), httpConfig());
		
		urlc.setDoOutput(true);
		urlc.setRequestMethod("POST");
		urlc.setRequestProperty("Content-Type", "application/json");
		// The federated token from the STS exchange authorises this call; the service account
		// named in the URL does the signing.
		urlc.setRequestProperty("Authorization", "Bearer " + federatedToken);
		
		OutputStream out = urlc.getOutputStream();
		out.write(request.toJSONString().getBytes("UTF8"));
		out.close();
		int code = urlc.getResponseCode();
		String result = Common.consumeResponse(urlc.getInputStream());

		// Authorisation failures are checked before the 2xx case so they get the role hint; any
		// other non-2xx status ends in the generic IOException below.
		if(code==401 || code==403) {
			throw new IOException("Error OAUTH: IAM refused to sign for " + serviceAccount + " (" + code + "). The federated identity needs roles/iam.serviceAccountTokenCreator on that service account: " + result);
		}
		if(code>=200 && code<=299) {
			Object parsed = org.json.simple.JSONValue.parse(result);
			// A 2xx body that is not a JSON object or lacks signedJwt counts as a failure; the
			// message quotes at most its first 200 characters.
			String signed = parsed instanceof org.json.simple.JSONObject && ((org.json.simple.JSONObject)parsed).get("signedJwt")!=null ? ((org.json.simple.JSONObject)parsed).get("signedJwt")+"" : "";
			if(signed.equals(""))
				throw new Exception("Error OAUTH: IAM answered without a signedJwt: " + (result.length()>200?result.substring(0,200)+"...":result));
			return signed;
		}
		throw new IOException("Error OAUTH: IAM signJwt error ("+code+"): "+result);
	}
	
	//	Trades the federated token for an access token of the impersonated user:
	//	the service account signs the delegation claims, and the signed JWT is sent
	//	to the claims' audience with the jwt-bearer grant.
	public Properties exchangeDelegatedUserToken(String federatedToken) throws Exception {
		// Every check runs before any network call: the STS endpoint, a non-empty federated token,
		// the service account, the sign URL's scheme, the claims, and the sub and aud taken from
		// the filled claims.
		if(!isGoogleSts())
			throw new Exception("Error OAUTH: Domain-wide delegation needs Google's security token service as the Token Endpoint URL (https://sts.googleapis.com/v1/token).");
		if(federatedToken==null || federatedToken.equals(""))
			throw new Exception("Error OAUTH: The federation exchange returned no access token, so there is nothing to authenticate the signing call with.");
		String serviceAccount = config.getProperty("oidc_dwd_service_account","").trim();
		if(serviceAccount.equals(""))
			throw new Exception("Error OAUTH: Service Account is missing! Delegation impersonates a user through a service account, for example branevik@my-project.iam.gserviceaccount.com.");
		if(serviceAccount.indexOf("/")>=0 || serviceAccount.indexOf("?")>=0 || serviceAccount.indexOf("#")>=0)
			throw new Exception("Error OAUTH: Service Account is not an account address: " + serviceAccount);
		
		String signUrl = dwdSignUrl();
		assertHttpsEndpoint(signUrl, "The Delegation Signing URL");
		String payload = dwdClaimsPayload();
		
		String subject = "";
		String audience = "";
		// The payload is parsed back, after variables were filled, only to read sub and aud, so an
		// empty {oidc_dwd_subject} is caught here as a missing user.
		Object claims = org.json.simple.JSONValue.parse(payload);
		if(claims instanceof org.json.simple.JSONObject) {
			org.json.simple.JSONObject claimsObject = (org.json.simple.JSONObject) claims;
			if(claimsObject.get("sub")!=null)
				subject = (claimsObject.get("sub")+"").trim();
			if(claimsObject.get("aud")!=null)
				audience = (claimsObject.get("aud")+"").trim();
		}
		if(subject.equals(""))
			throw new Exception("Error OAUTH: Impersonate User is missing! Delegation needs the user whose identity the token will carry, and it has to belong to a Workspace domain you administer - a consumer account has no delegation policy to look in.");
		// With no aud claim the exchange still goes to GOOGLE_TOKEN_URL, the audience of the
		// default claims.
		if(audience.equals(""))
			audience = GOOGLE_TOKEN_URL;
		assertHttpsEndpoint(audience, "The aud of the delegation claims");
		String signed = signJwtWithServiceAccount(signUrl, federatedToken, payload);
		
		//	The assertion was signed by Google, so the body is built here instead of
		//	going through the JWT grant, which would sign it again.
		String body = Common.replace_str(JWT_ASSERTION_DEFAULT_BODY, "{oauth_jwt_assertion}", Common.url_encode(signed));
		
		// The exchange is posted to the claims' aud, which was checked for https above.
		URLConnection urlc = URLConnection.openConnection(new VRL(audience), httpConfig());
		
		urlc.setDoOutput(true);
		urlc.setRequestMethod("POST");
		urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		OutputStream out = urlc.getOutputStream();
		out.write(body.getBytes("UTF8"));
		out.close();
		int code = urlc.getResponseCode();
		String result = Common.consumeResponse(urlc.getInputStream());

		if(code>=200 && code<=299) {
			Properties p = SecurityTokenService.parseTokenResponse(result);
			p.put("time", System.currentTimeMillis() + "");
			return p;
		}
		// Known OAuth error codes in the response text, found by plain substring search, map to
		// specific hints.
		if(result.indexOf("unauthorized_client")>=0)
			throw new IOException("Error OAUTH: The domain has not authorised this service account to impersonate " + subject + " for these scopes ("+code+"). Add the account's numeric client ID and the scopes under Admin console, Security, API controls, Domain Wide Delegation: " + result);
		if(result.indexOf("invalid_grant")>=0)
			throw new IOException("Error OAUTH: Google does not recognise " + subject + " as a user this service account may impersonate ("+code+"). Delegation works only for a Workspace domain you administer, never for a consumer account: " + result);
		throw new IOException("Error OAUTH: Delegated token exchange error ("+code+"): "+result);
	}
	
	/**
	 * Turns oauth_cert_thumbprint into an x5t value through JwtSecurityHelper; buildCertAssertion
	 * and buildJwtAssertion test the result for emptiness.
	 */
	public String certThumbprint() {
		return JwtSecurityHelper.x5tFromThumbprint(config.getProperty("oauth_cert_thumbprint",""));
	}
	
	//	A client assertion has the client id as issuer and subject, and the token
	//	endpoint as audience.
	public Properties clientAssertionConfig(String token_url) throws Exception {
		// A trimmed client id is required because it fills both iss and sub; the key is loaded
		// last, so a missing key is reported only once the id is present.
		String client_id = config.getProperty("oauth_client_id", "").trim();
		if(client_id.equals(""))
			throw new Exception("Error OAUTH: Client ID is missing! It is the iss and sub of the client assertion.");
		Properties jwt_config = new Properties();
		jwt_config.put("issuer", client_id);
		jwt_config.put("subject", client_id);
		jwt_config.put("audience", token_url);
		jwt_config.put("exp", "0.75");
		jwt_config.put("jwt_id", "64");
		jwt_config.put("current_time", "true");
		jwt_config.put("typ", "JWT");
		jwt_config.put("key", assertionPrivateKey());
		return jwt_config;
	}
	
	/**
	 * A failed decrypt is ignored and the stored text is used as it is, so a key pasted
	 * unencrypted still loads. Once parsed, the key stays in private_key and is reused, by
	 * buildJwtAssertion too.
	 */
	public PrivateKey assertionPrivateKey() throws Exception {
		if(private_key!=null)
			return private_key;
		String oauth_jwt_private_key = config.getProperty("oauth_jwt_private_key", "");
		try {
			if(!oauth_jwt_private_key.equals(""))
				oauth_jwt_private_key = Common.encryptDecrypt(oauth_jwt_private_key, false);
		} catch(Exception e) {
		}
		if(oauth_jwt_private_key.equals(""))
			throw new Exception("Error OAUTH: Private key is missing! Paste the private key, as a PEM or as a JWK.");
		private_key = JwtSecurityHelper.loadPrivateKey(oauth_jwt_private_key, config.getProperty("oauth_jwt_private_key_pass", ""));
		return private_key;
	}
	
	//	Two certificates or a certificate and a secret must not hand out each other's
	//	token, so whichever kind of key is in use becomes part of the token cache key.
	public String assertionKeyFingerprint() throws Exception {
		// SHA-256 over the encoded private key gives 32 bytes, which base64url without padding
		// turns into 43 characters.
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(md.digest(assertionPrivateKey().getEncoded()));
	}
	
	//	The key id the provider knows this key by, so it looks the right public key up
	//	without trying them all. A pasted JWK names its own, otherwise this field has to.
	public String assertionKeyId() {
		// A configured kid wins; otherwise a JWK supplies its own kid, and a PEM key yields "",
		// which buildPrivateKeyJwtAssertion rejects.
		String kid = config.getProperty("oauth_jwt_kid", "").trim();
		if(!kid.equals(""))
			return kid;
		String key = config.getProperty("oauth_jwt_private_key", "");
		try {
			if(!key.equals(""))
				key = Common.encryptDecrypt(key, false);
		} catch(Exception e) {
		}
		return JwtSecurityHelper.isJwk(key) ? JwtSecurityHelper.jwkString(key,"kid") : "";
	}
	
	public String buildPrivateKeyJwtAssertion(String token_url) throws Exception {
		Properties jwt_config = clientAssertionConfig(token_url);
		// The kid check comes after clientAssertionConfig, so a missing client id or key is
		// reported before a missing key id.
		String kid = assertionKeyId();
		if(kid.equals(""))
			throw new Exception("Error OAUTH: Key ID is missing! Enter the key id the provider knows this key by, or paste a JWK that carries its own kid.");
		jwt_config.put("kid", kid);
		jwt_config.put("algorithm", assertionAlgorithm());
		try {
			return SecurityTokenService.buildJwtAssertion(jwt_config);
		} catch(Exception e) {
			throw new Exception("Error OAUTH: JWT Error: Could not build the client assertation. " + e);
		}
	}
	
	//	The configured algorithm, else the alg of a pasted JWK, else RS256.
	public String assertionAlgorithm() {
		// Example: with no oauth_jwt_algorithm and a JWK whose alg is ES256, the result is ES256;
		// a PEM key or a JWK without alg gives RS256.
		String alg = config.getProperty("oauth_jwt_algorithm", "").trim();
		if(!alg.equals(""))
			return alg;
		String key = config.getProperty("oauth_jwt_private_key", "");
		try {
			if(!key.equals(""))
				key = Common.encryptDecrypt(key, false);
		} catch(Exception e) {
		}
		if(JwtSecurityHelper.isJwk(key)) {
			String alg_from_jwk = JwtSecurityHelper.jwkString(key,"alg");
			if(!alg_from_jwk.equals(""))
				return alg_from_jwk;
		}
		return "RS256";
	}

	public String buildCertAssertion(String token_url) throws Exception {
		Properties jwt_config = clientAssertionConfig(token_url);
		// The certificate assertion always uses RS256 and carries x5t rather than kid; the
		// thumbprint is checked after the key has been loaded.
		jwt_config.put("algorithm", "RS256");
		String x5t = certThumbprint();
		if(x5t.equals(""))
			throw new Exception("Error OAUTH: Certificate thumbprint is missing! Copy it from the Azure portal: App registration > Certificates & secrets.");
		jwt_config.put("x5t", x5t);
		try {
			return SecurityTokenService.buildJwtAssertion(jwt_config);
		} catch(Exception e) {
			throw new Exception("Error OAUTH: JWT Error: Could not build the certificate assertation. " + e);
		}
	}
	
	public String buildAssertionTokenRequestBody(String assertion) throws Exception {
		String body = config.getProperty("oauth_client_credentials_get_access_token_body", "");
		//	A stored body wins only if it is prepared for an assertion: the default for
		//	a secret item is an assertionless client_credentials one.
		boolean default_body = !useCustomAccessTokenBody() || body.indexOf("{oauth_jwt_assertion}")<0;
		if(default_body)
			body = CLIENT_CREDENTIALS_CERT_DEFAULT_BODY;
		// Built-in bodies get url-encoded values and custom ones are filled as typed. The
		// assertion is always url-encoded and inserted last, after replace_variables has left
		// {oauth_jwt_assertion} in place.
		body = replace_variables(body, default_body);
		return Common.replace_str(body, "{oauth_jwt_assertion}", Common.url_encode(assertion));
	}
	
	//	Compared trimmed and lower case.
	public static boolean isReservedClaim(String name) {
		// Example: " EXP " becomes ",exp," and is found; null and empty become ",," and are not,
		// since every entry is wrapped in commas.
		if(RESERVED_CLAIMS.indexOf(","+(name==null?"":name.trim().toLowerCase())+",")>=0)
			return true;
		return false;
	}
	
	//	Custom claims of the JWT grant; a reserved claim is refused.
	public Properties jwtClaims() throws Exception {
		Properties claims = new Properties();
		//	The claims come either as Properties or as a JSON object string.
		Object raw = config.get("oauth_jwt_claims");
		// Properties claims are checked name by name and filled without encoding; the first
		// reserved name met, in the map's iteration order, throws.
		if(raw instanceof Properties) {
			Enumeration<Object> keys = ((Properties)raw).keys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				if(isReservedClaim(key))
					throw new Exception("Error OAUTH: The claim \""+key+"\" is set by the grant itself and cannot be overridden.");
				claims.put(key, replace_variables(((Properties)raw).getProperty(key, "")));
			}
		} else if(raw!=null && !raw.toString().trim().equals("")) {
			String json = raw.toString().trim();
			// JSON null values are dropped before the reserved check, so {"exp":null} is accepted
			// and ignored; other values are turned into strings, so numbers become strings.
			Object parsed = org.json.simple.JSONValue.parse(json);
			if(!(parsed instanceof org.json.simple.JSONObject))
				throw new Exception("Error OAUTH: JWT claims must be a JSON object, for example {\"scope\":\"{oauth_scopes}\"}");
			java.util.Iterator it = ((org.json.simple.JSONObject)parsed).entrySet().iterator();
			while(it.hasNext()) {
				java.util.Map.Entry e = (java.util.Map.Entry)it.next();
				//	null claims are left out
				if(e.getValue()==null)
					continue;
				if(isReservedClaim(""+e.getKey()))
					throw new Exception("Error OAUTH: The claim \""+e.getKey()+"\" is set by the grant itself and cannot be overridden.");
				claims.put(""+e.getKey(), replace_variables(e.getValue()+""));
			}
		}
		// Provider claims are added after the user's, and only where the user set none; an empty
		// result becomes null, so buildJwtAssertion adds no claims entry.
		addProviderClaims(claims);
		return claims.size()==0 ? null : claims;
	}
	
	//	Adds the claims Google and Box expect, unless they are already set.
	public void addProviderClaims(Properties claims) {
		// The target is oauth_jwt_audience, or the token endpoint when that is blank, lower-cased
		// for substring matching. Example: a googleapis.com target with scopes configured gains a
		// scope claim; an api.box.com target gains box_sub_type enterprise.
		String target = config.getProperty("oauth_jwt_audience", "").trim();
		if(target.equals(""))
			target = config.getProperty("oauth_token_endpoint_url", "").trim();
		target = target.toLowerCase();
		String scopes = config.getProperty("oauth_scopes", "").trim();
		if(target.indexOf("googleapis.com")>=0 && !claims.containsKey("scope") && !scopes.equals(""))
			claims.put("scope", scopes);
		if(target.indexOf("api.box.com")>=0 && !claims.containsKey("box_sub_type"))
			claims.put("box_sub_type", "enterprise");
	}
	
	public String defaultJwtTokenRequestBody() {
		// Uses the same target as addProviderClaims, so the api.box.com body goes with the
		// api.box.com claims.
		String target = config.getProperty("oauth_jwt_audience", "").trim();
		if(target.equals(""))
			target = config.getProperty("oauth_token_endpoint_url", "").trim();
		if(target.toLowerCase().indexOf("api.box.com")>=0)
			return JWT_ASSERTION_BOX_BODY;
		return JWT_ASSERTION_DEFAULT_BODY;
	}
	
	public boolean useCustomJwtTokenRequestBody() {
		//	Same rule as useCustomAccessTokenBody.
		String flag = config.getProperty("oauth_jwt_custom_token_request_body", "").trim();
		String body = config.getProperty("oauth_jwt_get_access_token_body", "").trim();
		if(flag.equalsIgnoreCase("false"))
			return false;
		//	a stored default means the built-in body
		if( body.equals("") || body.equals(JWT_ASSERTION_DEFAULT_BODY) || body.equals(JWT_ASSERTION_BOX_BODY) )
			return false;
		return true;
	}
	
	public String buildJwtTokenRequestBody(String assertion) throws Exception {
		String body = config.getProperty("oauth_jwt_get_access_token_body", "");
		// A custom body without {oauth_jwt_assertion} would have nowhere to put the assertion, so
		// it falls back to the default body for the target.
		boolean default_body = !useCustomJwtTokenRequestBody() || body.indexOf("{oauth_jwt_assertion}")<0;
		if(default_body)
			body = defaultJwtTokenRequestBody();
		body = replace_variables(body, default_body);
		// The assertion goes in without url-encoding, unlike the client assertion bodies; a
		// compact JWT consists of base64url characters and dots.
		return Common.replace_str(body, "{oauth_jwt_assertion}", assertion);
	}
	
	/**
	 * Builds the assertion for the jwt_assertion grant from the oauth_jwt_* settings, the custom
	 * claims and one key identifier, signing with the cached or newly loaded private key.
	 */
	public String buildJwtAssertion() throws Exception {
		String assertation = "";
		Properties jwt_config = new Properties();
		jwt_config.put("issuer", config.getProperty("oauth_jwt_issuer", ""));
		jwt_config.put("subject", config.getProperty("oauth_jwt_subject", ""));
		jwt_config.put("audience", config.getProperty("oauth_jwt_audience", ""));
		jwt_config.put("exp", "0.75");
		Properties jwt_claims = jwtClaims();
		if(jwt_claims!=null)
			jwt_config.put("claims", jwt_claims);
		jwt_config.put("jwt_id", "64");
		// current_time defaults to "false" here, while the OIDC and client assertions always set
		// "true".
		jwt_config.put("current_time", config.getProperty("oauth_jwt_current_time", "false"));
		jwt_config.put("algorithm", config.getProperty("oauth_jwt_algorithm", ""));
		jwt_config.put("typ", "JWT");
		
		//	The key is identified by kid, by certificate thumbprint, or by the certificate in a keystore.
		String jwt_kid = config.getProperty("oauth_jwt_kid", "").trim();
		if(!jwt_kid.equals(""))
			jwt_config.put("kid", jwt_kid);
		else if(!certThumbprint().equals(""))
			jwt_config.put("x5t", certThumbprint());
		else if(!config.getProperty("oauth_jwt_jks_path", "").equals("")) {
			// The keystore certificate is loaded once; its thumbprint goes into x5t and its
			// standard base64 DER encoding becomes the single x5c entry.
			if(cert==null)
				cert = JwtSecurityHelper.load_cert(config.getProperty("oauth_jwt_jks_path", ""), config.getProperty("oauth_jwt_jks_pass", ""), config.getProperty("oauth_jwt_jks_alias", ""));
			jwt_config.put("x5t", JwtSecurityHelper.x5tThumbprint(cert));
			Vector x5cVector = new Vector();
			x5cVector.add(java.util.Base64.getEncoder().encodeToString(cert.getEncoded()));
			jwt_config.put("x5c", x5cVector);
		}
		else {
			// Reached only when kid, thumbprint and keystore path are all empty, so kid is set
			// from the same config value, which is blank at this point.
			jwt_config.put("kid", config.getProperty("oauth_jwt_kid", ""));
		}
		
		// The key is decrypted when set, ignoring decrypt failure, and parsed only if private_key
		// is still empty.
		String oauth_jwt_private_key = config.getProperty("oauth_jwt_private_key", "");
		try {
			if(!oauth_jwt_private_key.equals(""))
				oauth_jwt_private_key = Common.encryptDecrypt(oauth_jwt_private_key, false);
		} catch(Exception e) {
		}
		
		if(private_key==null)
			private_key = JwtSecurityHelper.loadPrivateKey(oauth_jwt_private_key, config.getProperty("oauth_jwt_private_key_pass", ""));
		jwt_config.put("key", private_key);
		
		try {
			assertation = SecurityTokenService.buildJwtAssertion(jwt_config);
		} catch(Exception e) {
			throw new Exception("Error OAUTH: JWT Error: Could not build the assertation for JWT. " + e);
		}
		
		return assertation;
	}
	
	/**
	 * Builds a logged-in client from one encoded string: a full {connect_start}...{connect_end}
	 * VRL with protocol OAUTH, "{azure_vm_lookup}~resource~clientid", or
	 * "{google_vm_lookup}~scopes". Any other string gives null.
	 */
	public static GenericClient getClient(String oauth) throws Exception {
		// Only on version 12 or later, or with the branevik.v12_beta property set to "true".
		// Otherwise null is returned.
		if((Common.V() >= 12 || System.getProperty("branevik.v12_beta", "false").equals("true"))) {
			oauth = com.branevik.client.VRL.vrlDecode(oauth.trim());
			
			if(oauth.startsWith("{connect_start}") && oauth.endsWith("{connect_end}") && new com.branevik.client.VRL(oauth).getProtocol().toUpperCase().equals("OAUTH")) {
				com.branevik.client.VRL vrl = new com.branevik.client.VRL(oauth);
				// For the VRL form, the VRL's own config plus username and password become the
				// client's config before login.
				GenericClient c = com.branevik.client.Common.getClient(vrl.toString(), "OAuth", new Vector());

				Properties configs = vrl.getConfig();
				configs.put("username", vrl.getUsername());
				configs.put("password", vrl.getPassword());

				c.setConfigObj(configs);
				c.login(vrl.getUsername(), vrl.getPassword(), "");

				return c;
			} else if(oauth.startsWith("{azure_vm_lookup}") && oauth.contains("~")) {
				String url = "oauth://azure_vm_lookup/";
				OAuthClient c = (OAuthClient)com.branevik.client.Common.getClient(url, "OAuth", new Vector());
				
				if(oauth.contains("~")) {
					// Example: "{azure_vm_lookup}~res~cid" splits into three parts, giving
					// resource "res" and client id "cid" after url-decoding; with only two parts
					// the client id stays unset.
					String[] azure_vm = oauth.split("~");
					c.setConfig("azure_vm_resource", Common.url_decode(azure_vm[1]));
					if(azure_vm.length>=3)
						c.setConfig("azure_vm_client_id", Common.url_decode(azure_vm[2]));
				}
				c.setConfig("oauth_grant_type", "azure_vm_lookup");
				c.login("", "", "");
				return c;
			} else if(oauth.startsWith("{google_vm_lookup}") && oauth.contains("~")) {
				String url = "oauth://google_vm_lookup/";
				OAuthClient c = (OAuthClient)Common.getClient(url, "OAuth", new Vector());
				if(oauth.contains("~"))
					c.setConfig("google_vm_scopes", Common.url_decode(oauth.split("~")[1]));
				c.setConfig("oauth_grant_type", "google_vm_lookup");
				c.login("", "", "");
				return c;
			}
		}
		return null;
	}
}
