package sfserver;

import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidFieldFault;
import com.sforce.soap.partner.fault.InvalidIdFault;
import com.sforce.soap.partner.fault.InvalidNewPasswordFault;
import com.sforce.soap.partner.fault.InvalidOldPasswordFault;
import com.sforce.soap.partner.fault.InvalidQueryLocatorFault;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.LoginFault;
import com.sforce.soap.partner.fault.MalformedQueryFault;
import com.sforce.soap.partner.fault.MalformedSearchFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;

/** Stand-in for a SOAP fault of the API: the fault type, its exception code and message. */
public class Fault extends RuntimeException {

  private final ApiFault fault;

  private Fault(ApiFault fault, ExceptionCode code, String message) {
    super(code + ": " + message);
    this.fault = fault;
    fault.setExceptionCode(code);
    fault.setExceptionMessage(message);
  }

  public ApiFault getFault() {
    return fault;
  }

  public static Fault login(String message) {
    return new Fault(new LoginFault(), ExceptionCode.INVALID_LOGIN, message);
  }

  public static Fault invalidSession() {
    return new Fault(new UnexpectedErrorFault(), ExceptionCode.INVALID_SESSION_ID, "Invalid Session ID found in SessionHeader: "
        + "Illegal Session");
  }

  public static Fault malformedQuery(String message) {
    return new Fault(new MalformedQueryFault(), ExceptionCode.MALFORMED_QUERY, message);
  }

  public static Fault malformedSearch(String message) {
    return new Fault(new MalformedSearchFault(), ExceptionCode.MALFORMED_SEARCH, message);
  }

  public static Fault invalidType(String type) {
    return new Fault(new InvalidSObjectFault(), ExceptionCode.INVALID_TYPE, "sObject type '" + type + "' is not supported.");
  }

  public static Fault invalidField(String field, String type) {
    return new Fault(new InvalidFieldFault(), ExceptionCode.INVALID_FIELD, "No such column '" + field + "' on entity '" + type
        + "'.");
  }

  public static Fault invalidId(String id) {
    return new Fault(new InvalidIdFault(), ExceptionCode.MALFORMED_ID, "Invalid id: " + id);
  }

  public static Fault invalidLocator() {
    return new Fault(new InvalidQueryLocatorFault(), ExceptionCode.INVALID_QUERY_LOCATOR, "invalid query locator");
  }

  public static Fault invalidOldPassword() {
    return new Fault(new InvalidOldPasswordFault(), ExceptionCode.INVALID_OLD_PASSWORD, "invalid old password");
  }

  public static Fault invalidNewPassword(String message) {
    return new Fault(new InvalidNewPasswordFault(), ExceptionCode.INVALID_NEW_PASSWORD, message);
  }

  public static Fault unexpected(String message) {
    return new Fault(new UnexpectedErrorFault(), ExceptionCode.UNKNOWN_EXCEPTION, message);
  }
}
