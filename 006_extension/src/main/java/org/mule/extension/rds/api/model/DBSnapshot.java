/*
 * Serializable bean of one snapshot's attributes. Every field is a reference type that no
 * constructor sets, so each stays null until its setter runs. Setters store values as given, with
 * no checks, and the Date fields share the caller's object instead of copying it.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A DB snapshot.
 */
public class DBSnapshot implements Serializable {

  /**
   * Fixed version id; changing it makes earlier serialized instances fail to read with
   * InvalidClassException.
   */
  private static final long serialVersionUID = 1L;

  private String dbSnapshotIdentifier;
  private String dbInstanceIdentifier;
  /**
   * Held by reference: changing the Date passed to the setter, or the one the getter returns, also
   * changes this snapshot.
   */
  private Date snapshotCreateTime;
  private String engine;
  /**
   * Boxed, so an unset value stays null rather than 0; unboxing it into an int without a null
   * check throws NullPointerException.
   */
  private Integer allocatedStorage;
  private String status;
  /**
   * Same null rule as allocatedStorage.
   */
  private Integer port;
  private String availabilityZone;
  private String vpcId;
  /**
   * Shares its Date with callers in the same way as snapshotCreateTime.
   */
  private Date instanceCreateTime;
  private String masterUsername;
  private String engineVersion;
  private String licenseModel;
  private String snapshotType;
  /**
   * Same null rule as allocatedStorage: null means nothing was set, not zero.
   */
  private Integer iops;
  private String optionGroupName;
  /**
   * Boxed like the other counts, so a snapshot with no value here returns null, not 0.
   */
  private Integer percentProgress;
  private String sourceRegion;
  private String sourceDBSnapshotIdentifier;
  private String storageType;
  private String tdeCredentialArn;
  /**
   * Boolean rather than boolean, so it has three states: true, false and unset (null).
   * Boolean.TRUE.equals(getEncrypted()) tests it without risking a NullPointerException.
   */
  private Boolean encrypted;
  private String kmsKeyId;
  private String dbSnapshotArn;
  private String timezone;
  /**
   * Follows the same three-state rule as encrypted.
   */
  private Boolean iamDatabaseAuthenticationEnabled;

  public String getDbSnapshotIdentifier() {
    return dbSnapshotIdentifier;
  }

  public void setDbSnapshotIdentifier(String dbSnapshotIdentifier) {
    this.dbSnapshotIdentifier = dbSnapshotIdentifier;
  }

  public String getDbInstanceIdentifier() {
    return dbInstanceIdentifier;
  }

  public void setDbInstanceIdentifier(String dbInstanceIdentifier) {
    this.dbInstanceIdentifier = dbInstanceIdentifier;
  }

  public Date getSnapshotCreateTime() {
    return snapshotCreateTime;
  }

  /**
   * No copy is made, so the snapshot and the caller keep pointing at the same Date object.
   */
  public void setSnapshotCreateTime(Date snapshotCreateTime) {
    this.snapshotCreateTime = snapshotCreateTime;
  }

  public String getEngine() {
    return engine;
  }

  public void setEngine(String engine) {
    this.engine = engine;
  }

  public Integer getAllocatedStorage() {
    return allocatedStorage;
  }

  public void setAllocatedStorage(Integer allocatedStorage) {
    this.allocatedStorage = allocatedStorage;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public String getAvailabilityZone() {
    return availabilityZone;
  }

  public void setAvailabilityZone(String availabilityZone) {
    this.availabilityZone = availabilityZone;
  }

  public String getVpcId() {
    return vpcId;
  }

  public void setVpcId(String vpcId) {
    this.vpcId = vpcId;
  }

  public Date getInstanceCreateTime() {
    return instanceCreateTime;
  }

  public void setInstanceCreateTime(Date instanceCreateTime) {
    this.instanceCreateTime = instanceCreateTime;
  }

  public String getMasterUsername() {
    return masterUsername;
  }

  public void setMasterUsername(String masterUsername) {
    this.masterUsername = masterUsername;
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

  public String getSnapshotType() {
    return snapshotType;
  }

  public void setSnapshotType(String snapshotType) {
    this.snapshotType = snapshotType;
  }

  public Integer getIops() {
    return iops;
  }

  public void setIops(Integer iops) {
    this.iops = iops;
  }

  public String getOptionGroupName() {
    return optionGroupName;
  }

  public void setOptionGroupName(String optionGroupName) {
    this.optionGroupName = optionGroupName;
  }

  public Integer getPercentProgress() {
    return percentProgress;
  }

  public void setPercentProgress(Integer percentProgress) {
    this.percentProgress = percentProgress;
  }

  public String getSourceRegion() {
    return sourceRegion;
  }

  public void setSourceRegion(String sourceRegion) {
    this.sourceRegion = sourceRegion;
  }

  public String getSourceDBSnapshotIdentifier() {
    return sourceDBSnapshotIdentifier;
  }

  public void setSourceDBSnapshotIdentifier(String sourceDBSnapshotIdentifier) {
    this.sourceDBSnapshotIdentifier = sourceDBSnapshotIdentifier;
  }

  public String getStorageType() {
    return storageType;
  }

  public void setStorageType(String storageType) {
    this.storageType = storageType;
  }

  public String getTdeCredentialArn() {
    return tdeCredentialArn;
  }

  public void setTdeCredentialArn(String tdeCredentialArn) {
    this.tdeCredentialArn = tdeCredentialArn;
  }

  public Boolean getEncrypted() {
    return encrypted;
  }

  public void setEncrypted(Boolean encrypted) {
    this.encrypted = encrypted;
  }

  public String getKmsKeyId() {
    return kmsKeyId;
  }

  public void setKmsKeyId(String kmsKeyId) {
    this.kmsKeyId = kmsKeyId;
  }

  public String getDbSnapshotArn() {
    return dbSnapshotArn;
  }

  public void setDbSnapshotArn(String dbSnapshotArn) {
    this.dbSnapshotArn = dbSnapshotArn;
  }

  public String getTimezone() {
    return timezone;
  }

  public void setTimezone(String timezone) {
    this.timezone = timezone;
  }

  public Boolean getIamDatabaseAuthenticationEnabled() {
    return iamDatabaseAuthenticationEnabled;
  }

  public void setIamDatabaseAuthenticationEnabled(Boolean iamDatabaseAuthenticationEnabled) {
    this.iamDatabaseAuthenticationEnabled = iamDatabaseAuthenticationEnabled;
  }
}
