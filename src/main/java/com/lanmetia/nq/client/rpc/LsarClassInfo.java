package com.lanmetia.nq.client.rpc;

import com.lanmetia.nq.auth.Credentials;
import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.common.Sid;
import com.lanmetia.nq.common.utility.Utility.ClassInfo;
import com.lanmetia.nq.common.utility.Utility.ConstructorInfo;
import com.lanmetia.nq.common.utility.Utility.FieldInfo;
import com.lanmetia.nq.common.utility.Utility.MethodInfo;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * Holds Java reflection information on {@link Lsar}.
 *
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class LsarClassInfo {
    /**
     * Message in case Lsar is not supported by the Jnq build.
     */
    public static final String ERR_NOT_SUPPORT = "This JNQ version does not support Lsar";

    /**
     * Named by string so this class loads even in builds without Lsar; lookups then fail at use.
     */
    private static final String LSAR = "com.lanmetia.nq.client.rpc.Lsar";
    /**
     * Matches the three-argument constructor; the two-argument one below is a separate overload.
     */
    private static final Class<?>[] CONSTRUCTOR_MOUNT_PARAMS_ARGS =
                    {String.class, Credentials.class, MountParams.class};
    private static final Class<?>[] CONSTRUCTOR_ARGS = {String.class, Credentials.class};
    /**
     * Read through getField, so it must stay a public field of Lsar.
     */
    private static final String ACCESS_LOOKUP_NAMES_FIELD = "ACCESS_LOOKUP_NAMES";
    private static final String OPEN_POLICY_METHOD = "openPolicy";
    private static final Class<?>[] OPEN_POLICY_ARGS = {int.class};
    private static final String LOOKUP_NAME_METHOD = "lookupName";
    /**
     * The argument order must stay Handle then String to match lookupName.
     */
    private static final Class<?>[] LOOKUP_NAMES_ARGS = {Handle.class, String.class};
    private static final String CLOSE_METHOD = "close";
    /**
     * Close takes a Handle, whereas closePipe takes no arguments; they are separate targets.
     */
    private static final Class<?>[] closeArgs = {Handle.class};
    private static final String CLOSE_PIPE_METHOD = "closePipe";
    /**
     * An empty array selects the no-argument closePipe.
     */
    private static final Class<?>[] CLOSE_PIPE_ARGS = {};
    private static final String LOOKUP_SID_METHOD = "lookupSid";
    /**
     * The final boolean is a primitive, so it must be boolean.class, not Boolean.class.
     */
    private static final Class<?>[] LOOKUP_SID_ARGS = {Handle.class, Sid.class, boolean.class};

    /**
     * One ClassInfo backs every constructor, method and field descriptor here, so they share the
     * same support status.
     */
    private static final ClassInfo LSAR_CLASS = new ClassInfo(LSAR);

    /**
     * {@link Class#getConstructor(Class...)} information of
     * {@link Lsar#Lsar(String, Credentials)} constructor.
     */
    public static final ConstructorInfo CONSTRUCTOR =
        new ConstructorInfo(LSAR_CLASS, CONSTRUCTOR_ARGS);

    /**
     * {@link Class#getConstructor(Class...)} information of
     * {@link Lsar#Lsar(String, Credentials, MountParams)} constructor.
     */
    public static final ConstructorInfo CONSTRUCTOR_MOUNT_PARAMS =
        new ConstructorInfo(LSAR_CLASS, CONSTRUCTOR_MOUNT_PARAMS_ARGS);

    /**
     * {@link Class#getMethod(String, Class...)} information of
     * {@link Lsar#openPolicy(int)} method.
     */
    public static final MethodInfo OPEN_POLICY =
        new MethodInfo(LSAR_CLASS, OPEN_POLICY_METHOD, OPEN_POLICY_ARGS);

    /**
     * {@link Class#getMethod(String, Class...)} information of
     * {@link Lsar#lookupName(Handle, String)} method.
     */
    public static final MethodInfo LOOKUP_NAME =
        new MethodInfo(LSAR_CLASS, LOOKUP_NAME_METHOD, LOOKUP_NAMES_ARGS);

    /**
     * {@link Class#getMethod(String, Class...)} information of
     * {@link Lsar#close(Handle)} method.
     */
    public static final MethodInfo CLOSE =
        new MethodInfo(LSAR_CLASS, CLOSE_METHOD, closeArgs);

    /**
     * {@link Class#getMethod(String, Class...)} information of
     * {@link Lsar#closePipe()} method.
     */
    public static final MethodInfo CLOSE_PIPE =
        new MethodInfo(LSAR_CLASS, CLOSE_PIPE_METHOD, CLOSE_PIPE_ARGS);

    /**
     * {@link Class#getField(String)} information of
     * {@link Lsar#ACCESS_LOOKUP_NAMES} field.
     */
    public static final FieldInfo ACCESS_LOOKUP_NAMES =
        new FieldInfo(LSAR_CLASS, ACCESS_LOOKUP_NAMES_FIELD);

    /**
     * {@link Class#getMethod(String, Class...)} information of
     * {@link Lsar#lookupSid(Handle, Sid, boolean)} method.
     */
    public static final MethodInfo LOOKUP_SID =
        new MethodInfo(LSAR_CLASS, LOOKUP_SID_METHOD, LOOKUP_SID_ARGS);

    /**
     * Prevent creation of instances.
     */
    private LsarClassInfo() {
    }

    /**
     * Checks whether {@link Lsar} is supported by the Jnq build.
     *
     * @return <code>false</code> if {@link Lsar} is not supported
     */
    public static boolean isClassSupported() {
        // False when Lsar is not present in this build; ERR_NOT_SUPPORT is the message for that
        // case.
        return LSAR_CLASS.isClassSupported();
    }
}
