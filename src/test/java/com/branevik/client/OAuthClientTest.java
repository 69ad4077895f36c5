package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.SignedJWT;

/** oauth:// profiles through OAuthClient.getClient (as HttpTask, the mail helpers and JMS call it) against OAuthPeer. */
@Tag("hosts-file")
class OAuthClientTest {
    /**
     * Requests to these endpoints are answered by OAuthPeer; token() checks that each access token
     * was issued there.
     */
    static final String MS_TOKEN = "https://login.microsoftonline.com/T1/oauth2/v2.0/token";
    static final String GOOGLE_TOKEN = "https://oauth2.googleapis.com/token";
    static OAuthPeer peer;

    @BeforeAll
    static void start() throws Exception {
        peer = OAuthPeer.start();
    }

    /** A connection profile: "{connect_start}oauth://name/?key=value&...{connect_end}", values url-encoded. */
    static String profile(String name, String... kv) {
        // Only values are url-encoded; the keys are plain.
        StringBuilder sb = new StringBuilder("{connect_start}oauth://" + name + "/?");
        for (int x = 0; x < kv.length; x += 2)
            sb.append(x == 0 ? "" : "&").append(kv[x]).append('=').append(Common.url_encode(kv[x + 1]));
        return sb + "{connect_end}";
    }

    static String token(String profile) throws Exception {
        GenericClient c = OAuthClient.getClient(profile);
        assertTrue(c instanceof OAuthClient);
        // The current access token is read through stat("").
        String token = c.stat("").getProperty("access_token");
        assertTrue(peer.issued.contains(token), token);
        return token;
    }

    static Map<String, String> lastTokenForm() {
        List<String[]> r = peer.requests("POST", "/");
        // The last POST; field 3 holds its form body.
        return OAuthPeer.form(r.get(r.size() - 1)[3]);
    }

    @Test
    void clientCredentialsSendsTheSecretIntact() throws Exception {
        // "&", "+" and "=" would cut the form apart unless each value is url-encoded.
        peer.secrets.put("cc-app", "s3cr&t+=/x");
        // Secrets are stored encrypted with encryptDecrypt(..., true); the client must decrypt
        // them before sending.
        token(profile("cc", "oauth_grant_type", "client_credentials", "oauth_token_endpoint_url", MS_TOKEN, "oauth_client_id", "cc-app",
                "oauth_client_secret", Common.encryptDecrypt("s3cr&t+=/x", true), "oauth_scopes", "https://graph.microsoft.com/.default offline_access"));
        Map<String, String> f = lastTokenForm();
        assertEquals("s3cr&t+=/x", f.get("client_secret"));
        // Several scopes go out as one space-separated value.
        assertEquals("https://graph.microsoft.com/.default offline_access", f.get("scope"));
    }

    @Test
    void privateKeyJwtFromAJwk() throws Exception {
        // The key ID set in the JWK must come out in the assertion header, with the client id as
        // subject.
        String jwk = new RSAKey.Builder((java.security.interfaces.RSAPublicKey) peer.client_cert.getPublicKey())
                .privateKey((java.security.interfaces.RSAPrivateKey) peer.client_key).keyID("client-kid").build().toJSONString();
        token(profile("pkjwt", "oauth_grant_type", "client_credentials_jwt", "oauth_token_endpoint_url", MS_TOKEN, "oauth_client_id", "jwt-app",
                "oauth_jwt_private_key", Common.encryptDecrypt(jwk, true), "oauth_scopes", "api://x/.default"));
        SignedJWT assertion = SignedJWT.parse(lastTokenForm().get("client_assertion"));
        assertEquals("client-kid", assertion.getHeader().getKeyID());
        assertEquals("jwt-app", assertion.getJWTClaimsSet().getSubject());
    }

    @Test
    void certificateAssertionNamesTheThumbprint() throws Exception {
        token(profile("cert", "oauth_grant_type", "client_credentials_cert", "oauth_token_endpoint_url", MS_TOKEN, "oauth_client_id", "cert-app",
                "oauth_jwt_private_key", Common.encryptDecrypt(peer.clientKeyPem(), true), "oauth_cert_thumbprint", peer.clientCertThumbprint(), "oauth_scopes", "api://x/.default"));
        SignedJWT assertion = SignedJWT.parse(lastTokenForm().get("client_assertion"));
        assertEquals("RS256", assertion.getHeader().getAlgorithm().getName());
        assertTrue(assertion.getHeader().getX509CertThumbprint() != null);
    }

    @Test
    void jwtAssertionGrantForGoogle() throws Exception {
        // Issuer and audience go into the assertion; with oauth_jwt_current_time true it must
        // carry an issue time.
        token(profile("google", "oauth_grant_type", "jwt_assertion", "oauth_token_endpoint_url", GOOGLE_TOKEN, "oauth_jwt_issuer", "svc@proj.iam.gserviceaccount.com",
                "oauth_jwt_audience", GOOGLE_TOKEN, "oauth_jwt_private_key", Common.encryptDecrypt(peer.clientKeyPem(), true), "oauth_jwt_kid", "k1",
                "oauth_jwt_current_time", "true", "oauth_scopes", "https://www.googleapis.com/auth/drive"));
        Map<String, String> f = lastTokenForm();
        assertEquals("urn:ietf:params:oauth:grant-type:jwt-bearer", f.get("grant_type"));
        SignedJWT assertion = SignedJWT.parse(f.get("assertion"));
        // Here the scopes travel as a claim inside the assertion.
        assertEquals("https://www.googleapis.com/auth/drive", assertion.getJWTClaimsSet().getClaim("scope"));
        assertTrue(assertion.getJWTClaimsSet().getIssueTime() != null);
    }

    @Test
    void refreshTokenIsRenewedBeforeExpiryWithTheRotatedOne() throws Exception {
        // expires_in 301: stat renews once 301 - 300 seconds have passed. Each answer rotates the refresh token.
        peer.secrets.put("rt-app", "rt secret&1");
        peer.refresh_tokens.put("rt-app", "rt-first");
        peer.expires_in.put("rt-app", 301);
        GenericClient c = OAuthClient.getClient(profile("rt", "oauth_grant_type", "refresh_token", "oauth_token_endpoint_url", MS_TOKEN, "oauth_client_id", "rt-app",
                "oauth_client_secret", Common.encryptDecrypt("rt secret&1", true), "oauth_refresh_token", Common.encryptDecrypt("rt-first", true)));
        String first = c.stat("").getProperty("access_token");
        // The peer has already rotated the refresh token after the first answer; the renewal must
        // send this value, not "rt-first".
        String rotated = peer.refresh_tokens.get("rt-app");
        assertEquals(first, c.stat("").getProperty("access_token"));
        // 1.2 s is past the 1-second window, so the next stat must fetch a new token.
        Thread.sleep(1200);
        String second = c.stat("").getProperty("access_token");
        assertNotEquals(first, second);
        assertTrue(peer.issued.contains(second));
        assertEquals(rotated, lastTokenForm().get("refresh_token"));
    }

    @Test
    void cloudVmLookupsAskTheInstanceMetadataService() throws Exception {
        // Fields are separated by "~": the resource, then the client id, both sent as query
        // parameters of a GET to the metadata service.
        token("{azure_vm_lookup}~" + Common.url_encode("https://management.azure.com/") + "~mi-client");
        List<String[]> azure = peer.requests("GET", "/metadata/identity/oauth2/token");
        assertTrue(azure.get(azure.size() - 1)[2].contains("resource=https://management.azure.com/&client_id=mi-client"), azure.get(azure.size() - 1)[2]);
        // Here the single field is the scope, sent as the scopes parameter.
        token("{google_vm_lookup}~" + Common.url_encode("https://www.googleapis.com/auth/cloud-platform"));
        assertEquals(1, peer.requests("GET", "/computeMetadata/v1/instance/service-accounts/default/token?scopes=https://www.googleapis.com/auth/cloud-platform").size());
    }
}
