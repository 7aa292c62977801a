/*
 * Adds pooling to the OAuth provider. Each new connection is registered with ConnectionTracker and
 * removed from it on disconnect. A check done when a connection is borrowed is recorded on that
 * connection, so the pool's next validate call returns success without checking again.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.connection.tracking.ConnectionTracker;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.extension.api.exception.ModuleException;

public abstract class AbstractPoolingOauthConnectionProvider extends AbstractOAuthConnectionProvider
    implements PoolingConnectionProvider<SOAPConnection> {

  @Override
  public SOAPConnection connect() throws ConnectionException {
    SOAPConnection soapConnection = super.connect();
    ConnectionTracker.getConnectionTracker().addConnectionToValidSesion(soapConnection);

    return soapConnection;
  }

  @Override
  public void disconnect(SOAPConnection connection) {
    ConnectionTracker.getConnectionTracker().removeConnection(connection);
  }

  @Override
  public void onBorrow(SOAPConnection connection) {
    // Validation runs before the flag is set, so this check really calls the connection; the flag
    // then spares the next validate call.
    ConnectionValidationResult connectionValidationResult = validate(connection);
    connection.setValidatedOnBorrow(true);
    if (!connectionValidationResult.isValid()) {
      // A mutual-TLS failure throws with Salesforce's own message; any other failure falls through
      // to the generic error.
      super.verifyExceptionParticularity(connectionValidationResult);
      throw new ModuleException("Connection is no longer valid", SalesforceErrorType.CONNECTIVITY,
                                new org.mule.runtime.api.connection.ConnectionException("A connection error ocured"));
    }
  }

  @Override
  public ConnectionValidationResult validate(SOAPConnection connection) {
    // The flag is consumed once: it is cleared here, so later validations check the connection
    // again.
    if (connection.wasValidatedOnBorrow()) {
      connection.setValidatedOnBorrow(false);
      return ConnectionValidationResult.success();
    } else {
      try {
        connection.validate();
        return ConnectionValidationResult.success();
      } catch (Exception e) {
        // A failed check also drops the connection's session from the tracker.
        ConnectionTracker.getConnectionTracker().removeSession(connection);
        return ConnectionValidationResult.failure(e.getMessage(), e);
      }
    }

  }
}
