/*
 * Builds the long-polling CometD transport used for Salesforce streaming, with an optional proxy
 * and an OAuth session header on each request. The proxy-aware create builds a Jetty HttpClient
 * and passes it to the other create. That create wraps the client in the transport and starts it
 * when needed. customize then runs for every outgoing request.
 */
package org.mule.modules.salesforce;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.mule.modules.salesforce.dto.ProxyDTO;

/**
 * The HTTP transport used by the Bayeux client. The sessionId is sent in the
 * {@code Authorization} header of every request made by the long-polling transport.
 */
public class SalesforceLongPollingTransport extends LongPollingTransport {

	private final String sessionId;

	public static SalesforceLongPollingTransport create(ProxyDTO proxyDTO, String sessionId, Map<String, Object> options) {
		HttpClient httpClient = createHttpClient(proxyDTO);
		return create(sessionId, options, httpClient);
	}

	public static SalesforceLongPollingTransport create(String sessionId, Map<String, Object> options,
			HttpClient httpClient) {
		SalesforceLongPollingTransport transport = new SalesforceLongPollingTransport(sessionId, options, httpClient);
		// An already started client is used as it is; a start failure is rethrown unchecked, so
		// create never returns a transport whose client failed to start.
		if (!httpClient.isStarted()) {
			try {
				httpClient.start();
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
		}
		return transport;
	}

	public SalesforceLongPollingTransport(String sessionId, Map<String, Object> options, HttpClient httpClient) {
		super(options, httpClient);
		this.sessionId = sessionId;
	}
	
	private static HttpClient createHttpClient(ProxyDTO proxyDTO) {
		HttpClient httpClient = new HttpClient(new SslContextFactory());
		// A proxy is added only when a proxy object with a non-empty host is given, and
		// credentials only when a username is also set.
		if (isProxyUsed(proxyDTO)) {
			httpClient.getProxyConfiguration().getProxies().add(createHttpProxy(proxyDTO));
			if (isProxyAutheticationUsed(proxyDTO)) {
				// The same credentials are registered for both the http and https URI of the proxy
				// host and port, so requests under either scheme can use them.
				httpClient.getAuthenticationStore().addAuthentication(createAuthetication("http", proxyDTO)); 
				httpClient.getAuthenticationStore().addAuthentication(createAuthetication("https", proxyDTO));
			}
		}
		// Idle connections are closed after 5000 ms.
		httpClient.setIdleTimeout(5000);
		httpClient.setMaxConnectionsPerDestination(32768);
		return httpClient;
	}

    private static Authentication createAuthetication(String schema, ProxyDTO proxyDTO) {
		return new CustomBasicAuthentication(
				URI.create(schema + "://" + proxyDTO.getHost() + ":" + proxyDTO.getPort()),
				"<<ANY_REALM>>",
				proxyDTO.getUsername(),
				proxyDTO.getPassword());
	}

	private static boolean isProxyAutheticationUsed(ProxyDTO proxyDTO) {
    	return StringUtils.isNotEmpty(proxyDTO.getUsername());
    }

    private static boolean isProxyUsed(ProxyDTO proxyDTO) {
    	return proxyDTO != null && StringUtils.isNotEmpty(proxyDTO.getHost());
    }

	private static HttpProxy createHttpProxy(ProxyDTO proxyDTO) {
		return new HttpProxy(proxyDTO.getHost(), proxyDTO.getPort());
	}

	@Override
	protected void customize(Request exchange) {
		super.customize(exchange);
		// Runs after the parent's customization; the header value is "OAuth " followed by the
		// session id given at construction.
		exchange.header("Authorization", "OAuth " + sessionId);
	}

}
