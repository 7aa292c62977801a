/*
 * Runs read-only directory queries on the configured connection: a single-entry lookup, an
 * existence check, a full search, a first-match search and a lazily paged search. search and
 * pagedResultSearch build the same LDAPSearchControls from SearchOperationParameters. search
 * drains and closes its result set at once, while pagedResultSearch hands the controls to an
 * LDAPEntryPagingProvider that searches when the first page is requested. exists is built on
 * lookup and searchOne on search. Failures are logged and rethrown, except an LDAPException in
 * exists.
 */
package org.mule.extension.ldap.internal.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.ldap.internal.config.LDAPConfiguration;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.error.exception.LDAPException;
import org.mule.extension.ldap.internal.model.LDAPEntry;
import org.mule.extension.ldap.internal.model.LDAPSearchControls;
import org.mule.extension.ldap.internal.model.LDAPSingleValueEntryAttribute;
import org.mule.extension.ldap.internal.model.LDAPSortKey;
import org.mule.extension.ldap.internal.operation.SearchOperationParameters;
import org.mule.extension.ldap.internal.operation.paging.LDAPEntryPagingProvider;
import org.mule.extension.ldap.internal.util.ActiveDirectoryUUIDByteParser;
import org.mule.extension.ldap.internal.util.LDAPResultSet;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAP Connector Search Operations.
 *
 */
public class EntrySearchServiceImpl extends DefaultConnectorService<LDAPConfiguration, LDAPConnection> implements EntrySearchService {

  private static final Logger logger = LoggerFactory.getLogger(LDIFConversionServiceImpl.class);
  /**
   * Attribute names whose binary values search turns into strings.
   */
  public static final String OBJECT_GUID = "objectGUID";
  public static final String OBJECT_SID = "objectSid";

  public EntrySearchServiceImpl(LDAPConfiguration config, LDAPConnection ldapConnection) {
    super(config, ldapConnection);
  }

  /**
   * Returns the entry itself when showAttributesAsObjects is set and its toMap form otherwise. A
   * null or empty attribute list fetches every attribute.
   */
  @Override
  public Map<String, Object> lookup(String dn, List<String> attributes, String structuralObjectClass, boolean showAttributesAsObjects) {
    LDAPEntry entry;
    try {
      logger.debug("About to retrieve LDAP entry: {}", dn);
      if (attributes != null && !attributes.isEmpty()) {
        entry = getConnection().lookup(dn, attributes.toArray(new String[attributes.size()]));
      } else {
        entry = getConnection().lookup(dn);
      }
      logger.debug("Retrieved entry: {}", entry);
      // The entry lookup will not return the dn unless is requested explicitly as attribute.
      if (attributes != null && !attributes.isEmpty() && !attributes.contains("dn")) {
        // For example, attributes [cn, mail] drop the DN while [cn, dn] keep it; a lookup with no
        // attribute list never clears it.
        entry.setDn(null);
      }
    } catch (Exception e) {
      logger.warn("Error while executing lookup operation : {}", e.getMessage());
      throw e;
    }

    if (showAttributesAsObjects) {
      return entry;
    } else {
      return entry.toMap();
    }
  }

  /**
   * Answers by attempting a full lookup. Only an LDAPException becomes false, so any other failure
   * still reaches the caller.
   */
  @Override
  public boolean exists(String dn) {
    boolean entryExists = false;
    try {
      lookup(dn, null, null, false);
      entryExists = true;
    } catch (LDAPException le) {
      logger.warn("DN not found.", le);
      logger.warn("Error while executing exists operation : {}", le.getMessage());
    }
    return entryExists;
  }

  /**
   * Every result is read into memory before the finally block closes the result set, so the
   * returned list stays usable after the close.
   */
  @Override
  public List<Map<String, Object>> search(SearchOperationParameters searchOperationParameters) {
    LDAPResultSet result = null;
    try {
      logger.debug("About to search LDAP entries matching {} under: {} ", searchOperationParameters.getFilter(), searchOperationParameters.getBaseDn());
      LDAPSearchControls controls = new LDAPSearchControls();
      if (searchOperationParameters.getAttributes() != null && !searchOperationParameters.getAttributes().isEmpty()) {
        controls.setAttributesToReturn(searchOperationParameters.getAttributes().toArray(new String[searchOperationParameters.getAttributes().size()]));
      }
      controls.setMaxResults(searchOperationParameters.getMaxResults());
      controls.setTimeout(searchOperationParameters.getTimeout());
      controls.setScope(searchOperationParameters.getScope());
      controls.setReturnObject(searchOperationParameters.isReturnObject());
      controls.setPageSize(searchOperationParameters.getPageSize());
      result = getConnection().search(searchOperationParameters.getBaseDn(), searchOperationParameters.getFilter(), controls);
      if (searchOperationParameters.isShowAttributesAsObjects()) {
        // In object form, entries are copied into a list of maps whose values are attribute
        // objects, and the GUID and SID attributes are swapped for new ones holding strings.
        List<Map<String, Object>> allEntries = new ArrayList<Map<String, Object>>(result.getAllEntries());
        iterateAndFilterEntriesForObjectGuidOrSid(allEntries);
        logger.debug("Retrieved {} entries", allEntries.size());
        return allEntries;
      } else {

        List<LDAPEntry> allEntries = result.getAllEntries();

        // In map form, the parsed string is stored on each entry with addAttribute before
        // getListOfMaps converts the entries.
        allEntries.forEach(ldapEntry -> {
          Optional.ofNullable(ldapEntry.getAttribute(OBJECT_SID)).ifPresent(ldapEntryAttribute -> {
              ldapEntry.addAttribute(OBJECT_SID, ActiveDirectoryUUIDByteParser.parseSID((byte[]) ldapEntryAttribute.getValue()));
          });
          Optional.ofNullable(ldapEntry.getAttribute(OBJECT_GUID)).ifPresent(ldapEntryAttribute -> {
              ldapEntry.addAttribute(OBJECT_GUID, ActiveDirectoryUUIDByteParser.parseGUID((byte[]) ldapEntryAttribute.getValue()));
          });

        });
        logger.debug("Retrieved {} entries", allEntries.size());

        return LDAPEntry.getListOfMaps(allEntries);
      }
    } catch (Exception e) {
      logger.warn("Error while executing search operation : {} ", e.getMessage());
      throw e;
    } finally {
      if (result != null)
        result.close();
    }
  }

  /**
   * For each entry map, finds the objectGUID and objectSid keys by streaming its entries and
   * replaces a found value in place.
   */
  private void iterateAndFilterEntriesForObjectGuidOrSid(List<Map<String, Object>> allEntries) {
    allEntries.forEach(entity -> {
      entity.entrySet()
          .stream()
          .filter(entry -> entry.getKey().equals(OBJECT_GUID))
          .forEach(replaceObjectGuidValueWithStringCorrespondent(entity, OBJECT_GUID));
      entity.entrySet()
          .stream()
          .filter(entry -> entry.getKey().equals(OBJECT_SID))
          .forEach(replaceObjectGuidValueWithStringCorrespondent(entity, OBJECT_SID));
    });
  }

  /**
   * Builds the replacer for one attribute type. The value is cast to a single-value attribute
   * whose raw value must be a byte array, and parseGUID or parseSID wraps the resulting string in
   * a new attribute of the same name. Any type other than objectGUID is parsed as a SID.
   */
  private Consumer<Map.Entry<String, Object>> replaceObjectGuidValueWithStringCorrespondent(Map<String, Object> entity, String attributeType) {
    if (attributeType.equals(OBJECT_GUID)) {
      return guidEntry -> entity.replace(attributeType, new LDAPSingleValueEntryAttribute(attributeType, ActiveDirectoryUUIDByteParser.parseGUID((byte[]) ((LDAPSingleValueEntryAttribute) guidEntry.getValue()).getValue())));
    } else {
      return guidEntry -> entity.replace(attributeType, new LDAPSingleValueEntryAttribute(attributeType, ActiveDirectoryUUIDByteParser.parseSID((byte[]) ((LDAPSingleValueEntryAttribute) guidEntry.getValue()).getValue())));
    }
  }

  /**
   * No search runs here. The controls are captured by the returned provider, which searches on its
   * first getPage call, so a failing search fails there and not in this catch block.
   */
  @Override
  public PagingProvider<LDAPConnection, Map<String, Object>> pagedResultSearch(SearchOperationParameters searchOperationParameters, String orderBy, boolean ascending, int fetchSize) {
    try {
      logger.debug("About to search LDAP entries matching {} under: {}. Returning results in pages of {} entries.", searchOperationParameters.getFilter(), searchOperationParameters.getBaseDn(), searchOperationParameters.getPageSize());
      LDAPSearchControls controls = new LDAPSearchControls();
      if (searchOperationParameters.getAttributes() != null && !searchOperationParameters.getAttributes().isEmpty()) {
        controls.setAttributesToReturn(searchOperationParameters.getAttributes().toArray(new String[searchOperationParameters.getAttributes().size()]));
      }
      controls.setMaxResults(searchOperationParameters.getMaxResults());
      controls.setTimeout(searchOperationParameters.getTimeout());
      controls.setScope(searchOperationParameters.getScope());
      controls.setReturnObject(searchOperationParameters.isReturnObject());
      controls.setPageSize(searchOperationParameters.getPageSize());
      // The sort key is added only for a non-blank orderBy, so ascending has no effect without
      // one; the third LDAPSortKey argument is left null.
      if (StringUtils.isNotBlank(orderBy)) {
        controls.getSortKeys().add(new LDAPSortKey(orderBy, ascending, null));
      }
      // fetchSize limits how many entries each page list holds, and it is separate from the page
      // size set on the controls.
      return new LDAPEntryPagingProvider(searchOperationParameters.getBaseDn(), searchOperationParameters.getFilter(), controls, fetchSize, searchOperationParameters.isShowAttributesAsObjects());
    } catch (Exception e) {
      logger.warn("Error while executing pagedResultSearch operation : {}", e.getMessage());
      throw e;
    }

  }

  /**
   * Runs a full search and keeps the first entry, so every match is still fetched. More than one
   * match only logs a warning, and no match yields null.
   */
  @Override
  public Map<String, Object> searchOne(SearchOperationParameters searchOperationParameters) {
    List<Map<String, Object>> results = null;
    try {
      logger.debug("Searching entries under {} with filter {}", searchOperationParameters.getBaseDn(), searchOperationParameters.getFilter());
      results = search(searchOperationParameters);
      if (results != null && results.size() > 1) {
        logger.warn("Search returned more than one result. Total results matching filter [{}]: {} ", searchOperationParameters.getFilter(), results.size());
      }
    } catch (Exception e) {
      logger.warn("Error while executing searchOne operation : {}", e.getMessage());
      throw e;
    }
    return results != null && !results.isEmpty() ? results.get(0) : null;

  }
}
