/*
 * Binds the configured connection and returns the bound user's own entry as a map, first turning
 * the binary Active Directory objectSid and objectGUID values into strings. A null DN rebinds
 * instead of applying new credentials. If the connection then reports no bound DN, the bind counts
 * as anonymous and null is returned. unbind only disconnects, and both methods log any failure and
 * rethrow it.
 */
package org.mule.extension.ldap.internal.service;

import java.util.Map;
import java.util.Optional;

import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.ldap.internal.config.LDAPConfiguration;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.model.LDAPEntry;
import org.mule.extension.ldap.internal.util.ActiveDirectoryUUIDByteParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionOperationsServiceImpl extends DefaultConnectorService<LDAPConfiguration, LDAPConnection>
    implements ConnectionOperationsService {

  private static final Logger logger = LoggerFactory.getLogger(LDIFConversionServiceImpl.class);

  private static final String OBJECT_GUID = "objectGUID";
  private static final String OBJECT_SID = "objectSid";

  public ConnectionOperationsServiceImpl(LDAPConfiguration config, LDAPConnection ldapConnection) {
    super(config, ldapConnection);
  }

  @Override
  public Map<String, Object> bind(String authDn, String authPassword, String authentication) {
    try {

      if (authDn == null)
      {
        getConnection().rebind();
      }
      else
      {
          // The strategy is set before bind so that the bind uses it.
          getConnection().setAuthentication(authentication);
          getConnection().bind(authDn, authPassword);
      }

      String dn = getConnection().getBindedUserDn();
      logger.info("Bind was successful for user: {} ", dn != null ? dn : "Anonymous");

      if (dn != null) {
        logger.debug("About to retrieve authenticated user entry for: {}", dn);
        // Reads the user's entry back from the server with all its attributes.
        LDAPEntry entry = getConnection().lookup(dn);
        // Each attribute is rewritten only if present. Its raw value is cast to a byte array, and
        // addAttribute stores the parsed string under the same name.
        Optional.ofNullable(entry.getAttribute(OBJECT_SID)).ifPresent(ldapEntryAttribute -> {
            entry.addAttribute(OBJECT_SID, ActiveDirectoryUUIDByteParser.parseSID((byte[]) ldapEntryAttribute.getValue()));
        });

        Optional.ofNullable(entry.getAttribute(OBJECT_GUID)).ifPresent(ldapEntryAttribute -> {
            entry.addAttribute(OBJECT_GUID, ActiveDirectoryUUIDByteParser.parseGUID((byte[]) ldapEntryAttribute.getValue()));
        });
        logger.debug("Retrieved entry: {}", entry);
        return entry.toMap();
      } else {
        logger.debug("Anonymous user returns no entry (null)");
        return null;
      }
    } catch (Exception e) {
      logger.warn("Error while executing bind operation : {}", e.getMessage());
      throw e;
    }

  }

  @Override
  public void unbind() {
    try {
      getConnection().disconnect();
    } catch (Exception e) {
      logger.warn("Error while executing unbind operation : {}", e.getMessage());
      throw e;
    }
  }
}
