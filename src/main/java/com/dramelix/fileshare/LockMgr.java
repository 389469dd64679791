package com.dramelix.fileshare;

import java.util.HashMap;
import java.util.Map;

/**
 * Locks on cloud files opened through the documents provider, keyed by cloud path (so a document
 * id under either root name takes the same lock). A lock held longer than LOCK_TIMEOUT without a
 * Touch is taken to be abandoned.
 */
public class LockMgr {
	public static final LockMgr mLockMgr = new LockMgr();
	static final long LOCK_TIMEOUT = 5 * 60 * 1000;
	private final Map<String, Long> mLocks = new HashMap<>();

	/** Takes the lock; false when another holder has it. */
	public synchronized boolean GrabFileLock(String path) {
		path = GladFileMgr.cloudPath(path);
		Long since = mLocks.get(path);
		if (since != null && System.currentTimeMillis() - since < LOCK_TIMEOUT)
			return false;
		mLocks.put(path, System.currentTimeMillis());
		return true;
	}

	/** Keeps a held lock alive. */
	public synchronized void Touch(String path) {
		path = GladFileMgr.cloudPath(path);
		if (mLocks.containsKey(path))
			mLocks.put(path, System.currentTimeMillis());
	}

	public synchronized void ReleaseFileLock(String path) {
		mLocks.remove(GladFileMgr.cloudPath(path));
	}
}
