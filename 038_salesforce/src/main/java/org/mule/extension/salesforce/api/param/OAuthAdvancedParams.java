/*
 * Groups the optional advanced settings for an OAuth connection, which the Mule SDK injects into
 * the annotated fields and callers read through the getters. It mirrors the username and password
 * variant but adds an API version and has no session id or service endpoint. Nothing here
 * validates values. With no equals or hashCode override, instances compare by identity.
 */
package org.mule.extension.salesforce.api.param;

import java.io.Serializable;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class OAuthAdvancedParams {

  /**
   * Both timeouts default to "0" only when the runtime injects them. An instance made with new
   * keeps null Integers, and unboxing one throws NullPointerException.
   */
  @Parameter
  @Optional(defaultValue = ("0"))
  @Placement(order = 1)
  private Integer readTimeout;

  @Parameter
  @Optional(defaultValue = "0")
  @Placement(order = 2)
  private Integer connectionTimeout;

  /**
   * assignmentRuleId and clientId have no default and remain null unless configured.
   */
  @Parameter
  @Optional
  @Placement(order = 3)
  private String assignmentRuleId;

  @Parameter
  @Optional
  @Placement(order = 4)
  private String clientId;

  /**
   * Code holding this wildcard reference reads entries as Serializable but cannot hand a typed
   * value to the store without a cast.
   */
  @Parameter
  @Optional
  @Placement(order = 5)
  private ObjectStore<? extends Serializable> timeObjectStore;

  /**
   * The default depth is 5; the Integer stays null if the runtime never sets it.
   */
  @Parameter
  @Optional(defaultValue = "5")
  @Placement(order = 6)
  private Integer batchSobjectMaxDepth;

  /**
   * The runtime converts the "46.0" text default to a Double. A bare instance leaves it null, so
   * callers that format or compare the version must handle that.
   */
  @Parameter
  @Optional(defaultValue = "46.0")
  @Placement(order = 9)
  private Double apiVersion;

  /**
   * These four booleans are primitives, so they read false whenever unset, which matches their
   * declared defaults.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Disable session invalidation")
  @Placement(order = 10)
  private boolean disableSessionInvalidation;

  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Allow field truncation support")
  @Placement(order = 11)
  private boolean allowFieldTruncationSupport;

  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Use default rule")
  @Placement(order = 12)
  private boolean useDefaultRule;

  @Parameter
  @Optional(defaultValue = "false")
  @Placement(order = 13)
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

  /**
   * Returns the boxed version as stored, which may be null when it was not injected.
   */
  public Double getApiVersion() {
    return apiVersion;
  }

  public void setApiVersion(Double apiVersion) {
    this.apiVersion = apiVersion;
  }

  public boolean isDisableSessionInvalidation() {
    return disableSessionInvalidation;
  }

  public void setDisableSessionInvalidation(boolean disableSessionInvalidation) {
    this.disableSessionInvalidation = disableSessionInvalidation;
  }
}
