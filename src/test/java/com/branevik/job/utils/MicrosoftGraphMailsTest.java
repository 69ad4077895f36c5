package com.branevik.job.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.branevik.client.Common;
import com.branevik.client.OAuthPeer;

/** MicrosoftGraphMails against OAuthPeer's Graph: queries, local filters, the token and the message calls. */
@Tag("hosts-file")
class MicrosoftGraphMailsTest {
    OAuthPeer peer;
    Properties prefs = new Properties();
    MicrosoftGraphMails graph;

    @BeforeEach
    void setUp() throws Exception {
        peer = OAuthPeer.start();
        peer.reset();
        peer.secrets.put("graph-app", "graph-secret");
        prefs.put("ms_mails_client_id", "graph-app");
        prefs.put("ms_mails_client_secret", Common.encryptDecrypt("graph-secret", true));
        prefs.put("ms_mails_tenant", "T1");
        graph = new MicrosoftGraphMails(prefs);
    }

    /** The decoded query of the last message listing. */
    String lastListing() {
        List<String[]> r = peer.requests("GET", "/v1.0/users/U1/mailFolders/F1/messages?");
        String q = r.get(r.size() - 1)[2];
        return q.substring(q.indexOf('?') + 1);
    }

    static String ids(Vector messages) {
        String s = "";
        for (Object m : messages)
            s += (s.equals("") ? "" : ",") + ((Properties) m).getProperty("mail_id");
        return s;
    }

    @Test
    void simpleQueriesBecomeFilterAndSearch() throws Exception {
        assertEquals("U1", graph.get_user_id(OAuthPeer.USER));
        String inbox = graph.get_mails_folder("U1", "Inbox");
        assertEquals("/mailFolders/F1/", inbox);
        assertEquals("/mailFolders/F1/childFolders/F3/", graph.get_mails_folder("U1", "Inbox/Reports"));

        assertEquals("M1,M2", ids(graph.get_messages("U1", inbox, "", "[SQ]from: bob* subject: *Rep*", 10)));
        assertEquals("$top=10&$filter=(startswith(from/emailAddress/address, 'bob'))and(contains(subject, 'Rep'))", lastListing());

        prefs.put("ms_mail_unread", "true");
        graph.get_messages("U1", inbox, "[SQ]from: bob* subject: March", "", 10);
        assertEquals("$top=10&$search=\"(from:bob*) AND (subject:March) AND (isread:false)\"", lastListing());
        graph.get_messages("U1", inbox, "", "[SQ]received: >=2024-04-01", 10);
        assertEquals("$top=10&$filter=(receivedDateTime ge 2024-04-01) and isRead eq false", lastListing());
    }

    @Test
    void localFiltersDropMessages() throws Exception {
        // Dates compare as dates: only the April message is on or after April 1st.
        assertEquals("M2", ids(graph.get_messages("U1", "/mailFolders/F1/", "", "[SQ]subject: Report* LF_mail_receivedDateTime: >=2024-04-01", 10)));
        assertEquals("M1", ids(graph.get_messages("U1", "/mailFolders/F1/", "", "[SQ]subject: Report* LF_mail_receivedDateTime: <2024-04-01T00:00:00Z", 10)));
        // Every attachment must pass an attachment filter: M1 also carries a .png.
        assertEquals("M2", ids(graph.get_messages("U1", "/mailFolders/F1/", "", "[SQ]subject: Report* EXPAND: attachments LF_mail_attachments_name: *.csv", 10)));
        assertEquals("M1,M2", ids(graph.get_messages("U1", "/mailFolders/F1/", "", "[SQ]subject: Report* EXPAND: attachments LF_mail_attachments_size: >5", 10)));
    }

    @Test
    void tokenIsCachedWithoutTheSecretOrTakenFromAProfile() throws Exception {
        String token = graph.getBearer();
        assertTrue(peer.issued.contains(token));
        assertEquals(token, graph.getBearer());
        assertEquals(1, peer.requests("POST", "/T1/oauth2/v2.0/token").size());
        // The cached token sits in the job's settings, which get saved: no key may hold the secret.
        assertTrue(!prefs.keySet().toString().contains("graph-secret"), prefs.keySet().toString());

        peer.secrets.put("profile-app", "profile-secret");
        prefs.put("ms_oauth_profile", "{connect_start}oauth://graph/?oauth_grant_type=client_credentials&oauth_client_id=profile-app&oauth_client_secret="
                + Common.url_encode(Common.encryptDecrypt("profile-secret", true)) + "&oauth_token_endpoint_url="
                + Common.url_encode("https://login.microsoftonline.com/T2/oauth2/v2.0/token") + "{connect_end}");
        String profile_token = graph.getBearer();
        assertTrue(peer.issued.contains(profile_token) && !profile_token.equals(token));
    }

    @Test
    void unknownUserIsReportedNotNullPointer() {
        Exception e = assertThrows(Exception.class, () -> graph.get_user_id(""));
        assertTrue(e.getMessage().contains("Could not find the user"), "" + e);
    }

    @Test
    void deleteRemovesTheMessage() throws Exception {
        graph.delete_message("U1", "/mailFolders/F1/", "M1");
        assertEquals(1, peer.requests("DELETE", "/v1.0/users/U1/mailFolders/F1/messages/M1").size());
        assertTrue(!peer.messages.containsKey("M1"));
    }
}
