package org.mule.runtime.api.lock;

import java.util.concurrent.locks.Lock;

/** Stand-in for the host's named lock factory. */
public interface LockFactory {

  Lock createLock(String lockId);
}
