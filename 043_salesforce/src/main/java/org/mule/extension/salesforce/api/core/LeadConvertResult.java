/*
 * Holds the outcome of one lead conversion as plain mutable state: the account, contact, lead and
 * opportunity ids, a success flag and a list of errors. Accessors set and read each value with no
 * checks or derived values.
 */
package org.mule.extension.salesforce.api.core;

import java.util.List;
import java.io.Serializable;

/**
 * The records that the conversion of a lead gave.
 */
public class LeadConvertResult implements Serializable {

  private String accountId;
  private String contactId;
  private String leadId;
  private String opportunityId;
  private boolean success;
  /**
   * Error here means the Error class of this package, not java.lang.Error, because a type in the
   * same package shadows the implicit java.lang import.
   */
  private List<Error> errors;

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public String getContactId() {
    return contactId;
  }

  public void setContactId(String contactId) {
    this.contactId = contactId;
  }

  public String getLeadId() {
    return leadId;
  }

  public void setLeadId(String leadId) {
    this.leadId = leadId;
  }

  public String getOpportunityId() {
    return opportunityId;
  }

  public void setOpportunityId(String opportunityId) {
    this.opportunityId = opportunityId;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public List<Error> getErrors() {
    return errors;
  }

  public void setErrors(List<Error> errors) {
    this.errors = errors;
  }
}
