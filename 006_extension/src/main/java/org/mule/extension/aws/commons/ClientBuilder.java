/*
 * Collects connection settings through setters, then instantiateClient turns them into a sync and
 * an async SDK client that share one region, credential provider and ClientConfiguration. Proxy
 * and timeout setters write straight into clientConfig. accessKey, secretKey and the chain flag
 * are read only when instantiateClient runs, so they must be set before it.
 */
package org.mule.extension.aws.commons;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsAsyncClientBuilder;
import com.amazonaws.client.builder.AwsSyncClientBuilder;

import org.mule.runtime.api.connection.ConnectionException;

/**
 * Builds the sync and async clients of a service from the credentials, region and client configuration set on it.
 * Subclasses name the service's client builders, the client holder class and their own client settings.
 */
public abstract class ClientBuilder<T extends AmazonWebServiceClient> {

  protected String accessKey;
  protected String secretKey;
  /**
   * When true, instantiateClient uses the SDK default credentials chain and ignores accessKey and
   * secretKey.
   */
  protected boolean tryDefaultAWSCredentialsProviderChain;
  protected String connectionId;
  /**
   * Created eagerly so the proxy and timeout setters can write into it at any time; the same
   * object is passed to both client builders.
   */
  protected ClientConfiguration clientConfig = new ClientConfiguration();
  private String configRegion;

  public void setAccessKey(String accessKey) {
    this.accessKey = accessKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public void setTryDefaultAWSCredentialsProviderChain(boolean tryDefaultAWSCredentialsProviderChain) {
    this.tryDefaultAWSCredentialsProviderChain = tryDefaultAWSCredentialsProviderChain;
  }

  public String getConfigRegion() {
    return configRegion;
  }

  public void setConfigRegion(String configRegion) {
    this.configRegion = configRegion;
  }

  public void setProxyHost(String proxyHost) {
    clientConfig.setProxyHost(proxyHost);
  }

  public void setProxyPort(Integer proxyPort) {
    // The SDK setter takes an int, so a null port is mapped to -1 instead of being unboxed, which
    // would throw NullPointerException.
    clientConfig.setProxyPort(proxyPort == null ? -1 : proxyPort);
  }

  public void setProxyUsername(String proxyUsername) {
    clientConfig.setProxyUsername(proxyUsername);
  }

  public void setProxyPassword(String proxyPassword) {
    clientConfig.setProxyPassword(proxyPassword);
  }

  public void setProxyDomain(String proxyDomain) {
    clientConfig.setProxyDomain(proxyDomain);
  }

  public void setProxyWorkstation(String proxyWorkstation) {
    clientConfig.setProxyWorkstation(proxyWorkstation);
  }

  public void setSocketTimeout(Integer socketTimeout) {
    // Null falls back to the SDK default socket timeout instead of being unboxed into a
    // NullPointerException.
    clientConfig.setSocketTimeout(socketTimeout == null ? ClientConfiguration.DEFAULT_SOCKET_TIMEOUT : socketTimeout);
  }

  public void setConnectionTimeout(Integer connectionTimeout) {
    // The connection timeout follows the same rule, with its own SDK default.
    clientConfig.setConnectionTimeout(connectionTimeout == null ? ClientConfiguration.DEFAULT_CONNECTION_TIMEOUT
        : connectionTimeout);
  }

  /**
   * A new client holder of {@link #getClientClass()} with a sync and an async client for the region (the default
   * region when null), the static keys or the default credentials chain, and the client configuration.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected Client<T> instantiateClient(String region) throws Exception {
    // Runs first, so the subclass settings are already in clientConfig when it is handed to both
    // builders below.
    setCustomClientConfiguration();
    // A null region falls back to the subclass default, so both clients always receive an explicit
    // region.
    String clientRegion = region != null ? region : getDefaultRegion();
    AWSCredentialsProvider credentials = tryDefaultAWSCredentialsProviderChain
        ? DefaultAWSCredentialsProviderChain.getInstance()
        : new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey));
    AwsSyncClientBuilder syncBuilder = getSyncClientBuilder();
    AwsAsyncClientBuilder asyncBuilder = getAsyncClientBuilder();
    // Both builders get the same region, credentials and configuration, so the sync and async
    // clients are set up alike.
    syncBuilder.withRegion(clientRegion).withCredentials(credentials).withClientConfiguration(clientConfig);
    asyncBuilder.withRegion(clientRegion).withCredentials(credentials).withClientConfiguration(clientConfig);
    // Reflection needs a no-argument constructor on the holder class, and a missing one throws.
    // The cast checks only that the object is a Client, because T is erased.
    Client<T> client = (Client<T>) getClientClass().getDeclaredConstructor().newInstance();
    client.setClientBuilder(this);
    // Unchecked because T is erased: a builder that yields another client type fails later, where
    // T is used.
    client.setSyncClient((T) syncBuilder.build());
    client.setAsyncClient((T) asyncBuilder.build());
    return client;
  }

  public abstract Client<T> create() throws ConnectionException;

  protected abstract String getDefaultRegion();

  /**
   * Hook that adjusts clientConfig; it runs at the start of every instantiateClient call.
   */
  protected abstract void setCustomClientConfiguration();

  @SuppressWarnings("rawtypes")
  protected abstract AwsSyncClientBuilder getSyncClientBuilder();

  @SuppressWarnings("rawtypes")
  protected abstract AwsAsyncClientBuilder getAsyncClientBuilder();

  /**
   * Instantiated reflectively as the holder, so it must be a Client type with a no-argument
   * constructor.
   */
  @SuppressWarnings("rawtypes")
  protected abstract Class getClientClass();
}
