package org.mule.extension.veevavault.internal.connection.provider;

import javax.inject.Inject;

import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.service.HttpRequestService;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;

/**
 * This basic authentication will ask for parameters to appear in the
 * configuration global element and also provides connection instances and the
 * way to disconnect and validate those connections. All connection related
 * parameters (values required in order to create a connection) must be declared
 * in the connection providers.
 * 
 */
@DisplayName("1 - Basic Authentication")
@Alias("basic-connection")
public class BasicAuthenticationConnectionProvider extends VeevaVaultConnectionProvider {
	/**
	 * This is a single static instance, shared by every connection from every provider instance.
	 */
	private static final HttpRequestService httpRequestService = new HttpRequestService();
	@Inject
	HttpService httpService;

	@Parameter
	@Example(value = "https://sandbox.vault.example")
	@DisplayName("Vault URL")
	private String vaultURL;
	@Parameter
	@DisplayName("Username")
	private String username;

	@Parameter
	@Password
	@DisplayName("Password")
	private String password;

	/**
	 * With the default, the auth request goes to "/api/v19.1/auth".
	 */
	@Parameter
	@Optional(defaultValue = "v19.1")
	@DisplayName("Version")
	private String version;

	@Parameter
	@Example(value = "{organization}-{component|team}")
	@DisplayName("Client Id")
	private String clientId;

	/**
	 * Use these credentials to authenticate requests to the Vault REST API
	 * against the targeted Vault. It also contains methods for making HTTP
	 * requests to the Vault REST API.
	 */
	@Override
	public VeevaVaultConnection connect() throws ConnectionException {
		HttpClientConfiguration.Builder builder = new HttpClientConfiguration.Builder();
		builder.setName("veeva");
		// Each connect builds and starts its own HTTP client. It is started before the connection
		// is created, so it is running for the auth request made in retrieveSessionId.
		HttpClient httpClient = httpService.getClientFactory().create(builder.build());
		httpClient.start();
		VeevaVaultConnection connection = new VeevaVaultConnection(httpClient, httpRequestService, vaultURL, username,
				password, version, clientId, burstApiLimitProfile, dailyApiLimitProfile, responseTimeout);

		// connect returns only after authentication succeeds. A non-SUCCESS response surfaces as a
		// VeevaVaultException instead of a connection.
		try {
			return connection.retrieveSessionId(connection);
		} catch (Throwable e) {
			httpClient.stop();
			throw e;
		}
	}
}
