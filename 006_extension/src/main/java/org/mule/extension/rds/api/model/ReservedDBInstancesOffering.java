/*
 * Holds one reserved DB instance offering as a serializable bean, filled field by field from the
 * AWS SDK's offering by RDSModelFactory.wrapOffering and returned inside the result of describing
 * offerings. Each field has a plain getter and setter with no checks, so any field may be null
 * when the SDK left it null.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;

/**
 * A reserved DB instance offering that can be purchased.
 */
public class ReservedDBInstancesOffering implements Serializable {

  /**
   * Kept constant so serialized instances stay readable across builds whose fields stay
   * compatible.
   */
  private static final long serialVersionUID = 1L;

  private String reservedDBInstancesOfferingId;
  private String dbInstanceClass;
  /**
   * Wrapper types such as this Integer and the Double and Boolean below keep a value the SDK did
   * not supply as null, distinct from zero or false.
   */
  private Integer duration;
  private Double fixedPrice;
  private Double usagePrice;
  private String currencyCode;
  private String productDescription;
  private String offeringType;
  private Boolean multiAZ;

  public String getReservedDBInstancesOfferingId() {
    return reservedDBInstancesOfferingId;
  }

  public void setReservedDBInstancesOfferingId(String reservedDBInstancesOfferingId) {
    this.reservedDBInstancesOfferingId = reservedDBInstancesOfferingId;
  }

  public String getDbInstanceClass() {
    return dbInstanceClass;
  }

  public void setDbInstanceClass(String dbInstanceClass) {
    this.dbInstanceClass = dbInstanceClass;
  }

  public Integer getDuration() {
    return duration;
  }

  public void setDuration(Integer duration) {
    this.duration = duration;
  }

  public Double getFixedPrice() {
    return fixedPrice;
  }

  public void setFixedPrice(Double fixedPrice) {
    this.fixedPrice = fixedPrice;
  }

  public Double getUsagePrice() {
    return usagePrice;
  }

  public void setUsagePrice(Double usagePrice) {
    this.usagePrice = usagePrice;
  }

  public String getCurrencyCode() {
    return currencyCode;
  }

  public void setCurrencyCode(String currencyCode) {
    this.currencyCode = currencyCode;
  }

  public String getProductDescription() {
    return productDescription;
  }

  public void setProductDescription(String productDescription) {
    this.productDescription = productDescription;
  }

  public String getOfferingType() {
    return offeringType;
  }

  public void setOfferingType(String offeringType) {
    this.offeringType = offeringType;
  }

  public Boolean getMultiAZ() {
    return multiAZ;
  }

  public void setMultiAZ(Boolean multiAZ) {
    this.multiAZ = multiAZ;
  }
}
