package com.lanmetia.nq.client;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

/**
 * Stand-in for the SMB client engine's clean-up of an unreferenced mount (absent from this
 * tree); there is no SMB state to release.
 */
public class MountPhantomReference extends PhantomReference<Object> implements JnqPhantomReference {
	private final int referentHashCode;

	public MountPhantomReference(Mount referent, ReferenceQueue<? super Object> queue) {
		super(referent, queue);
		referentHashCode = referent.hashCode();
	}

	@Override
	public void clean() {
	}

	@Override
	public int getReferentHashCode() {
		return referentHashCode;
	}
}
