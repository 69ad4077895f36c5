/*
 * Runs one MicrosoftMails job against OAuthPeer, which serves the token and Graph mail calls,
 * holds mail state and records each request. The test registers the client secret, then checks the
 * saved attachments, the PATCH that marks each mail read and the copy into the second folder.
 */
package tasks;

import static QualaLor.JobRun.items;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.branevik.client.Common;
import com.branevik.client.OAuthPeer;

import QualaLor.JobRun;

/** A MicrosoftMails job through Start against OAuthPeer's Graph. */
@Tag("hosts-file")
class MicrosoftMailsTaskTest {

    @Test
    void savesAttachmentsMarksReadAndCopies() throws Exception {
        OAuthPeer peer = OAuthPeer.start();
        // reset returns the peer's mail state and request log to a known start, so the request
        // lookups below see only this run.
        peer.reset();
        peer.secrets.put("mails-app", "mails-secret");
        File out = new File(JobRun.base(), "mails-out");
        JobRun r = JobRun.run(job("ms_mails", task("MicrosoftMails", "mails", "ms_mails_client_id", "mails-app",
                "ms_mails_client_secret", Common.encryptDecrypt("mails-secret", true), "ms_mails_tenant", "T1", "ms_mails_user", OAuthPeer.USER,
                "ms_mails_folder_name", "Inbox", "ms_mails_filter", "[SQ]subject: Report*", "ms_mails_max_messages", "10",
                "ms_mails_save_attachments", "true", "ms_mails_file_filter", "*.csv", "ms_mails_file_min_bytes", "1",
                "ms_mails_download_url", "file://" + out.getPath() + "/", "ms_mails_filename_pattern", "{mail_id}_{name}",
                "ms_mails_mark_as_read", "true", "ms_mails_copy_folder_name", "Archive")), items());
        assertEquals("completed", r.status(), r.log());

        assertEquals("a,b\n1,2\n", Files.readString(new File(out, "M1_march.csv").toPath()));
        assertEquals("c,d\n3,4\n", Files.readString(new File(out, "M2_april.csv").toPath()));
        // Only two files arrive, because the *.csv filter and the one-byte minimum keep other
        // attachments out. M1's A2 is never even fetched.
        assertEquals(2, out.list().length);
        assertEquals(2, r.newItems("mails").size());
        String folder = "/v1.0/users/" + OAuthPeer.USER + "/mailFolders/F1/messages/";
        for (String id : new String[] { "M1", "M2" }) {
            // Each recorded request is a String array that holds the request body at index 3.
            List<String[]> patch = peer.requests("PATCH", folder + id);
            assertEquals("{\"isRead\":true}", patch.get(0)[3]);
            assertEquals("{\"destinationId\":\"F2\"}", peer.requests("POST", folder + id + "/copy").get(0)[3]);
            assertEquals(Boolean.TRUE, peer.messages.get(id).get("isRead"));
        }
        // The copy of M2 lands in F2, the folder id that the Archive name resolves to here.
        assertEquals("F2", peer.messages.get("M2-copy").get("parentFolderId"));
        assertTrue(peer.requests("GET", folder + "M1/attachments/A2/$value").isEmpty());
    }
}
