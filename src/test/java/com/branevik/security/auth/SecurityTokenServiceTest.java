package com.branevik.security.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.branevik.client.OAuthPeer;

/** Sign-in: an authorization code redeemed at OAuthPeer's login, its id_token checked against the peer's JWKS. */
@Tag("hosts-file")
class SecurityTokenServiceTest {

    static Properties check(String id_token, String client_id) {
        Properties p = new Properties();
        p.put("id_token", id_token);
        p.put("client_id", client_id);
        p.put("key_location", "https://login.microsoftonline.com/T1/discovery/v2.0/keys");
        return SecurityTokenService.validate_id_token(p);
    }

    /** Redeems code at the peer's token endpoint for client_id, which the peer knows by secret. */
    static Properties redeem(String client_id, String secret, String code) throws Exception {
        OAuthPeer.start().secrets.put(client_id, secret);
        Properties redeem = new Properties();
        redeem.put("oauth_url", "https://login.microsoftonline.com/T1/oauth2/v2.0/");
        redeem.put("oauth_access_code", code);
        redeem.put("server_url", "https://localhost/callback");
        redeem.put("oauth_client_id", client_id);
        redeem.put("oauth_client_secret", secret);
        return SecurityTokenService.get_oauth_refresh_token(redeem);
    }

    @Test
    void idTokenOfACodeIsCheckedAgainstTheJwks() throws Exception {
        Properties tokens = redeem("web-app", "web-secret", "code-1");
        assertNull(tokens.get("error"), "" + tokens.get("error"));
        String id_token = ((Properties) tokens.get("id_token")).getProperty("id_token");

        Properties good = check(id_token, "web-app");
        assertNull(good.get("error"), "" + good.get("error"));
        assertEquals(OAuthPeer.USER, ((Properties) good.get("info")).getProperty("email"));

        // Another user's address put into the payload: the signature no longer matches.
        String[] part = id_token.split("\\.");
        String payload = new String(Base64.getUrlDecoder().decode(part[1]), StandardCharsets.UTF_8).replace(OAuthPeer.USER, "mallory@contoso.test");
        String tampered = part[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + part[2];
        assertTrue(check(tampered, "web-app").getProperty("error", "").contains("Signature check failed"), "" + check(tampered, "web-app"));

        // A token issued for another client is refused before any key is looked at.
        assertTrue(check(id_token, "other-app").getProperty("error", "").contains("not found in audience"));
    }

    @Test
    void aCodeIsRedeemedWithASecretHoldingPlusSlashAndEquals() throws Exception {
        Properties tokens = redeem("web-app-2", "web+secret/2=", "code-2");
        assertNull(tokens.get("error"), "" + tokens.get("error"));
    }
}
