/*
 * Describes the Samr class by its fully qualified name: one constructor and four methods, each
 * given as a name plus an exact parameter-type list, so other code can look them up by name
 * instead of referencing the class directly. The static fields form a fixed chain: the name
 * strings and argument arrays feed the single shared ClassInfo, and each public descriptor is
 * built from that ClassInfo. isClassSupported lets callers check whether the class is present
 * before using any descriptor.
 */
package com.lanmetia.nq.client.rpc;

import com.lanmetia.nq.auth.Credentials;
import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.common.utility.Utility;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/***
 * Samr class info class
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class SamrClassInfo {

    /**
     * Every descriptor below depends on this name, so a rename or move of the target class has to
     * be repeated here.
     */
    private final static String SAMR = "com.lanmetia.nq.client.rpc.Samr";
    /**
     * The order and types must match the target constructor exactly: server string, credentials,
     * then mount parameters.
     */
    private final static Class<?>[] CONSTRUCTOR_MOUNT_PARAMS_ARGS = { String.class, Credentials.class, MountParams.class };
    private final static String OPEN_POLICY_METHOD = "openPolicy";
    private final static Class<?>[] OPEN_POLICY_ARGS = {};
    private final static String ENUMERATE_DOMAINS_IN_SERVER_METHOD = "enumerateDomainaInServer";
    /**
     * enumerateDomainaInServer is looked up under exactly this spelling, with a single Handle
     * argument.
     */
    private final static Class<?>[] ENUMERATE_DOMAINS_IN_SERVER_ARGS = { Handle.class};
    private final static String CLOSE_METHOD = "close";
    private final static Class<?>[] CLOSE_ARGS = { Handle.class };
    private final static String CLOSE_PIPE_METHOD = "closePipe";
    private final static Class<?>[] CLOSE_PIPE_ARGS = {};

    /**
     * The one class descriptor shared by the constructor and all four method descriptors.
     */
    private static final Utility.ClassInfo SAMR_CLASS = new Utility.ClassInfo(SAMR);

    public final static Utility.ConstructorInfo CONSTRUCTOR_MOUNT_PARAMS = new Utility.ConstructorInfo(SAMR_CLASS,
            CONSTRUCTOR_MOUNT_PARAMS_ARGS);
    public final static Utility.MethodInfo OPEN_POLICY = new Utility.MethodInfo(SAMR_CLASS, OPEN_POLICY_METHOD, OPEN_POLICY_ARGS);
    public final static Utility.MethodInfo ENUMERATE_DOMAIN_IN_A_SERVER = new Utility.MethodInfo(SAMR_CLASS,
            ENUMERATE_DOMAINS_IN_SERVER_METHOD, ENUMERATE_DOMAINS_IN_SERVER_ARGS);
    public final static Utility.MethodInfo CLOSE = new Utility.MethodInfo(SAMR_CLASS, CLOSE_METHOD, CLOSE_ARGS);
    public final static Utility.MethodInfo CLOSE_PIPE = new Utility.MethodInfo(SAMR_CLASS, CLOSE_PIPE_METHOD, CLOSE_PIPE_ARGS);

    /**
     * Private so the class only serves as a holder of static descriptors.
     */
    private SamrClassInfo() {

    }

    /**
     *
     * Returns true if Samr class exist in the family, otherwise - false.
     *
     * @return true if Samr class exist in the family, otherwise - false.
     */
    public static boolean isClassSupported() {

        // Delegates to the shared class descriptor, which is the same one every constructor and
        // method descriptor here uses.
        return SAMR_CLASS.isClassSupported();

    }

}
