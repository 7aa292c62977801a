/*
 * Declares the connector's "config" element and binds to it the four operation classes, two
 * sources and three connection providers named in its annotations, so all of them share this
 * configuration. Its only setting is a flag, read through isShowAttributesAsObjects, that chooses
 * whether attributes are shown as objects carrying type definitions.
 */
package org.mule.extension.ldap.internal.config;

import org.mule.connectors.commons.template.config.ConnectorConfig;
import org.mule.extension.ldap.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.ldap.internal.connection.provider.SSLConnectionProvider;
import org.mule.extension.ldap.internal.connection.provider.TLSConnectionProvider;
import org.mule.extension.ldap.internal.operation.ConnectionOperations;
import org.mule.extension.ldap.internal.operation.EntryOperations;
import org.mule.extension.ldap.internal.operation.EntrySearchOperations;
import org.mule.extension.ldap.internal.operation.LDIFConversionOperations;
import org.mule.extension.ldap.internal.sources.ModifiedObjectSource;
import org.mule.extension.ldap.internal.sources.NewObjectSource;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * This class represents an extension configuration, values set in this class are commonly used across multiple operations since
 * they represent something core from the extension.
 */
@Operations({ConnectionOperations.class, EntryOperations.class, EntrySearchOperations.class, LDIFConversionOperations.class})
@Sources({NewObjectSource.class, ModifiedObjectSource.class})
@ConnectionProviders({BasicConnectionProvider.class, TLSConnectionProvider.class, SSLConnectionProvider.class})
@Configuration(name = "config")
@DisplayName("Configuration")
public class LDAPConfiguration implements ConnectorConfig {

  // Package-private rather than private. It defaults to false, so unless it is checked, attributes
  // are not shown as objects with type definitions.
  @Parameter
  @Optional(defaultValue = "false")
  @Summary("If checked, will display the attributes as objects, containing type definitions, as in Mule 3 version of the connector")
  @Placement(tab = "Advanced")
  boolean showAttributesAsObjects;

  // Sole accessor for the flag. There is no setter, so the value comes only from the annotated
  // field.
  public boolean isShowAttributesAsObjects() {
    return showAttributesAsObjects;
  }
}
