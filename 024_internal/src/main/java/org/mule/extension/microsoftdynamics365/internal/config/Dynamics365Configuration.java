/*
 * Declares the Dynamics 365 connector's configuration element, and its annotations tie together
 * the three operation groups, three connection providers and three sources that share it. Its only
 * state is the request body encoding. The runtime injects its own default encoding into one field,
 * and the user may set another in a second field. initialise, which the runtime's lifecycle calls
 * after parameters are injected, merges the two so that getEncoding always has a value to return.
 */
package org.mule.extension.microsoftdynamics365.internal.config;

import org.mule.extension.microsoftdynamics365.internal.connection.provider.ClientCredentialsConnectionProvider;
import org.mule.extension.microsoftdynamics365.internal.connection.provider.OAuthConnectionProvider;
import org.mule.extension.microsoftdynamics365.internal.connection.provider.OAuthUsernamePasswordConnectionProvider;
import org.mule.extension.microsoftdynamics365.internal.operation.Dynamics365BulkOperations;
import org.mule.extension.microsoftdynamics365.internal.operation.Dynamics365CustomOperations;
import org.mule.extension.microsoftdynamics365.internal.operation.Dynamics365StandardOperations;
import org.mule.extension.microsoftdynamics365.internal.source.OnDeletedObjectSource;
import org.mule.extension.microsoftdynamics365.internal.source.OnModifiedObjectSource;
import org.mule.extension.microsoftdynamics365.internal.source.OnNewObjectSource;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.DefaultEncoding;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

@Operations({Dynamics365StandardOperations.class, Dynamics365BulkOperations.class, Dynamics365CustomOperations.class})
@ConnectionProviders({OAuthUsernamePasswordConnectionProvider.class, OAuthConnectionProvider.class,
    ClientCredentialsConnectionProvider.class})
@Configuration(name = "dynamics-config")
@DisplayName("Dynamics 365")
@Sources({OnNewObjectSource.class, OnModifiedObjectSource.class, OnDeletedObjectSource.class})
public class Dynamics365Configuration implements Initialisable {

  // The runtime fills this in with its default encoding, and the class uses it only as the
  // fallback for encoding.
  @DefaultEncoding
  private String defaultEncoding;

  // Optional user setting; it stays null when omitted, and initialise then replaces it.
  @Parameter
  @Optional
  @Placement(tab = "Advanced", order = 1)
  @Summary("The default body encoding for requests.")
  @Example("UTF-8")
  private String encoding;

  @Override
  public void initialise() throws InitialisationException {
    // An explicit setting wins and only a null one takes the default, so leaving the field blank
    // with a runtime default of UTF-8 makes getEncoding return UTF-8.
    if (encoding == null) {
      encoding = defaultEncoding;
    }
  }

  public String getEncoding() {
    return encoding;
  }


}
