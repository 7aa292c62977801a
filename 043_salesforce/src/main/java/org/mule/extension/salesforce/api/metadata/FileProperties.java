/*
 * Carries, as a mutable bean, the properties that a metadata listing gives for one component: who
 * created it and who last changed it, and when, plus its file and full names, id, manageable
 * state, namespace prefix and type. Each field has one getter and one setter that read and write
 * it directly, with no checks or conversion. Every field therefore stays null until its setter
 * runs.
 */
package org.mule.extension.salesforce.api.metadata;

import java.io.Serializable;
import java.util.Calendar;

/**
 * What list metadata tells of one metadata component.
 */
public class FileProperties implements Serializable {

  /**
   * The creator and the last modifier are each kept as an id and a name that are set separately,
   * so nothing here keeps the two in step.
   */
  private String createdById;
  private String createdByName;
  /**
   * The setter stores the Calendar object it is given and the getter returns that same object, as
   * with lastModifiedDate. A caller that changes a returned date changes this record too.
   */
  private Calendar createdDate;
  private String fileName;
  private String fullName;
  private String id;
  private String lastModifiedById;
  private String lastModifiedByName;
  private Calendar lastModifiedDate;
  private String manageableState;
  private String namespacePrefix;
  private String type;

  public String getCreatedById() {
    return createdById;
  }

  public void setCreatedById(String createdById) {
    this.createdById = createdById;
  }

  public String getCreatedByName() {
    return createdByName;
  }

  public void setCreatedByName(String createdByName) {
    this.createdByName = createdByName;
  }

  public Calendar getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Calendar createdDate) {
    this.createdDate = createdDate;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getLastModifiedById() {
    return lastModifiedById;
  }

  public void setLastModifiedById(String lastModifiedById) {
    this.lastModifiedById = lastModifiedById;
  }

  public String getLastModifiedByName() {
    return lastModifiedByName;
  }

  public void setLastModifiedByName(String lastModifiedByName) {
    this.lastModifiedByName = lastModifiedByName;
  }

  public Calendar getLastModifiedDate() {
    return lastModifiedDate;
  }

  public void setLastModifiedDate(Calendar lastModifiedDate) {
    this.lastModifiedDate = lastModifiedDate;
  }

  public String getManageableState() {
    return manageableState;
  }

  public void setManageableState(String manageableState) {
    this.manageableState = manageableState;
  }

  public String getNamespacePrefix() {
    return namespacePrefix;
  }

  public void setNamespacePrefix(String namespacePrefix) {
    this.namespacePrefix = namespacePrefix;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
