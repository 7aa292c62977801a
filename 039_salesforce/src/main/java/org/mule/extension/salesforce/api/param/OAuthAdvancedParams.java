package org.mule.extension.salesforce.api.param;

import java.io.Serializable;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Advanced settings for the OAuth connection. Unlike the username and password variant, no tab is
 * set. Number fields are boxed and can be null if a setter is given null. The boolean fields
 * default to false.
 */
public class OAuthAdvancedParams {

  /**
   * Timeout for reading responses from the server. Default value will be 0.
   */
  @Parameter
  @Optional(defaultValue = "0")
  @Placement(order = 1)
  private Integer readTimeout;

  /**
   * If this option is set to a non-zero value, the connection will be terminated if it is not able to connect to
   * the server within the specified time-frame (in milliseconds). Default value will be 0 (wait forever).
   */
  @Parameter
  @Optional(defaultValue = "0")
  @Placement(order = 2)
  private Integer connectionTimeout;

  /**
   * Has no default, so it stays null unless configured.
   */
  @Parameter
  @Optional
  @Placement(order = 3)
  private String assignmentRuleId;

  /**
   * Has no default, so it stays null unless configured.
   */
  @Parameter
  @Optional
  @Placement(order = 4)
  private String clientId;

  /**
   * Sets the time object store to work with objects backed by Time Objects holding {@code SalesforceTimestamp} timestamps.
   */
  @Parameter
  @Optional
  @Placement(order = 5)
  private ObjectStore<? extends Serializable> timeObjectStore;

  /**
   * Each batched object container with its own root entity and children in it is part of a batched object structure. The
   * default max depth is 5. Max depth is set on batched object structures as follows: Each batched object container with its
   * own root entity and children in it is part of a batched object structure. Batched object structures must be <= 5
   * containers.
   */
  @Parameter
  @Optional(defaultValue = "5")
  @Placement(order = 6)
  private Integer batchSobjectMaxDepth;

  /**
   * Allows the user to overwrite the API version used
   */
  @Parameter
  @Optional(defaultValue = "42.0")
  @Placement(order = 9)
  private Double apiVersion;

  /**
   * Disables session invalidation when during the logout process
   */
  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Disable session invalidation")
  @Placement(order = 10)
  private boolean disableSessionInvalidation;

  /**
   * Support for String field length truncations for queries.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Allow field truncation support")
  @Placement(order = 11)
  private boolean allowFieldTruncationSupport;

  /**
   * Establishes whether to use default assignment rule or not.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Use default rule")
  @Placement(order = 12)
  private boolean useDefaultRule;

  @Parameter
  @Optional(defaultValue = "false")
  @Placement(order = 13)
  @DisplayName("Can Clear Fields by Updating Field value to Null")
  private boolean clearNullFields;

  /**
   * Defaults to 0. Can be null only if setReadTimeout was given null.
   */
  public Integer getReadTimeout() {
    return readTimeout;
  }

  public void setReadTimeout(Integer readTimeout) {
    this.readTimeout = readTimeout;
  }

  /**
   * In milliseconds. The default 0 means wait with no limit. Can be null only if the setter was
   * given null.
   */
  public Integer getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(Integer connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public boolean isClearNullFields() {
    return clearNullFields;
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

  public void setClearNullFields(boolean clearNullFields) {
    this.clearNullFields = clearNullFields;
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

  /**
   * Null unless an object store is configured.
   */
  public ObjectStore<? extends Serializable> getTimeObjectStore() {
    return timeObjectStore;
  }

  public void setTimeObjectStore(ObjectStore<? extends Serializable> timeObjectStore) {
    this.timeObjectStore = timeObjectStore;
  }

  /**
   * Defaults to 5. The field comment states structures must be at most 5 containers.
   */
  public Integer getBatchSobjectMaxDepth() {
    return batchSobjectMaxDepth;
  }

  public void setBatchSobjectMaxDepth(Integer batchSobjectMaxDepth) {
    this.batchSobjectMaxDepth = batchSobjectMaxDepth;
  }

  /**
   * Defaults to 42.0, parsed from the annotation string. Boxed, so it can be null when the setter
   * is given null.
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
