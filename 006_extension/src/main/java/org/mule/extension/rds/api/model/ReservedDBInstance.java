/*
 * Serializable bean of one reservation's identifiers, class, timing, pricing, count and state.
 * Every field is a nullable reference, set only through its setter and stored without checks.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A purchased reserved DB instance.
 */
public class ReservedDBInstance implements Serializable {

  /**
   * Fixed serial version; changing it makes earlier serialized instances unreadable, with
   * InvalidClassException.
   */
  private static final long serialVersionUID = 1L;

  private String reservedDBInstanceId;
  private String reservedDBInstancesOfferingId;
  private String dbInstanceClass;
  /**
   * Held by reference, so changing the Date passed in or returned by the getter also changes this
   * reservation.
   */
  private Date startTime;
  /**
   * Boxed, so an unset duration is null rather than 0, and unboxing it without a check throws
   * NullPointerException.
   */
  private Integer duration;
  /**
   * A binary Double, so an amount such as 0.1 is stored approximately, and 0.1 + 0.2 gives
   * 0.30000000000000004 rather than 0.3.
   */
  private Double fixedPrice;
  /**
   * Stored as a Double with the same binary rounding as fixedPrice.
   */
  private Double usagePrice;
  private String currencyCode;
  /**
   * Same null rule as duration.
   */
  private Integer dbInstanceCount;
  private String productDescription;
  private String offeringType;
  /**
   * Boolean rather than boolean, so unset is null; Boolean.TRUE.equals(getMultiAZ()) tests it
   * without a NullPointerException.
   */
  private Boolean multiAZ;
  private String state;
  private String reservedDBInstanceArn;

  public String getReservedDBInstanceId() {
    return reservedDBInstanceId;
  }

  public void setReservedDBInstanceId(String reservedDBInstanceId) {
    this.reservedDBInstanceId = reservedDBInstanceId;
  }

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

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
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

  public Integer getDbInstanceCount() {
    return dbInstanceCount;
  }

  public void setDbInstanceCount(Integer dbInstanceCount) {
    this.dbInstanceCount = dbInstanceCount;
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

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getReservedDBInstanceArn() {
    return reservedDBInstanceArn;
  }

  public void setReservedDBInstanceArn(String reservedDBInstanceArn) {
    this.reservedDBInstanceArn = reservedDBInstanceArn;
  }
}
