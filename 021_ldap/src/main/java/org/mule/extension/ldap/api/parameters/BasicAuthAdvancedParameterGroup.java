/*
 * Groups the optional advanced settings of a basic-auth LDAP connection. Each setting appears on
 * the Advanced tab in the order its Placement gives. The runtime fills the fields through the
 * setters, and callers read them back through the getters. Nothing here checks or combines the
 * values.
 */
package org.mule.extension.ldap.api.parameters;

import java.util.Map;

import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class BasicAuthAdvancedParameterGroup {

  /**
   * Defaults to JNDI, the only Type constant, whose string form is "jndi".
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
   * Defaults to IGNORE. Its string form is the lowercase "ignore".
   */
  @Parameter
  @Optional(defaultValue = "IGNORE")
  @Placement(tab = "Advanced", order = 3)
  private Referral referral;

  /**
   * Optional and NullSafe, so when no entries are configured the runtime supplies an empty map
   * rather than null.
   */
  @Parameter
  @Optional
  @NullSafe
  @Placement(tab = "Advanced", order = 4)
  private Map<String, String> extendedConfiguration;

  public Type getType() {
    return type;
  }

  public boolean isSchemaEnabled() {
    return schemaEnabled;
  }

  public Referral getReferral() {
    return referral;
  }

  public Map<String, String> getExtendedConfiguration() {
    return extendedConfiguration;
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

  public void setExtendedConfiguration(Map<String, String> extendedConfiguration) {
    this.extendedConfiguration = extendedConfiguration;
  }

  /**
   * Both hashCode and equals delegate to Object, so two groups holding the same values are equal
   * only when they are the same instance.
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
