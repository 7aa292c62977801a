package org.mule.extension.salesforce.internal.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mule.extension.salesforce.api.core.Result;

/**
 * Static helpers that map result and error objects from the async, partner and metadata APIs to
 * the Extension's Result and Error types.
 */
public class ResultMapperUtil {

  /**
   * Private so the utility class cannot be instantiated.
   */
  private ResultMapperUtil() {
    // NO-OP
  }

  /**
   * Maps a {@link com.sforce.async.Result} response object to a public {@link Result} object
   * exposed by the Extension.
   *
   * @param resultFromSalesforce the {@link com.sforce.async.Result} response object returned by the Salesforce API.
   * @return a {@link Result} object exposed to the Extension client.
   */
  public static Result map(com.sforce.async.Result resultFromSalesforce) {
    // The argument is not null-checked, so a null result throws NullPointerException.
    Result resultExposedToClient = new Result();
    resultExposedToClient.setId(resultFromSalesforce.getId());
    resultExposedToClient.setSuccess(resultFromSalesforce.isSuccess());
    // When Salesforce reports no errors, setErrors is never called and the Result keeps its
    // constructor default. The SOAP overloads below instead always return a list.
    if ((resultFromSalesforce.getErrors() != null) && (resultFromSalesforce.getErrors().length > 0)) {
      List<org.mule.extension.salesforce.api.core.Error> errorsExposedToClient = new ArrayList<>();
      for (com.sforce.async.Error errorFromSalesforce : resultFromSalesforce.getErrors()) {
        errorsExposedToClient.add(map(errorFromSalesforce));
      }
      resultExposedToClient.setErrors(errorsExposedToClient);
    }
    return resultExposedToClient;
  }

  /**
   * Maps an array of {@link com.sforce.soap.partner.Error} objects returned by an underlying call to the SOAP-based API to a
   * list of {@link org.mule.extension.salesforce.api.core.Error} objects exposed by the Extension.
   *
   * @param errorsFromSalesforce the error objects encapsulated in the result of calling a method of the SOAP-based API.
   * @return a list of {@link org.mule.extension.salesforce.api.core.Error} objects exposed to the Extension client.
   */
  public static List<org.mule.extension.salesforce.api.core.Error> map(com.sforce.soap.partner.Error[] errorsFromSalesforce) {
    // Always returns a non-null list, which is empty for a null or empty array. The order follows
    // the input array.
    List<org.mule.extension.salesforce.api.core.Error> errors = new ArrayList<>();
    if ((errorsFromSalesforce != null) && (errorsFromSalesforce.length > 0)) {
      for (com.sforce.soap.partner.Error errorFromSalesforce : errorsFromSalesforce) {
        org.mule.extension.salesforce.api.core.Error errorExposedToClient = new org.mule.extension.salesforce.api.core.Error();
        // The status code enum becomes its string form. A null code stays null rather than
        // becoming the text "null".
        errorExposedToClient.setStatusCode(errorFromSalesforce.getStatusCode() != null ? errorFromSalesforce.getStatusCode().toString() : null);
        errorExposedToClient.setMessage(errorFromSalesforce.getMessage());
        // Arrays.asList returns a fixed-size list backed by the fields array, so writes to it go
        // through to that array.
        errorExposedToClient.setFields(Arrays.asList(errorFromSalesforce.getFields()));
        errors.add(errorExposedToClient);
      }
    }
    return errors;
  }

  /**
   * Maps an array of {@link com.sforce.soap.metadata.Error} objects returned by an underlying call to the SOAP-based API to a
   * list of {@link org.mule.extension.salesforce.api.core.Error} objects exposed by the Extension.
   *
   * @param errorsFromSalesforce the error objects encapsulated in the result of calling a method of the SOAP-based API.
   * @return a list of {@link org.mule.extension.salesforce.api.core.Error} objects exposed to the Extension client.
   */
  public static List<org.mule.extension.salesforce.api.core.Error> map(com.sforce.soap.metadata.Error[] errorsFromSalesforce) {
    // Same contract as the partner overload. It exists separately because the metadata Error is a
    // different type.
    List<org.mule.extension.salesforce.api.core.Error> errors = new ArrayList<>();
    if ((errorsFromSalesforce != null) && (errorsFromSalesforce.length > 0)) {
      for (com.sforce.soap.metadata.Error errorFromSalesforce : errorsFromSalesforce) {
        org.mule.extension.salesforce.api.core.Error errorExposedToClient = new org.mule.extension.salesforce.api.core.Error();
        errorExposedToClient.setStatusCode(errorFromSalesforce.getStatusCode() != null ? errorFromSalesforce.getStatusCode().toString() : null);
        errorExposedToClient.setMessage(errorFromSalesforce.getMessage());
        errorExposedToClient.setFields(Arrays.asList(errorFromSalesforce.getFields()));
        errors.add(errorExposedToClient);
      }
    }
    return errors;
  }

  /**
   * Used only by map(Result) for each async error. It applies the same field mapping as the SOAP
   * overloads.
   */
  private static org.mule.extension.salesforce.api.core.Error map(com.sforce.async.Error errorFromSalesforce) {
    org.mule.extension.salesforce.api.core.Error errorExposedToClient = new org.mule.extension.salesforce.api.core.Error();
    errorExposedToClient.setStatusCode(errorFromSalesforce.getStatusCode() != null ? errorFromSalesforce.getStatusCode().toString() : null);
    errorExposedToClient.setMessage(errorFromSalesforce.getMessage());
    errorExposedToClient.setFields(Arrays.asList(errorFromSalesforce.getFields()));
    return errorExposedToClient;
  }
}
