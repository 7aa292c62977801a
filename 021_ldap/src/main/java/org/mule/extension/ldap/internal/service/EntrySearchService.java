package org.mule.extension.ldap.internal.service;

import java.util.List;
import java.util.Map;

import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.operation.SearchOperationParameters;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * These operations are related to entry search
 *
 */
public interface EntrySearchService extends ConnectorService

{
  /**
     * Retrieves the requested Entry
     *
     * @param dn                      Entry's DN.
     * @param attributes              The list of attributes which will be returned, if null all attributes will be returned.
     * @param structuralObjectClass   Structural objectClass of the entry.
     * @param showAttributesAsObjects Flag to determine what type of attribute value representation will be shown to the user.
     *                                as LDAPEntryAttribute (builtin object).
     * @return Requested LDAP entry
     */
  Map<String, Object> lookup(String dn, List<String> attributes, String structuralObjectClass, boolean showAttributesAsObjects);

  /**
     * Returns true if the provided DN is found
     *
     * @param dn DN to be checked.
     * @return True if the dn exists.
     */
  boolean exists(String dn);

  /**
     * Returns a list of entries found matching a filter from a base DN, is the search generates a referral and us following
     * enabled more entries could be retrieved from other instances. If attributes is null all entry attributes will be retrieved.
     *
     * @param searchOperationParameters Parameters to pass to the search. See {@link SearchOperationParameters}
     * @return Final list of LDAPEntry which matches the filter.
     */
  List<Map<String, Object>> search(SearchOperationParameters searchOperationParameters);

  /**
     * Triggers a search operation on the configured instance which will return the same list of LDAPEntry, split in pages.
     *
     * @param searchOperationParameters Parameters to pass to the search. See {@link SearchOperationParameters}
     * @param orderBy                   on which attribute the search results will be sorted
     * @param ascending                 indicates how results will be sorted, takes effect if orderBy is not blank
     * @param fetchSize                 How many LDAPEntries will be retrieved per page, internal LDAP configuration limits
     *                                  might affect this behaviour.
     * @return See {@link PagingProvider}
     */
  PagingProvider<LDAPConnection, Map<String, Object>> pagedResultSearch(SearchOperationParameters searchOperationParameters, String orderBy,
                                                                        boolean ascending, int fetchSize);

  /**
     * Executes a search under the given DN with the provided filter and returns only the first entry found. The Scope of the
     * search will determine if entries below the base DN will be retrieved or not.
     *
     * @param searchOperationParameters Parameters to pass to the search. See {@link SearchOperationParameters}
     * @return The first matching entry, or null if there is none.
     */
  Map<String, Object> searchOne(SearchOperationParameters searchOperationParameters);
}
