/*
 * Immutable set of values needed to open an LDAP connection: type, URL, authentication, pool
 * limits, referral mode, extra properties, schema flag, TLS and SSL flags, and trust store
 * settings. Instances come only from the nested builder. Its constructor takes the three required
 * strings, chained setters fill the rest, and build() copies the builder's current fields into a
 * new object. Any field never set on the builder keeps its Java default: 0 for pool sizes and
 * timeout, false for flags, null for strings and the map.
 */
package org.mule.extension.ldap.internal.connection;

import java.util.Map;

public class ConnectionParameters {

  private final String type;

  private final String url;

  private final String authentication;

  private final int initialPoolSize;

  private final int maxPoolSize;

  private final long poolTimeout;

  private final String referral;

  private final Map<String, String> extendedConf;

  private final boolean schemaEnabled;

  /**
   * TLS and SSL are separate flags, and nothing in this class or its builder prevents both being
   * true.
   */
  private final boolean isTlsEnabled;

  private final boolean isSslEnabled;

  private final String trustStorePath;

  private final String trustStorePassword;

  public String getType() {
    return type;
  }

  public boolean isTlsEnabled() {
    return isTlsEnabled;
  }

  public boolean isSchemaEnabled() {
    return schemaEnabled;
  }

  /**
   * Returns the same map instance given to the builder, not a copy, so later changes to that map
   * are seen here.
   */
  public Map<String, String> getExtendedConf() {
    return extendedConf;
  }

  public String getReferral() {
    return referral;
  }

  public long getPoolTimeout() {
    return poolTimeout;
  }

  public int getMaxPoolSize() {
    return maxPoolSize;
  }

  public int getInitialPoolSize() {
    return initialPoolSize;
  }

  public String getAuthentication() {
    return authentication;
  }

  public String getUrl() {
    return url;
  }

  public boolean isSslEnabled() {
    return isSslEnabled;
  }

  public String getTrustStorePath() {
    return trustStorePath;
  }

  public String getTrustStorePassword() {
    return trustStorePassword;
  }

  /**
   * Private, so the builder is the only way to create an instance. Each field is read once at
   * construction, so later builder changes do not reach this object, except through the shared
   * extendedConf map.
   */
  private ConnectionParameters(ConnectionParametersBuilder builder) {
    this.type = builder.type;
    this.url = builder.url;
    this.authentication = builder.authentication;
    this.initialPoolSize = builder.initialPoolSize;
    this.maxPoolSize = builder.maxPoolSize;
    this.poolTimeout = builder.poolTimeout;
    this.referral = builder.referral;
    this.extendedConf = builder.extendedConf;
    this.schemaEnabled = builder.schemaEnabled;
    this.isTlsEnabled = builder.tlsEnabled;
    this.isSslEnabled = builder.sslEnabled;
    this.trustStorePath = builder.trustStorePath;
    this.trustStorePassword = builder.trustStorePassword;
  }

  /**
   * Static nested class, so it is created without an outer instance, as new
   * ConnectionParameters.ConnectionParametersBuilder(type, url, authentication).
   */
  public static class ConnectionParametersBuilder {

    /**
     * The three required values are final and set only by the constructor. The remaining fields
     * are optional and may be set in any order, or not at all.
     */
    private final String type;
    private final String url;
    private final String authentication;
    private int initialPoolSize;
    private int maxPoolSize;
    private long poolTimeout;
    private String referral;
    private Map<String, String> extendedConf;
    private boolean schemaEnabled;
    private boolean tlsEnabled;
    private boolean sslEnabled;
    private String trustStorePath;
    private String trustStorePassword;


    /**
     * No null checks are made, so a null type, url or authentication passes straight into the
     * built object.
     */
    public ConnectionParametersBuilder(String type,
                                       String url,
                                       String authentication) {
      this.type = type;
      this.url = url;
      this.authentication = authentication;
    }

    /**
     * Each setter returns this for chaining, as in new ConnectionParametersBuilder("jndi", url,
     * auth).setInitialPoolSize(1).setMaxPoolSize(5).build(). Calling a setter twice keeps the last
     * value.
     */
    public ConnectionParametersBuilder setInitialPoolSize(int initialPoolSize) {
      this.initialPoolSize = initialPoolSize;
      return this;
    }

    public ConnectionParametersBuilder setMaxPoolSize(int maxPoolSize) {
      this.maxPoolSize = maxPoolSize;
      return this;
    }

    public ConnectionParametersBuilder setPoolTimeout(long poolTimeout) {
      this.poolTimeout = poolTimeout;
      return this;
    }

    public ConnectionParametersBuilder setReferral(String referral) {
      this.referral = referral;
      return this;
    }

    /**
     * Stores the caller's map reference as is, without copying it.
     */
    public ConnectionParametersBuilder setExtendedConf(Map<String, String> extendedConf) {
      this.extendedConf = extendedConf;
      return this;
    }

    public ConnectionParametersBuilder setSchemaEnabled(boolean schemaEnabled) {
      this.schemaEnabled = schemaEnabled;
      return this;
    }

    public ConnectionParametersBuilder setTlsEnabled(boolean tlsEnabled) {
      this.tlsEnabled = tlsEnabled;
      return this;
    }

    public ConnectionParametersBuilder setSslEnabled(boolean sslEnabled) {
      this.sslEnabled = sslEnabled;
      return this;
    }

    public ConnectionParametersBuilder setTrustStorePath(String trustStorePath) {
      this.trustStorePath = trustStorePath;
      return this;
    }

    public ConnectionParametersBuilder setTrustStorePassword(String trustStorePassword) {
      this.trustStorePassword = trustStorePassword;
      return this;
    }

    /**
     * Can be called more than once. Each call makes a new instance from the builder's state at
     * that moment, so building, then calling setMaxPoolSize(10), then building again gives two
     * objects with different maximums.
     */
    public ConnectionParameters build() {
      return new ConnectionParameters(this);
    }
  }

}
