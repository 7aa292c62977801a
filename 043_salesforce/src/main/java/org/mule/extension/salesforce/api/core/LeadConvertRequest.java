/*
 * Carries the inputs for converting one lead: the lead ID, contact and account IDs, an opportunity
 * name or ID, an owner, a converted status and three flags. Eight fields are annotated as optional
 * SDK parameters, while leadId and convertedStatus have no annotation and are filled in through
 * their setters. Every field has a plain getter and setter, and equals and hashCode both use all
 * ten fields.
 */
package org.mule.extension.salesforce.api.core;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class LeadConvertRequest {

  private String leadId;

  @Parameter
  @Optional
  @Summary("ID of the Contact into which the lead will be merged ")
  private String contactId;

  @Parameter
  @Optional
  @Summary("ID of the Account into which the lead will be merged")
  private String accountId;

  /**
   * A primitive boolean with a default of false, so leaving it unset and setting it to false give
   * the same value.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Summary("Specifies whether to send a notification email to the owner specified in the ownerId or not")
  private boolean sendEmailToOwner;

  @Parameter
  @Optional
  @Summary("Name of the opportunity to create")
  private String opportunityName;

  /**
   * Unlike the other two flags, it declares no default value; as a primitive boolean it still
   * cannot be null.
   */
  @Parameter
  @Optional
  @Summary("Specifies whether to create an Opportunity during lead conversion or not")
  private boolean doNotCreateOpportunity;

  private String convertedStatus;

  @Parameter
  @Optional(defaultValue = "false")
  @Summary("Specifies whether to overwrite the LeadSource field or not")
  private boolean overWriteLeadSource;

  @Parameter
  @Optional
  private String opportunityId;

  @Parameter
  @Optional
  @Summary("ID of the user who owns the records that the conversion creates")
  private String ownerId;

  public String getLeadId() {
    return leadId;
  }

  public void setLeadId(String leadId) {
    this.leadId = leadId;
  }

  public String getContactId() {
    return contactId;
  }

  public void setContactId(String contactId) {
    this.contactId = contactId;
  }

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public boolean isSendEmailToOwner() {
    return sendEmailToOwner;
  }

  public void setSendEmailToOwner(boolean sendEmailToOwner) {
    this.sendEmailToOwner = sendEmailToOwner;
  }

  public String getOpportunityName() {
    return opportunityName;
  }

  public void setOpportunityName(String opportunityName) {
    this.opportunityName = opportunityName;
  }

  public boolean isDoNotCreateOpportunity() {
    return doNotCreateOpportunity;
  }

  public void setDoNotCreateOpportunity(boolean doNotCreateOpportunity) {
    this.doNotCreateOpportunity = doNotCreateOpportunity;
  }

  public String getConvertedStatus() {
    return convertedStatus;
  }

  public void setConvertedStatus(String convertedStatus) {
    this.convertedStatus = convertedStatus;
  }

  public boolean isOverWriteLeadSource() {
    return overWriteLeadSource;
  }

  public void setOverWriteLeadSource(boolean overWriteLeadSource) {
    this.overWriteLeadSource = overWriteLeadSource;
  }

  public String getOpportunityId() {
    return opportunityId;
  }

  public void setOpportunityId(String opportunityId) {
    this.opportunityId = opportunityId;
  }

  public String getOwnerId() {
    return ownerId;
  }

  public void setOwnerId(String ownerId) {
    this.ownerId = ownerId;
  }


  /**
   * Requires the exact same class, so a subclass instance is never equal to this one. All ten
   * fields take part.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LeadConvertRequest that = (LeadConvertRequest) o;
    // Compares the three booleans with == first, then the seven strings through Objects.equals,
    // which counts two nulls as equal. For example, two requests that both leave contactId null
    // and match on every other field are equal.
    return sendEmailToOwner == that.sendEmailToOwner && doNotCreateOpportunity == that.doNotCreateOpportunity
        && overWriteLeadSource == that.overWriteLeadSource && Objects.equals(leadId, that.leadId)
        && Objects.equals(contactId, that.contactId) && Objects.equals(accountId, that.accountId)
        && Objects.equals(opportunityName, that.opportunityName) && Objects.equals(convertedStatus, that.convertedStatus)
        && Objects.equals(opportunityId, that.opportunityId) && Objects.equals(ownerId, that.ownerId);
  }

  /**
   * Objects.hash boxes the three booleans and gives a null field a fixed contribution, so requests
   * with unset IDs still hash without error.
   */
  @Override
  public int hashCode() {
    // Hashes the same ten fields that equals compares; change both together.
    return Objects.hash(leadId, contactId, accountId, sendEmailToOwner, opportunityName, doNotCreateOpportunity, convertedStatus,
                        overWriteLeadSource, opportunityId, ownerId);
  }

  @Override
  public String toString() {
    // Quotes string fields and leaves booleans bare, so an unset contactId prints as
    // contactId='null' and a flag prints as sendEmailToOwner=false.
    return "LeadConvertRequest{" +
        "leadId='" + leadId + '\'' +
        ", contactId='" + contactId + '\'' +
        ", accountId='" + accountId + '\'' +
        ", sendEmailToOwner=" + sendEmailToOwner +
        ", opportunityName='" + opportunityName + '\'' +
        ", doNotCreateOpportunity=" + doNotCreateOpportunity +
        ", convertedStatus='" + convertedStatus + '\'' +
        ", overWriteLeadSource=" + overWriteLeadSource +
        ", opportunityId='" + opportunityId + '\'' +
        '}';
  }
}
