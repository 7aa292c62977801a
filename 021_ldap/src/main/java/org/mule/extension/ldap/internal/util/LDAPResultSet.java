package org.mule.extension.ldap.internal.util;

import java.util.List;

import org.mule.extension.ldap.internal.error.exception.LDAPException;
import org.mule.extension.ldap.internal.model.LDAPEntry;

/**
 * Defines an interface for retrieving and counting results of a LDAP search operation.
 *
 */
public interface LDAPResultSet {

  /**
   * Closes all resources used by this result set.
   */
  void close();

  LDAPEntry next();

  boolean hasNext();

  List<LDAPEntry> getAllEntries();

  /**
   * The only accessor declared to throw LDAPException when the size cannot be obtained.
   */
  int getResultSize() throws LDAPException;

  boolean isLastElement();
}
