/*
 * Performs one-time, process-wide setup of the SSH library. It installs SFTPSynergyLog as the
 * default log context, re-enables each listed cipher, sets Common.synergy_bc_used, and points the
 * library's default JCE provider at Common.bc_provider when one has been added. It then creates
 * the client executor service once. init() runs under init_lock and returns at once on later
 * calls; configureBC and unconfigureBC can also be called alone to set or clear the default
 * provider.
 */
package com.branevik.client;

import com.sshtools.client.SshClientContext;
import com.sshtools.common.logger.Log;
import com.sshtools.common.ssh.components.ComponentManager;
import com.sshtools.common.ssh.components.SshCipher;
import com.sshtools.common.ssh.components.jce.JCEProvider;

public class SFTPSynergyBC {
	static boolean initialized = false;
	static Object init_lock = new Object();
	
	public static boolean logger_installed = false;
	
	// Ciphers the library disables by default; init() turns them back on.
	static final String[] vendor_disabled_ciphers = {
		"aes128-cbc", "aes192-cbc", "aes256-cbc", "3des-cbc", "blowfish-cbc", "arcfour", "arcfour128", "arcfour256"
	};
	
	public static void init() {
		synchronized (init_lock) {
			if (initialized) {
				return;
			}
			// The flag is set before any of the work below, so a failure part-way through is not
			// retried by a later init() call.
			initialized = true;
			if( logger_installed == false) {
				logger_installed = true;
				Log.setDefaultContext(new SFTPSynergyLog());
			}
			for (int x = 0; x < vendor_disabled_ciphers.length; x++) {
				ComponentManager.setDefaultEnabled(SshCipher.class, vendor_disabled_ciphers[x], true);
			}
			
			Common.synergy_bc_used = true;
			configureBC();
			
			// pre-create thread pool singleton and do it once here to be safe
			try {
				new SshClientContext().getExecutorService();
			}catch(Throwable t) {
				Common.log("SERVER", 0, t);
			}
		}
	}
	public static void configureBC() {
		if(Common.global_added_bc && Common.bc_provider!=null) {
			JCEProvider.initializeDefaultProvider( Common.bc_provider );
		}
	}
	public static void unconfigureBC() {
		JCEProvider.initializeDefaultProvider((java.security.Provider) null);
	}
}
