package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.BufferReader;
import com.lanmetia.nq.common.BufferWriter;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * This class handles the end-to-end Kerberos authentication through KKDC proxy.
 */
@Corporate
@Standalone
@Iot
@Lite
public class KdcProxy {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final int KRB_ERR_PREAUTH_REQUIRED = 25;

    /**
     * Offered encryption types in preference order. createReqBody writes each one as a single
     * byte, and calculateReqBodySize reserves exactly 28 bytes for them, so any change in count or
     * in a value above 127 must change both places.
     */
    private static final int[] ETYPES_ARRAY = {18, 17, 20, 19, 16, 23, 25, 26};

    // Pre-authentication data types
    private static final int PA_TGS_REQ_TYPE = 1;

    /**
     * Kerberos time is GeneralizedTime in UTC with no fraction, always 15 characters (for example
     * 20240101120000Z). Several length constants below depend on that size.
     */
    private static final String KRB_TIME_FORMAT = "yyyyMMddHHmmss'Z'";

    /**
     * Built once per instance from the configured truststore and reused for every proxy request.
     */
    private final SSLContext SSL_CONTEXT;

    /**
     * Static, but set only by the constructor. It is read on every send, so it has no value until
     * getInstance() has succeeded.
     */
    private static String kdcProxyUrl;

    private static KdcProxy instance;

    /**
     * Private constructor to prevent instantiation.
     *
     * @throws NqException If the initialization from Config fails.
     */
    private KdcProxy() throws NqException {
        TraceLog.get().enter(200);
        try {
            // Configuration is read once. Values changed later are not picked up, because the
            // singleton is never rebuilt.
            kdcProxyUrl = Config.jnq.getString("KDC_PROXY_URL");
            String trustStorePath = Config.jnq.getString("TRUSTSTORE_PATH");
            String password = Config.jnq.getString("TRUSTSTORE_PASSWORD");
            // Any failure here, such as a missing file, a wrong password or a null path, is
            // wrapped as a single NqException. No instance is stored, so the next getInstance()
            // call tries again.
            SSL_CONTEXT = configureCustomTruststore(trustStorePath, password);
        } catch (Exception e) {
            throw new NqException("JNQKdcProxy initialization failed", e, -23);
        }
        TraceLog.get().exit(200);
    }

    /**
     * Returns the singleton instance of the KdcProxy class.
     *
     * @return KdcProxy instance.
     */
    public synchronized static KdcProxy getInstance() throws NqException {
        TraceLog.get().enter(200);
        // Synchronized lazy creation. A failed construction leaves instance null, so
        // initialization is retried on the next call.
        if (null == instance) {
            instance = new KdcProxy();
        }
        TraceLog.get().exit(200);
        return instance;
    }

    /**
     * Performs Kerberos Realm (client) Authentication.
     *
     * @param user     Username
     * @param realm    Domain name
     * @param password User password
     * @return TgsOrApData containing the TGT and the session key
     * @throws NqException if the AS-REQ fails
     */
    public TgsOrApData realmLogin(String user, String realm, String password) throws NqException {
        TraceLog.get().enter("user: " + user + ", realm: " + realm, 300);
        // The first AS-REQ carries no pre-authentication on purpose. Its reply is expected to be
        // KRB-ERROR 25, which supplies the etype and salt needed to build the key.
        byte[] asReq = createAsReq(user, realm, null, true); // Manual AS-REQ
        byte[] response = sendReciveWithKdcProxyMessageWrap(asReq, realm);
        // Parse initial AS-REP (it should be KRB-ERROR with KRB_ERR_PREAUTH_REQUIRED error)
        BufferReader responseBuffer = new BufferReader(response, 0, true);
        try {
            // This parse consumes the proxy wrapper and the KRB-ERROR header from responseBuffer.
            // The PA-DATA scan below continues from the reader position it leaves behind.
            int errorCode = parseKrbErrorCodeRaw(responseBuffer, true);
            if (errorCode == KRB_ERR_PREAUTH_REQUIRED) {
                // Extract EtypeInfo2Entry used for encrypting the timestamp and generating the session key
                byte[] pADataBytes = extractPaDataFromKrbError(responseBuffer);
                EtypeInfo2Entry etypeInfo = extractEtypeInfo2Entry(pADataBytes);
                // Without a salt in ETYPE-INFO2, the default Kerberos salt is used: realm followed
                // by user name, for example EXAMPLE.REALM + alice gives "EXAMPLE.REALMalice". Case
                // is kept exactly as given.
                byte[] saltBytes = etypeInfo.getSalt() != null
                        ? etypeInfo.getSalt().getBytes(StandardCharsets.UTF_8)
                        : (realm + user).getBytes(StandardCharsets.UTF_8);
                // Perform stringToKey() to get base key using provided parameters
                byte[] keyBytes = AesCtsHmac.stringToKey(password, saltBytes, etypeInfo.getEtype());
                // Only etypes 17 and 18 are accepted there. A KDC that offers any other first
                // ETYPE-INFO2 entry makes login fail with an NqException.
                byte[] paEncTs = createPaDataWithKey(keyBytes, etypeInfo.getEtype());
                // Combine PA-DATA for ENC-TS
                List<byte[]> pADataEntriesToSend = new ArrayList<>();
                pADataEntriesToSend.add(paEncTs);

                byte[] fullPaDataList = combinePaDataEntries(pADataEntriesToSend);
                byte[] wrappedPaData = wrapPaDataWithContextTag(fullPaDataList);
                // The second AS-REQ differs from the first only in the [3] padata, which now holds
                // PA-ENC-TIMESTAMP.
                byte[] secondASReq = createAsReq(user, realm, wrappedPaData, true);

                byte[] secondResponse = sendReciveWithKdcProxyMessageWrap(secondASReq, realm);
                // Parse second AS-REP (should be valid this time)
                BufferReader secondResponseBuffer = new BufferReader(secondResponse, 0, true);
                // A return value of 0 means the reply is not a KRB-ERROR. In that case the reader
                // has already consumed the proxy wrapper and the AS-REP application tag, so
                // parseKrbRep starts at the inner SEQUENCE. The two calls must stay in this order
                // on the same reader.
                int errorCodeSecondResponse = parseKrbErrorCodeRaw(secondResponseBuffer, true);
                if (errorCodeSecondResponse == 0) {
                    // 11 is the AS-REP msg-type.
                    KrbRepData asRep = parseKrbRep(secondResponseBuffer, 11);
                    BufferReader encAsRepBuffer = new BufferReader(asRep.encPartBytes, 0, true);
                    KrbRepData.EncKrbDataPart encAsRepPart = parseEncKrbpPart(encAsRepBuffer);
                    // Key usage 3 is the AS-REP encrypted part, decrypted with the
                    // password-derived key.
                    byte[] decryptedTgsRepEncPart = AesCtsHmac.decrypt(
                            keyBytes, 
                            3, 
                            encAsRepPart.cipherData, 
                            0, 
                            encAsRepPart.cipherData.length, 
                            true, // Always need to generate HMAC
                            encAsRepPart.etype);
                    BufferReader decryptedAsRepBuffer = new BufferReader(decryptedTgsRepEncPart, 0, true);
                    TgsOrApData tgsReqData = new TgsOrApData(asRep);
                    // Fills sessionKey and keyType of tgsReqData with the TGT session key, which
                    // the TGS-REQ authenticator needs next.
                    KerberosTicket tgt = getEncryptionKeyInfoAndKerberosTicket(tgsReqData, decryptedAsRepBuffer, false);
                    tgsReqData.tickets.add(tgt);
                    TraceLog.get().exit("tgsReqFields: " + tgsReqData, 300);
                    return tgsReqData;
                }
                throw new NqException("Failed to get AS-REP, KRB_ERR = " + errorCodeSecondResponse, -28);
            }
            throw new NqException("Failed to get KRB_ERR_PREAUTH_REQUIRED (" + KRB_ERR_PREAUTH_REQUIRED + "), " 
                    + "KRB_ERR = " + errorCode, -28);
        } catch (NqException nqe) {
            // Rethrown unchanged so the specific KRB error message is not hidden by the generic
            // wrap below.
            throw nqe;
        } catch (Exception e) {
            throw new NqException("KDC proxy realmLogin() failed", e, -28);
        }
    }

    /**
     * Authenticates via KDC Proxy by performing a manual TGS-REQ and TGS-REP.
     *
     * @param tgsReqFields The TgsReqFields obtained from realmLogin().
     * @param realm        The realm (domain name).
     * @param serviceName  The service name (e.g., "cifs", "host").
     * @param targetName   The target server name (hostname or FQDN).
     * @return A KdcProxySessionInfo containing the AP-REQ and TgsRepData.
     * @throws NqException              If the TGS-REQ or TGS-REP processing fails.
     * @throws GeneralSecurityException If a security error occurs during encryption or decryption.
     */
    public KdcProxySessionInfo authenticateViaKdcProxy(
            TgsOrApData tgsReqFields, String realm, String serviceName, String targetName)
            throws NqException, GeneralSecurityException {
        TraceLog.get().enter("realm: " + realm + ", serviceName: " + serviceName + ", targetName: " + targetName, 300);
        // No extra PA-DATA and no renew-till time. sname is serviceName/targetName, such as
        // cifs/host.
        byte[] tgsReq = createTgsReq(tgsReqFields, realm, serviceName, targetName, null, false);
        byte[] tgsReqResponse = sendReciveWithKdcProxyMessageWrap(tgsReq, realm);
        // Parse the TGS-REP (or KRB-ERROR)
        BufferReader thirdResponseBuffer = new BufferReader(tgsReqResponse, 0, true);
        // As in realmLogin, 0 means the reply is not a KRB-ERROR, and the reader is left at the
        // TGS-REP inner SEQUENCE for parseKrbRep.
        int errorCode = parseKrbErrorCodeRaw(thirdResponseBuffer, true);
        if (errorCode == 0) {
            // 13 is the TGS-REP msg-type.
            KrbRepData tgsRep = parseKrbRep(thirdResponseBuffer, 13);
            BufferReader encTgsRepBuffer = new BufferReader(tgsRep.encPartBytes, 0, true);
            KrbRepData.EncKrbDataPart encTgsRepPart = parseEncKrbpPart(encTgsRepBuffer);
            // Key usage 8 is the TGS-REP encrypted part, decrypted with the TGT session key from
            // realmLogin.
            byte[] decryptedTgsRepEncPart = AesCtsHmac.decrypt(
                    tgsReqFields.sessionKey, 
                    8,
                    encTgsRepPart.cipherData, 
                    0, 
                    encTgsRepPart.cipherData.length, 
                    true, 
                    encTgsRepPart.etype);
            BufferReader decryptedTgsRepBuffer = new BufferReader(decryptedTgsRepEncPart, 0, true);
            TgsOrApData apReqFields = new TgsOrApData(tgsRep);
            // The service session key overwrites apReqFields.sessionKey and keyType. From here on,
            // the AP-REQ authenticator and later AP-REP decryption use the service key.
            KerberosTicket tgs = getEncryptionKeyInfoAndKerberosTicket(apReqFields, decryptedTgsRepBuffer, true);
            // The TGT is added first and the service ticket last, so callers that need the service
            // ticket take the final element.
            apReqFields.tickets.addAll(tgsReqFields.tickets); //TGT
            apReqFields.tickets.add(tgs); // TGS
            // No checksum, with key usage 11 (AP-REQ authenticator). This also records ctime and
            // cusec, which authenticateHostByClient later compares against the AP-REP.
            byte[] encryptedAuthenticator = createAuthenticator(apReqFields, null, false);
            byte[] apReqForSessionSetup = createApReq(tgsRep.ticketBytes, encryptedAuthenticator,
                    !Spnego.isDisableKrbMutualAuth());
            KdcProxySessionInfo kdcInfo = new KdcProxySessionInfo(apReqForSessionSetup, apReqFields);
            TraceLog.get().exit(kdcInfo, 300);
            return kdcInfo;
        }
        throw new NqException("Failed to get TGS_REP, KRB_ERR = " + errorCode, -28);
    }

    /**
     * Calculates the size needed for the AS-REQ/TGS-REQ message body ((KDC-REQ-BODY) based on the present of the fields.
     *
     * @param cnameBytesLen     The length of the cname bytes.
     * @param realmBytesLen     The length of the realm bytes.
     * @param includeCname      Whether the cname field is included.
     * @param serviceNameBytesLen, The length of the service name bytes but only first part (e.g., "krbtgt").
     * @param targetNameBytesLen, The length of the target name bytes (e.g., "dc.example").
     * @param addRtime          Whether the rtime field to reqBody.
     * @return The total size needed for KDC-REQ-BODY message.
     */
    private int calculateReqBodySize(int cnameBytesLen, int realmBytesLen, boolean includeCname,
                                     int serviceNameBytesLen, int targetNameBytesLen, boolean addRtime) {
        // Every length here is an exact DER size. createReqBody allocates a buffer of exactly this
        // size, so it must match what createReqBody writes, field for field.
        TraceLog.get().enter("cnameBytesLen: " + cnameBytesLen + ", realmBytesLen: , includeCname: " + includeCname
                + ", serviceNameBytesLen: " + serviceNameBytesLen + ", targetNameBytesLen: " + targetNameBytesLen
                + ", addRtime: " + addRtime, 2000);
        Asn1LengthEstimator estimator = new Asn1LengthEstimator();
        // 1. KDCOptions
        estimator.beginContext(7);
        // KDCOptions content is BIT STRING tag, length, unused-bits byte and four option bytes: 7
        // bytes.
        estimator.addBytes(7);
        // 2. cname OPTIONAL.
        if (includeCname) {
            int cnameFieldLen = getCnameFieldLen(cnameBytesLen);
            estimator.addBytes(cnameFieldLen);
        }
        // 3. realm
        int kerberosStrLen = Asn1.asn1GetElementLength(realmBytesLen);
        int realmFieldLen = Asn1.asn1GetElementLength(kerberosStrLen);
        estimator.addBytes(realmFieldLen);
        // 4. sname OPTIONAL
        int snameTypeLen = Asn1LengthEstimator.estimateIntegerLength(KerberosPrincipal.KRB_NT_SRV_INST);
        int snameTypeTLV = Asn1.asn1GetElementLength(snameTypeLen);
        int snameTypeCtx = Asn1.asn1GetElementLength(snameTypeTLV);
        int serviceTLV = Asn1.asn1GetElementLength(serviceNameBytesLen);
        int targetTLV = Asn1.asn1GetElementLength(targetNameBytesLen);
        int seqOfPart2Strs = Asn1.asn1GetElementLength(serviceTLV + targetTLV);
        int snameStrCtx = Asn1.asn1GetElementLength(seqOfPart2Strs);
        int snameInner = snameTypeCtx + snameStrCtx;
        int snameSeq = Asn1.asn1GetElementLength(snameInner);
        int snameCtx = Asn1.asn1GetElementLength(snameSeq);        
        estimator.addBytes(snameCtx);
        // 5. till (and rtime if added)
        if (addRtime) {
            // Each time field is a context tag and length (2 bytes), GeneralizedTime tag and
            // length (2 bytes), and 15 characters, giving 19 bytes. With [6] rtime there are two
            // of them, so 38.
            estimator.addBytes(38);
        } else {
            estimator.addBytes(19);
        }
        // 6. nonce (int4: 4 bytes -> 6 bytes wrapped)
        int nonceTLV = Asn1.asn1GetElementLength(4); 
        int nonceCtx = Asn1.asn1GetElementLength(nonceTLV);
        estimator.addBytes(nonceCtx);
        // 7. etypes (context [8] tag, sequence tag and the etypes array content)
        estimator.addBytes(28);
        TraceLog.get().exit(estimator.getLength(), 2000);
        return estimator.getLength();
    }

    /**
     * Calculates the total size of the cname field in a KDC request.
     * This includes the sequence wrapper and context tags.
     *
     * @param cnameBytesLen The length of the cname bytes.
     * @return The total size of the cname field in bytes.
     */
    private int getCnameFieldLen(int cnameBytesLen) {
        // Must match the cname structure built in createReqBody: SEQUENCE { [0] INTEGER name-type,
        // [1] SEQUENCE OF one GeneralString }, all inside [1].
        int nameTypeLen = Asn1LengthEstimator.estimateIntegerLength(KerberosPrincipal.KRB_NT_PRINCIPAL);
        int nameTypeTLVLen = Asn1.asn1GetElementLength(nameTypeLen);
        int nameTypeWrappedLen = Asn1.asn1GetElementLength(nameTypeTLVLen);
        int kerbStrTLVLen = Asn1.asn1GetElementLength(cnameBytesLen);
        int seqOfKerbStrLen = Asn1.asn1GetElementLength(kerbStrTLVLen);
        int nameStrContextLen = Asn1.asn1GetElementLength(seqOfKerbStrLen);
        int cnameInnerLen = nameTypeWrappedLen + nameStrContextLen;
        int cnameSeqLen = Asn1.asn1GetElementLength(cnameInnerLen);
        return Asn1.asn1GetElementLength(cnameSeqLen);
    }

    /**
     * Calculates the full size needed for the AS-REQ or TGS-REQ message based on the body size and optional padata size.
     *
     * @param reqBodySize   The size of the KDC-REQ-BODY.
     * @param paDataOptional     Indicates whether pre-authentication data is included
     *                           (If null an empty PA-DATA list is used).
     * @return The total size needed for the KDC-REQ message.
     */
    private int calculateKdcReqSize(int reqBodySize, byte[] paDataOptional) {
        TraceLog.get().enter("reqBodySize: ", reqBodySize, 2000);
        // Size of the [4] req-body element wrapping the already encoded body SEQUENCE.
        int reqBodyTlv = Asn1.asn1GetElementLength(reqBodySize);
        int kdcReqSize;
        if (null != paDataOptional && paDataOptional.length > 0) {
            // 10 bytes cover the [1] pvno and [2] msg-type elements, 5 bytes each. The padata
            // argument is already wrapped in [3], so its length is added as it is.
            kdcReqSize = 10 + paDataOptional.length + reqBodyTlv;            
        } else {
            // The empty [3] list written by createKdcReq takes 4 bytes, so 14 bytes are used out
            // of this 36. createKdcReq copies only up to the writer offset, so the unused space is
            // dropped.
            kdcReqSize = 36 + reqBodyTlv;
        }
        TraceLog.get().exit(kdcReqSize, 2000);
        return kdcReqSize;
    }

    /**
     * Creates a Kerberos AS-REQ message based on the provided parameters.
     *
     * @param user               The username (e.g., "host$").
     * @param realm              The realm (domain name) (e.g., "EXAMPLE.REALM").
     * @param paDataOptional        The pre-authentication data.
     * @return The constructed AS-REQ message as a byte array.
     */
    public byte[] createAsReq(String user, String realm, byte[] paDataOptional, boolean AddRTime) {
        TraceLog.get().enter("user: " + user + ", realm: " + realm + ", addRTime: " + AddRTime,300);
        // sname is krbtgt/realm, which asks the KDC for a TGT. The user becomes the cname. Only
        // the AS-REQ carries a cname.
        byte[] reqBody = createReqBody(user, realm, "krbtgt", realm, AddRTime); // serviceName = "krbtgt"
        TraceLog.get().exit(300);
        // 10 is the AS-REQ msg-type, giving application tag 0x6A.
        return createKdcReq(10, reqBody, paDataOptional);
    }
    
    /**
     * Creates a Kerberos TGS-REQ message based on the provided parameters.
     *
     * @param tgsReqFields The pre-requisite data obtained from realmLogin().
     * @param realm        The realm (domain name) (e.g., "EXAMPLE.REALM").
     * @param serviceName  The service name (e.g., "krbtgt" or "cifs").
     * @param targetName   The target server name (e.g., hostname or FQDN).
     * @param padataList   An optional list of PA-DATA entries to include in the TGS-REQ. Can be null.
     * @param addRTime     Indicates whether to include renew-till time in the body.
     * @return The constructed TGS-REQ message as a byte array.
     * @throws GeneralSecurityException in case of security exceptions.
     */
    public byte[] createTgsReq(TgsOrApData tgsReqFields, String realm, String serviceName, String targetName, List<byte[]> padataList, boolean addRTime)
            throws GeneralSecurityException, NqException {
        TraceLog.get().enter("tgsReqFields: " + tgsReqFields + ", realm: " + realm
                + ", serviceName: " + serviceName + ", targetName: " + targetName
                + ", addRTime: " + addRTime, 300);
        // TGS-REQ carries no cname; the client identity comes from the ticket inside PA-TGS-REQ.
        byte[] reqBody = createReqBody(null, realm, serviceName, targetName, addRTime);
        // Key usage 7 is the PA-TGS-REQ authenticator, encrypted with the TGT session key. Its
        // checksum over the request body is required by the KDC.
        byte[] encryptedAuthenticator = createAuthenticatorWithChecksum(tgsReqFields, reqBody, true);
        // tgsReqFields must hold the TGT from realmLogin, both in asRepOrTgsRep.ticketBytes and in
        // its session key.
        // The AP-REQ of a TGS-REQ asks no mutual authentication: the KDC answers with the TGS-REP,
        // and KDCs such as MIT refuse the request when it is set.
        byte[] apReq = createApReq(tgsReqFields.asRepOrTgsRep.ticketBytes, encryptedAuthenticator, false);
        byte[] paTgsReq = createPaData(PA_TGS_REQ_TYPE, apReq);
        List<byte[]> paDataEntriesTgsReq = new ArrayList<>();
        // PA-TGS-REQ always comes first, and any caller-supplied entries follow it in list order.
        paDataEntriesTgsReq.add(paTgsReq);
        if (null != padataList && !padataList.isEmpty()) {
            paDataEntriesTgsReq.addAll(padataList);
        }
        byte[] tgsReqPaDataList  = combinePaDataEntries(paDataEntriesTgsReq);
        byte[] wrappedtgsReqPaData = wrapPaDataWithContextTag(tgsReqPaDataList);

        TraceLog.get().exit(300);
        // 12 is the TGS-REQ msg-type, giving application tag 0x6C.
        return createKdcReq(12, reqBody, wrappedtgsReqPaData);
    }
    
    /**
     * Sends a Kerberos message wrapped in a KDC proxy message, over HTTPS, and receives the response.
     *
     * @param message The Kerberos message (e.g., AS-REQ or TGS-REQ) to send.
     * @param realm   The realm (domain name) to wrap the message in.
     * @return The response from the KDC proxy as a byte array.
     * @throws NqException if sending to the proxy fails.
     */
    private byte[] sendReciveWithKdcProxyMessageWrap(byte[] message, String realm) throws NqException {
        TraceLog.get().enter("message size in bytes: " + message.length + ", realm: " + realm, 2000);
        byte[] wrappedMsg = wrapInKdcProxyMessage(message, realm);
        byte[] response;
        try {
            // IOException becomes NqException. An HTTP 400 or higher status that has a body is not
            // an error at this level; see sendReceiveToKdcProxy.
            response = sendReceiveToKdcProxy(wrappedMsg, kdcProxyUrl, SSL_CONTEXT);
        } catch (IOException e) {
            throw new NqException("Sending a message to the KDC proxy failed", e, -28);
        }
        TraceLog.get().exit("Response size in bytes: " + response.length,2000);
        return response;
    }

    /**
     * Wraps the PDU (AS-REQ / TGS-REQ / AP-REQ) into the KDC Proxy Message.
     * Structure:
     * KDC-PROXY-MESSAGE ::= SEQUENCE {
     * 0. kerb-message [0] OCTET STRING
     * 1. target-domain [1] KERB-REALM OPTIONAL
     * 2. dclocator-hint [2] INTEGER OPTIONAL
     * }
     *
     * @param request AS/TGS/AP-REQ PDU to wrap.
     * @param realm   The KDC realm.
     * @return The wrapped request for KDC proxy.
     */
    private byte[] wrapInKdcProxyMessage(byte[] request, String realm) {
        TraceLog.get().enter("request size: " + request.length + ", realm: " + realm, 2000);
        // kerb--Message
        BufferWriter kerbMsg = 
                new BufferWriter(new byte[request.length + 4], 0, true); // 4 for length prefix
        // The kerb-message is not ASN.1 encoded - write the length directly
        kerbMsg.writeInt4(request.length);
        kerbMsg.writeBytes(request);
        int kerbMsgLen = kerbMsg.getOffset();
        // [0] kerb-Message OCTET STRING
        int kerbOctetTlvLen = Asn1.asn1GetElementLength(kerbMsgLen);
        BufferWriter kerbOctet = new BufferWriter(new byte[kerbOctetTlvLen], 0, true);
        Asn1.asn1PackTag(kerbOctet, 4, kerbMsg.getOffset());
        kerbOctet.writeBytes(kerbMsg.getDest(), kerbMsg.getOffset());

        int kerbCtxLen = Asn1.asn1GetElementLength(kerbOctet.getOffset());
        // [1] target-domain
        byte[] realmBytes = realm.getBytes(StandardCharsets.UTF_8);
        int realmStrTLVLen = Asn1.asn1GetElementLength(realmBytes.length);
        int realmCtxLen = Asn1.asn1GetElementLength(realmStrTLVLen);

        // [2] dclocator-hint (space reserved only)
        int dcHintCtxLen = 5;
        int proxyMsgLen = kerbCtxLen + realmCtxLen + dcHintCtxLen;
        BufferWriter proxyMsg = new BufferWriter(new byte[proxyMsgLen], 0, true);       
        // [0] kerb-message
        Asn1.asn1PackTag(proxyMsg, 0xa0, kerbOctet.getOffset());
        proxyMsg.writeBytes(kerbOctet.getDest(), kerbOctet.getOffset());
        // [1] KERB-REALM  
        BufferWriter realmField = new BufferWriter(new byte[realmStrTLVLen], 0, true);
        // 27 is GeneralString, the KERB-REALM encoding.
        Asn1.asn1PackTag(realmField, 27, realmBytes.length);
        realmField.writeBytes(realmBytes);
        BufferWriter realmCtx = new BufferWriter(new byte[realmCtxLen], 0, true);
        Asn1.asn1PackTag(realmCtx, 0xa1, realmField.getOffset());
        realmCtx.writeBytes(realmField.getDest(), realmField.getOffset());
        proxyMsg.writeBytes(realmCtx.getDest(), realmCtx.getOffset());
        // Encode entire KDC-PROXY-MESSAGE SEQUENCE
        int wrappedProxyMsgLen = Asn1.asn1GetElementLength(proxyMsgLen);
        BufferWriter finalSeq = new BufferWriter(new byte[wrappedProxyMsgLen], 0, true);
        // 48 (0x30) is the universal SEQUENCE tag.
        Asn1.asn1PackTag(finalSeq, 48, proxyMsg.getOffset());
        finalSeq.writeBytes(proxyMsg.getDest(), proxyMsg.getOffset());
        TraceLog.get().exit(2000);
        return Arrays.copyOf(finalSeq.getDest(), finalSeq.getOffset());
    }
    
    /**
     * Sends a KDC proxy message to the Kerberos server over HTTPS and retrieves the response.
     *
     * @param kdcProxyMessage The Kerberos message wrapped for KDC proxy.
     * @param kdcProxyUrl     The KDC proxy URL.
     * @param sslContext      The SSL context to use for the secure connection.
     * @return The response from the KDC proxy.
     * @throws NqException if a Kerberos-specific error occurs.
     * @throws IOException if an I/O error occurs during the network connection.
     */
    private byte[] sendReceiveToKdcProxy(byte[] kdcProxyMessage, String kdcProxyUrl, SSLContext sslContext)
            throws NqException, IOException {
        TraceLog.get().enter("kdcProxyUrl: ", kdcProxyUrl, 2000);
        URL url = new URL(kdcProxyUrl);
        // The cast fails with ClassCastException for a non-https URL.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        if (sslContext != null) {
            // A null context falls back to the JVM default factory. configureCustomTruststore has
            // already replaced that default as well.
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
        }
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // application/kerberos is the content type the KDC proxy protocol uses.
        connection.setRequestProperty("Content-Type", "application/kerberos");
        // Writing to the output stream
        try (OutputStream os = connection.getOutputStream()) {
            os.write(kdcProxyMessage);
        }
        int responseCode = connection.getResponseCode();
        InputStream is = null;
        ByteArrayOutputStream bytesOutStream = null;
        try {
            // Check for error code and read the error stream if needed
            if (responseCode >= 400) {
                is = connection.getErrorStream();
                if (is == null) {
                    throw new NqException("Server returned error code " + responseCode + " with no body.", 
                            -28);
                }
            } else {
                is = connection.getInputStream();
            }
            bytesOutStream = new ByteArrayOutputStream();
            // The whole body is buffered in memory with no size limit.
            byte[] buf = new byte[2048]; // Buffer for reading the Kerberos response
            int len;
            while ((len = is.read(buf)) != -1) {
                bytesOutStream.write(buf, 0, len);
            }
            byte[] responseBytes = bytesOutStream.toByteArray();
            TraceLog.get().exit("KDC proxy response size in bytes: " + responseBytes.length, 2000);
            return responseBytes;
        } finally {
            if (null != is) {
                is.close();
            }
            if (null != bytesOutStream) {
                bytesOutStream.close();
            }
        }
    }

    /**
     * Creates an SSL context with the custom truststore from the truststore file.
     *
     * @param truststorePath - Path to the truststore file (e.g., "path/to/truststore.jks")
     * @param password       - Password for the truststore
     * @return SSLContext with the custom truststore settings
     * @throws Exception - In case of errors (file not found, incorrect password, etc.)
     */
    private SSLContext configureCustomTruststore(String truststorePath, String password) throws Exception {
        TraceLog.get().enter("truststorePath: " + truststorePath, 2000);
        try (FileInputStream fis = new FileInputStream(truststorePath)) {
            // Load the truststore with the specified path and password
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null password causes a NullPointerException here, which the constructor wraps.
            trustStore.load(fis, password.toCharArray()); // Use the provided password
            // Initialize TrustManagerFactory with the loaded truststore
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            // Set up the SSLContext with the custom TrustManagers and make it the default
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, tmf.getTrustManagers(), null);
            // This replaces the process-wide default SSLContext, so every other default TLS
            // connection in the JVM also trusts only this truststore.
            SSLContext.setDefault(sslContext);
            TraceLog.get().exit(2000);
            return sslContext;
        }
    }

    /**
     * Parses a KRB-ERROR message to extract and return the error code.
     * If kdcMsgWrap is true the method assumes that the PDU is wrapped in a KDC-PROXY-MESSAGE
     * and skips the 4-byte length prefix of the kerb-message.
     * Structure:
     * KRB-ERROR ::= [APPLICATION 30] SEQUENCE {
     * ...
     * -- errorCode [6] Int32,
     * --	         -- error code --
     * ...
     * }
     *
     * @param reader     The BufferReader containing the KRB-ERROR message data.
     * @param kdcMsgWrap True if the KRB-ERROR is wrapped in "kerb-message" tag.
     * @return The extracted Kerberos error code, or 0 if the error code could not be found.
     */
    private int parseKrbErrorCodeRaw(BufferReader reader, boolean kdcMsgWrap) throws NqException {
        TraceLog.get().enter("reader size: " + reader.getSrc().length + ", kdcMsgWrap: " + kdcMsgWrap, 2000);
        if (kdcMsgWrap) {
            // -- [0] kerb-message
            int[] tagLen = Asn1.asn1ParseTag(reader);
            if (tagLen[0] != 48) {
                TraceLog.get().message(Asn1.wrongTagErrorMsg(48, tagLen[0]));
                // Returning 0 on a tag mismatch also means "not a KRB-ERROR". Callers cannot tell
                // a malformed reply from a successful one by this value alone.
                return 0;
            }           
            tagLen = Asn1.asn1ParseTag(reader);
            // 160 (0xA0) is context tag [0]. The value is masked because the tag may come back as
            // a signed byte.
            if ((tagLen[0] & 0xFF) != 160) {
                TraceLog.get().message(Asn1.wrongTagErrorMsg(160, tagLen[0]));
                return 0;
            }           
            // wrapped sequence [0] OCTET STRING Size word
            tagLen = Asn1.asn1ParseTag(reader);
            if (tagLen[0] != 4) {
                TraceLog.get().message(Asn1.wrongTagErrorMsg(4, tagLen[0]));
                return 0;
            }            
            // Skip length prefix (4 bytes)
            reader.skip(4);
        }
        // KRB-ERROR Tag
        int[] tagLen = Asn1.asn1ParseTag(reader);
        // 126 (0x7E) is APPLICATION 30, KRB-ERROR. For any other application tag, such as an
        // AS-REP, the tag has already been consumed when 0 is returned.
        if (tagLen[0] != 126) {
            TraceLog.get().message(Asn1.wrongTagErrorMsg(126, tagLen[0]));
            return 0;
        }      
        // SEQUENCE tag
        tagLen = Asn1.asn1ParseTag(reader);
        if (tagLen[0] != 48) {
            TraceLog.get().message(Asn1.wrongTagErrorMsg(48, tagLen[0]));
            return 0;
        }
        // The offset where the sequence ends
        int seqLimit = reader.getOffset() + tagLen[1];
        while (reader.getOffset() < seqLimit) {
            // [6] KDC error Code
            int tag = reader.readByte() & 0xFF;
            // Peeks at the tag byte and steps back one, so the full tag and length can be parsed
            // again.
            reader.setOffset(reader.getOffset() - 1);
            tagLen = Asn1.asn1ParseTag(reader);
            if (tag == 0xa6) {
                int[] codeTag = Asn1.asn1ParseTag(reader);
                if (codeTag[0] == 2) {
                    // On success the reader sits just after error-code. extractPaDataFromKrbError
                    // relies on this position.
                    return Asn1.readIntegerValue(reader, codeTag[1]);
                }
                TraceLog.get().message(Asn1.wrongTagErrorMsg(2, tagLen[0]));
                return 0;
            } else {
                reader.skip(tagLen[1]);
            }
        }
        TraceLog.get().exit("Error code was not found", 2000);
        return 0;
    }

    /**
     * Extracts PA-DATA from a KRB-ERROR e-data field and returns trimmed PA-DATA SEQUENCE OF.
     *
     * @param reader Parsed KRB-ERROR response reader.
     * @return PA-DATA field bytes (without e-data tag).
     * @throws NqException if the e-data field is not found or in case of any error in the underlying ASN.1 wrapping.
     */
    private byte[] extractPaDataFromKrbError(BufferReader reader) throws NqException {
        TraceLog.get().enter("reader size: " + reader.getSrc().length, 2000);
        while (reader.getRemaining() > 0) {
            int tag = reader.readByte() & 0xFF;
            reader.setOffset(reader.getOffset() - 1);
            // 0xAC is [12] e-data; [11] (0xAB) is e-text and is skipped like any other field.
            if (tag == 0xAC /* e-data */) {
                int[] tagLen = Asn1.asn1ParseTag(reader);
                // The value is scoped to e-data's own length, so parsing below cannot read past
                // it.
                BufferReader octetReader = Asn1.getValueBuffer(reader, tagLen[1]);
                int[] octetTagLen = Asn1.asn1ParseTag(octetReader);
                if (octetTagLen[0] != 4) {
                    throw new NqException("Expected OCTET STRING inside e-data", -28);
                }
                // The offset is recorded before the inner SEQUENCE tag, so the returned bytes
                // include the SEQUENCE tag and length, not just its content.
                int sequenceTagOffset = octetReader.getOffset();
                BufferReader seqReader = Asn1.getValueBuffer(octetReader, octetTagLen[1]);
                int sequenceTotalLength = seqReader.getOffset();
                int sequenceHeaderLength = (octetReader.getOffset() - sequenceTagOffset) - sequenceTotalLength;
                // The result is the complete DER SEQUENCE OF PA-DATA, ready to be parsed from its
                // first byte.
                int totalSequenceTlvLength = sequenceHeaderLength + sequenceTotalLength; // Tag + Length + Value (Full PA-DATA SEQUENCE)
                byte[] result = new byte[totalSequenceTlvLength];
                System.arraycopy(octetReader.getSrc(), sequenceTagOffset, result, 0, totalSequenceTlvLength);
                TraceLog.get().exit("result size: " + result.length, 2000);
                return result; // This now contains only the full PA-DATA SEQUENCE, ready to be embedded
            }
            // -- Skip unknown tags
            int[] tagLen = Asn1.asn1ParseTag(reader);
            reader.skip(tagLen[1]);
        }
        // Also thrown when the reader is already exhausted, for example a KRB-ERROR with no
        // e-data.
        throw new NqException("Did not find [12] e-data field", -28);
    }

    /**
     * Extracts the ETYPE-INFO2-ENTRY from the PA-DATA returned inside a KRB-ERROR.
     *
     * @param paDataBytes PA-DATA bytes from KRB-ERROR.
     * @return EtypeInfo2Entry containing etype and salt.
     * @throws NqException if parsing fails or padata (type=19) is not found in the paDataBytes.
     */
    private EtypeInfo2Entry extractEtypeInfo2Entry(byte[] paDataBytes) throws NqException {
        TraceLog.get().enter("paDataBytes size: " + paDataBytes.length, 2000);
        BufferReader reader = new BufferReader(paDataBytes, 0, true);
        // SEQUENCE OF PA-DATA: the outer SEQUENCE OF is opened once, then each pass of this loop
        // handles one PA-DATA of it.
        int[] tagLen = Asn1.asn1ParseTag(reader);
        if (tagLen[0] != 48) {
            throw new NqException(Asn1.wrongTagErrorMsg(48, tagLen[0]), -28);
        }
        reader = Asn1.getValueBuffer(reader, tagLen[1]);
        while (reader.getRemaining() > 0) {
            // -- PA-DATA ::= SEQUENCE
            tagLen = Asn1.asn1ParseTag(reader); 
            if (tagLen[0] != 48) {
                throw new NqException(Asn1.wrongTagErrorMsg(48, tagLen[0]), -28);
            }
            BufferReader entry = Asn1.getValueBuffer(reader, tagLen[1]);
            // -- [1] padata-type (must be 19 for etype-info2)
            tagLen = Asn1.asn1ParseTag(entry);
            if ((tagLen[0] & 0xFF) != 0xa1) {
                throw new NqException(Asn1.wrongTagErrorMsg(0xa1, tagLen[0]), -28);
            }
            BufferReader typeReader = Asn1.getValueBuffer(entry, tagLen[1]);
            tagLen = Asn1.asn1ParseTag(typeReader);
            int padataType = Asn1.readIntegerValue(typeReader, tagLen[1]);
            // -- [2] padata-value
            tagLen = Asn1.asn1ParseTag(entry);
            // -- If padata type is ETYPE-INFO2(19), extract encryption parameters. If not, skip and continue
            if (padataType == 19) {
                if ((tagLen[0] & 0xFF) != 0xa2) {
                    throw new NqException(Asn1.wrongTagErrorMsg(0xa2, tagLen[0]), -28);
                }
                // Padata value is an OCTET STRING containing a sequence of ETYPE-INFO2-ENTRY
                BufferReader valReader = Asn1.getValueBuffer(entry, tagLen[1]); 
                tagLen = Asn1.asn1ParseTag(valReader);
                if (tagLen[0] != 4) {
                    throw new NqException(Asn1.wrongTagErrorMsg(4, tagLen[0]), -28);
                }
                BufferReader octetReader = Asn1.getValueBuffer(valReader, tagLen[1]);
                tagLen = Asn1.asn1ParseTag(octetReader);
                if (tagLen[0] != 48) {
                    throw new NqException(Asn1.wrongTagErrorMsg(48, tagLen[0]), -28);
                }
                BufferReader seq = Asn1.getValueBuffer(octetReader, tagLen[1]);
                tagLen = Asn1.asn1ParseTag(seq);
                if (tagLen[0] != 48) {
                    throw new NqException(Asn1.wrongTagErrorMsg(48, tagLen[0]), -28);
                }
                // -- ETYPE-INFO2-ENTRY (first entry)
                BufferReader entryReader = Asn1.getValueBuffer(seq, tagLen[1]);
                // Parse etype [0] INTEGER 
                tagLen = Asn1.asn1ParseTag(entryReader);
                if ((tagLen[0] & 0xFF) != 0xa0) {
                    throw new NqException("Expected [0] tag for etype, got " + tagLen[0], -28);
                }
                BufferReader etypeReader = Asn1.getValueBuffer(entryReader, tagLen[1]);
                tagLen = Asn1.asn1ParseTag(etypeReader);
                int etype = Asn1.readIntegerValue(etypeReader, tagLen[1]);
                // Optional salt [1]
                String salt = null;
                if (entryReader.getRemaining() > 0) {
                    // Peek next byte to see if it's a salt tag [1] (0xA1)
                    int peek = entryReader.readByte() & 0xFF;
                    entryReader.setOffset(entryReader.getOffset() - 1); // rewind by 1
                    // salt is [1]. An entry holding only s2kparams [2] leaves salt null, and the
                    // default salt is used.
                    if (peek == 0xa1) {
                        tagLen = Asn1.asn1ParseTag(entryReader); // Parse [1]
                        BufferReader saltReader = Asn1.getValueBuffer(entryReader, tagLen[1]);
                        tagLen = Asn1.asn1ParseTag(saltReader); // Expect GENERALSTRING (0x1B)
                        // A salt with any tag other than GeneralString (27) is ignored and the
                        // salt stays null.
                        if (tagLen[0] == 27) {
                            byte[] saltBytes = new byte[tagLen[1]];
                            saltReader.readBytes(saltBytes, tagLen[1]);
                            salt = new String(saltBytes, StandardCharsets.UTF_8);
                        }
                    }
                }
                EtypeInfo2Entry result = new EtypeInfo2Entry(etype, salt);
                TraceLog.get().exit(2000);
                return result;                
            } else {
                // Not ETYPE-INFO2, skip value field and continue
                entry.skip(tagLen[1]);
            }
        }
        // With no ETYPE-INFO2 present, login cannot build the key and fails here.
        throw new NqException("ETYPE-INFO2 not found", -28);
    }
    
    /**
     * Creates an empty PA-DATA list. This is added to the request to always include a padata sequence.
     *
     * @return BufferWriter containing the Padata list ([3]).
     */
    public BufferWriter createEmptyPaDataList() {
        // Inner SEQUENCE
        BufferWriter paList = new BufferWriter(new byte[4], 0, true);
        // Gives A3 02 30 00: an empty SEQUENCE OF inside [3], 4 bytes.
        Asn1.asn1PackTag(paList, 48, 0);
        // [3] tag
        BufferWriter bw = new BufferWriter(new byte[8], 0, true);
        Asn1.asn1PackTag(bw, 163, paList.getOffset());
        bw.writeBytes(paList.getDest(), paList.getOffset());    
        return bw;
    }

    /**
     * Creates a PA-DATA field.
     * RFC 4120, section 5.2.7
     * PA-DATA ::= SEQUENCE {
     *    padata-type    [1] Int32,
     *    padata-value   [2] OCTET STRING,
     *    -- might be encoded AP-REQ
     * }
     *
     * @param type  The type of the PA-DATA.
     * @param value The value of the PA-DATA.
     * @return The constructed PA-DATA field as a byte array.
     */
    public byte[] createPaData(int type, byte[] value) {
        TraceLog.get().enter("type: " + type + ", value size in bytes: " + value.length, 300);
        // Create OCTET STRING entry containing the value
        BufferWriter octetStr = 
                new BufferWriter(new byte[Asn1.asn1GetElementLength(value.length)], 0, true);
        Asn1.asn1PackTag(octetStr, 4, value.length);
        octetStr.writeBytes(value);
        byte[] octetWrappedBytes = Arrays.copyOf(octetStr.getDest(), octetStr.getOffset());   
        // 5 bytes for [1] INTEGER (A1 03 02 01 type), plus the [2] element.
        int seqContentLen = 5 + Asn1.asn1GetElementLength(octetWrappedBytes.length);
        // Create sequence of single padata entry
        BufferWriter pa = new BufferWriter(new byte[Asn1.asn1GetElementLength(seqContentLen)], 0, true);
        Asn1.asn1PackTag(pa, 48, seqContentLen);
        // Add context [1] field (type)
        Asn1.asn1PackTag(pa, 161, 3);
        Asn1.asn1PackTag(pa, 2, 1);
        // The type is written as one byte, so it must be between 0 and 127.
        pa.writeByte((byte) type);
        // Add context [2] field (value)
        Asn1.asn1PackTag(pa, 0xa2, octetWrappedBytes.length);
        Asn1.asn1PackTag(pa, 4, value.length);
        pa.writeBytes(value);
        TraceLog.get().exit(300);
        return Arrays.copyOf(pa.getDest(), pa.getOffset());
    }
    
    /**
     * Generates PA-DATA for ENC-TIMESTAMP.
     *
     * @param keyBytes The base key (used for generating the PA-DATA)
     * @param etype The encryption type (18 or 17)
     * @return The PA-DATA for ENC-TIMESTAMP as a byte array
     * @throws NqException in case of wrong etype / errors in conducting the underlying ASN.1 encoding.
     * @throws GeneralSecurityException in case of general security errors.
     */
    public byte[] createPaDataWithKey(byte[] keyBytes, int etype) 
            throws NqException, GeneralSecurityException {
        TraceLog.get().enter("etype: " + etype, 300);
        // 1. Build PA-ENC-TS-ENC sequence manually
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String time = now.format(DateTimeFormatter.ofPattern(KRB_TIME_FORMAT));
        byte[] timeBytes = time.getBytes(StandardCharsets.UTF_8);
        // Microseconds range from 0 to 999999. For example, a nano value of 123456789 gives cusec
        // 123456.
        int microseconds = now.getNano() / 1000;
        byte[] usecBytes = encodeMinimalInteger(microseconds);
        // Build inner SEQUENCE
        int timeTlvLen = Asn1.asn1GetElementLength(timeBytes.length);
        // 10 extra bytes cover [1] header (2), INTEGER header (2), at most 4 value bytes, and the
        // [0] header (2).
        BufferWriter tsInner = new BufferWriter(new byte[timeTlvLen + 10], 0, true); // extra room for the tags and the usec field
        Asn1.asn1PackTag(tsInner, 160, timeTlvLen);// [0] tag
        Asn1.asn1PackTag(tsInner, 0x18 /* GeneralizedTime */, timeBytes.length);
        tsInner.writeBytes(timeBytes);
        int usecTlvLen = Asn1.asn1GetElementLength(usecBytes.length);
        Asn1.asn1PackTag(tsInner, 161, usecTlvLen);// [1] tag
        Asn1.asn1PackTag(tsInner, 2, usecBytes.length);        
        tsInner.writeBytes(usecBytes);
        byte[] tsInnerBytes = Arrays.copyOf(tsInner.getDest(), tsInner.getOffset());
        // Wrap in SEQUENCE (type 0x30)
        BufferWriter ts = new BufferWriter(new byte[Asn1.asn1GetElementLength(tsInnerBytes.length)], 0, true);
        Asn1.asn1PackTag(ts, 48, tsInnerBytes.length);
        ts.writeBytes(tsInnerBytes);
        byte[] tsBytes = Arrays.copyOf(ts.getDest(), ts.getOffset());
        // 2. Encrypt PA-ENC-TS-ENC (key usage = 1)
        int keyLengthBits;
        if (etype == 18) { // AES256-CTS-HMAC-SHA1-96
            keyLengthBits = 256;
        } else {
            if (etype == 17) { // AES128-CTS-HMAC-SHA1-96
                keyLengthBits = 128;
            } else {
                throw new NqException("Unsupported etype: " + etype, -28);
            }
        }
        // Key usage 1 is PA-ENC-TIMESTAMP, encrypted with the password-derived key, not a session
        // key.
        byte[] encTimestamp = AesCtsHmac.encryptCTS(
                keyBytes, // raw key (not a session key)
                1,
                tsBytes, 
                0, 
                tsBytes.length, 
                true, // Always need to generate HMAC
                keyLengthBits
        );
        // 3. Build EncryptedData sequence
        // [0] -> etype 
        BufferWriter edInner = new BufferWriter(new byte[5 + encTimestamp.length + 10], 0, true); // 5 bytes for [0] tag content, 10 bytes for [2] tag content
        // etype is written as a single byte, which holds for 17 and 18, the only values that reach
        // this point.
        Asn1.asn1PackTag(edInner, 160, 3);
        Asn1.asn1PackTag(edInner, 2, 1);
        edInner.writeByte((byte) etype); // etype
        // [2] -> encrypted timestamp (OCTET STRING)
        int octetLen = Asn1.asn1GetElementLength(encTimestamp.length);
        Asn1.asn1PackTag(edInner, 0xa2, octetLen);
        Asn1.asn1PackTag(edInner, 4, encTimestamp.length);
        edInner.writeBytes(encTimestamp);
        byte[] edInnerBytes = Arrays.copyOf(edInner.getDest(), edInner.getOffset());
        // Wrap in SEQUENCE (type 0x30)
        BufferWriter edSeq = new BufferWriter(new byte[Asn1.asn1GetElementLength(edInnerBytes.length)], 0, true);
        Asn1.asn1PackTag(edSeq, 48, edInnerBytes.length);
        edSeq.writeBytes(edInnerBytes);
        byte[] encData = Arrays.copyOf(edSeq.getDest(), edSeq.getOffset());
        // 4. Wrap in OCTET STRING and PA-DATA field
        BufferWriter encDataOctet = new BufferWriter(new byte[Asn1.asn1GetElementLength(encData.length)], 0, true);
        Asn1.asn1PackTag(encDataOctet, 4, encData.length);
        encDataOctet.writeBytes(encData);
        byte[] octetWrapped = Arrays.copyOf(encDataOctet.getDest(), encDataOctet.getOffset());
        // 5. Build PA-DATA [1]=type, [2]=value         
        int valCtxLen = Asn1.asn1GetElementLength(octetWrapped.length);
        // 5 bytes for padata-type [1] (A1 03 02 01 02) plus the [2] element around the OCTET
        // STRING.
        int paSeqContentLen = 5 + valCtxLen; // type=5 bytes(including tags), value=valCtxLen
        BufferWriter pa = new BufferWriter(new byte[Asn1.asn1GetElementLength(paSeqContentLen)], 0, true);
        Asn1.asn1PackTag(pa, 48, paSeqContentLen);
        Asn1.asn1PackTag(pa, 161, 3);
        Asn1.asn1PackTag(pa, 2, 1);
        // 2 is PA-ENC-TIMESTAMP.
        pa.writeByte((byte) 0x02); // PA-ENC-TIMESTAMP
        Asn1.asn1PackTag(pa, 0xa2, octetWrapped.length);
        pa.writeBytes(octetWrapped);
        TraceLog.get().exit(300);
        return Arrays.copyOf(pa.getDest(), pa.getOffset());
    }

    /**
     * Wraps a padata sequence within [3] (0xA3) context tag.
     *
     * @param paDataSequence The PA-DATA sequence.
     * @return The wrapped PA-DATA list.
     * @throws NqException If the wrapping process fails.
     */
    private byte[] wrapPaDataWithContextTag(byte[] paDataSequence) throws NqException {
        TraceLog.get().enter("paDataSequence size: " + paDataSequence.length, 2000);
        try {
            int totalLen = Asn1.asn1GetElementLength(paDataSequence.length);
            BufferWriter writer = new BufferWriter(new byte[totalLen], 0, true);
            Asn1.asn1PackTag(writer, 0xA3, paDataSequence.length);
            writer.writeBytes(paDataSequence);
            TraceLog.get().exit(2000);
            return Arrays.copyOf(writer.getDest(), writer.getOffset());
        } catch (Exception e) {
            // The cause is dropped. Only this fixed message reaches the caller.
            throw new NqException("Failed to wrap padata in [3] context tag", -28);
        }
    }

    /**
     * Extracts copyable PA-DATA entries from the given byte array.
     * <br>This method parses a list of PA-DATA entries and copies those that are not skipped based on the provided set.
     *
     * @param paDataBytes The byte array containing PA-DATA entries to parse. If null no PA-DATA entries are copied.
     * @param skipTypes   Set of padata-type integers to skip. If this or paDataBytes is null no PA-DATA entries are copied.
     * @return List of copyable PA-DATA entries as byte arrays, or null if either argument is null.
     * @throws NqException If the parsing fails or the data is malformed.
     */
    public List<byte[]> extractCopyablePaData(byte[] paDataBytes, Set<Integer> skipTypes) throws NqException {
        // Return null if either of paDataBytes or skipTypes are null
        if (null == paDataBytes || null == skipTypes) {
            TraceLog.get().enter(300);
            TraceLog.get().exit(300);
            return null;
        }
        TraceLog.get().enter("paDataBytes size: " + paDataBytes.length, 300);
        List<byte[]> result = new ArrayList<>();
        // PA-DATA ::= SEQUENCE OF SEQUENCE
        BufferReader reader = new BufferReader(paDataBytes, 0, true);
        // Outer SEQUENCE
        int[] tagLen = Asn1.asn1ParseTag(reader);
        if ((tagLen[0] & 0xff) != 48) {
            throw new NqException(Asn1.wrongTagErrorMsg(48, tagLen[0]), -28); 
        }
        BufferReader seq = Asn1.getValueBuffer(reader, tagLen[1]);
        while (seq.getRemaining() > 0) {
            // Mark the beginning of the current PA-DATA entry (SEQUENCE tag)
            int entryStart = seq.getOffset();
            // Read the tag of the current entry manually
            int[] entryTagLen = Asn1.asn1ParseTag(seq);
            if ((entryTagLen[0] & 0xff) != 48) {
                throw new NqException(Asn1.wrongTagErrorMsg(48, entryTagLen[0]), -28); 
            }
            // Get the actual length of the entry (including the tag length)
            int fullEntryLen = entryTagLen[1] + (seq.getOffset() - entryStart);
            int entryEnd = entryStart + fullEntryLen;
            BufferReader entry = Asn1.getValueBuffer(seq, entryTagLen[1]);
            // Parse padata-type [1]
            int[] typeTagLen = Asn1.asn1ParseTag(entry);
            if ((typeTagLen[0] & 0xff) != 0xa1) {
                throw new NqException(Asn1.wrongTagErrorMsg(0xa1, entryTagLen[0]), -28); 
            }
            BufferReader typeReader = Asn1.getValueBuffer(entry, typeTagLen[1]);
            int[] intTagLen = Asn1.asn1ParseTag(typeReader);
            int padataType = Asn1.readIntegerValue(typeReader, intTagLen[1]);
            // Copy the whole entry if it's not skipped
            if (null != skipTypes && !skipTypes.contains(padataType)) {
                byte[] paEntry = new byte[fullEntryLen];
                // Each entry is copied with its SEQUENCE header, so combinePaDataEntries can wrap
                // entries again without re-encoding them.
                System.arraycopy(seq.getSrc(), entryStart, paEntry, 0, fullEntryLen);
                result.add(paEntry);
            }
            // Advance to the next PA-DATA entry (entryEnd position)
            seq.setOffset(entryEnd);
        }
        TraceLog.get().exit("The number of PA-DATA entries copied: " + result.size(), 300);
        return result;
    }
    
    /**
     * Combines multiple PA-DATA entries into a single ASN.1 SEQUENCE.
     * 
     * @param entries List of PA-DATA entries as byte arrays.
     * @return Combined PA-DATA byte array wrapped in a SEQUENCE.
     */
    public byte[] combinePaDataEntries(List<byte[]> entries) {
        TraceLog.get().enter("Number of entries: " + entries.size(), 300);
        // Entries must already be complete PA-DATA SEQUENCE TLVs. An empty list yields 30 00.
        int totalEntriesLength = entries.stream().mapToInt(e -> e.length).sum();
        int totalLengthWithTags = Asn1.asn1GetElementLength(totalEntriesLength); // Calculate the full ASN.1 length
        BufferWriter writer = new BufferWriter(new byte[totalLengthWithTags], 0, true);
        Asn1.asn1PackTag(writer, 48, totalEntriesLength);
        for (byte[] entry : entries) {
            writer.writeBytes(entry);
        }
        TraceLog.get().exit(300);
        return Arrays.copyOf(writer.getDest(), writer.getOffset());
    }
    
    /**
     * Encodes an integer (usec, etype, type, etc.) in minimal form (strip leading zero bytes).
     *
     * @param value The integer value to encode.
     * @return The minimal byte array representation of the integer.
     */
    private byte[] encodeMinimalInteger(int value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(value);
        byte[] raw = bb.array();
        // Strip leading 0s unless needed to preserve sign bit
        int i;
        // The last byte is always kept, so 0 encodes as 00. For example, 999999 (00 0F 42 3F)
        // becomes 0F 42 3F, and 200 (00 00 00 C8) becomes 00 C8, which keeps the sign bit clear.
        for (i = 0; i < raw.length - 1; i++) {
            if (i < raw.length - 1 && (raw[i] == 0x00) && (raw[i + 1] & 0x80) == 0) {
                continue;
            }
            break;
        }
        return Arrays.copyOfRange(raw, i, raw.length);
    }

    /**
     * Parses an AS-REP, TGS-REP or AP-REP Kerberos response and extracts the client realm,
     * client name, ticket and encrypted part.
     *
     * @param reader          KRB-REP message reader.
     * @param expectedMsgType  AS-REP (11), TGS-REP (13) or AP-REP (15) expectation.
     * @return Parsed KRB-REP data as KrbRepData object.
     * @throws NqException in case of wrong REP type value in the message / errors in conducting the underlying ASN.1 parsing.
     */
    public KrbRepData parseKrbRep(BufferReader reader, int expectedMsgType) throws NqException {
        TraceLog.get().enter(
                "reader size in bytes: " + reader.getSrc().length + ", expectedMsgType: " + expectedMsgType, 300);
        // KRB-REP ::= AS-REP | TGS-REP
        int[] taglen = Asn1.asn1ParseTag(reader);
        // Sequence (KDC-REP)          
        if (taglen[0] != 48) {
            throw new NqException(Asn1.wrongTagErrorMsg(48, taglen[0]), -28); 
        }
        BufferReader seq = Asn1.getValueBuffer(reader, taglen[1]);
        // Sequence offset 0: pvno
        int[] appTag = Asn1.asn1ParseTag(seq);
        if ((appTag[0] & 0xFF) != 160) {
            throw new NqException(Asn1.wrongTagErrorMsg(160, taglen[0]), -28); 
        }           
        // pvno is skipped and its value is not checked.
        seq.skip(appTag[1]);            
        // Sequence offset 1: MSG type
        int[] seqTagLen = Asn1.asn1ParseTag(seq);
        if ((seqTagLen[0] & 0xFF) != 161) {
            throw new NqException(Asn1.wrongTagErrorMsg(161, seqTagLen[0]), -28); 
        }
        BufferReader msgTypeBuffer = Asn1.getValueBuffer(seq, seqTagLen[1]);
        // Parse msgType as integer because its 0x02 + length + value
        int[] msgTypeTagLen = Asn1.asn1ParseTag(msgTypeBuffer);
        if ((msgTypeTagLen[0] & 0xFF) != 2) {
            throw new NqException(Asn1.wrongTagErrorMsg(2, seqTagLen[0]), -28); 
        }
        int msgType = Asn1.readIntegerValue(msgTypeBuffer, msgTypeTagLen[1]);
        if (msgType != expectedMsgType) {
            throw new NqException("Response is not the expected response, expected: " 
                    + expectedMsgType + ", got: " + msgType, -28);
        }
        KrbRepData krbRepFields = new KrbRepData();
        // Sequence offset 2: padata (or enc-part for AP-REP)
        seqTagLen = Asn1.asn1ParseTag(seq);
        // In KDC-REP, [2] is optional padata and is skipped. In AP-REP, [2] is enc-part and is the
        // only field returned.
        if ((seqTagLen[0] & 0xFF) == 162) {
            if (expectedMsgType == 15) {
                int encryptStatOffset = seq.getOffset();
                seq.skip(seqTagLen[1]);
                krbRepFields.encPartBytes = Arrays.copyOfRange(
                        seq.getSrc(), 
                        encryptStatOffset, 
                        seq.getOffset());
                TraceLog.get().exit("Returned KrbRepData only with encPartBytes", 300);
                return krbRepFields;
            }
            seq.skip(seqTagLen[1]);
            seqTagLen = Asn1.asn1ParseTag(seq);
        }
        // Sequence offset 3: crealm
        if ((seqTagLen[0] & 0xFF) != 163) {
            throw new NqException(Asn1.wrongTagErrorMsg(163, seqTagLen[0]), -28); 
        }            
        int crealmStartOffset = seq.getOffset();
        seq.skip(seqTagLen[1]);           
        // crealm, cname, ticket and enc-part are stored as inner TLVs, without their context
        // header. createAuthenticator and createApReq re-wrap them as they are.
        krbRepFields.crealm = Arrays.copyOfRange(
                seq.getSrc(), 
                crealmStartOffset, 
                seq.getOffset());
        // Sequence offset 4: cname
        seqTagLen = Asn1.asn1ParseTag(seq);
        if ((seqTagLen[0] & 0xFF) != 164) {
            throw new NqException(Asn1.wrongTagErrorMsg(164, seqTagLen[0]), -28); 
        }
        int cnameStartOffset = seq.getOffset();
        seq.skip(seqTagLen[1]);           
        krbRepFields.cname = Arrays.copyOfRange(
                seq.getSrc(), 
                cnameStartOffset, 
                seq.getOffset());
        // Sequence offset 5: ticket
        seqTagLen = Asn1.asn1ParseTag(seq);
        if ((seqTagLen[0] & 0xFF) != 165) {
            throw new NqException(Asn1.wrongTagErrorMsg(165, seqTagLen[0]), -28); 
        }
        int ticketStartOffset = seq.getOffset();
        seq.skip(seqTagLen[1]);           
        krbRepFields.ticketBytes = Arrays.copyOfRange(
                seq.getSrc(), 
                ticketStartOffset, 
                seq.getOffset());
        // sequence offset 6: enc-part
        seqTagLen = Asn1.asn1ParseTag(seq);
        if ((seqTagLen[0] & 0xFF) != 166) {
            throw new NqException(Asn1.wrongTagErrorMsg(166, seqTagLen[0]), -28); 
        }
        int encPartStartOffset = seq.getOffset();
        seq.skip(seqTagLen[1]);           
        krbRepFields.encPartBytes = Arrays.copyOfRange(
                seq.getSrc(), 
                encPartStartOffset, 
                seq.getOffset());
        TraceLog.get().exit(krbRepFields, 300);
        return krbRepFields;
    }

    /**
     * Parses an encrypted Kerberos EncKrbDataPart to extract the encryption type and encrypted data.
     *
     * @param reader Encrypted part reader.
     * @return Parsed EncKrbDataPart object.
     * @throws NqException in case of errors in conducting the underlying ASN.1 parsing.
     */
    public KrbRepData.EncKrbDataPart parseEncKrbpPart(BufferReader reader) throws NqException {
        TraceLog.get().enter("reader size in bytes: " + reader.getSrc().length, 300);
        // Sequence
        int[] seqTagLen = Asn1.asn1ParseTag(reader);
        if (seqTagLen[0] != 48) {
            throw new NqException(Asn1.wrongTagErrorMsg(48, seqTagLen[0]), -28); 
        }           
        BufferReader seq = Asn1.getValueBuffer(reader, seqTagLen[1]);
        KrbRepData.EncKrbDataPart eAsRep = new KrbRepData.EncKrbDataPart();
        // [0] etype
        int[] etype = Asn1.asn1ParseTag(seq);
        if ((etype[0] & 0xFF) != 160) {
            throw new NqException(Asn1.wrongTagErrorMsg(160, etype[0]), -28); 
        }
        BufferReader etypeBuffer = Asn1.getValueBuffer(seq, etype[1]);
        // Parse etype as integer because its 0x02 + length + value
        int[] etypeTagLen = Asn1.asn1ParseTag(etypeBuffer);
        if ((etypeTagLen[0] & 0xFF) != 2) {
            throw new NqException(Asn1.wrongTagErrorMsg(2, seqTagLen[0]), -28); 
        }
        eAsRep.etype = Asn1.readIntegerValue(etypeBuffer, etypeTagLen[1]);           
        // Sequence offset 1
        int[] cipherTagLen = Asn1.asn1ParseTag(seq);
        // Skip over kvno if present (optional)
        if ((cipherTagLen[0] & 0xFF) == 161) {
            seq.skip(cipherTagLen[1]);
            cipherTagLen = Asn1.asn1ParseTag(seq);
        }
        // Now we expect the cipher octet string
        if ((cipherTagLen[0] & 0xFF) != 162) {
            throw new NqException(Asn1.wrongTagErrorMsg(162, cipherTagLen[0]), -28); 
        }
        BufferReader cipherBuffer = Asn1.getValueBuffer(seq, cipherTagLen[1]);
        // Parse cipher as 0x04 + length + value
        int[] octetStringTagLen = Asn1.asn1ParseTag(cipherBuffer);
        if ((octetStringTagLen[0] & 0xFF) != 4) {
            throw new NqException(Asn1.wrongTagErrorMsg(4, octetStringTagLen[0]), -28); 
        }
        // cipherData is the ciphertext including its HMAC, in the form AesCtsHmac.decrypt takes.
        eAsRep.cipherData = new byte[octetStringTagLen[1]];
        System.arraycopy(
                cipherBuffer.getSrc(), 
                cipherBuffer.getOffset(), 
                eAsRep.cipherData, 
                0, 
                octetStringTagLen[1]);
        TraceLog.get().exit(eAsRep, 300);
        return eAsRep;            
    }

    /**
     * Parses a decrypted Kerberos AS-REP or TGS-REP EncKrbDataPart to extract the sessionKey alongside with the keyType and KerberosTicket.
     *
     * @param tgsOrApData            Pre-requisite TgsOrApData to be filled.
     * @param reader            Decrypted part reader.
     * @param fromTgsRep        Are we extracting keyType and sessionKey from TGS-REP or AS-REP.
     * @return The parsed KerberosTicket.
     * @throws NqException in case of errors in conducting the underlying ASN.1 parsing.
     */
    public KerberosTicket getEncryptionKeyInfoAndKerberosTicket(TgsOrApData tgsOrApData, 
                                                                BufferReader reader, 
                                                                boolean fromTgsRep) 
            throws NqException {
        TraceLog.get().enter(
                "reader size in bytes: " + reader.getSrc().length 
                + ", fromTgsRep: " + fromTgsRep, 300);
        // EncASRepPart ::= [APPLICATION 25] EncKDCRepPart
        // EncTGSRepPart ::= [APPLICATION 26] EncKDCRepPart
        int[] taglen = Asn1.asn1ParseTag(reader);
        // 121 (0x79) is EncASRepPart, APPLICATION 25. 122 (0x7A) is EncTGSRepPart, APPLICATION 26.
        int appTag = fromTgsRep ? 122 : 121;
        // KDCs such as MIT send EncTGSRepPart in AS-REPs too, which RFC 4120 (5.4.2) lets the
        // client accept.
        if ((taglen[0] & 0xFF) != appTag && (taglen[0] & 0xFF) != 122) {
            throw new NqException(Asn1.wrongTagErrorMsg(appTag, taglen[0]), -28); 
        }            
        BufferReader appBuffer = Asn1.getValueBuffer(reader, taglen[1]);
        taglen = Asn1.asn1ParseTag(appBuffer);
        // Sequence
        if (taglen[0] != 48) {
            throw new NqException(Asn1.wrongTagErrorMsg(48, taglen[0]), -28); 
        }           
        BufferReader seq = Asn1.getValueBuffer(appBuffer, taglen[1]);
        //Sequence element 0
        taglen = Asn1.asn1ParseTag(seq);
        if ((taglen[0] & 0xFF) != 160) {
            throw new NqException(Asn1.wrongTagErrorMsg(160, taglen[0]), -28); 
        }
        BufferReader encKeyBuf = Asn1.getValueBuffer(seq, taglen[1]);
        // [0] EncryptionKey SEQUENCE
        taglen = Asn1.asn1ParseTag(encKeyBuf);
        if (taglen[0] != 48) {
            // This mismatch uses code -23, where the other parse failures use -28.
            throw new NqException(Asn1.wrongTagErrorMsg(48, taglen[0]), -23); 
        }
        BufferReader keySeq = Asn1.getValueBuffer(encKeyBuf, taglen[1]);
        // [0] KeyType
        taglen = Asn1.asn1ParseTag(keySeq);
        if ((taglen[0] & 0xFF) != 160) {
            throw new NqException(Asn1.wrongTagErrorMsg(160, taglen[0]), -28); 
        }
        BufferReader keyTypeBuf = Asn1.getValueBuffer(keySeq, taglen[1]);
        // Parse keyTypeBuf as integer ([type] + length + value)
        int[] keyTypeTagLen = Asn1.asn1ParseTag(keyTypeBuf);
        if ((keyTypeTagLen[0] & 0xFF) != 2) {
            throw new NqException(Asn1.wrongTagErrorMsg(2, keyTypeTagLen[0]), -28); 
        }
        tgsOrApData.keyType = Asn1.readIntegerValue(keyTypeBuf, keyTypeTagLen[1]);
        // [1] keyvalue
        taglen = Asn1.asn1ParseTag(keySeq);
        if ((taglen[0] & 0xFF) != 161) {
            throw new NqException(Asn1.wrongTagErrorMsg(161, taglen[0]), -28); 
        }
        BufferReader keyValueOctet = Asn1.getValueBuffer(keySeq, taglen[1]);
        taglen = Asn1.asn1ParseTag(keyValueOctet);
        if ((taglen[0] & 0xFF) != 4) {
            throw new NqException(Asn1.wrongTagErrorMsg(4, taglen[0]), -28); 
        }
        byte[] sessionKey = new byte[taglen[1]];
        System.arraycopy(
                keyValueOctet.getSrc(), 
                keyValueOctet.getOffset(), 
                sessionKey, 
                0, 
                taglen[1]);
        // This overwrites any earlier key in tgsOrApData. parseKrbTicket below expects the reader
        // positioned just after [0] key.
        tgsOrApData.sessionKey = sessionKey;
        KerberosTicket ticket = parseKrbTicket(seq, tgsOrApData);
        TraceLog.get().exit(
                "client: " + ticket.getClient() + ", server: " + ticket.getServer(), 300);
        return ticket;
    }

    /**
     * Converts the decrypted EncKDCRepPart data (after the key field) to KerberosTicket.
     *
     * @param decryptedSeqBuffer reader positioned after the [0] key field of the decrypted sequence.
     * @param tgsOrApData            with data required and that's displayed in the parsed KerberosTicket.
     * @return KerberosTicket
     * @throws NqException in case of parsing errors.
     */
    public KerberosTicket parseKrbTicket(BufferReader decryptedSeqBuffer, TgsOrApData tgsOrApData) 
            throws NqException {
        TraceLog.get().enter(
                "decryptedDataBuffer size in bytes: " + decryptedSeqBuffer.getSrc().length, 300);         
        // The stored cname (PrincipalName) and crealm (Realm) are DER; the client principal is
        // built from their values.
        BufferReader crealmReader = new BufferReader(tgsOrApData.asRepOrTgsRep.crealm, 0, true);
        int[] crealmTagLen = Asn1.asn1ParseTag(crealmReader);
        String crealm = new String(tgsOrApData.asRepOrTgsRep.crealm, crealmReader.getOffset(), crealmTagLen[1],
                StandardCharsets.UTF_8);
        String cname = readSname(new BufferReader(tgsOrApData.asRepOrTgsRep.cname, 0, true), crealm).getName();
        KerberosPrincipal cnamePrinicpal = new KerberosPrincipal(
                cname.substring(0, cname.lastIndexOf('@')) + "@" + crealm, KerberosPrincipal.KRB_NT_PRINCIPAL);
        // [1] last-req
        int currentContextNum = 161;
        // Fields must arrive in tag order. An optional field is detected by peeking at the next
        // tag, and when it is absent that tag is carried into the next check.
        int[] taglen = Asn1.asn1ParseTag(decryptedSeqBuffer);            
        if ((taglen[0] & 0xFF) != currentContextNum) {
            throw new NqException(Asn1.wrongTagErrorMsg(currentContextNum, taglen[0]), -28); 
        }
        decryptedSeqBuffer.skip(taglen[1]);
        // [2] nonce
        currentContextNum++;
        taglen = Asn1.asn1ParseTag(decryptedSeqBuffer); 
        if ((taglen[0] & 0xFF) != currentContextNum) {
            throw new NqException(Asn1.wrongTagErrorMsg(currentContextNum, taglen[0]), -28);
        }
        decryptedSeqBuffer.skip(taglen[1]);
        // [3] key-expiration - optional
        currentContextNum++;
        taglen = Asn1.asn1ParseTag(decryptedSeqBuffer); 
        int contextTag = (taglen[0] & 0xFF);
        if (contextTag == currentContextNum) {
            decryptedSeqBuffer.skip(taglen[1]);
            taglen = Asn1.asn1ParseTag(decryptedSeqBuffer);
        }
        // [4] flags
        currentContextNum++;
        if ((taglen[0] & 0xFF) != currentContextNum) { 
            throw new NqException(Asn1.wrongTagErrorMsg(currentContextNum, taglen[0]), -28);
        }
        BufferReader flagsBuffer = Asn1.getValueBuffer(decryptedSeqBuffer, taglen[1]);
        // flags is read with its own scoped reader. decryptedSeqBuffer has already moved past it.
        boolean[] flags = KrbTicketFlags.getTicketFlags(flagsBuffer);
        // [5] authtime
        currentContextNum++;
        taglen = Asn1.asn1ParseTag(decryptedSeqBuffer);
        if ((taglen[0] & 0xFF) != currentContextNum) {
            throw new NqException(Asn1.wrongTagErrorMsg(currentContextNum, taglen[0]), -28);
        }                
        BufferReader authTimeBuffer = Asn1.getValueBuffer(decryptedSeqBuffer, taglen[1]);
        Date authTime = kerberosTimeToDate(authTimeBuffer);
        // [6] starttime - optional
        currentContextNum++;
        Date startTime = null;
        taglen = Asn1.asn1ParseTag(decryptedSeqBuffer);
        if ((taglen[0] & 0xFF) == currentContextNum) {
            BufferReader startTimeBuffer = Asn1.getValueBuffer(decryptedSeqBuffer, taglen[1]);
            startTime = kerberosTimeToDate(startTimeBuffer);
            taglen = Asn1.asn1ParseTag(decryptedSeqBuffer);
        }
        // [7] endtime 
        currentContextNum++;
        if ((taglen[0] & 0xFF) != currentContextNum) {
            throw new NqException(Asn1.wrongTagErrorMsg(currentContextNum, taglen[0]), -28);
        }             
        BufferReader endTimeBuffer = Asn1.getValueBuffer(decryptedSeqBuffer, taglen[1]);
        Date endTime = kerberosTimeToDate(endTimeBuffer);
        // [8] renew-till - optional
        currentContextNum++;
        Date renewTill = null;
        taglen = Asn1.asn1ParseTag(decryptedSeqBuffer);
        if ((taglen[0] & 0xFF) == currentContextNum) {
            BufferReader renewTillBuffer = Asn1.getValueBuffer(decryptedSeqBuffer, taglen[1]);
            renewTill = kerberosTimeToDate(renewTillBuffer);
            taglen = Asn1.asn1ParseTag(decryptedSeqBuffer); // Get next tag
        }
        // [9] srealm
        currentContextNum++;
        if ((taglen[0] & 0xFF) != currentContextNum) {
            throw new NqException(Asn1.wrongTagErrorMsg(currentContextNum, taglen[0]), -28);
        }
        BufferReader srealmBuffer = Asn1.getValueBuffer(decryptedSeqBuffer, taglen[1]);
        int[] srealmTagLen = Asn1.asn1ParseTag(srealmBuffer);
        String srealm = new String(srealmBuffer.getSrc(), srealmBuffer.getOffset(), srealmTagLen[1],
                StandardCharsets.UTF_8);
        // [10] sname
        currentContextNum++;
        taglen = Asn1.asn1ParseTag(decryptedSeqBuffer); 
        if ((taglen[0] & 0xFF) != currentContextNum) {
            throw new NqException(Asn1.wrongTagErrorMsg(currentContextNum, taglen[0]), -28);
        }                
        BufferReader snameBuffer = Asn1.getValueBuffer(decryptedSeqBuffer, taglen[1]);
        KerberosPrincipal sname = readSname(snameBuffer, srealm);
        // [11] client addresses - optional
        InetAddress[] clientAddresses = null;
        // caddr [11] is read only if bytes remain. Any later optional field is ignored.
        if (decryptedSeqBuffer.getRemaining() > 0) {
            currentContextNum++;
            taglen = Asn1.asn1ParseTag(decryptedSeqBuffer);
            if ((taglen[0] & 0xFF) == currentContextNum) {
                BufferReader caddr = Asn1.getValueBuffer(decryptedSeqBuffer, taglen[1]);
                clientAddresses = parseKrbHostAddresses(caddr);
            }
        }
        TraceLog.get().exit(300);
        return new KerberosTicket(
                tgsOrApData.asRepOrTgsRep.ticketBytes,
                cnamePrinicpal,
                sname,
                tgsOrApData.sessionKey,
                tgsOrApData.keyType,
                flags,
                authTime,
                startTime,
                endTime,
                renewTill,
                clientAddresses);
    }

    /**
     * Reads the sname field and returns KerberosPrincipal.
     * sname = SEQUENCE { [0] name-type, [1] name-string (SEQUENCE OF KerberosString) }
     * The name parts are joined with '/'.
     * 
     * @param snameBuffer BufferReader to read the sname field;
     * @param realm the principal's realm.
     * @return sname string as KerberosPrincipal.
     * @throws NqException in case of parsing errors.
     */
    private KerberosPrincipal readSname(BufferReader snameBuffer, String realm) throws NqException {            
        TraceLog.get().enter("snameBuffer size: " + snameBuffer.getSrc().length, 2000);
        // KerberosPrincipal
        int[] taglen = Asn1.asn1ParseTag(snameBuffer);
        if ((taglen[0] & 0xFF) != 48) {
            throw new NqException(Asn1.wrongTagErrorMsg(48, taglen[0]), -28);
        }
        BufferReader snameSeq = Asn1.getValueBuffer(snameBuffer, taglen[1]);
        // [0] name-type
        taglen = Asn1.asn1ParseTag(snameSeq);
        if ((taglen[0] & 0xFF) != 0xa0 /* Name-Type Tag */) {
            throw new NqException(Asn1.wrongTagErrorMsg(160, taglen[0]), -28);
        }
        BufferReader nameTypeBytes = Asn1.getValueBuffer(snameSeq, taglen[1]);
        // Parse the name-type integer
        taglen = Asn1.asn1ParseTag(nameTypeBytes);
        if ((taglen[0] & 0xFF) != 2) {
            throw new NqException(Asn1.wrongTagErrorMsg(2, taglen[0]), -28);
        }
        int nameType = Asn1.readIntegerValue(nameTypeBytes, taglen[1]);
        // [1] name-string
        taglen = Asn1.asn1ParseTag(snameSeq);
        if ((taglen[0] & 0xFF) != 161) {
            throw new NqException(Asn1.wrongTagErrorMsg(161, taglen[0]), -28);
        }            
        BufferReader nameStringBuffer = Asn1.getValueBuffer(snameSeq, taglen[1]);
        taglen = Asn1.asn1ParseTag(nameStringBuffer);
        if ((taglen[0] & 0xFF) != 48) {
            throw new NqException(Asn1.wrongTagErrorMsg(48, taglen[0]), -28);
        }            
        BufferReader nameStringSeq = Asn1.getValueBuffer(nameStringBuffer, taglen[1]);                 
        // Read all KerberosStrings 
        StringBuilder sb = new StringBuilder();
        boolean isFirstLoop = true;
        while (nameStringSeq.getRemaining() > 0) {
            if (!isFirstLoop) {
                sb.append('/');
            }
            taglen = Asn1.asn1ParseTag(nameStringSeq);
            if ((taglen[0] & 0xFF) != 27) {
                throw new NqException(Asn1.wrongTagErrorMsg(27, taglen[0]), 
                        -28);                    
            }
            int namePartStartOffset = nameStringSeq.getOffset();
            nameStringSeq.skip(taglen[1]);
            String namePart = 
                    new String(Arrays.copyOfRange(
                            nameStringSeq.getSrc(), 
                            namePartStartOffset, 
                            nameStringSeq.getOffset()));
            sb.append(namePart);
            if (isFirstLoop) {
                isFirstLoop = false;
            }
        }            
        // Parts are joined with '/', for example cifs and host give cifs/host. new String uses the
        // platform charset.
        TraceLog.get().exit("name: " + sb + "nameType: " + nameType, 2000);
        return new KerberosPrincipal(sb + "@" + realm, nameType);
    }

    /**
     * Converts a Kerberos time string to a Java Date object.
     *
     * @param timeBuffer BufferReader with the Kerberos time string to parse (in the "yyyyMMddHHmmss'Z'" format).
     * @return Parsed Date object.
     * @throws NqException in case of parsing errors.
     */
    private Date kerberosTimeToDate(BufferReader timeBuffer) throws NqException  {
        TraceLog.get().enter(2000);
        int[] taglen = Asn1.asn1ParseTag(timeBuffer);
        if ((taglen[0] & 0xFF) != 24) {
            throw new NqException(Asn1.wrongTagErrorMsg(24, taglen[0]), -28);
        }
        int timeStartOffset = timeBuffer.getOffset();
        timeBuffer.skip(taglen[1]);           
        byte[] timeBytes = Arrays.copyOfRange(
                timeBuffer.getSrc(), 
                timeStartOffset, 
                timeBuffer.getOffset());
        DateTimeFormatter fmt = 
                DateTimeFormatter
                        .ofPattern("yyyyMMddHHmmss'Z'")
                        .withZone(ZoneOffset.UTC);
        // A time with fractional seconds or another layout makes parse throw
        // DateTimeParseException, which is not an NqException.
        Instant instant = Instant.from(fmt.parse(new String(timeBytes)));
        TraceLog.get().exit(2000);
        return Date.from(instant);
    }

    /**
     * Parses a sequence of Kerberos host addresses and returns the distinct InetAddress(es).
     * HostAddress ::= SEQUENCE {
     * addr-type[0] Int32
     * address  [1] OCTET STRING
     * }
     *
     * @param caddrBuffer Kerberos host addresses sequence.
     * @return An array of distinct InetAddress objects. Could be empty.
     * @throws NqException in case of parsing errors.
     */
    private InetAddress[] parseKrbHostAddresses(BufferReader caddrBuffer) throws NqException {
        TraceLog.get().enter(2000);
        // Address sequence
        int[] taglen = Asn1.asn1ParseTag(caddrBuffer);
        if ((taglen[0] & 0xFF) != 48) {
            throw new NqException(
                    Asn1.wrongTagErrorMsg(48, taglen[0]), 
                    -28); 
        }
        BufferReader caddrSeq = Asn1.getValueBuffer(caddrBuffer, taglen[1]);
        // The LinkedHashSet drops duplicate addresses and keeps their first-seen order.
        LinkedHashSet<InetAddress> addressesSet = new LinkedHashSet<>();
        while (caddrSeq.getRemaining() > 0) {
            // HostAddress: SEQUENCE
            taglen = Asn1.asn1ParseTag(caddrSeq);
            if ((taglen[0] & 0xFF) != 48) {
                throw new NqException(
                        Asn1.wrongTagErrorMsg(48, taglen[0]), 
                        -28); 
            }
            BufferReader currAdressBuffer = Asn1.getValueBuffer(caddrSeq, taglen[1]);                
            // [0] addr-type
            taglen = Asn1.asn1ParseTag(currAdressBuffer);
            if ((taglen[0] & 0xFF) != 160) {
                throw new NqException(
                        Asn1.wrongTagErrorMsg(160, taglen[0]), 
                        -28); 
            }
            BufferReader addrTypeBuffer = Asn1.getValueBuffer(currAdressBuffer, taglen[1]);
            taglen = Asn1.asn1ParseTag(addrTypeBuffer);
            if ((taglen[0] & 0xFF) != 2) {
                throw new NqException(
                        Asn1.wrongTagErrorMsg(2, taglen[0]), 
                        -28); 
            }
            // addr-type: 2 for IPv4 or 24 for IPv6
            int addrType = Asn1.readIntegerValue(addrTypeBuffer, taglen[1]);
            taglen = Asn1.asn1ParseTag(currAdressBuffer);
            // 2 is IPv4 and 24 is IPv6. Other address types are skipped.
            if ((addrType != 2 && addrType != 24)) {
                // Skip non-IPv4 or IPv6 addresses
                currAdressBuffer.skip(taglen[1]);
            } else {
                if ((taglen[0] & 0xFF) != 4) {
                    throw new NqException(
                            Asn1.wrongTagErrorMsg(4, taglen[0]),
                            -28); 
                }
                // ip-bytes
                BufferReader currAddressOctet = 
                        Asn1.getValueBuffer(currAdressBuffer, taglen[1]);
                taglen = Asn1.asn1ParseTag(currAddressOctet);
                int addrStartOffSet = currAddressOctet.getOffset();
                currAddressOctet.skip(taglen[1]);
                byte[] addressBytes =  
                        Arrays.copyOfRange(
                                currAddressOctet.getSrc(),
                                addrStartOffSet,
                                currAddressOctet.getOffset());
                try {
                    // getByAddress throws only for an invalid length, such as 5 bytes. Those
                    // addresses are traced and skipped.
                    addressesSet.add(InetAddress.getByAddress(addressBytes));
                } catch (UnknownHostException e) {
                    TraceLog.get().message("UnknownHostException was thrown", e, 2000);
                }
            }
        }
        TraceLog.get().exit(2000);
        return addressesSet.toArray(new InetAddress[0]);
    }

    /**
     * Creates an encrypted Authenticator.
     *
     * @param tgsOrApData      for populating the Authenticator (realm, cname, etc.) and getting the lower-level details.
     * @param checksum    If checksum is non-null an Authenticator checksum [3] is added.
     * @param forTgsReq   If true key usage 7 (TGS-REQ PA-TGS-REQ authenticator) is used, otherwise 11 (AP-REQ authenticator).
     * @return Encrypted Authenticator byte array.
     * @throws GeneralSecurityException in Encryption/decryption error.
     */
    public byte[] createAuthenticator(TgsOrApData tgsOrApData, byte[] checksum, boolean forTgsReq) 
            throws GeneralSecurityException {
        TraceLog.get().enter("forTgsReq: ", forTgsReq, 300);
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String timeNow = now.format(DateTimeFormatter.ofPattern(KRB_TIME_FORMAT));
        byte[] timeBytes = timeNow.getBytes(StandardCharsets.UTF_8);
        // ctime and cusec are saved exactly as sent. authenticateHostByClient compares them byte
        // for byte with the AP-REP.
        tgsOrApData.authenticatorCtime = timeBytes;
        int microseconds = now.getNano() / 1000;
        byte[] usecBytes = encodeMinimalInteger(microseconds);
        tgsOrApData.authenticatorCusec = usecBytes;
        int authenticatorInnerLen;
        boolean includeCheckSum = null != checksum;
        // Build authenticator
        if (includeCheckSum) {
            authenticatorInnerLen = 
                    calculateAuthenticatorSize(
                            tgsOrApData, 
                            timeBytes.length, 
                            usecBytes.length, 
                            checksum.length);
        } else {
            authenticatorInnerLen = 
                    calculateAuthenticatorSize(
                            tgsOrApData, 
                            timeBytes.length, 
                            usecBytes.length, 
                            0);
        }
        int seqLen = Asn1.asn1GetElementLength(authenticatorInnerLen);
        BufferWriter inner = new BufferWriter(new byte[seqLen], 0, true);
        // [0] Authenticator-vno = 5
        Asn1.asn1PackTag(inner, 160, 3);
        Asn1.asn1PackTag(inner, 2, 1);
        inner.writeByte((byte) 5);
        // [1] crealm [2] cname
        Asn1.asn1PackTag(inner, 161, tgsOrApData.asRepOrTgsRep.crealm.length);
        inner.writeBytes(tgsOrApData.asRepOrTgsRep.crealm);
        Asn1.asn1PackTag(inner, 162,  tgsOrApData.asRepOrTgsRep.cname.length);
        inner.writeBytes(tgsOrApData.asRepOrTgsRep.cname);
        // [3] cksum - optional
        if (includeCheckSum) {
            Asn1.asn1PackTag(inner, 163,  checksum.length);
            inner.writeBytes(checksum);
        }
        // [4] cusec
        Asn1.asn1PackTag(inner, 164, Asn1.asn1GetElementLength(usecBytes.length));
        Asn1.asn1PackTag(inner, 2, usecBytes.length);
        inner.writeBytes(usecBytes);
        // [5] ctime
        Asn1.asn1PackTag(inner, 165, timeBytes.length + 2);
        Asn1.asn1PackTag(inner, 0x18 /* GeneralizedTime */,  timeBytes.length);
        inner.writeBytes(timeBytes);
        // Wrap in SEQUENCE
        byte[] innerBytes = Arrays.copyOf(inner.getDest(), inner.getOffset());
        BufferWriter seq = new BufferWriter(new byte[Asn1.asn1GetElementLength(innerBytes.length)], 0, true);
        Asn1.asn1PackTag(seq, 48,  innerBytes.length);
        seq.writeBytes(innerBytes);
        byte[] seqBytes = Arrays.copyOf(seq.getDest(), seq.getOffset());
        // Wrap in application [2] seqBytes
        BufferWriter app2 = 
                new BufferWriter(new byte[Asn1.asn1GetElementLength(seqBytes.length)], 0, true);
        // 98 (0x62) is APPLICATION 2, Authenticator.
        Asn1.asn1PackTag(app2, 98, seqBytes.length);
        app2.writeBytes(seqBytes);
        byte[] authenticatorBytes = Arrays.copyOf(app2.getDest(), app2.getOffset());
        // Only the AES etypes 17 and 18 are implemented. A session key of another etype (such as
        // RC4, 23) is refused rather than used as an AES key under its own etype's label.
        if (tgsOrApData.keyType != 17 && tgsOrApData.keyType != 18) {
            throw new GeneralSecurityException("Unsupported etype: " + tgsOrApData.keyType);
        }
        // Encrypt using session key        
        byte[] encAuthenticator =  
                AesCtsHmac.encryptCTS(
                        tgsOrApData.sessionKey,
                        forTgsReq ? 7 : 11, 
                        authenticatorBytes, 
                        0, 
                        authenticatorBytes.length, 
                        true, // Always need to generate HMAC 
                        tgsOrApData.keyType == 18 ? 256 : 128);
        // Build EncryptedData sequence
        // [0] etype
        BufferWriter edInner = new BufferWriter(new byte[5 + encAuthenticator.length + 10], 0, true); // 5 for [0], 10 for [2]
        Asn1.asn1PackTag(edInner, 160, 3);
        Asn1.asn1PackTag(edInner, 2, 1);
        
        // keyType is written as a single byte.
        edInner.writeByte((byte) tgsOrApData.keyType);

        // [2] cipher
        int octetLen = Asn1.asn1GetElementLength(encAuthenticator.length);
        Asn1.asn1PackTag(edInner, 162, octetLen);
        Asn1.asn1PackTag(edInner, 4, encAuthenticator.length);
        edInner.writeBytes(encAuthenticator);
        byte[] edInnerBytes = Arrays.copyOf(edInner.getDest(), edInner.getOffset());
        // Wrap in SEQUENCE
        BufferWriter edSeq = new BufferWriter(new byte[Asn1.asn1GetElementLength(edInnerBytes.length)], 0, true);
        Asn1.asn1PackTag(edSeq, 48, edInnerBytes.length);
        edSeq.writeBytes(edInnerBytes);
        TraceLog.get().exit(300);
        return Arrays.copyOf(edSeq.getDest(), edSeq.getOffset());
    }

    /**
     * Calculates the total size needed for building the Authenticator.
     *
     * @param tgsOrApData       The TgsOrApData object containing information about the realm and CNAME.
     * @param timeStampLen The length of the timestamp field (ctime).
     * @param microSecondsLen    The length of the usec field.      
     * @param checkSumLen  The length of the checksum field (cksum). = 0 if absent.
     * @return The size required for building the Authenticator.
     */
    private int calculateAuthenticatorSize(TgsOrApData tgsOrApData, 
                                           int timeStampLen, 
                                           int microSecondsLen, 
                                           int checkSumLen) {
        // Estimates the size of the Authenticator content from the same fields createAuthenticator
        // writes.
        Asn1LengthEstimator est = new Asn1LengthEstimator();       
        // [0] (Authenticator-vno = 5)
        est.addBytes(5);
        // [1] crealm
        est.beginContext(Asn1.asn1GetElementLength(tgsOrApData.asRepOrTgsRep.crealm.length));
        est.addElement(tgsOrApData.asRepOrTgsRep.crealm.length);
        // [2] cname
        est.beginContext(tgsOrApData.asRepOrTgsRep.cname.length);
        est.addBytes(tgsOrApData.asRepOrTgsRep.cname.length);
        // [3] cksum
        est.beginContext(checkSumLen);
        est.addBytes(checkSumLen);
        // [4] cusec
        est.beginContext(Asn1.asn1GetElementLength(microSecondsLen));
        est.addElement(microSecondsLen);
        // [5] ctime
        est.beginContext(Asn1.asn1GetElementLength(timeStampLen));
        est.addElement(timeStampLen);
        return est.getLength();
    }   
    
    /**
     * Creates a Kerberos AP-REQ message.
     * <br>ASN.1 Structure per RFC 4120, section 5.5.1:
     * <br>AP-REQ ::= [APPLICATION 14] SEQUENCE {
     * <br>pvno[0] INTEGER (5),
     * <br>msg-type[1] INTEGER(14),
     * <br>ap-options[2] APOptions, -- MUTUAL-REQUIRED option
     * <br>ticket[3] Ticket,
     * <br>authenticator[4] EncryptedData
     * }
     *
     * @param ticketBytes The ticket for populating the AP-REQ.
     * @param encryptedAuthenticator EncryptedAuthenticator byte array for populating the AP-REQ.
     * @param mutualRequired whether the ap-options ask for mutual authentication.
     * @return Encoded AP-REQ as byte[]
     */
    private byte[] createApReq(byte[] ticketBytes, byte[] encryptedAuthenticator, boolean mutualRequired) {
        TraceLog.get().enter(300);
        BufferWriter pvno = new BufferWriter(new byte[5], 0, true);
        Asn1.asn1PackTag(pvno, 160, 3); // [0] context tag (3 bytes total)
        Asn1.asn1PackTag(pvno, 2, 1); // INTEGER tag and length (1)
        pvno.writeByte((byte) 0x05); // Value = 5
        // [1] msg-type = AP-REQ (14 = 0x0E)
        BufferWriter msgType = new BufferWriter(new byte[5], 0, true);
        Asn1.asn1PackTag(msgType, 161, 3); // [1] context tag
        Asn1.asn1PackTag(msgType, 2, 1); // INTEGER tag and length
        msgType.writeByte((byte) 0x0E); // AP-REQ = 14
        // [2] ap-options = mutual-required (0x20)
        BufferWriter apOpts = new BufferWriter(new byte[9], 0, true);
        Asn1.asn1PackTag(apOpts, 162, 7); // [2] context tag
        apOpts.writeByte((byte) 0x03); // BIT STRING tag
        apOpts.writeByte((byte) 0x05); // length: 5 bytes total
        apOpts.writeByte((byte) 0x00); // unused bits = 0
        // First option byte: 0x20 = bit 2 set → mutual-required
        if (!mutualRequired) {
            apOpts.writeByte((byte) 0x00); // Mutual auth not required
        } else {
            apOpts.writeByte((byte) 0x20); // Mutual auth required
        }
        apOpts.writeByte((byte) 0x00);
        apOpts.writeByte((byte) 0x00);
        apOpts.writeByte((byte) 0x00);
        // [3] ticket
        BufferWriter ticketField = 
                new BufferWriter(new byte[Asn1.asn1GetElementLength(ticketBytes.length)], 0, true);
        Asn1.asn1PackTag(ticketField, 163, ticketBytes.length);
        ticketField.writeBytes(ticketBytes);
        // [4] authenticator
        BufferWriter authField = 
                new BufferWriter(new byte[Asn1.asn1GetElementLength(encryptedAuthenticator.length)], 0, true);
        Asn1.asn1PackTag(authField, 164, encryptedAuthenticator.length);
        authField.writeBytes(encryptedAuthenticator);
        // Build inner SEQUENCE (tag 0x30)
        int totalLen = pvno.getOffset() 
                + msgType.getOffset() 
                + apOpts.getOffset() 
                + ticketField.getOffset() 
                + authField.getOffset();
        BufferWriter seq = new BufferWriter(new byte[Asn1.asn1GetElementLength(totalLen)], 0, true);
        Asn1.asn1PackTag(seq, 48, totalLen);
        seq.writeBytes(pvno.getDest(), pvno.getOffset());
        seq.writeBytes(msgType.getDest(), msgType.getOffset());
        seq.writeBytes(apOpts.getDest(), apOpts.getOffset());
        seq.writeBytes(ticketField.getDest(), ticketField.getOffset());
        seq.writeBytes(authField.getDest(), authField.getOffset());
        byte[] seqBytes = Arrays.copyOf(seq.getDest(), seq.getOffset());
        // Wrap in [APPLICATION 14] AP-REQ
        BufferWriter app14 = new BufferWriter(new byte[Asn1.asn1GetElementLength(seqBytes.length)], 0, true);
        // 110 (0x6E) is APPLICATION 14, AP-REQ.
        Asn1.asn1PackTag(app14, 110, seqBytes.length); // Tag = 6E for app 14
        app14.writeBytes(seqBytes);
        TraceLog.get().exit(300);
        return Arrays.copyOf(app14.getDest(), app14.getOffset());
    }

    /**
     * Builds a Kerberos Principal sequence for the KDC-REQ sname field.
     * This method constructs the ASN.1 DER-encoded representation of a Kerberos principal
     * with the specified service type and name string.
     *
     * @param serviceName The service name (e.g., "krbtgt") - the first name component.
     * @param targetName The target name (e.g., "dc.example").
     * @return byte array containing the DER-encoded KerberosPrincipal sequence.
     */
    private byte[] buildServiceName(String serviceName, String targetName) {
        TraceLog.get().enter("serviceName: " + serviceName + ", targetName: " + targetName, 2000);
        // Name parts (krbtgt/REALM or cifs/hostname)
        byte[] serviceBytes = serviceName.getBytes(StandardCharsets.UTF_8);
        byte[] targetBytes = targetName.getBytes(StandardCharsets.UTF_8);
        int namePartsLen = Asn1.asn1GetElementLength(serviceBytes.length) + Asn1.asn1GetElementLength(targetBytes.length);
        BufferWriter nameParts = new BufferWriter(new byte[namePartsLen], 0, true);
        Asn1.asn1PackTag(nameParts, 27, serviceBytes.length);
        nameParts.writeBytes(serviceBytes);
        Asn1.asn1PackTag(nameParts, 27, targetBytes.length);
        nameParts.writeBytes(targetBytes);
        byte[] namePartsRaw = Arrays.copyOf(nameParts.getDest(), nameParts.getOffset());        
        // Wrap name parts in SEQUENCE
        BufferWriter nameSeq = new BufferWriter(new byte[Asn1.asn1GetElementLength(namePartsRaw.length)], 0, true);
        Asn1.asn1PackTag(nameSeq, 48, namePartsRaw.length);
        nameSeq.writeBytes(namePartsRaw);
        byte[] nameSeqRaw = Arrays.copyOf(nameSeq.getDest(), nameSeq.getOffset());
        // [1] name-string
        BufferWriter nameStringCtx = new BufferWriter(new byte[Asn1.asn1GetElementLength(nameSeqRaw.length)], 0, true);
        Asn1.asn1PackTag(nameStringCtx, 161, nameSeqRaw.length);
        nameStringCtx.writeBytes(nameSeqRaw);
        // Name type: KRB_NT_SRV_INST (value=2)
        BufferWriter nameType = new BufferWriter(new byte[5], 0, true);
        Asn1.asn1PackTag(nameType, 160, 3);
        Asn1.asn1PackTag(nameType, 2, 1);
        // 2 is KRB_NT_SRV_INST, which calculateReqBodySize also uses for its size estimate.
        nameType.writeByte((byte) 0x02);
        int innerLen = nameType.getOffset() + nameStringCtx.getOffset();
        // Enclose in sequence
        BufferWriter principalSeq = new BufferWriter(new byte[Asn1.asn1GetElementLength(innerLen)], 0, true);
        Asn1.asn1PackTag(principalSeq, 48, innerLen);
        principalSeq.writeBytes(nameType.getDest(), nameType.getOffset());
        principalSeq.writeBytes(nameStringCtx.getDest(), nameStringCtx.getOffset());
        TraceLog.get().exit(2000);
        return Arrays.copyOf(principalSeq.getDest(), principalSeq.getOffset());
    }
    
    /**
     * Builds the KDC-REQ-BODY for the AS-REQ or TGS-REQ based on the provided fields.
     *
     * @param user        The username (null if not included).
     * @param realm            The krb realm name.
     * @param serviceName      The service name (e.g., "krbtgt" or "cifs") - the first part of sname sequence
     * @param targetName       The second part of sname sequence.
     * @param addRtime         Whether to add the rtime field.
     * @return The encoded KDC-REQ-BODY as a byte array.
     */
    private byte[] createReqBody(String user, String realm, String serviceName, String targetName, boolean addRtime) {
        TraceLog.get().enter("realm: " + realm + ", serviceName: " + serviceName 
                + ", targetName: " + targetName + ", addRtime: " + addRtime, 2000);
        byte[] realmBytes = realm.getBytes(StandardCharsets.UTF_8);
        byte[] serviceNameBytes = serviceName.getBytes(StandardCharsets.UTF_8);
        byte[] targetNameBytes = targetName.getBytes(StandardCharsets.UTF_8);
        // Determine if cname should be included (only for AS-REQ) NULL in TGS-REQ
        boolean includeCname = user != null;
        byte[] cnameBytes = null;
        int reqBodySize;
        if (includeCname) {
            cnameBytes = user.getBytes(StandardCharsets.UTF_8);            
            reqBodySize = calculateReqBodySize(cnameBytes.length, realmBytes.length, true, serviceNameBytes.length, targetNameBytes.length, addRtime);            
        } else {
            reqBodySize = calculateReqBodySize(0, realmBytes.length, false, serviceNameBytes.length, targetNameBytes.length, addRtime);
        }
        // Exactly calculateReqBodySize bytes. Any change to the fields written here must also
        // change that estimate.
        BufferWriter reqBody = new BufferWriter(new byte[reqBodySize], 0, true);
        // Add [0] KDC-Options
        Asn1.asn1PackTag(reqBody, 160, 7);
        reqBody.writeByte((byte) 0x03); // BIT STRING tag
        reqBody.writeByte((byte) 0x05); // length: 5 bytes total after tag
        reqBody.writeByte((byte) 0x00); // 0 unused bits 
        reqBody.writeByte((byte) 0x40);  // first option byte: 0x40 = forwardable (bit 1)
        reqBody.writeByte((byte) 0x81); // second option byte: 0x81 = renewable + canonicalize
        reqBody.writeByte((byte) 0x00); // no further options
        reqBody.writeByte((byte) 0x00); // no further options
        if (includeCname) {
            // [1] cname (optional for AS-REQ)
            int cnameCtxLen;
            BufferWriter nameType = new BufferWriter(new byte[5], 0, true);
            Asn1.asn1PackTag(nameType, 160, 3);
            Asn1.asn1PackTag(nameType, 2, 1);
            nameType.writeByte((byte) KerberosPrincipal.KRB_NT_PRINCIPAL);
            int kerberosStrTlvLen = Asn1.asn1GetElementLength(cnameBytes.length);
            BufferWriter kerbStr = new BufferWriter(new byte[kerberosStrTlvLen], 0, true);
            Asn1.asn1PackTag(kerbStr, 27, cnameBytes.length);
            kerbStr.writeBytes(cnameBytes);
            int nameSeqLen = Asn1.asn1GetElementLength(kerbStr.getOffset());
            BufferWriter nameSeq = new BufferWriter(new byte[nameSeqLen], 0, true);
            Asn1.asn1PackTag(nameSeq, 48, kerbStr.getOffset());
            nameSeq.writeBytes(kerbStr.getDest(), kerbStr.getOffset());
            int nameStrCtxLen = Asn1.asn1GetElementLength(nameSeq.getOffset());
            BufferWriter nameStrCtx = new BufferWriter(new byte[nameStrCtxLen], 0, true);
            Asn1.asn1PackTag(nameStrCtx, 161, nameSeq.getOffset());
            nameStrCtx.writeBytes(nameSeq.getDest(), nameSeq.getOffset());
            int cnameInnerLen = nameType.getOffset() + nameStrCtx.getOffset();
            int cnameSeqLen = Asn1.asn1GetElementLength(cnameInnerLen);
            BufferWriter cnameSeq = new BufferWriter(new byte[cnameSeqLen], 0, true);
            Asn1.asn1PackTag(cnameSeq, 48, cnameInnerLen);
            cnameSeq.writeBytes(nameType.getDest(), nameType.getOffset());
            cnameSeq.writeBytes(nameStrCtx.getDest(), nameStrCtx.getOffset());
            cnameCtxLen = Asn1.asn1GetElementLength(cnameSeq.getOffset());
            BufferWriter cnameCtx = new BufferWriter(new byte[cnameCtxLen], 0, true);
            Asn1.asn1PackTag(cnameCtx, 161, cnameSeq.getOffset());
            cnameCtx.writeBytes(cnameSeq.getDest(), cnameSeq.getOffset());
            reqBody.writeBytes(cnameCtx.getDest(), cnameCtx.getOffset()); // Include cname in the request
        }
        // [2] realm and realmLen
        Asn1.asn1PackTag(reqBody, 162, realmBytes.length + 2);// + 2 tag and length of realm
        Asn1.asn1PackTag(reqBody, 27, realmBytes.length);
        reqBody.writeBytes(realmBytes);
        // [3] sname        
        byte[] snameField = buildServiceName(serviceName, targetName);
        Asn1.asn1PackTag(reqBody, 163, snameField.length);
        reqBody.writeBytes(snameField);
        // [5] till
        String till = ZonedDateTime.now(ZoneOffset.UTC)
                .plusDays(1)
                .format(DateTimeFormatter.ofPattern(KRB_TIME_FORMAT));
        byte[] tillBytes = till.getBytes(StandardCharsets.UTF_8);
        Asn1.asn1PackTag(reqBody, 165, tillBytes.length + 2); // + 2 tag and length of the time
        Asn1.asn1PackTag(reqBody, 0x18 /* GeneralizedTime */, tillBytes.length);
        reqBody.writeBytes(tillBytes);
        if (addRtime) {
            // [6] rtime - optional
            String rtime = ZonedDateTime.now(ZoneOffset.UTC)
                    .plusDays(7)
                    .format(DateTimeFormatter.ofPattern(KRB_TIME_FORMAT));
            byte[] rtimeBytes = rtime.getBytes(StandardCharsets.UTF_8);
            Asn1.asn1PackTag(reqBody, 166, rtimeBytes.length + 2); // + 2 tag and length of the time
            Asn1.asn1PackTag(reqBody, 0x18 /* GeneralizedTime */,  rtimeBytes.length);
            reqBody.writeBytes(rtimeBytes);
        }
        // [7] nonce
        Asn1.asn1PackTag(reqBody, 167, 6); // INTEGER tag + length + 4 bytes
        Asn1.asn1PackTag(reqBody, 2, 4); // incapsulate in integer (nonce type)
        // The nonce is masked to a positive 31-bit value, so it always fits a 4-byte INTEGER
        // without a leading zero.
        reqBody.writeInt4(RANDOM.nextInt() & 0x7fffffff);
        // [8] etypes list
        BufferWriter etypes = new BufferWriter(new byte[24], 0, true); // 8 types x 3 bytes encoding
        for (int etype : ETYPES_ARRAY) {
            Asn1.asn1PackTag(etypes, 2, 1);
            etypes.writeByte((byte) etype);
        }
        BufferWriter etypeSeq = 
                new BufferWriter(new byte[26], 0, true);
        Asn1.asn1PackTag(etypeSeq, 48, etypes.getOffset());
        etypeSeq.writeBytes(etypes.getDest(), etypes.getOffset());        
        Asn1.asn1PackTag(reqBody, 168, etypeSeq.getOffset());
        reqBody.writeBytes(etypeSeq.getDest(), etypeSeq.getOffset());
        // Wrap in SEQUENCE (0x30)
        byte[] reqBodyRaw = Arrays.copyOf(reqBody.getDest(), reqBody.getOffset());
        // The 8 bytes leave room for any DER header length. The copy below trims the unused space.
        BufferWriter reqBodySeq = new BufferWriter(new byte[reqBodyRaw.length + 8], 0, true);
        Asn1.asn1PackTag(reqBodySeq, 48, reqBodyRaw.length);
        reqBodySeq.writeBytes(reqBodyRaw);
        TraceLog.get().exit(2000);
        return Arrays.copyOf(reqBodySeq.getDest(), reqBodySeq.getOffset());
    }
    
    /**
     * Creates the checksum field for the Authenticator.
     *
     * @param sessionKey The session key.
     * @param keyType    The encryption key type (aes128/aes256).
     * @param reqBody    The REQ-BODY data used in the checksum.
     * @param forTgsReq  If true key usage 6 (PA-TGS-REQ authenticator checksum) is used, otherwise 10.
     * @return The encoded checksum as a byte array.
     * @throws GeneralSecurityException If the checksum creation fails.
     */
    private byte[] createCheckSumForAuthenticator(byte[] sessionKey, int keyType, byte[] reqBody, boolean forTgsReq) 
            throws GeneralSecurityException {
        TraceLog.get().enter("keyType: ", keyType, 300);
        // Checksum key Kc: derivation constant [0 0 0 usage 0x99] (RFC 3961)
        int keyUsage = forTgsReq ? 6 : 10;
        // Any keyType other than 18 is treated as 128-bit.
        int keyLengthBits = keyType == 18 ? 256 : 128;
        // Builds the derivation constant: the usage as 4 big-endian bytes followed by 0x99, giving
        // 00 00 00 06 99 for usage 6.
        byte[] constant = new byte[5];
        constant[0] = (byte) ((keyUsage >> 24) & 0xFF);
        constant[1] = (byte) ((keyUsage >> 16) & 0xFF);
        constant[2] = (byte) ((keyUsage >> 8) & 0xFF);
        constant[3] = (byte) (keyUsage & 0xFF);
        constant[4] = (byte) 0x99;
        // Derive a specific HMAC key using the session key and key usage (Kc)
        byte[] ki = AesCtsHmac.dr(sessionKey, constant, keyLengthBits);
        // Compute HMAC over REQ-BODY using the derived key (Kc)
        byte[] hmac = AesCtsHmac.getHmac(ki, reqBody);
        // Wrap checksum
        // Tags, lengths and type take 9 bytes, followed by the hmac bytes
        int checksumSeqlen = 9 + hmac.length; 
        BufferWriter checksumSeq = new BufferWriter(new byte[checksumSeqlen], 0, true);
        Asn1.asn1PackTag(checksumSeq, 160, 3); // [0] type
        Asn1.asn1PackTag(checksumSeq, 2, 1);
        // 16 is hmac-sha1-96-aes256, 15 hmac-sha1-96-aes128.
        checksumSeq.writeByte((byte) (keyType == 18 ? 16 : 15));
        Asn1.asn1PackTag(checksumSeq, 161, Asn1.asn1GetElementLength(hmac.length)); // [1] checksum
        Asn1.asn1PackTag(checksumSeq, 4, hmac.length);
        checksumSeq.writeBytes(hmac);
        // Final checksum field (wrapped in sequence)
        byte[] inner = Arrays.copyOf(checksumSeq.getDest(), checksumSeq.getOffset());
        BufferWriter seq = new BufferWriter(new byte[Asn1.asn1GetElementLength(inner.length)], 0, true);
        Asn1.asn1PackTag(seq, 48, inner.length);
        seq.writeBytes(inner);
        TraceLog.get().exit(300);
        return Arrays.copyOf(seq.getDest(), seq.getOffset());
    }

    /**
     * Creates the Authenticator field with a checksum field.
     *
     * @param tgsOrApData The TgsOrApData object containing session key, keyType, and user information.
     * @param reqBody     The REQ-BODY data to include in the checksum.
     * @param forTgsReq   indicates whether the TGS-REQ authenticator key usage is used in the underlying encryption.
     * @return The encrypted authenticator as a byte array.
     * @throws GeneralSecurityException If the encryption or checksum generation fails.
     */
    public byte[] createAuthenticatorWithChecksum(TgsOrApData tgsOrApData,
                                                  byte[] reqBody, 
                                                  boolean forTgsReq) 
            throws GeneralSecurityException {
        byte[] checkSum = createCheckSumForAuthenticator(
                tgsOrApData.sessionKey,
                tgsOrApData.keyType,
                reqBody,
                forTgsReq);
        // The checksum goes into the Authenticator's [3] cksum field.
        return createAuthenticator(tgsOrApData, checkSum, forTgsReq);
    }
    
    /**
     * Creates a KDC-REQ (AS-REQ or TGS-REQ) message.
     *
     * @param msgType          KDC msg-type: 10 (AS-REQ) or 12 (TGS-REQ).
     * @param reqBodySeq       KDC-REQ-BODY.
     * @param paDataOptional        PA-DATA field (optional).
     * @return The encoded KDC-REQ message as a byte array.
     */
    private byte[] createKdcReq(int msgType, byte[] reqBodySeq, byte[] paDataOptional) {
        TraceLog.get().enter("msgType: ", msgType, 2000);
        int kdcReqSize = calculateKdcReqSize(reqBodySeq.length, paDataOptional);
        BufferWriter kdcReq = new BufferWriter(new byte[kdcReqSize], 0, true);
        // [1] pvno = 5
        Asn1.asn1PackTag(kdcReq, 161, 3);
        Asn1.asn1PackTag(kdcReq, 2, 1);
        kdcReq.writeByte((byte) 0x05);
        // [2] msg-type
        Asn1.asn1PackTag(kdcReq, 162, 3);
        Asn1.asn1PackTag(kdcReq, 2, 1);
        kdcReq.writeByte((byte) msgType);
        // [3] PA-DATA if provided
        if (paDataOptional != null && paDataOptional.length > 0) {
            kdcReq.writeBytes(paDataOptional);
        } else {
            // Add an empty PA-DATA field
            BufferWriter emptyPaData = createEmptyPaDataList();
            kdcReq.writeBytes(emptyPaData.getDest(), emptyPaData.getOffset());
        }
        // [4] req-body
        Asn1.asn1PackTag(kdcReq, 164, reqBodySeq.length);
        kdcReq.writeBytes(reqBodySeq, reqBodySeq.length);
        // Wrap in SEQUENCE
        byte[] kdcReqRawInner = Arrays.copyOf(kdcReq.getDest(), kdcReq.getOffset());
        BufferWriter innerSeq = new BufferWriter(new byte[kdcReqRawInner.length + 4], 0, true);
        Asn1.asn1PackTag(innerSeq, 48, kdcReqRawInner.length);
        innerSeq.writeBytes(kdcReqRawInner);
        // Wrap KDC-REQ in outer application tag (0x60 + msg-type)
        int outerLen = Asn1.asn1GetElementLength(innerSeq.getOffset());
        BufferWriter outer = new BufferWriter(new byte[outerLen], 0, true);
        // The application tag is 0x60 + msg-type: 0x6A for AS-REQ, 0x6C for TGS-REQ. This holds
        // for msg-type values up to 31.
        Asn1.asn1PackTag(outer, 0x60 + msgType, innerSeq.getOffset());
        outer.writeBytes(innerSeq.getDest(), innerSeq.getOffset());
        TraceLog.get().exit(2000);
        return Arrays.copyOf(outer.getDest(), outer.getOffset());
    }

    /**
     * Wraps a manual AP-REQ into a GSSAPI/SPNEGO negTokenInit token.
     *
     * @param apReq The encoded AP-REQ
     * @return The wrapped SPNEGO AP-REQ token as a byte array.
     */
    protected static byte[] wrapManualApReqWithSpnego(byte[] apReq) {
        TraceLog.get().enter(2000);
        // Build KRB5 OID TLV
        int krbOidElemLen = 
                Asn1.asn1GetElementLength(Gss.gssApiOidKerberos.len);
        // 0x01 00 (token id) + ticket + KRB5 OID length
        int krbTokContent = krbOidElemLen + 2 + apReq.length; 
        int krbTokElemLen = Asn1.asn1GetElementLength(krbTokContent);
        // Calculate mechtypes sequence length
        int mechTypesInner = 
                Asn1.asn1GetElementLength(Gss.gssApiOidMsKerberos.len) + 
                Asn1.asn1GetElementLength(Gss.gssApiOidKerberos.len);
        int mechtypesSeqLen = Asn1.asn1GetElementLength(mechTypesInner);
        int mechtypesLen = Asn1.asn1GetElementLength(mechtypesSeqLen);
        int bitStrValLen = 2;
        int bitStrElemLen = Asn1.asn1GetElementLength(bitStrValLen);
        int reqFlagsLen = Asn1.asn1GetElementLength(bitStrElemLen);
        int mechtokenOctet = Asn1.asn1GetElementLength(krbTokElemLen);
        int mechtokenLen = Asn1.asn1GetElementLength(mechtokenOctet);
        // Calculate inner negTokenInit content
        int negtokenInner = mechtypesLen + reqFlagsLen + mechtokenLen;
        int negtokenLen = Asn1.asn1GetElementLength(negtokenInner);
        int spnegoCtxLen = Asn1.asn1GetElementLength(negtokenLen);
        // Spnego OID + SPNEGO context
        int spnegoOidElem = 
                Asn1.asn1GetElementLength(Gss.gssApiOidSpnego.len);
        int gssapiContent = spnegoOidElem + spnegoCtxLen;
        // Total length (final) of GSSAPI-wrapped AP-REQ
        int totalLen = Asn1.asn1GetElementLength(gssapiContent);
        // Allocate output buffer
        BufferWriter writer = new BufferWriter(new byte[totalLen], 0, true);
        // Write GSSAPI Header
        Asn1.asn1PackTag(writer, 96, gssapiContent);
        Asn1.asn1PackOid(writer, Gss.gssApiOidSpnego);
        // Write SPNEGO negTokenInit [0]
        Asn1.asn1PackTag(writer, 160, negtokenLen);
        Asn1.asn1PackTag(writer, 48, negtokenInner);
        // Write MechTypes [0]
        Asn1.asn1PackTag(writer, 160, mechtypesSeqLen);
        Asn1.asn1PackTag(writer, 48, mechTypesInner);
        Asn1.asn1PackOid(writer, Gss.gssApiOidMsKerberos);
        Asn1.asn1PackOid(writer, Gss.gssApiOidKerberos);
        // Write ReqFlags [1]        
        Asn1.asn1PackTag(writer, 161, bitStrElemLen);
        Asn1.asn1PackTag(writer, 3, bitStrValLen);
        // A BIT STRING with 1 unused bit and value 0x02 holds the requested context flags.
        writer.writeByte((byte) 0x01);// unused bits
        writer.writeByte((byte) 0x02);// reqFlags = 2
        // Write MechToken [2]        
        Asn1.asn1PackTag(writer, 162, mechtokenOctet);
        Asn1.asn1PackTag(writer, 4, krbTokElemLen);
        // Write KRB5_TOKEN Tag (0x60)
        Asn1.asn1PackTag(writer, 96, krbTokContent);
        Asn1.asn1PackOid(writer, Gss.gssApiOidKerberos); // KRB5 OID
        writer.writeByte((byte) 0x01); // Token ID part 1
        writer.writeByte((byte) 0x00); // Token ID part 2
        writer.writeBytes(apReq);      // Append AP-REQ
        TraceLog.get().exit(2000);
        // The buffer is sized to exactly totalLen, so the whole array is returned without
        // trimming.
        return writer.getDest();
    }
    
    /**
     * Parses AP-REP response.
     *
     * @param reader AP-REP response to parse.
     * @return KrbRepData object with filled encPartBytes field, or null if no response token was found.
     * @throws NqException in case of parsing errors.
     */
    public KrbRepData parseApRep(BufferReader reader) throws NqException {
        TraceLog.get().enter(300);
        if (null == reader || reader.getRemaining() <= 4) {
            throw new NqException("Response is too short to be an AP-REP", -28);
        }
        // The first 4 bytes are skipped before the SPNEGO response is parsed.
        reader.skip(4);
        // -- (SPNEGO negTokenResp: [1] negTokenResp)
        int[] tagLen = Asn1.asn1ParseTag(reader);
        if ((tagLen[0] & 0xFF) != 161) {
            throw new NqException(Asn1.wrongTagErrorMsg(161, tagLen[0]));
        }
        BufferReader negTokenRespBuffer = Asn1.getValueBuffer(reader, tagLen[1]);
        // -- SEQUENCE
        tagLen = Asn1.asn1ParseTag(negTokenRespBuffer);
        if ((tagLen[0] & 0xFF) != 48) {
            throw new NqException(Asn1.wrongTagErrorMsg(48, tagLen[0]));
        }
        BufferReader negTokenRespSequence = Asn1.getValueBuffer(negTokenRespBuffer, tagLen[1]);
        // -- [2] ResponseToken (Kerberos AP-REP)
        while (negTokenRespSequence.getRemaining() > 0) {
            tagLen = Asn1.asn1ParseTag(negTokenRespSequence);
            if ((tagLen[0] & 0xFF) != 162) {
                if (negTokenRespSequence.getRemaining() >= tagLen[1]) {
                    negTokenRespSequence.skip(tagLen[1]);
                }
            } else {
                BufferReader responseTokenBuffer = 
                        Asn1.getValueBuffer(negTokenRespSequence, tagLen[1]);
                tagLen = Asn1.asn1ParseTag(responseTokenBuffer);
                if ((tagLen[0] & 0xFF) != 4) {
                    throw new NqException(Asn1.wrongTagErrorMsg(4, tagLen[0]));
                }
                BufferReader responseTokOctetStr = 
                        Asn1.getValueBuffer(responseTokenBuffer, tagLen[1]);
                // The responseTokenBuffer = OID + tokenId
                tagLen = Asn1.asn1ParseTag(responseTokOctetStr);
                if ((tagLen[0] & 0xFF) != 96) {
                    throw new NqException(Asn1.wrongTagErrorMsg(96, tagLen[0]));
                }
                BufferReader intitialContextBuffer = 
                        Asn1.getValueBuffer(responseTokOctetStr, tagLen[1]);
                // -- OID
                tagLen = Asn1.asn1ParseTag(intitialContextBuffer);
                if ((tagLen[0] & 0xFF) != 6) {
                    throw new NqException(Asn1.wrongTagErrorMsg(6, tagLen[0]));
                }
                intitialContextBuffer.skip(tagLen[1]);
                // Get tokenId
                int tokenId = intitialContextBuffer.readInt2();
                if (tokenId == 2 /* AP-REP */ ) {
                    // AP-REP Tag
                    tagLen = Asn1.asn1ParseTag(intitialContextBuffer);
                    // 111 (0x6F) is APPLICATION 15, AP-REP. Its tag is consumed here, so
                    // parseKrbRep starts at the inner SEQUENCE.
                    if ((tagLen[0] & 0xFF) != 111) {
                        throw new NqException(Asn1.wrongTagErrorMsg(111, tagLen[0]));
                    }
                    BufferReader apRepBuffer = 
                            Asn1.getValueBuffer(intitialContextBuffer, tagLen[1]);
                    TraceLog.get().exit(300);
                    return parseKrbRep(apRepBuffer, 15);
                } else if (tokenId == 3) { // KRB-ERROR
                    int krbErr = parseKrbErrorCodeRaw(intitialContextBuffer, false);
                    throw new NqException("Encountered a KRB-ERROR, error code: " + krbErr, -28);
                } else {
                    throw new NqException("Response is not an AP-REP", -28);
                }
            }
        }
        TraceLog.get().exit("AP-REP not found", 300);
        // Returns null when the response has no [2] responseToken.
        return null;
    }

    /**
     * Parses the AP-REP encrypted (decrypted) part.
     *
     * @param decryptedApRepEncPart The decrypted AP-REP encPart.
     * @return ApRepData object with cTime, cusec, optional etype, optional subkey.
     * @throws NqException in case of parsing errors.
     */
    public ApRepData getApRepData(byte[] decryptedApRepEncPart) throws NqException {
        TraceLog.get().enter("reader size in bytes: " + decryptedApRepEncPart.length, 300);
        // EncAPRepPart ::= [APPLICATION 27] SEQUENCE
        BufferReader reader = new BufferReader(decryptedApRepEncPart, 0, true);
        int[] taglen = Asn1.asn1ParseTag(reader);
        // 123 (0x7B) is EncAPRepPart, APPLICATION 27.
        int appTag = 123;
        if ((taglen[0] & 0xFF) != appTag) {
            throw new NqException(Asn1.wrongTagErrorMsg(appTag, taglen[0]), -28); 
        }            
        BufferReader appBuffer = Asn1.getValueBuffer(reader, taglen[1]);
        taglen = Asn1.asn1ParseTag(appBuffer);
        // Sequence
        if (taglen[0] != 48) {
            throw new NqException(Asn1.wrongTagErrorMsg(48, taglen[0]), -28); 
        }           
        BufferReader seq = Asn1.getValueBuffer(appBuffer, taglen[1]);
        // Sequence element 0: [0] ctime 
        ApRepData apRepData = new ApRepData();
        taglen = Asn1.asn1ParseTag(seq);
        if ((taglen[0] & 0xFF) != 160) {
            throw new NqException(Asn1.wrongTagErrorMsg(160, taglen[0]), -28); 
        }
        BufferReader ctimeBuffer = Asn1.getValueBuffer(seq, taglen[1]);
        taglen = Asn1.asn1ParseTag(ctimeBuffer);
        if ((taglen[0] & 0xFF) != 24) {
            throw new NqException(Asn1.wrongTagErrorMsg(24, taglen[0]), -28); 
        }
        int ctimeStartOffset = ctimeBuffer.getOffset();
        ctimeBuffer.skip(taglen[1]);           
        // ctime and cusec are kept as raw value bytes so they can be compared directly with the
        // bytes sent in the authenticator.
        apRepData.ctime = Arrays.copyOfRange(
                ctimeBuffer.getSrc(), 
                ctimeStartOffset, 
                ctimeBuffer.getOffset());
        // Sequence element 1: [1]  cusec
        taglen = Asn1.asn1ParseTag(seq);
        if ((taglen[0] & 0xFF) != 161) {
            throw new NqException(Asn1.wrongTagErrorMsg(161, taglen[0]), -28); 
        }
        BufferReader cusecBuffer = Asn1.getValueBuffer(seq, taglen[1]);
        taglen = Asn1.asn1ParseTag(cusecBuffer);
        if ((taglen[0] & 0xFF) != 2) {
            throw new NqException(Asn1.wrongTagErrorMsg(2, taglen[0]), -28); 
        }
        int cusecStartOffset = cusecBuffer.getOffset();
        cusecBuffer.skip(taglen[1]);           
        apRepData.cusec = Arrays.copyOfRange(
                cusecBuffer.getSrc(), 
                cusecStartOffset, 
                cusecBuffer.getOffset());
        taglen = Asn1.asn1ParseTag(seq);
        // [2] subkey is optional. When absent, keyType stays 0 and sessionKey stays null.
        if ((taglen[0] & 0xFF) == 162) { 
            // [2] subkey - optional
            BufferReader encKeyBuf = Asn1.getValueBuffer(seq, taglen[1]);
            // EncryptionKey SEQUENCE
            taglen = Asn1.asn1ParseTag(encKeyBuf);
            if (taglen[0] != 48) {
                throw new NqException(Asn1.wrongTagErrorMsg(48, taglen[0]), -23);
            }
            BufferReader keySeq = Asn1.getValueBuffer(encKeyBuf, taglen[1]);
            // [0] KeyType
            taglen = Asn1.asn1ParseTag(keySeq);
            if ((taglen[0] & 0xFF) != 160) {
                throw new NqException(Asn1.wrongTagErrorMsg(160, taglen[0]), -28); 
            }
            BufferReader keyTypeBuf = Asn1.getValueBuffer(keySeq, taglen[1]);            
            // Parse keyTypeBuf as integer ([type] + length + value)
            int[] keyTypeTagLen = Asn1.asn1ParseTag(keyTypeBuf);
            if ((keyTypeTagLen[0] & 0xFF) != 2) {
                throw new NqException(Asn1.wrongTagErrorMsg(2, keyTypeTagLen[0]), -28); 
            }
            apRepData.keyType = Asn1.readIntegerValue(keyTypeBuf, keyTypeTagLen[1]);
            // [1] keyvalue
            taglen = Asn1.asn1ParseTag(keySeq);
            if ((taglen[0] & 0xFF) != 161) {
                throw new NqException(Asn1.wrongTagErrorMsg(161, taglen[0]), -28); 
            }
            BufferReader keyValueOctet = Asn1.getValueBuffer(keySeq, taglen[1]);
            taglen = Asn1.asn1ParseTag(keyValueOctet);
            if ((taglen[0] & 0xFF) != 4) {
                throw new NqException(Asn1.wrongTagErrorMsg(4, taglen[0]), -28); 
            }
            int keyVauleStartOffset = keyValueOctet.getOffset();
            keyValueOctet.skip(taglen[1]);
            apRepData.sessionKey = Arrays.copyOfRange(
                            keyValueOctet.getSrc(), 
                            keyVauleStartOffset, 
                            keyValueOctet.getOffset());
        }    
        TraceLog.get().exit(300);
        return apRepData;
    }
    
    /**
     * Authenticates host by client.
     *
     * @param responseReader     Session setup response reader.
     * @param serverContext      ServerContext to verify against.
     * @throws NqException in case of session setup / host authentication error.
     */
    public void authenticateHostByClient(BufferReader responseReader, ServerContext serverContext) throws NqException {
        TraceLog.get().enter("responseReader size in bytes: ", responseReader.getSrc().length, 300);
        KdcProxy kdcProxy = KdcProxy.getInstance();
        KrbRepData apRepInfo = kdcProxy.parseApRep(responseReader);
        if (null == apRepInfo) {
            throw new NqException("parseApRep() returned null", -28);
        }
        // Currently apRepInfo has only encPartBytes filled
        BufferReader encApRepBuffer = new BufferReader(apRepInfo.encPartBytes, 0, true);
        KrbRepData.EncKrbDataPart encApRepPart = kdcProxy.parseEncKrbpPart(encApRepBuffer);
        byte[] sessionKey;
        byte[] decryptedApRepEncPart;
        KdcProxySessionInfo kdcInfo = serverContext.getKdcProxySessionInfo();
        try {
            sessionKey = kdcInfo.getTgsOrApData().sessionKey;
            // Key usage 12 is the AP-REP encrypted part, decrypted with the service session key
            // from authenticateViaKdcProxy.
            decryptedApRepEncPart = AesCtsHmac.decrypt(
                    sessionKey, 
                    12, 
                    encApRepPart.cipherData, 
                    0, 
                    encApRepPart.cipherData.length, 
                    true, 
                    encApRepPart.etype);
        } catch (GeneralSecurityException e) {
            throw new NqException("failed to decrypt the AP-REP encrypted part", e, -28);
        }
        ApRepData apRepData = kdcProxy.getApRepData(decryptedApRepEncPart);
        // Verify 'ctime'
        byte[] ApReqCtime = kdcInfo.getTgsOrApData().authenticatorCtime;
        // A matching ctime and cusec show the server decrypted the authenticator. The check is
        // skipped if no authenticator was recorded.
        if (null != ApReqCtime && !Arrays.equals(ApReqCtime, apRepData.ctime)) {
            throw new NqException("Host authentication failed; ctime mismatch", -28);
        }
        // Verify 'cusec'
        byte[] apReqCusec = kdcInfo.getTgsOrApData().authenticatorCusec;
        if (null != apReqCusec && !Arrays.equals(apReqCusec, apRepData.cusec)) {
            throw new NqException("Host authentication failed; cusec mismatch", -28);
        }
        // Use the key type and subkey from the AP-REP if present
        if (0 != apRepData.keyType && null != apRepData.sessionKey) {
            kdcInfo.getTgsOrApData().keyType = apRepData.keyType;
            kdcInfo.getTgsOrApData().sessionKey = apRepData.sessionKey;
        }
        TraceLog.get().exit(300);
    }
}
