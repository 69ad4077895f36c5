/*
 * Describes the NetBIOS resolver class by its fully qualified name string and a constructor
 * signature with one boolean parameter, and offers a support check that delegates to that class
 * description.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.common.utility.Utility;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
public class NetbiosResolverClassInfo {

    private static final String NETBIOS_RESOLVER = "com.lanmetia.nq.resolver.NetbiosResolver";
    private static final Class constructorArgs[] = new Class[]{boolean.class};

    private static Utility.ClassInfo netbiosResolverClass = new Utility.ClassInfo(NETBIOS_RESOLVER);

    public static final Utility.ConstructorInfo CONSTRUCTOR = new Utility.ConstructorInfo(netbiosResolverClass, constructorArgs);

    /**
     * Private and empty, so the class serves only through its static members.
     */
    private  NetbiosResolverClassInfo() {
    }

    public static boolean isClassSupported() {
        return netbiosResolverClass.isClassSupported();
    }
}
