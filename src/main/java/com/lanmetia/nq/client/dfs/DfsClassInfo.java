package com.lanmetia.nq.client.dfs;

import com.lanmetia.nq.client.Mount;
import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.client.Server;
import com.lanmetia.nq.client.Share;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.common.utility.Utility.ClassInfo;
import com.lanmetia.nq.common.utility.Utility.ConstructorInfo;
import com.lanmetia.nq.common.utility.Utility.MethodInfo;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;

/**
 * Holds Java reflection information on {@link Dfs}.
 *
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class DfsClassInfo {

    /**
     * The target class is named by string, not by class literal, so this class loads even in
     * builds that leave Dfs out; a typo here makes every lookup below fail instead of failing to
     * compile.
     */
    private static final String DFS = "com.lanmetia.nq.client.dfs.Dfs";

    /**
     * Each argument array must match the target signature exactly, in order and with primitive
     * types, or the reflective lookup finds nothing.
     */
    private static final Class<?>[] constructorArgs = {int.class};

    private static final String FIND_IN_CACHE_METHOD = "findInCache";
    private static final Class<?>[] findInCacheArgs = {Mount.class, Share.class, String.class};

    private static final String IS_DFS_ERROR_METHOD = "isDfsError";
    private static final Class<?>[] isDfsErrorArgs = {int.class};

    private static final String IS_SKIP_REFERRAL_ERROR_METHOD = "isSkipReferralError";
    private static final Class<?>[] isSkipReferralErrorArgs = {int.class};

    private static final String RESOLVE_HOST_METHOD = "resolveHost";
    private static final Class<?>[] resolveHostArgs = {String.class, MountParams.class};

    private static final String SET_IS_GOOD_METHOD = "setIsGood";
    private static final Class<?>[] setIsGoodArgs = {boolean.class};

    private static final String RESOLVE_PATH_METHOD = "resolvePath";
    /**
     * Order matters: Mount, MountParams, Share, String, Server, matching resolvePath as declared.
     */
    private static final Class<?>[] resolvePathArgs = { Mount.class, MountParams.class, Share.class, String.class, Server.class };

    /**
     * Shared by every ConstructorInfo and MethodInfo below, so all of them report the same class
     * support.
     */
    private static final ClassInfo dfsClass = new ClassInfo(DFS);

    /**
     * {@link Class#getConstructor(Class...)} information of {@link Dfs}.
     */
    public static final ConstructorInfo CONSTRUCTOR =
        new ConstructorInfo(dfsClass, constructorArgs);

    /**
     * {@link Class#getMethod(String, Class...)} information of {@link Dfs#findInCache(Mount, Share, String)} method.
     */
    public static final MethodInfo FIND_IN_CACHE =
        new MethodInfo(dfsClass, FIND_IN_CACHE_METHOD, findInCacheArgs);

    /**
     * {@link Class#getMethod(String, Class...)} information of {@link Dfs#isDfsError(int)} method.
     */
    public static final MethodInfo IS_DFS_ERROR =
        new MethodInfo(dfsClass, IS_DFS_ERROR_METHOD, isDfsErrorArgs);

    /**
     * {@link Class#getMethod(String, Class...)} information of {@link Dfs#isSkipReferralError(int)} method.
     */
    public static final MethodInfo IS_SKIP_REFERRAL_ERROR =
        new MethodInfo(dfsClass, IS_SKIP_REFERRAL_ERROR_METHOD, isSkipReferralErrorArgs);

    /**
     * {@link Class#getMethod(String, Class...)} information of {@link Dfs#resolveHost(String, MountParams)} method.
     */
    public static final MethodInfo RESOLVE_HOST =
        new MethodInfo(dfsClass, RESOLVE_HOST_METHOD, resolveHostArgs);

    /**
     * {@link Class#getMethod(String, Class...)} information of {@link Dfs#setIsGood(boolean)} method.
     */
    public static final MethodInfo SET_IS_GOOD =
        new MethodInfo(dfsClass, SET_IS_GOOD_METHOD, setIsGoodArgs);

    /**
     * {@link Class#getMethod(String, Class...)} information of {@link Dfs#resolvePath(Mount, MountParams, Share, String, Server)} method.
     */
    public static final MethodInfo RESOLVE_PATH =
        new MethodInfo(dfsClass, RESOLVE_PATH_METHOD, resolvePathArgs);

    /**
     * Prevent a creation of instances.
     */
    private DfsClassInfo() {
    }
    
    /**
     * Checks whether {@link Dfs} is supported by the Jnq build.
     *
     * @return <code>false</code> if {@link Dfs} is not supported
     */
    public static boolean isClassSupported() {
        // False when the Dfs class is not present in this build.
        return dfsClass.isClassSupported();
    }

    /**
     * Checks whether DFS is enabled.
     *
     * @param params Mount parameters
     * @return <code>false</code> if DFS is disabled, <code>false</code> if DFS is not supported
     */
    public static boolean isDfsEnabled(MountParams params) {
        // Defaults to enabled when the class is present, params give no setting and the config
        // lookup throws.
        boolean res = true;

        if (isClassSupported()) {
            // An explicit per-mount setting wins over the global configuration value.
            if (null != params && null != params.dfsenable) {
                res = params.dfsenable.booleanValue();
            } else {
                try {
                    // Only reached when params is null or leaves dfsenable unset.
                    res = Config.jnq.getBool("DFSENABLE");
                    TraceLog.get().message("DFSENABLE=" + res);
                } catch (NqException e) {
                    // nothing to do
                }
            }
        } else {
            // Without the Dfs class, DFS is always reported as disabled, whatever params or the
            // configuration say.
            res = false;
        }

        return res;
    }

    private static final String DFS_CACHE = "com.lanmetia.nq.client.dfs.DfsCache";
    private static final String GET_REFERRAL_INFO_METHOD = "getReferralInfo";

    /**
     * An empty array selects the no-argument overload of getReferralInfo.
     */
    private static final Class<?>[] getReferralInfoArgsEmpty = new Class<?>[]{};
    private static final Class<?>[] getReferralInfoArgsMountParams = {MountParams.class};

    /**
     * DfsCache is looked up separately from Dfs, so its support is checked on its own.
     */
    private static final ClassInfo dfsCacheClass = new ClassInfo(DFS_CACHE);

    /**
     * {@link Class#getMethod(String, Class...)} information of {@link DfsCache#getReferralInfo()} method.
     */
    public static final MethodInfo GET_REFERRAL_INFO_EMPTY =
        new MethodInfo(dfsCacheClass, GET_REFERRAL_INFO_METHOD, getReferralInfoArgsEmpty);

    /**
     * {@link Class#getMethod(String, Class...)} information of {@link DfsCache#getReferralInfo(MountParams)} method.
     */
    public static final MethodInfo GET_REFERRAL_INFO_MOUNTPARAMS =
        new MethodInfo(dfsCacheClass, GET_REFERRAL_INFO_METHOD, getReferralInfoArgsMountParams);
}
