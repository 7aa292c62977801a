/*
 * Holds the advanced settings for a username and password connection, all placed on one Advanced
 * tab: read and connection timeouts, an assignment rule ID, a client ID, a batch depth limit, a
 * session ID, a service endpoint and three flags. Every field is optional and has a getter and a
 * setter. All ten fields take part in equals and hashCode, so two settings objects compare equal
 * only when every value matches.
 */
package org.mule.extension.salesforce.api.param;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class BasicAuthUserPassAdvancedParams {

  private static final String ADVANCED = "Advanced";

  /**
   * A boxed Integer with a default of 0, where 0 means no limit. Because it is boxed,
   * setReadTimeout(null) is accepted, and equals treats null as different from 0.
   */
  @Parameter
  @Placement(tab = ADVANCED, order = 1)
  @Summary("Number of miliseconds the consumer waits for a response, before a time out. A value of 0 indicates no limit")
  @Example("0")
  @Optional(defaultValue = "0")
  private Integer readTimeout;

  /**
   * Follows the same rules as readTimeout: the value is in milliseconds, the default 0 means no
   * limit, and the setter accepts null.
   */
  @Parameter
  @Placement(tab = ADVANCED, order = 2)
  @Summary("Number of miliseconds the consumer attempts to establish a connection, before a time out. A value of 0 indicates no limit")
  @Example("0")
  @Optional(defaultValue = "0")
  private Integer connectionTimeout;

  /**
   * Has no default, so it is null when not configured; it is kept apart from the useDefaultRule
   * flag below.
   */
  @Parameter
  @Placement(tab = ADVANCED, order = 3)
  @Summary("The ID of a specific assignment rule to run for the Case or Lead")
  @Optional
  private String assignmentRuleId;

  @Parameter
  @Placement(tab = ADVANCED, order = 4)
  @Optional
  private String clientId;

  /**
   * Defaults to 5 and, like the timeouts, is a boxed Integer that the setter can set to null.
   */
  @Parameter
  @Placement(tab = ADVANCED, order = 6)
  @Example("5")
  @Optional(defaultValue = "5")
  private Integer batchSobjectMaxDepth;

  /**
   * Has no default value, so it is null unless configured.
   */
  @Parameter
  @Placement(tab = ADVANCED, order = 7)
  @DisplayName("Session ID")
  @Summary("Specifies and identifies an active Salesforce session")
  @Optional
  private String sessionId;

  @Parameter
  @Placement(tab = ADVANCED, order = 8)
  @Summary("Specifies the service endpoint")
  @Example("https://host:port/other1/other2")
  @Optional
  private String serviceEndpoint;

  /**
   * This and the next two flags are primitive booleans that default to false, so they are never
   * null and are compared with ==.
   */
  @Parameter
  @Placement(tab = ADVANCED, order = 10)
  @Summary("If true, the session will not be invalidated when the connection is no longer needed")
  @Optional(defaultValue = "false")
  private boolean disableSessionInvalidation;

  @Parameter
  @Placement(tab = ADVANCED, order = 11)
  @Summary("If true, truncates field values that are too long")
  @Optional(defaultValue = "false")
  private boolean allowFieldTruncationSupport;

  @Parameter
  @Placement(tab = ADVANCED, order = 12)
  @Summary("If true, the default assignment rule for a Care or Lead is used")
  @Optional(defaultValue = "false")
  private boolean useDefaultRule;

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
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BasicAuthUserPassAdvancedParams that = (BasicAuthUserPassAdvancedParams) o;
    // Checks the three primitive flags with == first, then the seven boxed or string fields
    // through Objects.equals. For example, readTimeout 0 and readTimeout null are unequal even
    // though 0 is the declared default.
    return disableSessionInvalidation == that.disableSessionInvalidation
        && allowFieldTruncationSupport == that.allowFieldTruncationSupport && useDefaultRule == that.useDefaultRule
        && Objects.equals(readTimeout, that.readTimeout) && Objects.equals(connectionTimeout, that.connectionTimeout)
        && Objects.equals(assignmentRuleId, that.assignmentRuleId) && Objects.equals(clientId, that.clientId)
        && Objects.equals(batchSobjectMaxDepth, that.batchSobjectMaxDepth) && Objects.equals(sessionId, that.sessionId)
        && Objects.equals(serviceEndpoint, that.serviceEndpoint);
  }

  @Override
  public int hashCode() {
    // Hashes the same ten fields that equals compares, so equal objects always share a hash; keep
    // both lists in step when adding a field.
    return Objects.hash(readTimeout, connectionTimeout, assignmentRuleId, clientId, batchSobjectMaxDepth, sessionId,
                        serviceEndpoint, disableSessionInvalidation, allowFieldTruncationSupport, useDefaultRule);
  }
}
