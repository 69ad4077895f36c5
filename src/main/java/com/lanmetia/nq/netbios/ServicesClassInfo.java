/*
 * Builds the handles callers need to construct and control each split NetBIOS/LLMNR service
 * without a compile-time reference to its class. Each nested holder names its target class by a
 * string and wraps that name in one Utility.ClassInfo. From that shared ClassInfo the holder
 * derives public ConstructorInfo and MethodInfo constants, each recording the exact parameter
 * types to match. A holder's isClassSupported consults that same ClassInfo, so a caller can check
 * it before using the holder's CONSTRUCTOR or method constants. Nothing here is instantiated; the
 * outer and nested types serve only as static namespaces.
 */
package com.lanmetia.nq.netbios;

import com.lanmetia.nq.common.utility.Utility;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * This class wrap calls to Constructor & Methods related to splitted services.
 * The class found in other package and should use reflection calls
 *
 */
@Corporate
@Standalone
@Iot
@Lite
public class ServicesClassInfo {

    /**
     * Private so the outer class is never instantiated; its only members are static nested
     * holders.
     */
    private ServicesClassInfo() {
    }

    /**
     * This class wrap calls to Constructor & Methods related to
     * com/lanmetia/nq/netbios/InternalNameService.java
     *
     */
    public static class InternalNameServiceInfo {

        /**
         * The target class is referred to only through this fully qualified name, so it must match
         * the real package and class name exactly.
         */
        private static final String INTERNAL_NAME_SERVICE = "com.lanmetia.nq.netbios.InternalNameService";
        /**
         * Parameter types, in order, of the constructor to locate: a primitive int followed by an
         * InetAddress. Writing Integer.class instead of int.class would describe a different
         * signature.
         */
        private static final Class constructorArgs[] = {int.class, InetAddress.class};

        private static final String STOP_METHOD = "stop";
        /**
         * An empty array describes a stop method taking no arguments.
         */
        private static final Class stopArgs[] = {};

        private static final String GET_LOCAL_PORT_METHOD = "getLocalPort";
        private static final Class getLocalPortArgs[] = {};

        /**
         * Shared by every ConstructorInfo and MethodInfo below. It is declared before them because
         * static fields initialize in textual order, so moving it after them would hand them a
         * null ClassInfo.
         */
        private static Utility.ClassInfo internalNameServiceClass = new Utility.ClassInfo(INTERNAL_NAME_SERVICE);

        /**
         * Handle for the (int, InetAddress) constructor of the named class.
         */
        public static final Utility.ConstructorInfo CONSTRUCTOR = new Utility.ConstructorInfo(internalNameServiceClass, constructorArgs);

        public static final Utility.MethodInfo STOP = new Utility.MethodInfo(internalNameServiceClass, STOP_METHOD, stopArgs);

        /**
         * Delegates to the same ClassInfo instance that backs CONSTRUCTOR, STOP and
         * GET_LOCAL__PORT, so one check refers to the class all three handles use.
         */
        public static boolean isClassSupported() {
            return internalNameServiceClass.isClassSupported();
        }

        /**
         * Placed after isClassSupported but still after internalNameServiceClass, so it receives a
         * non-null ClassInfo; the position of a method does not affect the order of static field
         * initialization.
         */
        public static final Utility.MethodInfo GET_LOCAL__PORT = new Utility.MethodInfo(internalNameServiceClass, GET_LOCAL_PORT_METHOD, getLocalPortArgs);

        private InternalNameServiceInfo() {
        }
    }

    /**
     * This class wrap calls to Constructor & Methods related to
     * com/lanmetia/nq/netbios/InternalDatagramService.java
     *
     */
    public static class InternalDatagramServiceInfo {

        /**
         * Its expected constructor takes the same (int, InetAddress) parameters as
         * InternalNameService's.
         */
        private static final String INTERNAL_DATAGRAM_SERVICE_SERVICE = "com.lanmetia.nq.netbios.InternalDatagramService";
        private static final Class constructorArgs[] = {int.class, InetAddress.class};

        private static final String STOP_METHOD = "stop";
        private static final Class stopArgs[] = {};

        private static final String GET_LOCAL_PORT_METHOD = "getLocalPort";
        private static final Class getLocalPortArgs[] = {};

        /**
         * Declared ahead of the three handles below for the same initialization-order reason as in
         * InternalNameServiceInfo.
         */
        private static Utility.ClassInfo internalDatagramServiceClass = new Utility.ClassInfo(INTERNAL_DATAGRAM_SERVICE_SERVICE);

        public static final Utility.ConstructorInfo CONSTRUCTOR = new Utility.ConstructorInfo(internalDatagramServiceClass, constructorArgs);

        public static final Utility.MethodInfo STOP = new Utility.MethodInfo(internalDatagramServiceClass, STOP_METHOD, stopArgs);

        /**
         * Locates a no-argument getLocalPort on the named class.
         */
        public static final Utility.MethodInfo GET_LOCAL_PORT = new Utility.MethodInfo(internalDatagramServiceClass, GET_LOCAL_PORT_METHOD, getLocalPortArgs);

        /**
         * Answers for the one ClassInfo that CONSTRUCTOR, STOP and GET_LOCAL_PORT share.
         */
        public static boolean isClassSupported() {
            return internalDatagramServiceClass.isClassSupported();
        }

        private InternalDatagramServiceInfo() {
        }
    }

    /**
     * This class wrap calls to Constructor & Methods related to
     * com/lanmetia/nq/netbios/ExternalNameService.java
     *
     */
    public static class ExternalNameServiceInfo {

        /**
         * The external holders describe two constructors each: a no-argument one
         * (EMPTY_CONSTRUCTOR) and one taking a single int (CONSTRUCTOR); which one runs depends on
         * the handle the caller invokes.
         */
        private static final String EXTERNAL_NAME_SERVICE_SERVICE = "com.lanmetia.nq.netbios.ExternalNameService";
        private static final Class emptyConstructorArgs[] = {};
        private static final Class constructorArgs[] = {int.class};

        private static final String STOP_METHOD = "stop";
        private static final Class stopArgs[] = {};

        /**
         * Must stay above EMPTY_CONSTRUCTOR, CONSTRUCTOR and STOP, which read it during static
         * initialization.
         */
        private static Utility.ClassInfo externalNameServiceClass = new Utility.ClassInfo(EXTERNAL_NAME_SERVICE_SERVICE);

        public static final Utility.ConstructorInfo EMPTY_CONSTRUCTOR = new Utility.ConstructorInfo(externalNameServiceClass, emptyConstructorArgs);

        public static final Utility.ConstructorInfo CONSTRUCTOR = new Utility.ConstructorInfo(externalNameServiceClass, constructorArgs);

        public static final Utility.MethodInfo STOP = new Utility.MethodInfo(externalNameServiceClass, STOP_METHOD, stopArgs);

        /**
         * Shares its ClassInfo with both constructor handles and STOP.
         */
        public static boolean isClassSupported() {
            return externalNameServiceClass.isClassSupported();
        }

        private ExternalNameServiceInfo() {
        }
    }

    /**
     * This class wrap calls to Constructor & Methods related to
     * com/lanmetia/nq/netbios/ExternalDatagramService.java
     *
     */
    public static class ExternalDatagramServiceInfo {

        private static final String EXTERNAL_DATAGRAM_SERVICE_SERVICE = "com.lanmetia.nq.netbios.ExternalDatagramService";
        private static final Class emptyConstructorArgs[] = {};
        private static final Class constructorArgs[] = {int.class};

        private static final String STOP_METHOD = "stop";
        private static final Class stopArgs[] = {};

        private static final String SEND_METHOD = "send";
        /**
         * send is matched by its single DatagramPacket parameter; among the external holders, this
         * is the only one exposing a handle other than stop.
         */
        private static final Class sendArgs[] = {DatagramPacket.class};

        /**
         * Must precede the four handles below, which read it during static initialization.
         */
        private static Utility.ClassInfo externalDatagramServiceClass = new Utility.ClassInfo(EXTERNAL_DATAGRAM_SERVICE_SERVICE);

        public static final Utility.ConstructorInfo EMPTY_CONSTRUCTOR = new Utility.ConstructorInfo(externalDatagramServiceClass, emptyConstructorArgs);

        public static final Utility.ConstructorInfo CONSTRUCTOR = new Utility.ConstructorInfo(externalDatagramServiceClass, constructorArgs);

        public static final Utility.MethodInfo STOP = new Utility.MethodInfo(externalDatagramServiceClass, STOP_METHOD, stopArgs);

        /**
         * Handle for send(DatagramPacket) on the named class.
         */
        public static final Utility.MethodInfo SEND = new Utility.MethodInfo(externalDatagramServiceClass, SEND_METHOD, sendArgs);

        public static boolean isClassSupported() {
            return externalDatagramServiceClass.isClassSupported();
        }

        private ExternalDatagramServiceInfo() {
        }
    }

    /**
     * This class wrap calls to Constructor & Methods related to
     * com/lanmetia/nq/netbios/ExternalSessionService.java
     *
     */
    public static class ExternalSessionServiceInfo {

        /**
         * Same two-constructor layout as the other external holders: one with no arguments and one
         * with a single int.
         */
        private static final String EXTERNAL_SESSION_SERVICE_SERVICE = "com.lanmetia.nq.netbios.ExternalSessionService";
        private static final Class emptyConstructorArgs[] = {};
        private static final Class constructorArgs[] = {int.class};

        private static final String STOP_METHOD = "stop";
        private static final Class stopArgs[] = {};

        /**
         * Declared before the handles that read it during static initialization.
         */
        private static Utility.ClassInfo externalSessionServiceClass = new Utility.ClassInfo(EXTERNAL_SESSION_SERVICE_SERVICE);

        public static final Utility.ConstructorInfo EMPTY_CONSTRUCTOR = new Utility.ConstructorInfo(externalSessionServiceClass, emptyConstructorArgs);

        public static final Utility.ConstructorInfo CONSTRUCTOR = new Utility.ConstructorInfo(externalSessionServiceClass, constructorArgs);

        public static final Utility.MethodInfo STOP = new Utility.MethodInfo(externalSessionServiceClass, STOP_METHOD, stopArgs);

        public static boolean isClassSupported() {
            return externalSessionServiceClass.isClassSupported();
        }

        private ExternalSessionServiceInfo() {
        }
    }

    /**
     * This class wrap calls to Constructor & Methods related to
     * com/lanmetia/nq/netbios/ExternalLlmnrService.java
     *
     */
    public static class ExternalLlmnrServiceInfo {

        /**
         * Same two-constructor layout: one with no arguments and one with a single int.
         */
        private static final String EXTERNAL_LLMNR_SERVICE_SERVICE = "com.lanmetia.nq.netbios.ExternalLlmnrService";
        private static final Class emptyConstructorArgs[] = {};
        private static final Class constructorArgs[] = {int.class};

        private static final String STOP_METHOD = "stop";
        private static final Class stopArgs[] = {};

        /**
         * Declared before the handles that read it during static initialization.
         */
        private static Utility.ClassInfo externalLlmnrServiceClass = new Utility.ClassInfo(EXTERNAL_LLMNR_SERVICE_SERVICE);

        public static final Utility.ConstructorInfo EMPTY_CONSTRUCTOR = new Utility.ConstructorInfo(externalLlmnrServiceClass, emptyConstructorArgs);

        public static final Utility.ConstructorInfo CONSTRUCTOR = new Utility.ConstructorInfo(externalLlmnrServiceClass, constructorArgs);

        public static final Utility.MethodInfo STOP = new Utility.MethodInfo(externalLlmnrServiceClass, STOP_METHOD, stopArgs);

        /**
         * Shares its ClassInfo with EMPTY_CONSTRUCTOR, CONSTRUCTOR and STOP.
         */
        public static boolean isClassSupported() {
            return externalLlmnrServiceClass.isClassSupported();
        }

        private ExternalLlmnrServiceInfo() {
        }
    }
}
