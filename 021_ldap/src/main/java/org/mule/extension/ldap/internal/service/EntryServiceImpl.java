/*
 * Carries out entry-level and attribute-level LDAP writes against the connection held by the base
 * service, and wraps each one in debug and info logging. The whole-entry operations (add, modify,
 * delete, rename) log a warning on failure and rethrow the same exception. Before sending, add
 * escapes DN metacharacters and fills in objectClass values through processObjectClass, which asks
 * the connection's metadata builder for a class hierarchy. The six attribute operations each build
 * a single-value or multi-value attribute object, call the connection and pass any failure to
 * handleException, which can swallow invalid-attribute errors when the caller's flag asks for it.
 */
package org.mule.extension.ldap.internal.service;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.ldap.internal.config.LDAPConfiguration;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.error.LDAPErrorType;
import org.mule.extension.ldap.internal.error.exception.LDAPException;
import org.mule.extension.ldap.internal.model.LDAPEntry;
import org.mule.extension.ldap.internal.model.LDAPEntryAttribute;
import org.mule.extension.ldap.internal.model.LDAPMultiValueEntryAttribute;
import org.mule.extension.ldap.internal.model.LDAPSingleValueEntryAttribute;
import org.mule.extension.ldap.internal.util.LDAPJNDIUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link EntryService}
 * 
 */
public class EntryServiceImpl extends DefaultConnectorService<LDAPConfiguration, LDAPConnection> implements EntryService {

  /**
   * Attribute name that processObjectClass reads, and under which it writes the computed hierarchy
   * when the attribute is absent.
   */
  private static final String OBJECT_CLASS_ATTR_NAME = "objectClass";
  private static final Logger logger = LoggerFactory.getLogger(LDIFConversionServiceImpl.class);

  public EntryServiceImpl(LDAPConfiguration config, LDAPConnection ldapConnection) {
    super(config, ldapConnection);
  }

  @Override
  public void add(Map<String, Object> entry, String structuralObjectClass) {
    try {
      // The map becomes an LDAPEntry before any DN handling, so the DN read next is exactly the
      // one the map supplied.
      LDAPEntry ldapEntry = LDAPEntry.getInstanceFromMap(entry);
      String dn = ldapEntry.getDn();
      if (dn != null) {
        // Escaping runs before processObjectClass and the logging, so every later message and the
        // server call use the escaped DN; a null DN is passed on unchanged.
        ldapEntry.setDn(LDAPJNDIUtils.escapeMetaCharacters(dn));
      }
      // Must run before addEntry because it may add the objectClass attribute to the entry that
      // gets sent.
      processObjectClass(ldapEntry, structuralObjectClass);
      logger.debug("About to add entry {}: {}", ldapEntry.getDn(), entry);
      getConnection().addEntry(ldapEntry);
      logger.info("Added entry {}", ldapEntry.getDn());
    } catch (Exception e) {
      logger.warn("Error while executing add operation : {}", e.getMessage());
      // The caught exception is rethrown unchanged after logging, so callers see its original type
      // rather than a wrapper.
      throw e;
    }
  }

  /**
   * Leaves an existing objectClass attribute untouched and only warns when it lacks the structural
   * class. For example, values ["top","inetOrgPerson"] with structural class "person" produce a
   * warning, but the entry is still added as given. When the attribute is missing, it is created
   * from the hierarchy the metadata builder returns.
   */
  private void processObjectClass(@NotNull LDAPEntry entry, String structuralObjectClass) {
    LDAPEntryAttribute objectClassAttribute = entry.getAttribute(OBJECT_CLASS_ATTR_NAME);
    if (objectClassAttribute != null) {
      List<Object> objectClasses = objectClassAttribute.getValues();
      // contains relies on equals, so the match is exact: a listed "Person" does not match a
      // structural class of "person".
      if (!objectClasses.contains(structuralObjectClass)) {
        logger
            .warn("Entry {} does not contain the specified structural objectClass {}. Defined objectClasses are: {}", entry.getDn(),
                  structuralObjectClass, objectClasses);
      }
    } else {
      logger.debug("Entry {} does not contain objectClass attribute. Setting objectClasses based on {} hierarchy", entry.getDn(),
                   structuralObjectClass);
      try {
        List<String> objectClasses = getConnection().getMetaDataBuilder().getObjectClassHierarchyFor(structuralObjectClass);
        logger.debug("Setting objectClass values {} to entry {}", objectClasses, entry.getDn());
        entry.addAttribute(OBJECT_CLASS_ATTR_NAME, objectClasses);
      } catch (LDAPException ex) {
        // A failed hierarchy lookup is logged and swallowed, so add carries on and sends the entry
        // without any objectClass attribute.
        logger.warn("Could not retrieve objectClass hierarchy for " + structuralObjectClass, ex);
      }
    }
  }

  @Override
  public void modify(Map<String, Object> entry, String structuralObjectClass) {
    try {
      // Unlike add, the DN is sent as the map gives it, with no metacharacter escaping and no
      // objectClass processing.
      LDAPEntry ldapEntry = LDAPEntry.getInstanceFromMap(entry);
      logger.debug("About to modify entry {}: {}", ldapEntry.getDn(), entry);
      getConnection().updateEntry(ldapEntry);
      logger.info("Modified entry {}", ldapEntry.getDn());
    } catch (Exception e) {
      logger.warn("Error while executing modify operation : {}", e.getMessage());
      throw e;
    }
  }

  @Override
  public void delete(String dn) {
    try {
      logger.debug("About to delete entry {}", dn);
      getConnection().deleteEntry(dn);
      logger.info("Deleted entry {}", dn);
    } catch (Exception e) {
      logger.warn("Error while executing delete operation : {}", e.getMessage());
      throw e;
    }
  }

  @Override
  public void rename(String oldDn, String newDn) {
    try {
      logger.debug("About to rename entry {} to {}", oldDn, newDn);
      getConnection().renameEntry(oldDn, newDn);
      logger.info("Renamed entry {} to {}", oldDn, newDn);
    } catch (Exception e) {
      logger.warn("Error while executing rename operation : {}", e.getMessage());
      throw e;
    }
  }

  @Override
  public void addSingleValueAttribute(String dn, String attributeName, String attributeValue, boolean ignoreInvalidAttribute) {
    try {
      logger.debug("About to add attribute {} with value {} to entry {}", attributeName, attributeValue, dn);
      // Any exception here, including one raised while building the attribute, goes to
      // handleException. With the flag set, an INVALID_ATTRIBUTE error ends the call normally with
      // only an info log.
      getConnection().addAttribute(dn, new LDAPSingleValueEntryAttribute(attributeName, attributeValue));
      logger.info("Added attribute {} with value {} to entry {}", attributeName, attributeValue, dn);
    } catch (Exception e) {
      handleException(e, "addSingleValueAttribute", "addition", ignoreInvalidAttribute);
    }
  }

  @Override
  public void addMultiValueAttribute(String dn, String attributeName, List<Object> attributeValues,
                                     boolean ignoreInvalidAttribute) {
    try {
      logger.debug("About to add attribute {} with values {} to entry {}", attributeName, attributeValues, dn);
      getConnection().addAttribute(dn, new LDAPMultiValueEntryAttribute(attributeName, attributeValues));
      logger.info("Added attribute {} with values {} to entry {}", attributeName, attributeValues, dn);
    } catch (Exception e) {
      handleException(e, "addMultiValueAttribute", "addition", ignoreInvalidAttribute);
    }
  }

  @Override
  public void modifySingleValueAttribute(String dn, String attributeName, String attributeValue, boolean ignoreInvalidAttribute) {
    try {
      logger.debug("About to update attribute {} with value {} to entry {}", attributeName, attributeValue, dn);
      getConnection().updateAttribute(dn, new LDAPSingleValueEntryAttribute(attributeName, attributeValue));
      logger.info("Updated attribute {} with value {} to entry {}", attributeName, attributeValue, dn);
    } catch (Exception e) {
      handleException(e, "modifySingleValueAttribute", "modification", ignoreInvalidAttribute);
    }
  }

  @Override
  public void modifyMultiValueAttribute(String dn, String attributeName, List<Object> attributeValues,
                                        boolean ignoreInvalidAttribute) {
    try {
      logger.debug("About to modify attribute {} with values {} to entry {}", attributeName, attributeValues, dn);
      getConnection().updateAttribute(dn, new LDAPMultiValueEntryAttribute(attributeName, attributeValues));
      logger.info("Modified attribute {} with values {} to entry {}", attributeName, attributeValues, dn);
    } catch (Exception e) {
      handleException(e, "modifyMultiValueAttribute", "modification", ignoreInvalidAttribute);
    }
  }

  @Override
  public void deleteSingleValueAttribute(String dn, String attributeName, String attributeValue, boolean ignoreInvalidAttribute) {
    try {
      logger.debug("About to delete value {} from attribute {} on entry {}", attributeValue, attributeName, dn);
      getConnection().deleteAttribute(dn, new LDAPSingleValueEntryAttribute(attributeName, attributeValue));
      // A null or empty value changes only the log text, which then reports removal of the whole
      // attribute; the same attribute object reaches deleteAttribute either way.
      if (attributeValue != null && attributeValue.length() > 0)
        logger.info("Deleted value {} from attribute {} from entry {}", attributeValue, attributeName, dn);
      else
        logger.info("Deleted attribute {} from entry {}", attributeName, dn);
    } catch (Exception e) {
      handleException(e, "deleteSingleValueAttribute", "deletion", ignoreInvalidAttribute);
    }
  }

  @Override
  public void deleteMultiValueAttribute(String dn, String attributeName, List<Object> attributeValues,
                                        boolean ignoreInvalidAttribute) {
    try {
      logger.debug("About to delete values {} from attribute {} on entry {}", attributeValues, attributeName, dn);
      getConnection().deleteAttribute(dn, new LDAPMultiValueEntryAttribute(attributeName, attributeValues));
      logger.info("Deleted values {} from attribute {} on entry {}", attributeValues, attributeName, dn);
    } catch (Exception e) {
      handleException(e, "deleteMultiValueAttribute", "deletion", ignoreInvalidAttribute);
    }
  }

  /**
   * Rethrows every LDAPException except an INVALID_ATTRIBUTE one when ignoreInvalidAttributes is
   * true, and wraps any other exception in RuntimeException whatever the flag. methodToken only fills the log text, e.g.
   * "Ignoring attribute addition : ...".
   */
  private void handleException(Exception ex, String operationName, String methodToken, boolean ignoreInvalidAttributes) {
    if (ex instanceof LDAPException) {
      LDAPException ldapException = (LDAPException) ex;
      // Throws unless the flag is true and the type is INVALID_ATTRIBUTE. For example, flag false
      // with INVALID_ATTRIBUTE rethrows, and flag true with any other type also rethrows.
      if (!ignoreInvalidAttributes || !ldapException.getType().equals(LDAPErrorType.INVALID_ATTRIBUTE)) {
        logger.warn("Error while executing {} operation : {}", operationName, ldapException.getMessage());
        throw ldapException;
      } else if (ldapException.getType().equals(LDAPErrorType.INVALID_ATTRIBUTE)) {
        // Returning here lets the calling attribute operation finish as if it had succeeded.
        logger.info("Ignoring attribute {} : {}", methodToken, ldapException.getMessage());
      }
    } else {
      logger.warn("Error while executing {} operation : {}", operationName, ex.getMessage());
      // The wrapper keeps the original exception as its cause.
      throw new RuntimeException(ex);
    }
  }

}
