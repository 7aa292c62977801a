package org.mule.extension.salesforce.internal.mapper;

import com.sforce.soap.partner.LeadConvert;

import org.mule.extension.salesforce.api.core.LeadConvertRequest;
import org.mule.extension.salesforce.api.core.LeadConvertResult;

/**
 * Translates lead conversion between the Extension's request and result types and the Salesforce
 * partner SOAP types. It holds no state.
 */
public class LeadConvertMapper {

  /**
   * Maps the {@link com.sforce.soap.partner.LeadConvertResult} result returned by the Salesforce SOAP API to the
   * {@link LeadConvertResult} exposed by the Extension.
   * 
   * @param leadConvertResultFromSalesforce the result of calling the {@code convertLeads()} method on the Salesforce SOAP API
   * 
   * @return the result exposed to the Extension client
   */
  public LeadConvertResult map(com.sforce.soap.partner.LeadConvertResult leadConvertResultFromSalesforce) {
    LeadConvertResult leadConvertResultExposedToClient = new LeadConvertResult();
    // A null result from Salesforce yields an empty LeadConvertResult rather than null, so callers
    // always get an object back.
    if (leadConvertResultFromSalesforce != null) {
      leadConvertResultExposedToClient.setAccountId(leadConvertResultFromSalesforce.getAccountId());
      leadConvertResultExposedToClient.setContactId(leadConvertResultFromSalesforce.getContactId());
      leadConvertResultExposedToClient.setLeadId(leadConvertResultFromSalesforce.getLeadId());
      leadConvertResultExposedToClient.setOpportunityId(leadConvertResultFromSalesforce.getOpportunityId());
      leadConvertResultExposedToClient.setSuccess(leadConvertResultFromSalesforce.isSuccess());
      // Errors are always set to a list, and it is empty when Salesforce reports no errors,
      // because ResultMapperUtil.map returns an empty list for a null or empty array.
      leadConvertResultExposedToClient.setErrors(ResultMapperUtil.map(leadConvertResultFromSalesforce.getErrors()));
    }
    return leadConvertResultExposedToClient;
  }

  /**
   * Maps the {@link LeadConvertRequest} object provided by the Extension to the {@link LeadConvert} object used by the
   * Salesforce SOAP API.
   * <p>
   * Converts the input parameters provided by the Extension client to the input parameters expected by the Salesforce SOAP API
   * when calling the {@code convertLeads()} method.
   * 
   * @param leadConvertRequestExposedToClient the input parameters for the {@code convertLeads} method provided by the Extension
   *        client
   * @return the input parameters for the {@code convertLeads} method as expected by the Salesforce SOAP API
   */
  public LeadConvert map(LeadConvertRequest leadConvertRequestExposedToClient) {
    // The request is not checked for null, so a null argument throws NullPointerException at the
    // first getter.
    LeadConvert leadConvertForSalesforce = new LeadConvert();
    leadConvertForSalesforce.setLeadId(leadConvertRequestExposedToClient.getLeadId());
    leadConvertForSalesforce.setContactId(leadConvertRequestExposedToClient.getContactId());
    leadConvertForSalesforce.setAccountId(leadConvertRequestExposedToClient.getAccountId());
    leadConvertForSalesforce.setOpportunityName(leadConvertRequestExposedToClient.getOpportunityName());
    leadConvertForSalesforce.setDoNotCreateOpportunity(leadConvertRequestExposedToClient.isDoNotCreateOpportunity());
    leadConvertForSalesforce.setConvertedStatus(leadConvertRequestExposedToClient.getConvertedStatus());
    // The getter and setter names differ here (overWrite vs overwrite), so renaming either side
    // needs both updated.
    leadConvertForSalesforce.setOverwriteLeadSource(leadConvertRequestExposedToClient.isOverWriteLeadSource());
    leadConvertForSalesforce.setOpportunityId(leadConvertRequestExposedToClient.getOpportunityId());
    leadConvertForSalesforce.setOwnerId(leadConvertRequestExposedToClient.getOwnerId());
    // The client-facing "send email to owner" flag feeds the SOAP sendNotificationEmail field.
    leadConvertForSalesforce.setSendNotificationEmail(leadConvertRequestExposedToClient.isSendEmailToOwner());

    return leadConvertForSalesforce;
  }

}
