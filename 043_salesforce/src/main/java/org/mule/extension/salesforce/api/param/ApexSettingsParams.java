/*
 * Groups four options under one Apex tab: two flags for fetching all SOAP or REST metadata, an
 * optional list of class names, and a flag for sending null values in REST bodies. Equality and
 * hashing cover all four fields, so two settings objects match only when every option matches.
 */
package org.mule.extension.salesforce.api.param;

import java.util.List;
import java.util.Objects;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Settings for the Apex tab, shown in order 1 to 4. The class offers getters only, and no method
 * here changes a value.
 */
public class ApexSettingsParams {

  private static final String APEX = "Apex";

  @Parameter
  @Placement(tab = APEX, order = 1)
  @DisplayName("Fetch All Apex SOAP Metadata")
  @Summary("If true, fetch all Apex SOAP Metadata")
  @Optional(defaultValue = "false")
  private boolean fetchAllApexSoapMetadata;

  @Parameter
  @Placement(tab = APEX, order = 2)
  @DisplayName("Fetch All Apex REST Metadata")
  @Summary("If true, fetch all Apex REST Metadata")
  @Optional(defaultValue = "false")
  private boolean fetchAllApexRestMetadata;

  /**
   * The only field here without a default, so it stays null when no names are given.
   * getApexClassNames returns this same list instance rather than a copy.
   */
  @Parameter
  @Placement(tab = APEX, order = 3)
  @DisplayName("Apex Class Names")
  @Example("apexClassName1, apexClassName2, apexClassName3")
  @Optional
  private List<String> apexClassNames;

  @Parameter
  @Placement(tab = APEX, order = 4)
  @DisplayName("Send Null Values")
  @Summary("If true, null values of an Apex REST request body are sent as nulls instead of being left out")
  @Optional(defaultValue = "false")
  private boolean sendNullValues;

  public boolean isFetchAllApexSoapMetadata() {
    return fetchAllApexSoapMetadata;
  }

  public boolean isFetchAllApexRestMetadata() {
    return fetchAllApexRestMetadata;
  }

  public List<String> getApexClassNames() {
    return apexClassNames;
  }

  public boolean isSendNullValues() {
    return sendNullValues;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApexSettingsParams that = (ApexSettingsParams) o;
    // List equality through Objects.equals compares elements one by one and in order, so [A, B]
    // and [B, A] make two settings unequal. A null list matches only another null list.
    return fetchAllApexSoapMetadata == that.fetchAllApexSoapMetadata && fetchAllApexRestMetadata == that.fetchAllApexRestMetadata
        && Objects.equals(apexClassNames, that.apexClassNames) && sendNullValues == that.sendNullValues;
  }

  @Override
  public int hashCode() {
    return Objects.hash(fetchAllApexSoapMetadata, fetchAllApexRestMetadata, apexClassNames, sendNullValues);
  }

}
