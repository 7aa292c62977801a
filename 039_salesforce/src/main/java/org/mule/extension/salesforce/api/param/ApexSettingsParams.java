/*
 * Holds the Apex settings of the connector as three optional parameters, shown in order on the
 * Apex tab. Two flags choose whether to fetch all SOAP and all REST metadata, and both are false
 * by default. A list of class names has no default. The accessors only read and write the fields
 * and do no checks.
 */
package org.mule.extension.salesforce.api.param;

import java.util.List;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class ApexSettingsParams {

  /**
   * Whether to fetch all APEX SOAP metadata for the operations (such as: @WebServices)
   */
  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Fetch All Apex SOAP Metadata")
  @Placement(tab = "Apex", order = 1)
  private boolean fetchAllApexSoapMetadata;

  /**
   * Whether to fetch all APEX REST metadata for the operations
   */
  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Fetch All Apex REST Metadata")
  @Placement(tab = "Apex", order = 2)
  private boolean fetchAllApexRestMetadata;

  /**
   * Parameter helping on supplying the list of Apex classes
   */
  @Parameter
  @Optional
  @DisplayName("Apex Class Names")
  @Placement(tab = "Apex", order = 3)
  private List<String> apexClassNames;


  public boolean isFetchAllApexSoapMetadata() {
    return fetchAllApexSoapMetadata;
  }

  public void setFetchAllApexSoapMetadata(boolean fetchAllApexSoapMetadata) {
    this.fetchAllApexSoapMetadata = fetchAllApexSoapMetadata;
  }

  public boolean isFetchAllApexRestMetadata() {
    return fetchAllApexRestMetadata;
  }

  public void setFetchAllApexRestMetadata(boolean fetchAllApexRestMetadata) {
    this.fetchAllApexRestMetadata = fetchAllApexRestMetadata;
  }

  /**
   * Returns the list the field holds, not a copy, so changes a caller makes to it are seen here
   * too.
   */
  public List<String> getApexClassNames() {
    return apexClassNames;
  }

  /**
   * Keeps the given reference unchecked, so both null and an empty list are accepted.
   */
  public void setApexClassNames(List<String> apexClassNames) {
    this.apexClassNames = apexClassNames;
  }
}
