package org.mule.extension.ldap.internal.service;

import java.util.Map;

import org.mule.connectors.commons.template.service.ConnectorService;

/**
 * Operations for LDIF entry conversions
 * 
 */
public interface LDIFConversionService extends ConnectorService {

  /**
   * Convert an LDAP entry, as a Map<String, Object>, to LDIF format
   * 
   * @param entry The entry value
   * @return a String corresponding to the LDIF format
   */
  String ldapEntryToLdif(Map<String, Object> entry);
}
