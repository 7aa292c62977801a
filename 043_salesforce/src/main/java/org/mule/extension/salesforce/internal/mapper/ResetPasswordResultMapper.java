package org.mule.extension.salesforce.internal.mapper;

import org.mule.extension.salesforce.api.utility.ResetPasswordResult;

/**
 * Maps the password reset of the Partner API to the result exposed by the Extension.
 */
public class ResetPasswordResultMapper {

  public ResetPasswordResult map(com.sforce.soap.partner.ResetPasswordResult fromSalesforce) {
    ResetPasswordResult result = new ResetPasswordResult();
    result.setPassword(fromSalesforce.getPassword());
    return result;
  }
}
