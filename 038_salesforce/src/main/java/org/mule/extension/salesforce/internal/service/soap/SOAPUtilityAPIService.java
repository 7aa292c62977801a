/*
 * Wraps user, password, replication and server-time calls of the SOAP partner connection, sending
 * each remote call through execute so connection faults become the extension's own exceptions.
 * execute tells an expired session, rejected passwords and other invalid input apart from
 * transport failures, and date-times are converted to and from calendars as UTC.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.GetUpdatedResult;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.ResetPasswordResult;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidNewPasswordFault;
import com.sforce.soap.partner.fault.InvalidOldPasswordFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.ws.ConnectionException;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.GregorianCalendar;
import java.util.Optional;

import org.mule.extension.salesforce.internal.service.UtilityAPIService;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

public class SOAPUtilityAPIService implements UtilityAPIService {

  private final PartnerConnection partnerConnection;

  public SOAPUtilityAPIService(PartnerConnection partnerConnection) {
    this.partnerConnection = partnerConnection;
  }

  @Override
  public GetUserInfoResult getUserInfo() {
    return execute(partnerConnection::getUserInfo);
  }

  @Override
  public ResetPasswordResult resetPassword(String userId) {
    // A null userId resets the password of the session's own user, read from getUserInfo; orElse
    // evaluates that call even when a userId is given.
    return execute(() -> partnerConnection.resetPassword(Optional.ofNullable(userId).orElse(partnerConnection.getUserInfo().getUserId())));
  }

  @Override
  public String getSessionId() {
    // Reads the id held in the connection's configuration without a remote call, so it is not
    // wrapped by execute.
    return partnerConnection.getConfig().getSessionId();
  }

  @Override
  public GetUpdatedResult getUpdated(String type, LocalDateTime start, LocalDateTime end) {
    // Both bounds are read as UTC wall-clock times, so a start of 10:00 is sent as 10:00 UTC
    // whatever the JVM's default zone.
    return execute(() -> partnerConnection.getUpdated(type,
                                                      GregorianCalendar.from(start.atZone(ZoneOffset.UTC)),
                                                      GregorianCalendar.from(end.atZone(ZoneOffset.UTC))));
  }

  @Override
  public GetDeletedResult getDeleted(String type, LocalDateTime start, LocalDateTime end) {
    return execute(() -> partnerConnection.getDeleted(type,
                                                      GregorianCalendar.from(start.atZone(ZoneOffset.UTC)),
                                                      GregorianCalendar.from(end.atZone(ZoneOffset.UTC))));
  }

  @Override
  public void setPassword(String userId, String newPassword) {
    execute(() -> partnerConnection.setPassword(userId, newPassword));
  }

  @Override
  public LocalDateTime getServerTimestamp() {
    // The server time is turned back into a UTC LocalDateTime, the same convention getUpdated and
    // getDeleted apply to their inputs.
    return execute(() -> partnerConnection.getServerTimestamp()
        .getTimestamp()
        .toInstant()
        .atZone(ZoneOffset.UTC)
        .toLocalDateTime());
  }

  @Override
  public void changeOwnPassword(String oldPassword, String newPassword) {
    execute(() -> partnerConnection.changeOwnPassword(oldPassword, newPassword));
  }

  private <T> T execute(SupplierWithException<T> supplier) {
    try {
      return supplier.get();
    } catch (UnexpectedErrorFault e) {
      analytAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been send to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      // Password faults keep the server's own message and count as invalid input; every other
      // connection failure is reported as UnableToSendRequestException.
      if (e instanceof InvalidNewPasswordFault) {
        throw new InvalidRequestDataException(((InvalidNewPasswordFault) e).getExceptionMessage(), e);
      } else if (e instanceof InvalidOldPasswordFault) {
        throw new InvalidRequestDataException(((InvalidOldPasswordFault) e).getExceptionMessage(), e);
      } else {
        throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
      }
    }
  }

  private void analytAndThrowExceptionInCaseOfInvalidSession(UnexpectedErrorFault e) {
    if (e.getExceptionCode() == ExceptionCode.INVALID_SESSION_ID) {
      throw new InvalidSessionException("Current session has expired or got invalidated.", e);
    }
  }

  /**
   * Lets the lambdas passed to execute throw the checked ConnectionException, which
   * java.util.function.Supplier does not allow.
   */
  private interface SupplierWithException<T> {

    T get() throws ConnectionException;
  }

}
