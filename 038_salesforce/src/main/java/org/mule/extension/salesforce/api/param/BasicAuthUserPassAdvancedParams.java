/*
 * Groups the optional advanced settings for a username and password connection, all placed on an
 * Advanced tab. The Mule SDK injects them into the fields and callers read them back through the
 * getters. Nothing here checks values, so a timeout of 0, the default, passes through unchanged.
 * Unlike AdvancedReconnectionParams, equals and hashCode defer to Object, so two instances holding
 * identical settings are unequal and hash by identity.
 */
package org.mule.extension.salesforce.api.param;

import java.io.Serializable;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class BasicAuthUserPassAdvancedParams {

  /**
   * The "0" default applies only when the runtime fills the field. An instance built with new and
   * never set leaves this Integer null, and unboxing it into an int throws NullPointerException.
   */
  @Parameter
  @Optional(defaultValue = ("0"))
  @Placement(tab = "Advanced", order = 1)
  private Integer readTimeout;

  @Parameter
  @Optional(defaultValue = "0")
  @Placement(tab = "Advanced", order = 2)
  private Integer connectionTimeout;

  @Parameter
  @Optional
  @Placement(tab = "Advanced", order = 3)
  private String assignmentRuleId;

  @Parameter
  @Optional
  @Placement(tab = "Advanced", order = 4)
  private String clientId;

  /**
   * The wildcard lets a store of any Serializable subtype be assigned. Code holding this reference
   * can read entries only as Serializable and cannot pass a typed value to the store without a
   * cast.
   */
  @Parameter
  @Optional
  @Placement(tab = "Advanced", order = 5)
  private ObjectStore<? extends Serializable> timeObjectStore;

  /**
   * Defaults to 5 when the runtime fills the field; like the timeouts, it is a boxed Integer and
   * stays null if never set.
   */
  @Parameter
  @Optional(defaultValue = "5")
  @Placement(tab = "Advanced", order = 6)
  private Integer batchSobjectMaxDepth;

  /**
   * sessionId and serviceEndpoint are optional with no default, so both remain null unless
   * configured.
   */
  @Parameter
  @Optional
  @Placement(tab = "Advanced", order = 7)
  private String sessionId;

  @Parameter
  @Optional
  @Placement(tab = "Advanced", order = 8)
  private String serviceEndpoint;

  /**
   * Primitive booleans default to false even without the runtime, so these four flags never read
   * as null, which matches their declared "false" defaults.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Disable session invalidation")
  @Placement(tab = "Advanced", order = 10)
  private boolean disableSessionInvalidation;

  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Allow field truncation support")
  @Placement(tab = "Advanced", order = 11)
  private boolean allowFieldTruncationSupport;

  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Use default rule")
  @Placement(tab = "Advanced", order = 12)
  private boolean useDefaultRule;

  @Parameter
  @Optional(defaultValue = "false")
  @Placement(tab = "Advanced", order = 13)
  @DisplayName("Can Clear Fields by Updating Field value to Null")
  // If set to true, calls to update an SObject in Salesforce
  // can be used to clear a field in Salesforce.
  private boolean clearNullFields;

  public Integer getReadTimeout() {
    return readTimeout;
  }

  public void setReadTimeout(Integer readTimeout) {
    this.readTimeout = readTimeout;
  }

  public Integer getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(Integer connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public boolean isClearNullFields() {
    return clearNullFields;
  }

  public void setClearNullFields(boolean clearNullFields) {
    this.clearNullFields = clearNullFields;
  }

  public boolean isAllowFieldTruncationSupport() {
    return allowFieldTruncationSupport;
  }

  public void setAllowFieldTruncationSupport(boolean allowFieldTruncationSupport) {
    this.allowFieldTruncationSupport = allowFieldTruncationSupport;
  }

  public boolean isUseDefaultRule() {
    return useDefaultRule;
  }

  public void setUseDefaultRule(boolean useDefaultRule) {
    this.useDefaultRule = useDefaultRule;
  }

  public String getAssignmentRuleId() {
    return assignmentRuleId;
  }

  public void setAssignmentRuleId(String assignmentRuleId) {
    this.assignmentRuleId = assignmentRuleId;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public ObjectStore<? extends Serializable> getTimeObjectStore() {
    return timeObjectStore;
  }

  public void setTimeObjectStore(ObjectStore<? extends Serializable> timeObjectStore) {
    this.timeObjectStore = timeObjectStore;
  }

  public Integer getBatchSobjectMaxDepth() {
    return batchSobjectMaxDepth;
  }

  public void setBatchSobjectMaxDepth(Integer batchSobjectMaxDepth) {
    this.batchSobjectMaxDepth = batchSobjectMaxDepth;
  }

  public boolean isDisableSessionInvalidation() {
    return disableSessionInvalidation;
  }

  public void setDisableSessionInvalidation(boolean disableSessionInvalidation) {
    this.disableSessionInvalidation = disableSessionInvalidation;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getServiceEndpoint() {
    return serviceEndpoint;
  }

  public void setServiceEndpoint(String serviceEndpoint) {
    this.serviceEndpoint = serviceEndpoint;
  }

  @Override
  public int hashCode() {
    // Delegates to Object, so the hash follows identity, consistent with equals below.
    return super.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Identity comparison: only the same instance is equal, regardless of field values.
    return super.equals(obj);
  }
}
