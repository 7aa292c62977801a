package org.mule.extension.test.internal.toxiproxy;

import eu.rekawek.toxiproxy.Proxy;
import eu.rekawek.toxiproxy.ToxiproxyClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BadProxy {
    private static ToxiproxyClient client = new ToxiproxyClient();
    private static final Logger LOGGER = LoggerFactory.getLogger(BadProxy.class);

    public static void createClientInOtherPort(String port) {
      client = new ToxiproxyClient("0.0.0.0", Integer.parseInt(port));
    }

    public static void generateConnectivityIssueTo(String proxyPort) throws IOException {
        LOGGER.info("Generating Connectivity Issue to 0.0.0.0:" + proxyPort);
        // Looks up the proxy by name, which createProxy sets to the port string, so proxyPort must
        // match the one used at creation.
        Proxy brokerProxy = client.getProxy(proxyPort);
        brokerProxy.disable();
    }

    public static void createProxy(String realPort, String realHost, String proxyPort) throws IOException {
        LOGGER.info("Creating proxy from 0.0.0.0:" + proxyPort + " to " + realHost + ":" + realPort);
        Proxy brokerProxy = client.getProxyOrNull(proxyPort);
        if (brokerProxy == null) {
            client.createProxy(proxyPort, "0.0.0.0:" + proxyPort, realHost + ":" + realPort);
        }
    }

    public static void resolveConnectivityIssue(String proxyPort) throws IOException {
        LOGGER.info("Resolving Connectivity Issue in 0.0.0.0:" + proxyPort);
        Proxy brokerProxy = client.getProxy(proxyPort);
        brokerProxy.enable();
    }
}
