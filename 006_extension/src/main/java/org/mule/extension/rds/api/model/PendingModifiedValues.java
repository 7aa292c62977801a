/*
 * Serializable bean of pending settings. Every field is a String or a boxed reference, so each can
 * be left null independently, and any value that is set is kept as given.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;

/**
 * Changes to an instance that are not applied yet.
 */
public class PendingModifiedValues implements Serializable {

  /**
   * Fixed serial version; changing it makes previously serialized instances fail to read.
   */
  private static final long serialVersionUID = 1L;

  private String dbInstanceClass;
  /**
   * Boxed like the other numeric fields: an unset value is null, and unboxing it without a check
   * throws NullPointerException.
   */
  private Integer allocatedStorage;
  private String masterUserPassword;
  /**
   * Same null rule as allocatedStorage.
   */
  private Integer port;
  /**
   * Same null rule as allocatedStorage.
   */
  private Integer backupRetentionPeriod;
  /**
   * Boolean, not boolean, so null, true and false are three distinct states;
   * Boolean.TRUE.equals(getMultiAZ()) tests it without risking a NullPointerException.
   */
  private Boolean multiAZ;
  private String engineVersion;
  private String licenseModel;
  /**
   * Same null rule as allocatedStorage.
   */
  private Integer iops;
  private String dbInstanceIdentifier;
  private String storageType;
  private String caCertificateIdentifier;
  private String dbSubnetGroupName;

  public String getDbInstanceClass() {
    return dbInstanceClass;
  }

  public void setDbInstanceClass(String dbInstanceClass) {
    this.dbInstanceClass = dbInstanceClass;
  }

  public Integer getAllocatedStorage() {
    return allocatedStorage;
  }

  public void setAllocatedStorage(Integer allocatedStorage) {
    this.allocatedStorage = allocatedStorage;
  }

  public String getMasterUserPassword() {
    return masterUserPassword;
  }

  public void setMasterUserPassword(String masterUserPassword) {
    this.masterUserPassword = masterUserPassword;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public Integer getBackupRetentionPeriod() {
    return backupRetentionPeriod;
  }

  public void setBackupRetentionPeriod(Integer backupRetentionPeriod) {
    this.backupRetentionPeriod = backupRetentionPeriod;
  }

  public Boolean getMultiAZ() {
    return multiAZ;
  }

  public void setMultiAZ(Boolean multiAZ) {
    this.multiAZ = multiAZ;
  }

  public String getEngineVersion() {
    return engineVersion;
  }

  public void setEngineVersion(String engineVersion) {
    this.engineVersion = engineVersion;
  }

  public String getLicenseModel() {
    return licenseModel;
  }

  public void setLicenseModel(String licenseModel) {
    this.licenseModel = licenseModel;
  }

  public Integer getIops() {
    return iops;
  }

  public void setIops(Integer iops) {
    this.iops = iops;
  }

  public String getDbInstanceIdentifier() {
    return dbInstanceIdentifier;
  }

  public void setDbInstanceIdentifier(String dbInstanceIdentifier) {
    this.dbInstanceIdentifier = dbInstanceIdentifier;
  }

  public String getStorageType() {
    return storageType;
  }

  public void setStorageType(String storageType) {
    this.storageType = storageType;
  }

  public String getCaCertificateIdentifier() {
    return caCertificateIdentifier;
  }

  public void setCaCertificateIdentifier(String caCertificateIdentifier) {
    this.caCertificateIdentifier = caCertificateIdentifier;
  }

  public String getDbSubnetGroupName() {
    return dbSubnetGroupName;
  }

  public void setDbSubnetGroupName(String dbSubnetGroupName) {
    this.dbSubnetGroupName = dbSubnetGroupName;
  }
}
