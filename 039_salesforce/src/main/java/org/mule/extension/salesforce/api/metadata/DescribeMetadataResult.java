/*
 * Holds a describe-metadata response: organization-wide values (namespace, whether partial save is
 * allowed, whether tests are required) and a list of DescribeMetadataObject entries. Each nested
 * entry carries child XML names, a directory name, folder and meta-file flags, a suffix and an XML
 * name. All values are set through setters and read back through getters, with no checks or
 * copying.
 */
package org.mule.extension.salesforce.api.metadata;

import java.util.List;

public class DescribeMetadataResult {

  private String organizationNamespace;
  private boolean partialSaveAllowed;
  private boolean testRequired;
  /**
   * Unlike childXmlNames, this list starts null, so callers must check for null before iterating
   * it.
   */
  private List<DescribeMetadataObject> metadataObjects;

  public String getOrganizationNamespace() {
    return organizationNamespace;
  }

  public void setOrganizationNamespace(String organizationNamespace) {
    this.organizationNamespace = organizationNamespace;
  }

  public boolean isPartialSaveAllowed() {
    return partialSaveAllowed;
  }

  public void setPartialSaveAllowed(boolean partialSaveAllowed) {
    this.partialSaveAllowed = partialSaveAllowed;
  }

  public boolean isTestRequired() {
    return testRequired;
  }

  public void setTestRequired(boolean testRequired) {
    this.testRequired = testRequired;
  }

  public List<DescribeMetadataObject> getMetadataObjects() {
    return metadataObjects;
  }

  public void setMetadataObjects(List<DescribeMetadataObject> metadataObjects) {
    this.metadataObjects = metadataObjects;
  }

  /**
   * It is a static nested class, so entries can be created without an enclosing
   * DescribeMetadataResult.
   */
  public static class DescribeMetadataObject {

    /**
     * Starts as an empty array, so getChildXmlNames never returns null unless setChildXmlNames is
     * given null. The String fields below start null.
     */
    private String[] childXmlNames = new String[0];
    private String directoryName;
    private boolean inFolder;
    private boolean metaFile;
    private String suffix;
    private String xmlName;

    public String[] getChildXmlNames() {
      return childXmlNames;
    }

    /**
     * Stores the caller's array itself, so any later change the caller makes to that array shows
     * through getChildXmlNames.
     */
    public void setChildXmlNames(String[] childXmlNames) {
      this.childXmlNames = childXmlNames;
    }

    public String getDirectoryName() {
      return directoryName;
    }

    public void setDirectoryName(String directoryName) {
      this.directoryName = directoryName;
    }

    public boolean isInFolder() {
      return inFolder;
    }

    public void setInFolder(boolean inFolder) {
      this.inFolder = inFolder;
    }

    public boolean isMetaFile() {
      return metaFile;
    }

    public void setMetaFile(boolean metaFile) {
      this.metaFile = metaFile;
    }

    public String getSuffix() {
      return suffix;
    }

    public void setSuffix(String suffix) {
      this.suffix = suffix;
    }

    public String getXmlName() {
      return xmlName;
    }

    public void setXmlName(String xmlName) {
      this.xmlName = xmlName;
    }
  }
}
