/*
 * Exposes blocking operations that create, disable and re-enable a ToxiProxy proxy by delegating
 * to BadProxy's static methods, turning any IOException into a ConnectionException. Every
 * operation shares BadProxy's single static client, so defineProxyServerPort must run first
 * whenever the ToxiProxy server is not at the client's default address.
 */
package org.mule.extension.test.internal;

import java.io.IOException;

import org.mule.extension.test.internal.toxiproxy.BadProxy;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.extension.api.annotation.execution.Execution;

/**
 * This class is a container for operations, every public method in this class will be taken as an extension operation.
 */
public class ConnectionTestOperations {

  @Execution(ExecutionType.BLOCKING)
  public void createProxy(String realPort, String realHost, String proxyPort) throws ConnectionException {
    try {
      BadProxy.createProxy(realPort, realHost, proxyPort);
    } catch (IOException e) {
      // IOException from the ToxiProxy calls is rethrown as ConnectionException, the only checked
      // exception these operations declare.
      throw new ConnectionException("Could not connect to ToxiProxy Server", e);
    }
  }

  @Execution(ExecutionType.BLOCKING)
  public void disconnectProxy(String proxyPort) throws ConnectionException {
    try {
      BadProxy.generateConnectivityIssueTo(proxyPort);
    } catch (IOException e) {
      throw new ConnectionException("Could not connect to ToxiProxy Server", e);
    }
  }

  @Execution(ExecutionType.BLOCKING)
  public void reconnectProxy(String proxyPort) throws ConnectionException {
    try {
      BadProxy.resolveConnectivityIssue(proxyPort);
    } catch (IOException e) {
      throw new ConnectionException("Could not connect to ToxiProxy Server", e);
    }
  }

  @Execution(ExecutionType.CPU_LITE)
  public void defineProxyServerPort(String serverPort) throws ConnectionException {
    // Runs outside a try block, so a non-numeric port surfaces as NumberFormatException from
    // Integer.parseInt.
    BadProxy.createClientInOtherPort(serverPort);
  }
}
