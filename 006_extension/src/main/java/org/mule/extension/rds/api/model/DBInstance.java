/*
 * Holds the description of one database instance as a mutable, serializable bean whose fields all
 * start null and are filled through setters or through chained with* calls that return the same
 * object. Six list properties follow one rule: their setters copy the given collection into a new
 * ArrayList, and their getters replace a null field with a stored empty list. The two other list
 * properties, dbSecurityGroups and dbParameterGroups, keep the caller's list as is and may read
 * back null. equals and hashCode read every property through the getters, so calling them can
 * create those empty lists. toString reads the raw fields instead.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * With no constructor declared, the implicit no-argument constructor leaves every property null.
 * The six lazily created lists appear only when their getter or with* method runs.
 */
public class DBInstance implements Serializable {
   /**
    * This identifier is the first property equals compares and the seed value of hashCode, so it
    * has the most weight in the hash.
    */
   public String getDbInstanceIdentifier() {
      return dbInstanceIdentifier;
   }

   /**
    * Any string, including null, is stored unchanged; nothing here checks format or length.
    */
   public void setDbInstanceIdentifier(String dbInstanceIdentifier) {
      this.dbInstanceIdentifier = dbInstanceIdentifier;
   }

   public String getDbInstanceClass() {
      return dbInstanceClass;
   }

   public void setDbInstanceClass(String dbInstanceClass) {
      this.dbInstanceClass = dbInstanceClass;
   }

   /**
    * Stores the value with no check, so passing null clears a previously set engine.
    */
   public void setEngine(String engine) {
      this.engine = engine;
   }

   public String getEngine() {
      return this.engine;
   }

   /**
    * Delegates to the setter and returns this, so calls chain on one object:
    * withEngine(a).withTimezone(b) sets both properties on the same instance.
    */
   public DBInstance withEngine(String engine) {
      this.setEngine(engine);
      return this;
   }

   /**
    * Returns whatever status string was last set, or null if none was.
    */
   public String getDbInstanceStatus() {
      return dbInstanceStatus;
   }

   public void setDbInstanceStatus(String dbInstanceStatus) {
      this.dbInstanceStatus = dbInstanceStatus;
   }

   /**
    * Stored as given with no validation, and printed in full by toString.
    */
   public void setMasterUsername(String masterUsername) {
      this.masterUsername = masterUsername;
   }

   public String getMasterUsername() {
      return this.masterUsername;
   }

   public String getDbName() {
      return dbName;
   }

   public void setDbName(String dbName) {
      this.dbName = dbName;
   }

   /**
    * Keeps the caller's Endpoint reference rather than a copy, so later changes made through that
    * reference show up through the getter, toString, equals and hashCode.
    */
   public void setEndpoint(Endpoint endpoint) {
      this.endpoint = endpoint;
   }

   public Endpoint getEndpoint() {
      return this.endpoint;
   }

   /**
    * A boxed Integer, so null means unset; a caller that unboxes the getter result into an int
    * gets a NullPointerException when nothing was set.
    */
   public void setAllocatedStorage(Integer allocatedStorage) {
      this.allocatedStorage = allocatedStorage;
   }

   public Integer getAllocatedStorage() {
      return this.allocatedStorage;
   }

   /**
    * Keeps the caller's Date object. Date is mutable, so calling setTime on it afterwards changes
    * what this instance reports and compares.
    */
   public void setInstanceCreateTime(Date instanceCreateTime) {
      this.instanceCreateTime = instanceCreateTime;
   }

   public Date getInstanceCreateTime() {
      return this.instanceCreateTime;
   }

   /**
    * Stored verbatim; nothing parses or checks the window text.
    */
   public void setPreferredBackupWindow(String preferredBackupWindow) {
      this.preferredBackupWindow = preferredBackupWindow;
   }

   public String getPreferredBackupWindow() {
      return this.preferredBackupWindow;
   }

   /**
    * Routes through the setter, so any rule later added to the setter also applies to the chained
    * form.
    */
   public DBInstance withPreferredBackupWindow(String preferredBackupWindow) {
      this.setPreferredBackupWindow(preferredBackupWindow);
      return this;
   }

   /**
    * Null is accepted and means unset; toString prints it as null without quotes.
    */
   public void setBackupRetentionPeriod(Integer backupRetentionPeriod) {
      this.backupRetentionPeriod = backupRetentionPeriod;
   }

   public Integer getBackupRetentionPeriod() {
      return this.backupRetentionPeriod;
   }

   /**
    * Same chaining as the other with* methods: it sets the value and returns this instance.
    */
   public DBInstance withBackupRetentionPeriod(Integer backupRetentionPeriod) {
      this.setBackupRetentionPeriod(backupRetentionPeriod);
      return this;
   }

   /**
    * Unlike the lazily created lists, this getter returns the field directly, so it returns null
    * until a list is set.
    */
   public List<DBSecurityGroupMembership> getDbSecurityGroups() {
      return dbSecurityGroups;
   }

   /**
    * Keeps the caller's list by reference with no copy, so later changes to that list through
    * either side stay shared with this instance.
    */
   public void setDbSecurityGroups(List<DBSecurityGroupMembership> dbSecurityGroups) {
      this.dbSecurityGroups = dbSecurityGroups;
   }

   /**
    * The first call on an unset instance stores a new empty list and returns it. Each later call
    * returns that same list, so elements added to the returned list persist in the instance.
    */
   public List<VpcSecurityGroupMembership> getVpcSecurityGroups() {
      if (this.vpcSecurityGroups == null) {
         this.vpcSecurityGroups = new ArrayList();
      }

      return this.vpcSecurityGroups;
   }

   /**
    * Copies the elements into a fresh ArrayList, so later changes to the caller's collection do
    * not reach this instance. For example, after setting [a], adding b to the original collection
    * still leaves [a] here. Passing null stores null, which the getter then turns into an empty
    * list.
    */
   public void setVpcSecurityGroups(Collection<VpcSecurityGroupMembership> vpcSecurityGroups) {
      if (vpcSecurityGroups == null) {
         this.vpcSecurityGroups = null;
      } else {
         this.vpcSecurityGroups = new ArrayList(vpcSecurityGroups);
      }

   }

   /**
    * Appends the arguments to the current list instead of replacing it. A list holding [a] becomes
    * [a, b, c] after withVpcSecurityGroups(b, c). A null array throws NullPointerException when
    * its length is read, and null elements are added as they are.
    */
   public DBInstance withVpcSecurityGroups(VpcSecurityGroupMembership... vpcSecurityGroups) {
      if (this.vpcSecurityGroups == null) {
         // Runs only when the field is unset. Going through the setter stores a new empty
         // ArrayList, so the loop below has a list to add to.
         this.setVpcSecurityGroups(new ArrayList(vpcSecurityGroups.length));
      }

      int count = vpcSecurityGroups.length;

      // Adds the elements in argument order. List equality depends on order, so chaining the same
      // members in a different order gives instances that are not equal.
      for(int i = 0; i < count; ++i) {
         VpcSecurityGroupMembership ele = vpcSecurityGroups[i];
         this.vpcSecurityGroups.add(ele);
      }

      return this;
   }

   /**
    * Returns the field directly, which is null until a list is set; no empty list is substituted.
    */
   public List<DBParameterGroupStatus> getDbParameterGroups() {
      return dbParameterGroups;
   }

   /**
    * Stores the caller's list itself, so changes made through it after this call stay visible
    * here.
    */
   public void setDbParameterGroups(List<DBParameterGroupStatus> dbParameterGroups) {
      this.dbParameterGroups = dbParameterGroups;
   }

   public void setAvailabilityZone(String availabilityZone) {
      this.availabilityZone = availabilityZone;
   }

   /**
    * Returns the stored string, or null when unset.
    */
   public String getAvailabilityZone() {
      return this.availabilityZone;
   }

   /**
    * Returns the stored reference unchanged, which may be null.
    */
   public DBSubnetGroup getDbSubnetGroup() {
      return dbSubnetGroup;
   }

   /**
    * The reference is kept as given, so the caller and this instance share one DBSubnetGroup
    * object.
    */
   public void setDbSubnetGroup(DBSubnetGroup dbSubnetGroup) {
      this.dbSubnetGroup = dbSubnetGroup;
   }

   public void setPreferredMaintenanceWindow(String preferredMaintenanceWindow) {
      this.preferredMaintenanceWindow = preferredMaintenanceWindow;
   }

   public String getPreferredMaintenanceWindow() {
      return this.preferredMaintenanceWindow;
   }

   /**
    * Keeps the given reference, so equals and hashCode for this property depend on that object's
    * own equals and hashCode.
    */
   public void setPendingModifiedValues(PendingModifiedValues pendingModifiedValues) {
      this.pendingModifiedValues = pendingModifiedValues;
   }

   public PendingModifiedValues getPendingModifiedValues() {
      return this.pendingModifiedValues;
   }

   /**
    * As with the creation time, the mutable Date is kept by reference, not copied.
    */
   public void setLatestRestorableTime(Date latestRestorableTime) {
      this.latestRestorableTime = latestRestorableTime;
   }

   public Date getLatestRestorableTime() {
      return this.latestRestorableTime;
   }

   /**
    * A Boolean with three states: true, false, and null for unset.
    */
   public void setMultiAZ(Boolean multiAZ) {
      this.multiAZ = multiAZ;
   }

   /**
    * Returns the boxed value, so a null result must be handled before unboxing into a boolean.
    */
   public Boolean getMultiAZ() {
      return this.multiAZ;
   }

   /**
    * Returns exactly what getMultiAZ returns, null included. Writing if (x.isMultiAZ()) throws
    * NullPointerException on an instance where the value was never set.
    */
   public Boolean isMultiAZ() {
      return this.multiAZ;
   }

   /**
    * Stored as plain text; nothing compares or orders version strings.
    */
   public void setEngineVersion(String engineVersion) {
      this.engineVersion = engineVersion;
   }

   public String getEngineVersion() {
      return this.engineVersion;
   }

   /**
    * Null, true and false are all stored as given.
    */
   public void setAutoMinorVersionUpgrade(Boolean autoMinorVersionUpgrade) {
      this.autoMinorVersionUpgrade = autoMinorVersionUpgrade;
   }

   public Boolean getAutoMinorVersionUpgrade() {
      return this.autoMinorVersionUpgrade;
   }

   /**
    * Same value as getAutoMinorVersionUpgrade, so it also returns null when unset.
    */
   public Boolean isAutoMinorVersionUpgrade() {
      return this.autoMinorVersionUpgrade;
   }

   /**
    * A single identifier string, kept separate from the list of identifiers below.
    */
   public void setReadReplicaSourceDBInstanceIdentifier(String readReplicaSourceDBInstanceIdentifier) {
      this.readReplicaSourceDBInstanceIdentifier = readReplicaSourceDBInstanceIdentifier;
   }

   public String getReadReplicaSourceDBInstanceIdentifier() {
      return this.readReplicaSourceDBInstanceIdentifier;
   }

   /**
    * Creates and stores an empty list on first access, so the result is never null and elements
    * added to it stay in the instance.
    */
   public List<String> getReadReplicaDBInstanceIdentifiers() {
      if (this.readReplicaDBInstanceIdentifiers == null) {
         this.readReplicaDBInstanceIdentifiers = new ArrayList();
      }

      return this.readReplicaDBInstanceIdentifiers;
   }

   /**
    * Copies into a new ArrayList, and stores null for null input. Duplicates in the given
    * collection are kept, because an ArrayList does not remove them.
    */
   public void setReadReplicaDBInstanceIdentifiers(Collection<String> readReplicaDBInstanceIdentifiers) {
      if (readReplicaDBInstanceIdentifiers == null) {
         this.readReplicaDBInstanceIdentifiers = null;
      } else {
         this.readReplicaDBInstanceIdentifiers = new ArrayList(readReplicaDBInstanceIdentifiers);
      }

   }

   /**
    * Appends to the current list in argument order, creating it first if unset. For example, a
    * list holding [r1] becomes [r1, r2] after withReadReplicaDBInstanceIdentifiers(r2). A null
    * array throws when its length is read.
    */
   public DBInstance withReadReplicaDBInstanceIdentifiers(String... readReplicaDBInstanceIdentifiers) {
      if (this.readReplicaDBInstanceIdentifiers == null) {
         // Routing through the setter leaves the field holding a new empty list before the loop
         // adds elements.
         this.setReadReplicaDBInstanceIdentifiers(new ArrayList(readReplicaDBInstanceIdentifiers.length));
      }

      int count = readReplicaDBInstanceIdentifiers.length;

      for(int i = 0; i < count; ++i) {
         String ele = readReplicaDBInstanceIdentifiers[i];
         this.readReplicaDBInstanceIdentifiers.add(ele);
      }

      return this;
   }

   /**
    * There is no with* method for this list, so callers add entries either through the returned
    * list or by replacing the whole list with the setter.
    */
   public List<String> getReadReplicaDBClusterIdentifiers() {
      if (this.readReplicaDBClusterIdentifiers == null) {
         this.readReplicaDBClusterIdentifiers = new ArrayList();
      }

      return this.readReplicaDBClusterIdentifiers;
   }

   /**
    * Copies the collection, so the caller's later changes do not affect this instance; null resets
    * the field so the getter returns a new empty list.
    */
   public void setReadReplicaDBClusterIdentifiers(Collection<String> readReplicaDBClusterIdentifiers) {
      if (readReplicaDBClusterIdentifiers == null) {
         this.readReplicaDBClusterIdentifiers = null;
      } else {
         this.readReplicaDBClusterIdentifiers = new ArrayList(readReplicaDBClusterIdentifiers);
      }

   }

   /**
    * Stored verbatim, and null is allowed.
    */
   public void setLicenseModel(String licenseModel) {
      this.licenseModel = licenseModel;
   }

   public String getLicenseModel() {
      return this.licenseModel;
   }

   /**
    * Null means unset; the getter returns the same boxed Integer.
    */
   public void setIops(Integer iops) {
      this.iops = iops;
   }

   public Integer getIops() {
      return this.iops;
   }

   /**
    * Returns a stored list that is never null; the first call on an unset instance creates it.
    */
   public List<OptionGroupMembership> getOptionGroupMemberships() {
      if (this.optionGroupMemberships == null) {
         this.optionGroupMemberships = new ArrayList();
      }

      return this.optionGroupMemberships;
   }

   /**
    * Copies the given memberships into a new list. The elements themselves are shared with the
    * caller, not cloned.
    */
   public void setOptionGroupMemberships(Collection<OptionGroupMembership> optionGroupMemberships) {
      if (optionGroupMemberships == null) {
         this.optionGroupMemberships = null;
      } else {
         this.optionGroupMemberships = new ArrayList(optionGroupMemberships);
      }

   }

   /**
    * Stored as given; nothing checks the name.
    */
   public void setCharacterSetName(String characterSetName) {
      this.characterSetName = characterSetName;
   }

   public String getCharacterSetName() {
      return this.characterSetName;
   }

   /**
    * Independent of availabilityZone; nothing checks that the two zones differ.
    */
   public void setSecondaryAvailabilityZone(String secondaryAvailabilityZone) {
      this.secondaryAvailabilityZone = secondaryAvailabilityZone;
   }

   public String getSecondaryAvailabilityZone() {
      return this.secondaryAvailabilityZone;
   }

   /**
    * Three states, where null means unset.
    */
   public void setPubliclyAccessible(Boolean publiclyAccessible) {
      this.publiclyAccessible = publiclyAccessible;
   }

   public Boolean getPubliclyAccessible() {
      return this.publiclyAccessible;
   }

   /**
    * Returns the same boxed value as getPubliclyAccessible, so it can be null.
    */
   public Boolean isPubliclyAccessible() {
      return this.publiclyAccessible;
   }

   /**
    * Creates an empty list on first access. Equality and hashing therefore treat a never-set list
    * the same as an empty list.
    */
   public List<DBInstanceStatusInfo> getStatusInfos() {
      if (this.statusInfos == null) {
         this.statusInfos = new ArrayList();
      }

      return this.statusInfos;
   }

   /**
    * Copies into a fresh ArrayList, or stores null for null input.
    */
   public void setStatusInfos(Collection<DBInstanceStatusInfo> statusInfos) {
      if (statusInfos == null) {
         this.statusInfos = null;
      } else {
         this.statusInfos = new ArrayList(statusInfos);
      }

   }

   /**
    * Free-form text; nothing restricts it to known values.
    */
   public void setStorageType(String storageType) {
      this.storageType = storageType;
   }

   public String getStorageType() {
      return this.storageType;
   }

   /**
    * Stored as given with no format check.
    */
   public void setTdeCredentialArn(String tdeCredentialArn) {
      this.tdeCredentialArn = tdeCredentialArn;
   }

   public String getTdeCredentialArn() {
      return this.tdeCredentialArn;
   }

   /**
    * Boxed, so the port can be null; no range check is made.
    */
   public void setDbInstancePort(Integer dbInstancePort) {
      this.dbInstancePort = dbInstancePort;
   }

   public Integer getDbInstancePort() {
      return this.dbInstancePort;
   }

   /**
    * Returns the stored string, which may be null.
    */
   public String getDbClusterIdentifier() {
      return dbClusterIdentifier;
   }

   /**
    * Stored verbatim; nothing links this value to the read-replica cluster list.
    */
   public void setDbClusterIdentifier(String dbClusterIdentifier) {
      this.dbClusterIdentifier = dbClusterIdentifier;
   }

   /**
    * Accepts null, true or false.
    */
   public void setStorageEncrypted(Boolean storageEncrypted) {
      this.storageEncrypted = storageEncrypted;
   }

   public Boolean getStorageEncrypted() {
      return this.storageEncrypted;
   }

   /**
    * Sets the value and returns this instance for chaining.
    */
   public DBInstance withStorageEncrypted(Boolean storageEncrypted) {
      this.setStorageEncrypted(storageEncrypted);
      return this;
   }

   /**
    * The same boxed value as getStorageEncrypted; it is null when unset.
    */
   public Boolean isStorageEncrypted() {
      return this.storageEncrypted;
   }

   /**
    * Stored as given and printed in full by toString.
    */
   public void setKmsKeyId(String kmsKeyId) {
      this.kmsKeyId = kmsKeyId;
   }

   public String getKmsKeyId() {
      return this.kmsKeyId;
   }

   /**
    * Chaining form of setKmsKeyId; it returns this instance.
    */
   public DBInstance withKmsKeyId(String kmsKeyId) {
      this.setKmsKeyId(kmsKeyId);
      return this;
   }

   /**
    * Stored verbatim.
    */
   public void setDbiResourceId(String dbiResourceId) {
      this.dbiResourceId = dbiResourceId;
   }

   public String getDbiResourceId() {
      return this.dbiResourceId;
   }

   /**
    * Sets the value through the setter and returns this instance.
    */
   public DBInstance withDbiResourceId(String dbiResourceId) {
      this.setDbiResourceId(dbiResourceId);
      return this;
   }

   /**
    * Returns the stored string, or null.
    */
   public String getCaCertificateIdentifier() {
      return caCertificateIdentifier;
   }

   /**
    * No check is made; the value is only stored.
    */
   public void setCaCertificateIdentifier(String caCertificateIdentifier) {
      this.caCertificateIdentifier = caCertificateIdentifier;
   }

   /**
    * Never returns null. The first call on an unset instance stores a new empty list, and that
    * list is returned from then on.
    */
   public List<DomainMembership> getDomainMemberships() {
      if (this.domainMemberships == null) {
         this.domainMemberships = new ArrayList();
      }

      return this.domainMemberships;
   }

   /**
    * Copies the elements into a new ArrayList; null input clears the field back to unset.
    */
   public void setDomainMemberships(Collection<DomainMembership> domainMemberships) {
      if (domainMemberships == null) {
         this.domainMemberships = null;
      } else {
         this.domainMemberships = new ArrayList(domainMemberships);
      }

   }

   /**
    * Three states, where null means unset.
    */
   public void setCopyTagsToSnapshot(Boolean copyTagsToSnapshot) {
      this.copyTagsToSnapshot = copyTagsToSnapshot;
   }

   public Boolean getCopyTagsToSnapshot() {
      return this.copyTagsToSnapshot;
   }

   /**
    * The same value as getCopyTagsToSnapshot, so it may return null.
    */
   public Boolean isCopyTagsToSnapshot() {
      return this.copyTagsToSnapshot;
   }

   /**
    * Boxed Integer with no range check; null means unset.
    */
   public void setMonitoringInterval(Integer monitoringInterval) {
      this.monitoringInterval = monitoringInterval;
   }

   public Integer getMonitoringInterval() {
      return this.monitoringInterval;
   }

   /**
    * Stored as given.
    */
   public void setEnhancedMonitoringResourceArn(String enhancedMonitoringResourceArn) {
      this.enhancedMonitoringResourceArn = enhancedMonitoringResourceArn;
   }

   public String getEnhancedMonitoringResourceArn() {
      return this.enhancedMonitoringResourceArn;
   }

   /**
    * Stored as given, with no check that it relates to monitoringInterval.
    */
   public void setMonitoringRoleArn(String monitoringRoleArn) {
      this.monitoringRoleArn = monitoringRoleArn;
   }

   public String getMonitoringRoleArn() {
      return this.monitoringRoleArn;
   }

   /**
    * Boxed, so null is allowed, and no bounds are enforced.
    */
   public void setPromotionTier(Integer promotionTier) {
      this.promotionTier = promotionTier;
   }

   public Integer getPromotionTier() {
      return this.promotionTier;
   }

   /**
    * Sets the value and returns this instance.
    */
   public DBInstance withPromotionTier(Integer promotionTier) {
      this.setPromotionTier(promotionTier);
      return this;
   }

   /**
    * Returns the stored string, which may be null.
    */
   public String getDbInstanceArn() {
      return dbInstanceArn;
   }

   /**
    * Stored verbatim.
    */
   public void setDbInstanceArn(String dbInstanceArn) {
      this.dbInstanceArn = dbInstanceArn;
   }

   /**
    * Stored as plain text; nothing parses it as a time zone.
    */
   public void setTimezone(String timezone) {
      this.timezone = timezone;
   }

   public String getTimezone() {
      return this.timezone;
   }

   /**
    * Chaining form; it returns this instance.
    */
   public DBInstance withTimezone(String timezone) {
      this.setTimezone(timezone);
      return this;
   }

   /**
    * Unlike the other Boolean properties, this one has no is* accessor, so this getter is the only
    * way to read it.
    */
   public Boolean getIamDatabaseAuthenticationEnabled() {
      return iamDatabaseAuthenticationEnabled;
   }

   /**
    * Accepts null, true or false.
    */
   public void setIamDatabaseAuthenticationEnabled(Boolean iamDatabaseAuthenticationEnabled) {
      this.iamDatabaseAuthenticationEnabled = iamDatabaseAuthenticationEnabled;
   }

   /**
    * Builds a one-line summary by reading fields directly rather than through getters. String
    * properties are wrapped in single quotes and other values are not. An unset string still gets
    * quotes, so a null engine prints as engine='null'. A lazily created list prints null until its
    * getter has run, and [] after that.
    */
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("DBInstance{");
      sb.append("dbInstanceIdentifier='").append(this.dbInstanceIdentifier).append('\'');
      sb.append(", dbInstanceClass='").append(this.dbInstanceClass).append('\'');
      sb.append(", engine='").append(this.engine).append('\'');
      sb.append(", dbInstanceStatus='").append(this.dbInstanceStatus).append('\'');
      sb.append(", masterUsername='").append(this.masterUsername).append('\'');
      sb.append(", dbName='").append(this.dbName).append('\'');
      // StringBuilder.append(Object) calls the value's toString, or writes null when the reference
      // is null.
      sb.append(", endpoint=").append(this.endpoint);
      sb.append(", allocatedStorage=").append(this.allocatedStorage);
      sb.append(", instanceCreateTime=").append(this.instanceCreateTime);
      sb.append(", preferredBackupWindow='").append(this.preferredBackupWindow).append('\'');
      sb.append(", backupRetentionPeriod=").append(this.backupRetentionPeriod);
      sb.append(", dbSecurityGroups=").append(this.dbSecurityGroups);
      // Reads the raw field, so this shows null or [] depending on whether getVpcSecurityGroups
      // has been called before.
      sb.append(", vpcSecurityGroups=").append(this.vpcSecurityGroups);
      sb.append(", dbParameterGroups=").append(this.dbParameterGroups);
      sb.append(", availabilityZone='").append(this.availabilityZone).append('\'');
      sb.append(", dbSubnetGroup=").append(this.dbSubnetGroup);
      sb.append(", preferredMaintenanceWindow='").append(this.preferredMaintenanceWindow).append('\'');
      sb.append(", pendingModifiedValues=").append(this.pendingModifiedValues);
      sb.append(", latestRestorableTime=").append(this.latestRestorableTime);
      sb.append(", multiAZ=").append(this.multiAZ);
      sb.append(", engineVersion='").append(this.engineVersion).append('\'');
      sb.append(", autoMinorVersionUpgrade=").append(this.autoMinorVersionUpgrade);
      sb.append(", readReplicaSourceDBInstanceIdentifier='").append(this.readReplicaSourceDBInstanceIdentifier).append('\'');
      // Prints the list's own toString, such as [r1, r2], or null when the field is unset.
      sb.append(", readReplicaDBInstanceIdentifiers=").append(this.readReplicaDBInstanceIdentifiers);
      sb.append(", readReplicaDBClusterIdentifiers=").append(this.readReplicaDBClusterIdentifiers);
      sb.append(", licenseModel='").append(this.licenseModel).append('\'');
      sb.append(", iops=").append(this.iops);
      sb.append(", optionGroupMemberships=").append(this.optionGroupMemberships);
      sb.append(", characterSetName='").append(this.characterSetName).append('\'');
      sb.append(", secondaryAvailabilityZone='").append(this.secondaryAvailabilityZone).append('\'');
      sb.append(", publiclyAccessible=").append(this.publiclyAccessible);
      sb.append(", statusInfos=").append(this.statusInfos);
      sb.append(", storageType='").append(this.storageType).append('\'');
      sb.append(", tdeCredentialArn='").append(this.tdeCredentialArn).append('\'');
      sb.append(", dbInstancePort=").append(this.dbInstancePort);
      sb.append(", dbClusterIdentifier='").append(this.dbClusterIdentifier).append('\'');
      sb.append(", storageEncrypted=").append(this.storageEncrypted);
      sb.append(", kmsKeyId='").append(this.kmsKeyId).append('\'');
      sb.append(", dbiResourceId='").append(this.dbiResourceId).append('\'');
      sb.append(", caCertificateIdentifier='").append(this.caCertificateIdentifier).append('\'');
      sb.append(", domainMemberships=").append(this.domainMemberships);
      sb.append(", copyTagsToSnapshot=").append(this.copyTagsToSnapshot);
      sb.append(", monitoringInterval=").append(this.monitoringInterval);
      sb.append(", enhancedMonitoringResourceArn='").append(this.enhancedMonitoringResourceArn).append('\'');
      sb.append(", monitoringRoleArn='").append(this.monitoringRoleArn).append('\'');
      sb.append(", promotionTier=").append(this.promotionTier);
      sb.append(", dbInstanceArn='").append(this.dbInstanceArn).append('\'');
      sb.append(", timezone='").append(this.timezone).append('\'');
      sb.append(", iamDatabaseAuthenticationEnabled=").append(this.iamDatabaseAuthenticationEnabled);
      // The properties are printed in the same order as the field declarations.
      sb.append('}');
      return sb.toString();
   }

   /**
    * Compares every property in field order and returns false at the first mismatch. It reads
    * values through getters, so the lazily created lists count as empty when unset, and calling
    * equals stores those empty lists on both objects. instanceof rejects null and unrelated types
    * but accepts subclasses.
    */
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof DBInstance)) {
         return false;
      } else {
         // The cast is safe because the instanceof check above has already passed.
         DBInstance that = (DBInstance)o;
         // Each property uses the same null-safe pattern: null on this side matches only null on
         // the other side, and a non-null value decides the match with its own equals.
         if (this.getDbInstanceIdentifier() != null) {
            if (!this.getDbInstanceIdentifier().equals(that.getDbInstanceIdentifier())) {
               return false;
            }
         } else if (that.getDbInstanceIdentifier() != null) {
            return false;
         }

         if (this.getDbInstanceClass() != null) {
            if (!this.getDbInstanceClass().equals(that.getDbInstanceClass())) {
               return false;
            }
         } else if (that.getDbInstanceClass() != null) {
            return false;
         }

         // The labeled block follows the same rule as the other checks, written as breaks. A match
         // leaves the block, and every other case falls through to return false.
         engineCheck: {
            if (this.getEngine() != null) {
               if (this.getEngine().equals(that.getEngine())) {
                  break engineCheck;
               }
            } else if (that.getEngine() == null) {
               break engineCheck;
            }

            return false;
         }

         if (this.getDbInstanceStatus() != null) {
            if (!this.getDbInstanceStatus().equals(that.getDbInstanceStatus())) {
               return false;
            }
         } else if (that.getDbInstanceStatus() != null) {
            return false;
         }

         if (this.getMasterUsername() != null) {
            if (!this.getMasterUsername().equals(that.getMasterUsername())) {
               return false;
            }
         } else if (that.getMasterUsername() != null) {
            return false;
         }

         if (this.getDbName() != null) {
            if (!this.getDbName().equals(that.getDbName())) {
               return false;
            }
         } else if (that.getDbName() != null) {
            return false;
         }

         // Whether two endpoints match is decided by the Endpoint type's own equals.
         if (this.getEndpoint() != null) {
            if (!this.getEndpoint().equals(that.getEndpoint())) {
               return false;
            }
         } else if (that.getEndpoint() != null) {
            return false;
         }

         if (this.getAllocatedStorage() != null) {
            if (!this.getAllocatedStorage().equals(that.getAllocatedStorage())) {
               return false;
            }
         } else if (that.getAllocatedStorage() != null) {
            return false;
         }

         // Date equality compares millisecond values, so two separate Date objects for the same
         // instant match.
         if (this.getInstanceCreateTime() != null) {
            if (!this.getInstanceCreateTime().equals(that.getInstanceCreateTime())) {
               return false;
            }
         } else if (that.getInstanceCreateTime() != null) {
            return false;
         }

         if (this.getPreferredBackupWindow() != null) {
            if (!this.getPreferredBackupWindow().equals(that.getPreferredBackupWindow())) {
               return false;
            }
         } else if (that.getPreferredBackupWindow() != null) {
            return false;
         }

         if (this.getBackupRetentionPeriod() != null) {
            if (!this.getBackupRetentionPeriod().equals(that.getBackupRetentionPeriod())) {
               return false;
            }
         } else if (that.getBackupRetentionPeriod() != null) {
            return false;
         }

         // This getter can return null, so an unset dbSecurityGroups does not equal an empty list
         // here, unlike the lazily created lists.
         if (this.getDbSecurityGroups() != null) {
            if (!this.getDbSecurityGroups().equals(that.getDbSecurityGroups())) {
               return false;
            }
         } else if (that.getDbSecurityGroups() != null) {
            return false;
         }

         // This getter never returns null, so an instance that never set the list equals one that
         // set it to an empty list. Each comparison depends on element order.
         if (this.getVpcSecurityGroups() != null) {
            if (!this.getVpcSecurityGroups().equals(that.getVpcSecurityGroups())) {
               return false;
            }
         } else if (that.getVpcSecurityGroups() != null) {
            return false;
         }

         if (this.getDbParameterGroups() != null) {
            if (!this.getDbParameterGroups().equals(that.getDbParameterGroups())) {
               return false;
            }
         } else if (that.getDbParameterGroups() != null) {
            return false;
         }

         if (this.getAvailabilityZone() != null) {
            if (!this.getAvailabilityZone().equals(that.getAvailabilityZone())) {
               return false;
            }
         } else if (that.getAvailabilityZone() != null) {
            return false;
         }

         if (this.getDbSubnetGroup() != null) {
            if (!this.getDbSubnetGroup().equals(that.getDbSubnetGroup())) {
               return false;
            }
         } else if (that.getDbSubnetGroup() != null) {
            return false;
         }

         if (this.getPreferredMaintenanceWindow() != null) {
            if (!this.getPreferredMaintenanceWindow().equals(that.getPreferredMaintenanceWindow())) {
               return false;
            }
         } else if (that.getPreferredMaintenanceWindow() != null) {
            return false;
         }

         if (this.getPendingModifiedValues() != null) {
            if (!this.getPendingModifiedValues().equals(that.getPendingModifiedValues())) {
               return false;
            }
         } else if (that.getPendingModifiedValues() != null) {
            return false;
         }

         if (this.getLatestRestorableTime() != null) {
            if (!this.getLatestRestorableTime().equals(that.getLatestRestorableTime())) {
               return false;
            }
         } else if (that.getLatestRestorableTime() != null) {
            return false;
         }

         // Boolean.equals matches only the same truth value, so null on one side and false on the
         // other do not match.
         if (this.getMultiAZ() != null) {
            if (!this.getMultiAZ().equals(that.getMultiAZ())) {
               return false;
            }
         } else if (that.getMultiAZ() != null) {
            return false;
         }

         if (this.getEngineVersion() != null) {
            if (!this.getEngineVersion().equals(that.getEngineVersion())) {
               return false;
            }
         } else if (that.getEngineVersion() != null) {
            return false;
         }

         if (this.getAutoMinorVersionUpgrade() != null) {
            if (!this.getAutoMinorVersionUpgrade().equals(that.getAutoMinorVersionUpgrade())) {
               return false;
            }
         } else if (that.getAutoMinorVersionUpgrade() != null) {
            return false;
         }

         if (this.getReadReplicaSourceDBInstanceIdentifier() != null) {
            if (!this.getReadReplicaSourceDBInstanceIdentifier().equals(that.getReadReplicaSourceDBInstanceIdentifier())) {
               return false;
            }
         } else if (that.getReadReplicaSourceDBInstanceIdentifier() != null) {
            return false;
         }

         // A lazily created list compared in order. Unset and empty count as the same here.
         if (this.getReadReplicaDBInstanceIdentifiers() != null) {
            if (!this.getReadReplicaDBInstanceIdentifiers().equals(that.getReadReplicaDBInstanceIdentifiers())) {
               return false;
            }
         } else if (that.getReadReplicaDBInstanceIdentifiers() != null) {
            return false;
         }

         if (this.getReadReplicaDBClusterIdentifiers() != null) {
            if (!this.getReadReplicaDBClusterIdentifiers().equals(that.getReadReplicaDBClusterIdentifiers())) {
               return false;
            }
         } else if (that.getReadReplicaDBClusterIdentifiers() != null) {
            return false;
         }

         if (this.getLicenseModel() != null) {
            if (!this.getLicenseModel().equals(that.getLicenseModel())) {
               return false;
            }
         } else if (that.getLicenseModel() != null) {
            return false;
         }

         if (this.getIops() != null) {
            if (!this.getIops().equals(that.getIops())) {
               return false;
            }
         } else if (that.getIops() != null) {
            return false;
         }

         // The same rule applies: unset and empty option group lists compare equal, and membership
         // order matters.
         if (this.getOptionGroupMemberships() != null) {
            if (!this.getOptionGroupMemberships().equals(that.getOptionGroupMemberships())) {
               return false;
            }
         } else if (that.getOptionGroupMemberships() != null) {
            return false;
         }

         if (this.getCharacterSetName() != null) {
            if (!this.getCharacterSetName().equals(that.getCharacterSetName())) {
               return false;
            }
         } else if (that.getCharacterSetName() != null) {
            return false;
         }

         if (this.getSecondaryAvailabilityZone() != null) {
            if (!this.getSecondaryAvailabilityZone().equals(that.getSecondaryAvailabilityZone())) {
               return false;
            }
         } else if (that.getSecondaryAvailabilityZone() != null) {
            return false;
         }

         if (this.getPubliclyAccessible() != null) {
            if (!this.getPubliclyAccessible().equals(that.getPubliclyAccessible())) {
               return false;
            }
         } else if (that.getPubliclyAccessible() != null) {
            return false;
         }

         // Compared element by element in order, with unset treated as empty.
         if (this.getStatusInfos() != null) {
            if (!this.getStatusInfos().equals(that.getStatusInfos())) {
               return false;
            }
         } else if (that.getStatusInfos() != null) {
            return false;
         }

         if (this.getStorageType() != null) {
            if (!this.getStorageType().equals(that.getStorageType())) {
               return false;
            }
         } else if (that.getStorageType() != null) {
            return false;
         }

         if (this.getTdeCredentialArn() != null) {
            if (!this.getTdeCredentialArn().equals(that.getTdeCredentialArn())) {
               return false;
            }
         } else if (that.getTdeCredentialArn() != null) {
            return false;
         }

         if (this.getDbInstancePort() != null) {
            if (!this.getDbInstancePort().equals(that.getDbInstancePort())) {
               return false;
            }
         } else if (that.getDbInstancePort() != null) {
            return false;
         }

         if (this.getDbClusterIdentifier() != null) {
            if (!this.getDbClusterIdentifier().equals(that.getDbClusterIdentifier())) {
               return false;
            }
         } else if (that.getDbClusterIdentifier() != null) {
            return false;
         }

         if (this.getStorageEncrypted() != null) {
            if (!this.getStorageEncrypted().equals(that.getStorageEncrypted())) {
               return false;
            }
         } else if (that.getStorageEncrypted() != null) {
            return false;
         }

         if (this.getKmsKeyId() != null) {
            if (!this.getKmsKeyId().equals(that.getKmsKeyId())) {
               return false;
            }
         } else if (that.getKmsKeyId() != null) {
            return false;
         }

         if (this.getDbiResourceId() != null) {
            if (!this.getDbiResourceId().equals(that.getDbiResourceId())) {
               return false;
            }
         } else if (that.getDbiResourceId() != null) {
            return false;
         }

         if (this.getCaCertificateIdentifier() != null) {
            if (!this.getCaCertificateIdentifier().equals(that.getCaCertificateIdentifier())) {
               return false;
            }
         } else if (that.getCaCertificateIdentifier() != null) {
            return false;
         }

         // The last of the lazily created lists to be compared; it follows the same
         // empty-when-unset rule.
         if (this.getDomainMemberships() != null) {
            if (!this.getDomainMemberships().equals(that.getDomainMemberships())) {
               return false;
            }
         } else if (that.getDomainMemberships() != null) {
            return false;
         }

         if (this.getCopyTagsToSnapshot() != null) {
            if (!this.getCopyTagsToSnapshot().equals(that.getCopyTagsToSnapshot())) {
               return false;
            }
         } else if (that.getCopyTagsToSnapshot() != null) {
            return false;
         }

         if (this.getMonitoringInterval() != null) {
            if (!this.getMonitoringInterval().equals(that.getMonitoringInterval())) {
               return false;
            }
         } else if (that.getMonitoringInterval() != null) {
            return false;
         }

         if (this.getEnhancedMonitoringResourceArn() != null) {
            if (!this.getEnhancedMonitoringResourceArn().equals(that.getEnhancedMonitoringResourceArn())) {
               return false;
            }
         } else if (that.getEnhancedMonitoringResourceArn() != null) {
            return false;
         }

         if (this.getMonitoringRoleArn() != null) {
            if (!this.getMonitoringRoleArn().equals(that.getMonitoringRoleArn())) {
               return false;
            }
         } else if (that.getMonitoringRoleArn() != null) {
            return false;
         }

         if (this.getPromotionTier() != null) {
            if (!this.getPromotionTier().equals(that.getPromotionTier())) {
               return false;
            }
         } else if (that.getPromotionTier() != null) {
            return false;
         }

         if (this.getDbInstanceArn() != null) {
            if (!this.getDbInstanceArn().equals(that.getDbInstanceArn())) {
               return false;
            }
         } else if (that.getDbInstanceArn() != null) {
            return false;
         }

         if (this.getTimezone() != null) {
            if (!this.getTimezone().equals(that.getTimezone())) {
               return false;
            }
         } else if (that.getTimezone() != null) {
            return false;
         }

         if (this.getIamDatabaseAuthenticationEnabled() != null) {
            if (!this.getIamDatabaseAuthenticationEnabled().equals(that.getIamDatabaseAuthenticationEnabled())) {
               return false;
            }
         } else if (that.getIamDatabaseAuthenticationEnabled() != null) {
            return false;
         }

         // Reached only when all properties matched under the null-safe rule.
         return true;
      }
   }

   /**
    * Combines every property that equals compares, in the same order and through the same getters,
    * so equal instances get equal hashes. A null property adds 0, while an unset lazily created
    * list adds 1, the hash of an empty List. Int overflow wraps silently.
    */
   public int hashCode() {
      // Seeds the result with the identifier's hash, or 0 when the identifier is null.
      int result = this.getDbInstanceIdentifier() != null ? this.getDbInstanceIdentifier().hashCode() : 0;
      // Each step multiplies the running result by 31 and adds the next property's hash. With an
      // identifier hash of 5 and a class hash of 7, the result here is 31*5+7 = 162.
      result = 31 * result + (this.getDbInstanceClass() != null ? this.getDbInstanceClass().hashCode() : 0);
      result = 31 * result + (this.getEngine() != null ? this.getEngine().hashCode() : 0);
      result = 31 * result + (this.getDbInstanceStatus() != null ? this.getDbInstanceStatus().hashCode() : 0);
      result = 31 * result + (this.getMasterUsername() != null ? this.getMasterUsername().hashCode() : 0);
      result = 31 * result + (this.getDbName() != null ? this.getDbName().hashCode() : 0);
      result = 31 * result + (this.getEndpoint() != null ? this.getEndpoint().hashCode() : 0);
      result = 31 * result + (this.getAllocatedStorage() != null ? this.getAllocatedStorage().hashCode() : 0);
      result = 31 * result + (this.getInstanceCreateTime() != null ? this.getInstanceCreateTime().hashCode() : 0);
      result = 31 * result + (this.getPreferredBackupWindow() != null ? this.getPreferredBackupWindow().hashCode() : 0);
      result = 31 * result + (this.getBackupRetentionPeriod() != null ? this.getBackupRetentionPeriod().hashCode() : 0);
      // This getter may return null, so an unset list adds 0 here while an empty list adds 1,
      // matching how equals treats them.
      result = 31 * result + (this.getDbSecurityGroups() != null ? this.getDbSecurityGroups().hashCode() : 0);
      // The getter creates an empty list if none exists, so this property adds 1 rather than 0
      // when unset, and computing the hash stores that list on the instance.
      result = 31 * result + (this.getVpcSecurityGroups() != null ? this.getVpcSecurityGroups().hashCode() : 0);
      result = 31 * result + (this.getDbParameterGroups() != null ? this.getDbParameterGroups().hashCode() : 0);
      result = 31 * result + (this.getAvailabilityZone() != null ? this.getAvailabilityZone().hashCode() : 0);
      result = 31 * result + (this.getDbSubnetGroup() != null ? this.getDbSubnetGroup().hashCode() : 0);
      result = 31 * result + (this.getPreferredMaintenanceWindow() != null ? this.getPreferredMaintenanceWindow().hashCode() : 0);
      result = 31 * result + (this.getPendingModifiedValues() != null ? this.getPendingModifiedValues().hashCode() : 0);
      result = 31 * result + (this.getLatestRestorableTime() != null ? this.getLatestRestorableTime().hashCode() : 0);
      result = 31 * result + (this.getMultiAZ() != null ? this.getMultiAZ().hashCode() : 0);
      result = 31 * result + (this.getEngineVersion() != null ? this.getEngineVersion().hashCode() : 0);
      result = 31 * result + (this.getAutoMinorVersionUpgrade() != null ? this.getAutoMinorVersionUpgrade().hashCode() : 0);
      result = 31 * result + (this.getReadReplicaSourceDBInstanceIdentifier() != null ? this.getReadReplicaSourceDBInstanceIdentifier().hashCode() : 0);
      result = 31 * result + (this.getReadReplicaDBInstanceIdentifiers() != null ? this.getReadReplicaDBInstanceIdentifiers().hashCode() : 0);
      result = 31 * result + (this.getReadReplicaDBClusterIdentifiers() != null ? this.getReadReplicaDBClusterIdentifiers().hashCode() : 0);
      result = 31 * result + (this.getLicenseModel() != null ? this.getLicenseModel().hashCode() : 0);
      result = 31 * result + (this.getIops() != null ? this.getIops().hashCode() : 0);
      result = 31 * result + (this.getOptionGroupMemberships() != null ? this.getOptionGroupMemberships().hashCode() : 0);
      result = 31 * result + (this.getCharacterSetName() != null ? this.getCharacterSetName().hashCode() : 0);
      result = 31 * result + (this.getSecondaryAvailabilityZone() != null ? this.getSecondaryAvailabilityZone().hashCode() : 0);
      result = 31 * result + (this.getPubliclyAccessible() != null ? this.getPubliclyAccessible().hashCode() : 0);
      result = 31 * result + (this.getStatusInfos() != null ? this.getStatusInfos().hashCode() : 0);
      result = 31 * result + (this.getStorageType() != null ? this.getStorageType().hashCode() : 0);
      result = 31 * result + (this.getTdeCredentialArn() != null ? this.getTdeCredentialArn().hashCode() : 0);
      result = 31 * result + (this.getDbInstancePort() != null ? this.getDbInstancePort().hashCode() : 0);
      result = 31 * result + (this.getDbClusterIdentifier() != null ? this.getDbClusterIdentifier().hashCode() : 0);
      result = 31 * result + (this.getStorageEncrypted() != null ? this.getStorageEncrypted().hashCode() : 0);
      result = 31 * result + (this.getKmsKeyId() != null ? this.getKmsKeyId().hashCode() : 0);
      result = 31 * result + (this.getDbiResourceId() != null ? this.getDbiResourceId().hashCode() : 0);
      result = 31 * result + (this.getCaCertificateIdentifier() != null ? this.getCaCertificateIdentifier().hashCode() : 0);
      result = 31 * result + (this.getDomainMemberships() != null ? this.getDomainMemberships().hashCode() : 0);
      result = 31 * result + (this.getCopyTagsToSnapshot() != null ? this.getCopyTagsToSnapshot().hashCode() : 0);
      result = 31 * result + (this.getMonitoringInterval() != null ? this.getMonitoringInterval().hashCode() : 0);
      result = 31 * result + (this.getEnhancedMonitoringResourceArn() != null ? this.getEnhancedMonitoringResourceArn().hashCode() : 0);
      result = 31 * result + (this.getMonitoringRoleArn() != null ? this.getMonitoringRoleArn().hashCode() : 0);
      result = 31 * result + (this.getPromotionTier() != null ? this.getPromotionTier().hashCode() : 0);
      result = 31 * result + (this.getDbInstanceArn() != null ? this.getDbInstanceArn().hashCode() : 0);
      result = 31 * result + (this.getTimezone() != null ? this.getTimezone().hashCode() : 0);
      result = 31 * result + (this.getIamDatabaseAuthenticationEnabled() != null ? this.getIamDatabaseAuthenticationEnabled().hashCode() : 0);
      // The result can be negative once the multiplications overflow.
      return result;
   }

   /**
    * Java serialization compares this value with the one in a serialized stream and throws
    * InvalidClassException when they differ, so changing it rejects data written with the old
    * value.
    */
   private static final long serialVersionUID = -7402205314589540291L;
   /**
    * The first field read by equals, hashCode and toString; every field starts null.
    */
   private String dbInstanceIdentifier;
   private String dbInstanceClass;
   private String engine;
   private String dbInstanceStatus;
   private String masterUsername;
   private String dbName;
   /**
    * Held by reference and compared with Endpoint's own equals.
    */
   private Endpoint endpoint;
   private Integer allocatedStorage;
   /**
    * A mutable Date shared with whoever passed it to the setter.
    */
   private Date instanceCreateTime;
   private String preferredBackupWindow;
   private Integer backupRetentionPeriod;
   /**
    * Stored exactly as set, null included; no copy is made and no empty default is substituted.
    */
   private List<DBSecurityGroupMembership> dbSecurityGroups;
   /**
    * Null until it is set or first read, after which the getter keeps a concrete list here.
    */
   private List<VpcSecurityGroupMembership> vpcSecurityGroups;
   private List<DBParameterGroupStatus> dbParameterGroups;
   private String availabilityZone;
   private DBSubnetGroup dbSubnetGroup;
   private String preferredMaintenanceWindow;
   private PendingModifiedValues pendingModifiedValues;
   private Date latestRestorableTime;
   /**
    * Boxed so that null can mean unset, separate from false.
    */
   private Boolean multiAZ;
   private String engineVersion;
   private Boolean autoMinorVersionUpgrade;
   private String readReplicaSourceDBInstanceIdentifier;
   /**
    * Filled by copying setters, by appending with* calls, or through the list the getter creates.
    */
   private List<String> readReplicaDBInstanceIdentifiers;
   private List<String> readReplicaDBClusterIdentifiers;
   private String licenseModel;
   private Integer iops;
   private List<OptionGroupMembership> optionGroupMemberships;
   private String characterSetName;
   private String secondaryAvailabilityZone;
   private Boolean publiclyAccessible;
   /**
    * Null until it is set or first read through getStatusInfos.
    */
   private List<DBInstanceStatusInfo> statusInfos;
   private String storageType;
   private String tdeCredentialArn;
   private Integer dbInstancePort;
   private String dbClusterIdentifier;
   private Boolean storageEncrypted;
   private String kmsKeyId;
   private String dbiResourceId;
   private String caCertificateIdentifier;
   /**
    * Null until it is set or first read; the setter always stores a copy.
    */
   private List<DomainMembership> domainMemberships;
   private Boolean copyTagsToSnapshot;
   private Integer monitoringInterval;
   private String enhancedMonitoringResourceArn;
   private String monitoringRoleArn;
   private Integer promotionTier;
   private String dbInstanceArn;
   private String timezone;
   /**
    * The last property in the field order used by toString, equals and hashCode.
    */
   private Boolean iamDatabaseAuthenticationEnabled;
}
