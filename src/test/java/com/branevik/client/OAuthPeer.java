package com.branevik.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Test peer for the fixed cloud hosts: one HTTPS server on 127.0.0.1:443 (self-signed certificate
 * for the names in {@link #HOSTS}) answering as Microsoft's login (token endpoint, JWKS), Google's
 * token endpoint and Microsoft Graph's mail API (one user, folders, two messages with
 * attachments); and a plain HTTP server on a free port answering as the instance metadata
 * service, to which branevik.instance_metadata_address points. Started once per test JVM and
 * stopped when it exits.
 *
 * The test JVM must resolve the host names to 127.0.0.1 and trust the certificate: the pom's
 * "hosts-file" surefire run starts it with -Djdk.net.hosts.file=src/test/resources/oauth-hosts
 * and -Djavax.net.ssl.trustStore=target/oauth-peer/stand-in.p12, which start() writes before any
 * TLS is used. Tests of that run carry @Tag("hosts-file").
 */
public final class OAuthPeer {
    public static final String HOSTS = "graph.microsoft.com,login.microsoftonline.com,oauth2.googleapis.com";
    public static final String PASS = "changeit";
    public static final String USER_ID = "U1";
    public static final String USER = "alice@contoso.test";

    private static OAuthPeer peer;

    /** Client id to secret of the clients that log in with a secret. */
    public final Map<String, String> secrets = new ConcurrentHashMap<>();
    /** Client id to its current refresh token (the last one handed out; older ones are refused). */
    public final Map<String, String> refresh_tokens = new ConcurrentHashMap<>();
    /** Client id to the expires_in the tokens of that client get (3600 when not named). */
    public final Map<String, Integer> expires_in = new ConcurrentHashMap<>();
    /** Every request: method, host, decoded path and query, body. */
    public final List<String[]> requests = new CopyOnWriteArrayList<>();
    /** Messages by id: each a JSON object with its folder (parentFolderId) and "_attachments". */
    public final Map<String, JSONObject> messages = new ConcurrentHashMap<>();

    final Path dir;
    final HttpsServer https;
    final HttpServer metadata;
    final PrivateKey key;
    final RSAKey jwk;
    final PrivateKey client_key;
    final X509Certificate client_cert;
    /** The access tokens handed out; Graph takes no other. */
    public final Set<String> issued = ConcurrentHashMap.newKeySet();
    int serial = 0;

    private OAuthPeer(Path dir) throws Exception {
        this.dir = dir;
        KeyStore ks = keytool(dir.resolve("stand-in.p12"), "stand-in", "CN=graph.microsoft.com", "SAN=dns:" + HOSTS.replace(",", ",dns:"));
        key = (PrivateKey) ks.getKey("stand-in", PASS.toCharArray());
        jwk = new RSAKey.Builder((RSAPublicKey) ks.getCertificate("stand-in").getPublicKey()).keyID("stand-in-1").build();
        KeyStore client = keytool(dir.resolve("client.p12"), "client", "CN=branevik-client", null);
        client_key = (PrivateKey) client.getKey("client", PASS.toCharArray());
        client_cert = (X509Certificate) client.getCertificate("client");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = null;
        for (int x = 0; s == null; x++) {
            try {
                s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                // Another test run holds the port: wait for it, up to two minutes.
                if (x >= 120)
                    throw e;
                Thread.sleep(1000);
            }
        }
        https = s;
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        metadata = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        metadata.createContext("/", this::handleMetadata);
        metadata.start();
        reset();
    }

    /** The running peer, started on first use. */
    public static synchronized OAuthPeer start() throws Exception {
        if (peer == null) {
            Path dir = Path.of(System.getProperty("javax.net.ssl.trustStore", "target/oauth-peer/stand-in.p12")).toAbsolutePath().getParent();
            Files.createDirectories(dir);
            peer = new OAuthPeer(dir);
            System.setProperty("branevik.instance_metadata_address", "127.0.0.1:" + peer.metadata.getAddress().getPort());
            // OAuthClient.getClient answers only on version 12 or with this property.
            System.setProperty("branevik.v12_beta", "true");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                peer.https.stop(0);
                peer.metadata.stop(0);
            }));
        }
        return peer;
    }

    static KeyStore keytool(Path file, String alias, String dname, String ext) throws Exception {
        Files.deleteIfExists(file);
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12",
                "-storepass", PASS, "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", dname));
        if (ext != null)
            cmd.addAll(List.of("-ext", ext));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IOException("keytool: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            ks.load(in, PASS.toCharArray());
        }
        return ks;
    }

    /** The mailbox as it starts: Inbox (F1, with child Reports F3) holding M1 and M2, Archive (F2) empty. */
    public synchronized void reset() {
        requests.clear();
        messages.clear();
        messages.put("M1", message("M1", "Report March", "bob@fabrikam.test", "2024-03-05T09:00:00Z",
                attachment("A1", "march.csv", "a,b\n1,2\n"), attachment("A2", "logo.png", "PNG-bytes-of-logo")));
        messages.put("M2", message("M2", "Report April", "carol@fabrikam.test", "2024-04-05T09:00:00Z", attachment("A3", "april.csv", "c,d\n3,4\n")));
    }

    static JSONObject message(String id, String subject, String from, String received, JSONObject... attachments) {
        JSONObject m = new JSONObject();
        m.put("id", id);
        m.put("subject", subject);
        m.put("parentFolderId", "F1");
        m.put("isRead", Boolean.FALSE);
        m.put("receivedDateTime", received);
        m.put("hasAttachments", Boolean.TRUE);
        JSONObject address = new JSONObject();
        address.put("address", from);
        address.put("name", from.substring(0, from.indexOf('@')));
        JSONObject f = new JSONObject();
        f.put("emailAddress", address);
        m.put("from", f);
        JSONObject body = new JSONObject();
        body.put("contentType", "text");
        body.put("content", "Body of " + subject);
        m.put("body", body);
        JSONArray a = new JSONArray();
        a.addAll(List.of(attachments));
        m.put("_attachments", a);
        return m;
    }

    static JSONObject attachment(String id, String name, String content) {
        JSONObject a = new JSONObject();
        a.put("id", id);
        a.put("name", name);
        a.put("size", (long) content.length());
        a.put("contentType", "application/octet-stream");
        a.put("lastModifiedDateTime", "2024-03-01T08:00:00Z");
        a.put("_content", content);
        return a;
    }

    /** The client's private key as a PKCS#8 PEM. */
    public String clientKeyPem() {
        return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(client_key.getEncoded()) + "\n-----END PRIVATE KEY-----\n";
    }

    /** The client certificate's SHA-1 thumbprint in hex, as the portals show it. */
    public String clientCertThumbprint() throws Exception {
        return java.util.HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(client_cert.getEncoded()));
    }

    /** An id token of this issuer for client_id, signed with the key its JWKS serves. */
    public String idToken(String client_id, String email) throws Exception {
        JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer("https://login.microsoftonline.com/T1/v2.0").subject("user-1").audience(client_id)
                .claim("email", email).expirationTime(new Date(System.currentTimeMillis() + 3600000)).issueTime(new Date()).build();
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(jwk.getKeyID()).type(JOSEObjectType.JWT).build(), claims);
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    /** The requests whose method and decoded path with query start as given. */
    public List<String[]> requests(String method, String path_prefix) {
        List<String[]> found = new ArrayList<>();
        for (String[] r : requests)
            if (r[0].equals(method) && r[2].startsWith(path_prefix))
                found.add(r);
        return found;
    }

    // ------------------------------------------------------------------ HTTPS: login, tokens, Graph

    void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":443$", "");
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            requests.add(new String[] { ex.getRequestMethod(), host, path + (query == null ? "" : "?" + query), body });
            if (path.endsWith("/token") && ex.getRequestMethod().equals("POST"))
                token(ex, "https://" + host + path, form(body));
            else if (path.endsWith("/discovery/v2.0/keys"))
                send(ex, 200, new JWKSet(jwk).toString());
            else if (host.equals("graph.microsoft.com") && path.startsWith("/v1.0/"))
                graph(ex, path.substring("/v1.0/".length()), body);
            else
                send(ex, 404, "{\"error\":\"not_found\"}");
        } catch (Exception e) {
            send(ex, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    synchronized void token(HttpExchange ex, String token_url, Map<String, String> f) throws Exception {
        String grant = f.getOrDefault("grant_type", "");
        String client_id = f.getOrDefault("client_id", "");
        String refresh = null;
        if (grant.equals("client_credentials") && f.containsKey("client_assertion")) {
            // A private key JWT or certificate assertion: iss and sub are the client, aud this endpoint.
            SignedJWT jwt = checkAssertion(f.get("client_assertion"), token_url);
            if (jwt == null || !client_id.equals(jwt.getJWTClaimsSet().getIssuer()) || !client_id.equals(jwt.getJWTClaimsSet().getSubject())) {
                send(ex, 401, "{\"error\":\"invalid_client\",\"error_description\":\"bad client assertion\"}");
                return;
            }
        } else if (grant.equals("urn:ietf:params:oauth:grant-type:jwt-bearer")) {
            SignedJWT jwt = checkAssertion(f.getOrDefault("assertion", ""), token_url);
            if (jwt == null) {
                send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"bad assertion\"}");
                return;
            }
            client_id = jwt.getJWTClaimsSet().getIssuer();
        } else if (grant.equals("client_credentials") || grant.equals("refresh_token") || grant.equals("authorization_code")) {
            if (!f.getOrDefault("client_secret", "").equals(secrets.get(client_id))) {
                send(ex, 401, "{\"error\":\"invalid_client\",\"error_description\":\"bad client secret\"}");
                return;
            }
            if (grant.equals("refresh_token")) {
                if (!f.getOrDefault("refresh_token", "").equals(refresh_tokens.get(client_id))) {
                    send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"refresh token revoked or unknown\"}");
                    return;
                }
                // Rotation: every use hands out a new refresh token and retires the one sent.
                refresh = "rt-" + client_id + "-" + (++serial);
                refresh_tokens.put(client_id, refresh);
            }
        } else {
            send(ex, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        JSONObject answer = new JSONObject();
        answer.put("token_type", "Bearer");
        answer.put("expires_in", expires_in.getOrDefault(client_id, 3600));
        answer.put("access_token", accessToken(client_id));
        if (refresh != null)
            answer.put("refresh_token", refresh);
        if (grant.equals("authorization_code"))
            answer.put("id_token", idToken(client_id, USER));
        send(ex, 200, answer.toJSONString());
    }

    /** The assertion when the client key signed it for this endpoint (and, with x5t, names the client certificate). */
    SignedJWT checkAssertion(String assertion, String token_url) throws Exception {
        SignedJWT jwt = SignedJWT.parse(assertion);
        Base64URL x5t = jwt.getHeader().getX509CertThumbprint();
        if (x5t != null && !x5t.toString().equals(Base64URL.encode(MessageDigest.getInstance("SHA-1").digest(client_cert.getEncoded())).toString()))
            return null;
        if (!jwt.verify(new RSASSAVerifier((RSAPublicKey) client_cert.getPublicKey())))
            return null;
        JWTClaimsSet c = jwt.getJWTClaimsSet();
        if (!c.getAudience().contains(token_url) || c.getExpirationTime() == null || c.getExpirationTime().before(new Date()))
            return null;
        return jwt;
    }

    synchronized String accessToken(String client_id) throws Exception {
        JWTClaimsSet claims = new JWTClaimsSet.Builder().audience("https://graph.microsoft.com").claim("appid", client_id).claim("roles", List.of("Mail.ReadWrite"))
                .jwtID("at-" + (++serial)).expirationTime(new Date(System.currentTimeMillis() + 3600000)).build();
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(jwk.getKeyID()).build(), claims);
        jwt.sign(new RSASSASigner(key));
        issued.add(jwt.serialize());
        return jwt.serialize();
    }

    void graph(HttpExchange ex, String path, String body) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !issued.contains(auth.replaceFirst("^Bearer ", ""))) {
            send(ex, 401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}");
            return;
        }
        String m = ex.getRequestMethod();
        String[] p = path.split("/");
        if (p.length == 2 && p[0].equals("users") && p[1].equals(USER)) {
            send(ex, 200, "{\"id\":\"" + USER_ID + "\",\"userPrincipalName\":\"" + USER + "\"}");
        } else if (p.length == 1 && p[0].equals("users")) {
            send(ex, 200, "{\"value\":[{\"id\":\"" + USER_ID + "\",\"userPrincipalName\":\"" + USER + "\"}]}");
        } else if (p.length < 3 || !(p[1].equals(USER_ID) || p[1].equals(USER)) || !p[2].equals("mailFolders")) {
            send(ex, 404, "{\"error\":{\"code\":\"ErrorInvalidUser\",\"message\":\"" + path + "\"}}");
        } else if (p.length == 3) {
            send(ex, 200, "{\"value\":[{\"id\":\"F1\",\"displayName\":\"Inbox\"},{\"id\":\"F2\",\"displayName\":\"Archive\"}]}");
        } else if (p.length == 5 && p[4].equals("childFolders")) {
            send(ex, 200, p[3].equals("F1") ? "{\"value\":[{\"id\":\"F3\",\"displayName\":\"Reports\"}]}" : "{\"value\":[]}");
        } else if (p.length == 5 && p[4].equals("messages")) {
            boolean expand = String.valueOf(ex.getRequestURI().getQuery()).contains("$expand=attachments");
            JSONArray value = new JSONArray();
            for (JSONObject msg : new java.util.TreeMap<>(messages).values()) {
                if (!msg.get("parentFolderId").equals(p[3]))
                    continue;
                JSONObject copy = new JSONObject(msg);
                copy.remove("_attachments");
                if (expand)
                    copy.put("attachments", attachments(msg));
                value.add(copy);
            }
            send(ex, 200, "{\"value\":" + value.toJSONString() + "}");
        } else if (p.length >= 6 && p[4].equals("messages") && messages.containsKey(p[5]) && ((JSONObject) messages.get(p[5])).get("parentFolderId").equals(p[3])) {
            JSONObject msg = messages.get(p[5]);
            if (p.length == 6 && m.equals("PATCH")) {
                msg.putAll((JSONObject) JSONValue.parse(body));
                send(ex, 200, msg.toJSONString());
            } else if (p.length == 6 && m.equals("DELETE")) {
                messages.remove(p[5]);
                send(ex, 204, "");
            } else if (p.length == 7 && m.equals("POST") && (p[6].equals("copy") || p[6].equals("move"))) {
                JSONObject moved = new JSONObject(msg);
                moved.put("id", p[6].equals("copy") ? p[5] + "-copy" : p[5]);
                moved.put("parentFolderId", ((JSONObject) JSONValue.parse(body)).get("destinationId"));
                messages.put((String) moved.get("id"), moved);
                send(ex, 201, moved.toJSONString());
            } else if (p.length == 7 && p[6].equals("attachments")) {
                send(ex, 200, "{\"value\":" + attachments(msg).toJSONString() + "}");
            } else if (p.length == 9 && p[6].equals("attachments") && p[8].equals("$value")) {
                for (Object a : (JSONArray) msg.get("_attachments"))
                    if (((JSONObject) a).get("id").equals(p[7])) {
                        send(ex, 200, (String) ((JSONObject) a).get("_content"));
                        return;
                    }
                send(ex, 404, "{\"error\":{\"code\":\"ErrorItemNotFound\"}}");
            } else {
                send(ex, 400, "{\"error\":{\"code\":\"BadRequest\",\"message\":\"" + m + " " + path + "\"}}");
            }
        } else {
            send(ex, 404, "{\"error\":{\"code\":\"ErrorItemNotFound\",\"message\":\"" + path + "\"}}");
        }
    }

    static JSONArray attachments(JSONObject msg) {
        JSONArray list = new JSONArray();
        for (Object a : (JSONArray) msg.get("_attachments")) {
            JSONObject copy = new JSONObject((JSONObject) a);
            copy.remove("_content");
            list.add(copy);
        }
        return list;
    }

    // ------------------------------------------------------------------ HTTP: instance metadata

    void handleMetadata(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String azure = ex.getRequestHeaders().getFirst("Metadata");
        String google = ex.getRequestHeaders().getFirst("Metadata-Flavor");
        requests.add(new String[] { ex.getRequestMethod(), "metadata", path + "?" + ex.getRequestURI().getQuery(), "" });
        try {
            if ("true".equals(azure) && path.equals("/metadata/instance"))
                send(ex, 200, "{\"compute\":{\"vmId\":\"vm-1\"}}");
            else if ("true".equals(azure) && path.equals("/metadata/identity/oauth2/token"))
                send(ex, 200, "{\"access_token\":\"" + accessToken("azure-vm") + "\",\"expires_in\":\"3599\",\"token_type\":\"Bearer\"}");
            else if ("Google".equals(google) && path.equals("/computeMetadata/v1/"))
                send(ex, 200, "instance/\n");
            else if ("Google".equals(google) && path.equals("/computeMetadata/v1/instance/service-accounts/default/token"))
                send(ex, 200, "{\"access_token\":\"" + accessToken("google-vm") + "\",\"expires_in\":3599,\"token_type\":\"Bearer\"}");
            else
                send(ex, 404, "not found");
        } catch (Exception e) {
            send(ex, 500, "" + e);
        }
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "application/octet-stream");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
