package host.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** The runner's locks: one reentrant lock per id within the process. */
public class LockFactory implements org.mule.runtime.api.lock.LockFactory {

  private static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();

  @Override
  public Lock createLock(String lockId) {
    return LOCKS.computeIfAbsent(lockId, id -> new ReentrantLock());
  }
}
