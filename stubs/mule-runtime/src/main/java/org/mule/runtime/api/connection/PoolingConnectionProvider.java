package org.mule.runtime.api.connection;

/** Stand-in: a provider whose connections the host pools. */
public interface PoolingConnectionProvider<C> extends ConnectionProvider<C> {

  default void onBorrow(C connection) {}

  default void onReturn(C connection) {}
}
