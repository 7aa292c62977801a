/*
 * Converts an entry map to LDIF text by building an LDAPEntry from it and serializing that. A null
 * map yields null instead of an error, and any conversion failure is logged as a warning and
 * rethrown unchanged.
 */
package org.mule.extension.ldap.internal.service;

import java.util.Map;

import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.ldap.internal.config.LDAPConfiguration;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.model.LDAPEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link LDIFConversionService}
 * 
 */
public class LDIFConversionServiceImpl extends DefaultConnectorService<LDAPConfiguration, LDAPConnection> implements LDIFConversionService {

  private static final Logger logger = LoggerFactory.getLogger(LDIFConversionServiceImpl.class);

  public LDIFConversionServiceImpl(LDAPConfiguration config, LDAPConnection ldapConnection) {
    super(config, ldapConnection);
  }

  @Override
  public String ldapEntryToLdif(Map<String, Object> entry) {
    try {
      // The connection held by the base service is not touched; the result depends on the map
      // alone.
      return entry != null ? LDAPEntry.getInstanceFromMap(entry).toLDIFString() : null;
    } catch (Exception e) {
      logger.warn("Error while executing ldapEntryToLdif operation : {}", e.getMessage());
      throw e;
    }
  }
}
