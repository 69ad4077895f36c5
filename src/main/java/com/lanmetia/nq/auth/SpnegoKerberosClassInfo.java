/*
 * Holds reflective handles to a Kerberos class that is reached only through its name string, so
 * callers can test whether it is present and invoke its methods without referring to it directly.
 * One shared class descriptor is built from that name. Every method descriptor points at it and
 * uses the same single Credentials parameter list. isClassSupported reports on that descriptor.
 * clientMechanismKERBEROSNewInstance builds a mechanism object from the class's first declared
 * nested class, which it caches after the first call.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.common.utility.Utility;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
@Keep
public class SpnegoKerberosClassInfo {

    private SpnegoKerberosClassInfo() {
    }

    /**
     * class name
     */
    private static final String SPNEGO_KERBEROS = "com.lanmetia.nq.auth.SpnegoKerberos";
    /**
     * name of method
     */
    private static final String IS_GSS_CONTEXT_CREDENTIALS_METHOD = "isGssContextCredentials";
    /**
     * These strings must match the target class's method names exactly, because the lookup is by
     * name, and the compiler cannot catch a mismatch.
     */
    private static final String IS_SUBJECT_CREDENTIALS_METHOD = "isSubjectCredentials";
    private static final String GET_SESSION_KEY_FROM_CREDENTIALS_METHOD = "getSessionKeyFromCredentialsIfExists";
    private static final String GET_USER_FROM_CREDENTIALS_METHOD = "getUserFromCredentialsIfExists";
    private static final String GET_DOMAIN_FROM_CREDENTIALS_METHOD = "getDomainFromCredentialsIfExists";
    private static final String IS_ANONYMOUS_FROM_CREDENTIALS_METHOD = "isAnonymousFromCredentialsIfExists";

    /**
     * Shared parameter list: each descriptor below expects exactly one Credentials argument.
     */
    private static final Class[] args = new Class[]{Credentials.class};
    private static Utility.ClassInfo spnegoKerberosClass = new Utility.ClassInfo(SPNEGO_KERBEROS);

    public static final Utility.MethodInfo isGssContextCredentials = new Utility.MethodInfo(spnegoKerberosClass, IS_GSS_CONTEXT_CREDENTIALS_METHOD, args);
    public static final Utility.MethodInfo isSubjectCredentials = new Utility.MethodInfo(spnegoKerberosClass, IS_SUBJECT_CREDENTIALS_METHOD, args);
    public static final Utility.MethodInfo getSessionKeyFromCredentialsIfExists = new Utility.MethodInfo(spnegoKerberosClass, GET_SESSION_KEY_FROM_CREDENTIALS_METHOD, args);
    public static final Utility.MethodInfo getUserFromCredentialsIfExists = new Utility.MethodInfo(spnegoKerberosClass, GET_USER_FROM_CREDENTIALS_METHOD, args);
    public static final Utility.MethodInfo getDomainFromCredentialsIfExists = new Utility.MethodInfo(spnegoKerberosClass, GET_DOMAIN_FROM_CREDENTIALS_METHOD, args);
    public static final Utility.MethodInfo isAnonymousFromCredentialsIfExists = new Utility.MethodInfo(spnegoKerberosClass, IS_ANONYMOUS_FROM_CREDENTIALS_METHOD, args);

    // cache for class
    private static Class<SecurityMechanism> clientMechanismKERBEROS;

    public static boolean isClassSupported() {
        return spnegoKerberosClass.isClassSupported();
    }
    private static void  initClientMechanismKERBEROS(){
        if (null == clientMechanismKERBEROS){
            // Takes index 0 of the declared nested classes. If there are none, the index throws,
            // and the caller below logs the exception and returns null.
            clientMechanismKERBEROS = (Class<SecurityMechanism>)spnegoKerberosClass.getSavedClass().getDeclaredClasses()[0];
        }
    }
    public static SecurityMechanism clientMechanismKERBEROSNewInstance() {
        try {
            initClientMechanismKERBEROS();
            // Needs an accessible no-argument constructor. Any failure here is logged and turned
            // into a null result, so callers must check for null.
            return clientMechanismKERBEROS.newInstance();
        } catch (Exception e) {
    		TraceLog.get().error("Create an instance of clientMechanismKERBEROS failed : ", e);
        }
        return null;
    }
}
