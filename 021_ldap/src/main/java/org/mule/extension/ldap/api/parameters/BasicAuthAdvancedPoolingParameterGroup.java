/*
 * Holds the same four advanced settings as the plain advanced group, plus three pooling settings
 * shown on their own Pooling tab. Values arrive through the setters and are read back through the
 * getters without any checks. The group does not compare initialPoolSize with maxPoolSize, and it
 * does not check the sign of the timeout.
 */
package org.mule.extension.ldap.api.parameters;

import java.util.Map;

import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class BasicAuthAdvancedPoolingParameterGroup {

  /**
   * Defaults to JNDI, and Type has no other constant.
   */
  @Parameter
  @Optional(defaultValue = "JNDI")
  @Placement(tab = "Advanced", order = 1)
  private Type type;

  @Parameter
  @Optional(defaultValue = "false")
  @Placement(tab = "Advanced", order = 2)
  private boolean schemaEnabled;

  /**
   * Defaults to IGNORE, the Referral constant whose toString is "ignore".
   */
  @Parameter
  @Optional(defaultValue = "IGNORE")
  @Placement(tab = "Advanced", order = 3)
  private Referral referral;

  /**
   * NullSafe, so the getter yields an empty map rather than null when nothing is configured.
   */
  @Parameter
  @Optional
  @NullSafe
  @Placement(tab = "Advanced", order = 4)
  private Map<String, String> extendedConfiguration;

  /**
   * Defaults to 1, below the maximum's default of 5. The two are separate parameters and nothing
   * here keeps the initial size at or below the maximum.
   */
  @Parameter
  @Optional(defaultValue = "1")
  @Placement(tab = "Pooling", order = 1)
  private int initialPoolSize;

  @Parameter
  @Optional(defaultValue = "5")
  @Placement(tab = "Pooling", order = 2)
  private int maxPoolSize;

  /**
   * A long defaulting to 60000, unlike the two int pool sizes.
   */
  @Parameter
  @Optional(defaultValue = "60000")
  @Placement(tab = "Pooling", order = 3)
  private long poolTimeout;

  public Type getType() {
    return type;
  }

  public boolean isSchemaEnabled() {
    return schemaEnabled;
  }

  public int getInitialPoolSize() {
    return initialPoolSize;
  }

  public int getMaxPoolSize() {
    return maxPoolSize;
  }

  public long getPoolTimeout() {
    return poolTimeout;
  }

  public Referral getReferral() {
    return referral;
  }

  public Map<String, String> getExtendedConfiguration() {
    return extendedConfiguration;
  }

  public void setExtendedConfiguration(Map<String, String> extendedConfiguration) {
    this.extendedConfiguration = extendedConfiguration;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public void setSchemaEnabled(boolean schemaEnabled) {
    this.schemaEnabled = schemaEnabled;
  }

  public void setReferral(Referral referral) {
    this.referral = referral;
  }

  public void setInitialPoolSize(int initialPoolSize) {
    this.initialPoolSize = initialPoolSize;
  }

  public void setMaxPoolSize(int maxPoolSize) {
    this.maxPoolSize = maxPoolSize;
  }

  public void setPoolTimeout(long poolTimeout) {
    this.poolTimeout = poolTimeout;
  }

  /**
   * hashCode and equals fall back to Object identity, so groups with identical settings still
   * compare unequal unless they are the same object.
   */
  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }
}
