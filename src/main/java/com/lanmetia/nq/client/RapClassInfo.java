/*
 * Holds one shared description of the Rap class, built from its fully qualified name string, and
 * two method descriptions that callers such as RapThread invoke: one for enumerating servers and
 * one for enumerating domains. Both methods take two strings and a Credentials. The private
 * constructor keeps this class to static use.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.auth.Credentials;
import com.lanmetia.nq.common.utility.Utility;

/**
 * Class helps to find RAP single class
 * In order to avoid multiple creating of the same class
 *
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class RapClassInfo {
    private static final String RAP = "com.lanmetia.nq.client.Rap";

    private RapClassInfo(){
    }

    //static members to get the method
    private static final String RAP_ENUMERATE_SERVERS_METHOD = "enumerateServers";
    private static final Class<?>[] rapEnumerateServersArgs = new Class<?>[] { String.class, String.class, Credentials.class};

    private static final String RAP_ENUMERATE_DOMAINS_METHOD = "enumerateDomains";
    private static final Class<?>[] rapEnumerateDomainsArgs = new Class<?>[] { String.class, String.class, Credentials.class};

    private static Utility.ClassInfo rapClass;


    // create class

    static {
        // This block runs before the public MethodInfo fields below because static initializers
        // execute in textual order; moving it after them would hand them a null rapClass.
        rapClass = new Utility.ClassInfo(RAP);
    }

    public static boolean isClassSupported() {
        return rapClass.isClassSupported();
    }


    //======================= Rap class ==================================
    public static final Utility.MethodInfo RAP_ENUMERATE_SERVER = new Utility.MethodInfo(rapClass,
            RAP_ENUMERATE_SERVERS_METHOD, rapEnumerateServersArgs);
    public static final Utility.MethodInfo RAP_ENUMERATE_DOMAINS = new Utility.MethodInfo(rapClass,
            RAP_ENUMERATE_DOMAINS_METHOD, rapEnumerateDomainsArgs);
}
