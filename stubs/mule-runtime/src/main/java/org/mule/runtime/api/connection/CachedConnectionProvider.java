package org.mule.runtime.api.connection;

/** Stand-in: a provider whose one connection the host caches. */
public interface CachedConnectionProvider<C> extends ConnectionProvider<C> {
}
