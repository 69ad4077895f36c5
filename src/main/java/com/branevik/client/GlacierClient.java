package com.branevik.client;

import com.branevik.job.utils.AWSSignature;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The client for glacier://access_key:secret_key@host[:port]/vault/ urls: Amazon S3 Glacier vaults
 * over HTTPS (REST API 2012-06-01, signed with AWS Signature Version 4, service "glacier").
 *
 * A vault holds archives that cannot be listed directly: an inventory job lists them hours
 * later. Its folders and files are therefore kept locally, one entry file per archive under the
 * branevik.glacier_root folder (default ./glacier/), written by writeFs from an inventory.
 * list, stat, makedirs and mdtm work on those entries; the first segment of a path is the vault.
 *
 * A task's settings may set acceptAnyCert (through setupConfig) for a server with a certificate of its own.
 */
public class GlacierClient extends GenericClient {
	String vault_name = "";

	public GlacierClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "glacier");
		fields = new String[] { "username", "password", "clientid", "acceptAnyCert" };
	}

	static String root() {
		String root = System.getProperty("branevik.glacier_root", "./glacier/");
		return root.endsWith("/") ? root : root + "/";
	}

	/** The local entry of a path ("/vault/dir/file"). */
	static File_U local(String path) {
		return new File_U(root() + path.replaceAll("/+", "/").replaceAll("^/", ""));
	}

	/** Checks the keys by listing the account's vaults. */
	public String login2(String username, String password, String clientid) throws Exception {
		super.login2(VRL.vrlDecode(username), VRL.vrlDecode(password), clientid);
		call("GET", "/-/vaults", null, 200);
		return "";
	}

	/** The vault of the last path listed. */
	public String getVaultName() {
		return vault_name;
	}

	/** Sends a signed request and returns its response (body, and the job id header as x-amz-job-id); other statuses than accepted throw. */
	Properties call(String method, String path, String body, int accepted) throws Exception {
		VRL v = new VRL(url);
		String host = v.getHost() + (v.getPort() == 443 ? "" : ":" + v.getPort());
		URLConnection urlc = URLConnection.openConnection(new VRL("https://" + host + path), config);
		urlc.setRequestMethod(method);
		urlc.setRequestProperty("x-amz-glacier-version", "2012-06-01");
		byte[] b = body == null ? new byte[0] : body.getBytes("UTF8");
		S3CrushClient.sign(urlc, host, getConfig("username", ""), getConfig("password", ""), "glacier", AWSSignature.hex(AWSSignature.sha256(b)));
		try {
			if (body != null) {
				urlc.setLength(b.length);
				urlc.getOutputStream().write(b);
			}
			int code = urlc.getResponseCode();
			String result = URLConnection.consumeResponse(urlc.getInputStream());
			if (code != accepted)
				throw new IOException("Glacier " + method + " " + path + ":" + code + " " + urlc.getResponseMessage() + " " + result);
			Properties p = new Properties();
			p.put("body", result);
			if (urlc.getHeaderField("x-amz-job-id") != null)
				p.put("x-amz-job-id", urlc.getHeaderField("x-amz-job-id"));
			return p;
		} finally {
			urlc.disconnect();
		}
	}

	/** Starts an inventory retrieval job of the vault (JSON format) and returns its id. */
	public String createGetInventoryJob() throws Exception {
		return call("POST", "/-/vaults/" + Common.url_encode(vault_name) + "/jobs", "{\"Type\":\"inventory-retrieval\",\"Format\":\"JSON\"}", 202).getProperty("x-amz-job-id");
	}

	/** InProgress, Succeeded or Failed. */
	public String getJobStatus(String job_id) throws Exception {
		JSONObject job = (JSONObject) JSONValue.parse(call("GET", "/-/vaults/" + Common.url_encode(vault_name) + "/jobs/" + Common.url_encode(job_id), null, 200).getProperty("body"));
		return "" + job.get("StatusCode");
	}

	/** The inventory (JSON) a finished job made. */
	public String downloadInventory(String job_id) throws Exception {
		return call("GET", "/-/vaults/" + Common.url_encode(vault_name) + "/jobs/" + Common.url_encode(job_id) + "/output", null, 200).getProperty("body");
	}

	/**
	 * Keeps an archive's entry (its path, archiveId and size) at path in the vault's folder under
	 * root; with a client, the entry is written through it instead of to the local folder.
	 */
	public static void writeFs(String root, String vault_name, GenericClient client, String path, Properties p) throws Exception {
		String entry = (root.endsWith("/") ? root : root + "/") + (vault_name + "/" + path).replaceAll("/+", "/");
		if (client != null) {
			client.makedirs(Common.all_but_last(entry));
			java.io.OutputStream out = client.upload(entry, 0, true, true);
			out.write(Common.getXMLString(p, "archive").getBytes("UTF8"));
			out.close();
			return;
		}
		new File_U(Common.all_but_last(entry)).mkdirs();
		Common.writeXMLObject(entry, p, "archive");
	}

	Properties item(String path, File f) {
		boolean dir = f.isDirectory();
		String p = path.replaceAll("/+", "/");
		if (dir && !p.endsWith("/"))
			p += "/";
		String bare = p.endsWith("/") && p.length() > 1 ? p.substring(0, p.length() - 1) : p;
		long size = 0;
		if (!dir) {
			Object entry = Common.readXMLObject(f);
			size = entry instanceof Properties ? Long.parseLong(((Properties) entry).getProperty("size", "0")) : 0;
		}
		return makeItem(Common.last(bare), dir, size, f.lastModified(), loginUrl() + p.substring(1), Common.all_but_last(bare));
	}

	/** The entries in a vault folder; none when the vault has no inventory yet. */
	public Vector list(String path, Vector list) throws Exception {
		vault_name = S3CrushClient.bucket(path);
		File[] children = local(path).listFiles();
		for (int x = 0; children != null && x < children.length; x++)
			list.addElement(item(path + "/" + children[x].getName(), children[x]));
		return list;
	}

	public Properties stat(String path) throws Exception {
		File_U f = local(path);
		return f.exists() ? item(path, f) : null;
	}

	public boolean makedir(String path) throws Exception {
		return local(path).mkdir();
	}

	public boolean makedirs(String path) throws Exception {
		File_U f = local(path);
		return f.mkdirs() || f.isDirectory();
	}

	public boolean mdtm(String path, long modified) throws Exception {
		return local(path).setLastModified(modified);
	}
}
