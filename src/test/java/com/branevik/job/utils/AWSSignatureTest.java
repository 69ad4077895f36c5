package com.branevik.job.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.client.URLConnection;
import com.branevik.client.VRL;

import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class AWSSignatureTest {

    /** AWS's published Signature Version 4 example: IAM ListUsers on 2015-08-30. */
    @Test
    void publishedExample() throws Exception {
        Properties headers = new Properties();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        headers.put("Host", "iam.amazonaws.com");
        headers.put("X-Amz-Date", "20150830T123600Z");
        headers.put("Accept", "*/*");
        Date date = new Date(1440938160000L);
        String auth = AWSSignature.authorization("GET", "/?Version=2010-05-08&Action=ListUsers", headers,
                AWSSignature.hex(AWSSignature.sha256(new byte[0])), date, "AKIDEXAMPLE",
                "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", "us-east-1", "iam", null);
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/iam/aws4_request, "
                + "SignedHeaders=content-type;host;x-amz-date, "
                + "Signature=5d672d79c15b13162d9279b0855cfba6789a8edb4c82c400e06b5924a6f2b5d7", auth);
    }

    @Test
    void signOnAConnection() throws Exception {
        URLConnection urlc = URLConnection.openConnection(new VRL("https://bucket.s3.eu-west-3.amazonaws.com/a b.txt"), new Properties());
        urlc.setRequestProperty("x-amz-security-token", "old");
        assertThrows(Exception.class, () -> AWSSignature.sign(urlc, "AK", "SK", null, null, null, null, false));
        System.setProperty("branevik.v12_beta", "true");
        try {
            AWSSignature.sign(urlc, "AK", "SK", null, null, null, null, false);
        } finally {
            System.clearProperty("branevik.v12_beta");
        }
        Properties p = urlc.getRequestProps();
        assertEquals("bucket.s3.eu-west-3.amazonaws.com", p.getProperty("Host"));
        assertEquals(null, p.getProperty("x-amz-security-token"));
        assertEquals("/a%20b.txt", urlc.getConfig().getProperty("canonical_request").split("\n")[1]);
        String auth = p.getProperty("Authorization");
        assertTrue(auth.matches("AWS4-HMAC-SHA256 Credential=AK/\\d{8}/eu-west-3/s3/aws4_request, SignedHeaders=host;x-amz-content-sha256;x-amz-date, Signature=[0-9a-f]{64}"), auth);
    }
}
