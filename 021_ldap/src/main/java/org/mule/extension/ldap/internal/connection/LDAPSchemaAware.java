package org.mule.extension.ldap.internal.connection;

import java.util.List;

import org.mule.extension.ldap.internal.model.LDAPEntryAttributeTypeDefinition;
import org.mule.extension.ldap.internal.model.datasense.LDAPEntryObjectClassDefinition;

/**
 * This interface represents the required functionality for a LDAP connection in order to handle schema showing
 */
public interface LDAPSchemaAware {

  /**
   * Tells callers whether schema lookups are available before they ask for definitions.
   */
  boolean isSchemaEnabled();

  /**
   * Looks up the definition for the named attribute type.
   */
  LDAPEntryAttributeTypeDefinition getAttributeTypeDefinition(String name);

  LDAPEntryObjectClassDefinition getObjectClassDefinition(String name);

  List<String> getAllObjectClasses();
}
