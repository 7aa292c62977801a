/*
 * Copies the user and organization details of a Partner API user-info answer into a new Extension
 * result, one field at a time; no value is converted or checked.
 */
package org.mule.extension.salesforce.internal.mapper;

import org.mule.extension.salesforce.api.utility.GetUserInfoResult;

/**
 * Maps the user information of the Partner API to the result exposed by the Extension.
 */
public class GetUserInfoResultMapper {

  /**
   * Each call builds a fresh result from the source, which is only read. A null source fails at
   * the first getter with NullPointerException.
   */
  public GetUserInfoResult map(com.sforce.soap.partner.GetUserInfoResult fromSalesforce) {
    GetUserInfoResult result = new GetUserInfoResult();
    // Boolean flags come from is-getters; all other values come from get-getters and pass through
    // unchanged.
    result.setAccessibilityMode(fromSalesforce.isAccessibilityMode());
    result.setChatterExternal(fromSalesforce.isChatterExternal());
    result.setCurrencySymbol(fromSalesforce.getCurrencySymbol());
    // The attachment size limit is copied as given, with no change of unit.
    result.setOrgAttachmentFileSizeLimit(fromSalesforce.getOrgAttachmentFileSizeLimit());
    result.setOrgDefaultCurrencyIsoCode(fromSalesforce.getOrgDefaultCurrencyIsoCode());
    result.setOrgDefaultCurrencyLocale(fromSalesforce.getOrgDefaultCurrencyLocale());
    result.setOrgDisallowHtmlAttachments(fromSalesforce.isOrgDisallowHtmlAttachments());
    result.setOrgHasPersonAccounts(fromSalesforce.isOrgHasPersonAccounts());
    result.setOrganizationId(fromSalesforce.getOrganizationId());
    result.setOrganizationMultiCurrency(fromSalesforce.isOrganizationMultiCurrency());
    result.setOrganizationName(fromSalesforce.getOrganizationName());
    result.setProfileId(fromSalesforce.getProfileId());
    result.setRoleId(fromSalesforce.getRoleId());
    // The session lifetime keeps the number of seconds the source reports; nothing here turns it
    // into a time or date.
    result.setSessionSecondsValid(fromSalesforce.getSessionSecondsValid());
    result.setUserDefaultCurrencyIsoCode(fromSalesforce.getUserDefaultCurrencyIsoCode());
    result.setUserEmail(fromSalesforce.getUserEmail());
    result.setUserFullName(fromSalesforce.getUserFullName());
    result.setUserId(fromSalesforce.getUserId());
    result.setUserLanguage(fromSalesforce.getUserLanguage());
    result.setUserLocale(fromSalesforce.getUserLocale());
    result.setUserName(fromSalesforce.getUserName());
    result.setUserTimeZone(fromSalesforce.getUserTimeZone());
    result.setUserType(fromSalesforce.getUserType());
    result.setUserUiSkin(fromSalesforce.getUserUiSkin());
    return result;
  }
}
