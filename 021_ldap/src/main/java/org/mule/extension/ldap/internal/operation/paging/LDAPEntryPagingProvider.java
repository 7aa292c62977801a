/*
 * Streams the entries of one LDAP search to the runtime in lists of at most fetchSize entries.
 * Building the provider does not run the search. The first getPage call runs it on the connection
 * it is given and keeps the result set in rs, and later calls keep draining that same set.
 * getTotalResults reads the set's size, and close releases the set and disconnects.
 */
package org.mule.extension.ldap.internal.operation.paging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.model.LDAPSearchControls;
import org.mule.extension.ldap.internal.util.LDAPResultSet;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page provider for all scopes of searches based on entry
 */
public class LDAPEntryPagingProvider implements PagingProvider<LDAPConnection, Map<String, Object>> {

  private static final Logger logger = LoggerFactory.getLogger(LDAPEntryPagingProvider.class.getName());

  /**
   * Null until the first getPage runs the search and again after close; while it is null,
   * getTotalResults reports 0.
   */
  private LDAPResultSet rs;
  private final int fetchSize;

  private final String baseDn;
  private final String filter;
  private final LDAPSearchControls controls;
  /**
   * Set once the search has run, so later pages keep reading rs instead of issuing a new search.
   */
  private boolean resultSetObtained = false;
  private boolean showAttributesAsObjects = false;

  public LDAPEntryPagingProvider(String baseDn, String filter, LDAPSearchControls controls,
                                 int fetchSize, boolean showAttributesAsObjects) {
    this.baseDn = baseDn;
    this.filter = filter;
    this.controls = controls;
    this.fetchSize = fetchSize;
    this.showAttributesAsObjects = showAttributesAsObjects;
  }

  @Override
  public void close(LDAPConnection ldapConnection) {
    if (rs != null) {
      rs.close();
      rs = null;
      // Disconnects only when a result set is open; if no page was ever fetched, close leaves the
      // connection untouched.
      ldapConnection.disconnect();
    }
  }

  @Override
  public Optional<Integer> getTotalResults(LDAPConnection ldapConnection) {
    if (rs != null) {
      // report the number of entries in the result set
      return Optional.of(rs.getResultSize());
    } else {
      logger.info("Result set was null, bad connection or no results.");
      return Optional.of(0);
    }
  }

  @Override
  public List<Map<String, Object>> getPage(LDAPConnection ldapConnection) {
    if (!resultSetObtained) {
      rs = ldapConnection.search(baseDn, filter, controls);
      resultSetObtained = true;
    }
    if (!rs.hasNext()) {
      return Collections.emptyList();
    }
    List<Map<String, Object>> pageElements = new ArrayList<>(fetchSize);
    // Stops at fetchSize or when the set runs out. With 25 matches and fetchSize 10, the pages
    // hold 10, 10 and 5 entries, and the next call gets the empty list returned above.
    for (int count = 0; rs.hasNext() && count < fetchSize; count++) {
      // Adds either the entry as returned or the plain map built by toMap.
      if (showAttributesAsObjects) {
        pageElements.add(rs.next());
      } else {
        pageElements.add(rs.next().toMap());
      }

    }
    return pageElements;
  }

}
