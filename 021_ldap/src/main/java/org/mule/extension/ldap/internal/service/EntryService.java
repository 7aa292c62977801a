package org.mule.extension.ldap.internal.service;

import java.util.List;
import java.util.Map;

import org.mule.connectors.commons.template.service.ConnectorService;

/**
 * These operations are related to entry manipulation
 *
 */
public interface EntryService extends ConnectorService

{
  /**
   * Adds an Entry to the LDAP directory. ObjectClass are mandatory. Operational attributes cannot be included.
   *
   * @param attributes Attributes to be defined in the new Entry.
   * @param dn         Distinguished Name of the entry to be added.
   */
  void add(Map<String, Object> attributes, String dn);

  /**
   * Modifies the specified dn with the changes extracted from the Entry object. ModificationItem needs to be specified for every
   * object in the Entry. ADD will add the attribute if not present or will add the value if the attribute already exists,
   * REMOVE will delete the attribute with its value (only one is supported) or delete the attribute.
   *
   * @param modificationItems What objects will be modified.
   * @param dn                DN of the entry to be modified.
   */
  void modify(Map<String, Object> modificationItems, String dn);

  /**
   * Deletes the entry represented by the DN, will fail if the entry has subentries.
   *
   * @param dn DN to be deleted.
   */
  void delete(String dn);

  /**
   * Renames the current DN according to the new value provided, the root of the DN cannot be modified. If the new value is not
   * the direct child of the current parent, the move operation will be performed.
   *
   * @param dn    current DN to be renamed
   * @param newDn new name for the current DN, must contain only the naming value
   */
  void rename(String dn, String newDn);

  /**
   * Adds an attribute to the provided dn, the conflict resolution of what should the connector do if the attribute already
   * exists is according to the configured criteria.
   *
   * @param dn              DN of the entry where the attribute should be added.
   * @param attributeName   Attribute which will be added to the dn.
   * @param value           String value of the attribute to be added.
   * @param ignoreExisting  When true, will return without failure when trying to add an attribute which already exists
   */
  void addSingleValueAttribute(String dn, String attributeName, String value, boolean ignoreExisting);

  /**
   * Adds an attribute with multiple values to the provided dn, append mode for the attribute will not be enabled, checking what
   * values exist in the attribute is up to the consumer.
   *
   * @param dn              DN of the entry where the attribute should be added.
   * @param attributeName   Attribute which will be added to the dn.
   * @param values          Values to be added, String or Binary
   * @param ignoreExisting  When true, will return without failure when trying to add an attribute which already exists
   */
  void addMultiValueAttribute(String dn, String attributeName, List<Object> values, boolean ignoreExisting);

  /**
   * Modifies the specified dn and attribute name with the value provided by value.
   *
   * @param dn              DN of the entry where the attribute should be added.
   * @param attributeName   Attribute which will be added to the dn.
   * @param value           String value of the attribute to be modified.
   * @param ignoreNotExists When true, will not return a failure when the attribute to be modified is not present.
   */
  void modifySingleValueAttribute(String dn, String attributeName, String value, boolean ignoreNotExists);

  /**
   * Modifies the specified dn and attribute name with the new values provided. To delete all occurrences of this attribute a
   * delete should be issued instead.
   *
   * @param dn              DN of the entry where the attribute should be added.
   * @param attributeName   Attribute which will be modified in the dn.
   * @param values          Values to be added, String or Binary
   * @param ignoreNotExists When true, will not return a failure when the attribute for modification is not present
   */
  void modifyMultiValueAttribute(String dn, String attributeName, List<Object> values, boolean ignoreNotExists);

  /**
   * Deletes from the provided dn the specified attribute name, the attribute can be multi value and any value found in the
   * attribute can be used to determine if the attribute should be removed. If the provided value is not found the attribute is
   * not removed
   *
   * @param dn              DN of the entry where the attribute should be added.
   * @param attributeName   Attribute which will be deleted from the dn.
   * @param value           String value of the attribute to be deleted, if the value is not found the attribute is not
   *                        removed
   * @param ignoreNotExists When true, will not return a failure when the attribute to be deleted is not present
   */
  void deleteSingleValueAttribute(String dn, String attributeName, String value, boolean ignoreNotExists);

  /**
   * Deletes the full list of attributes if found at the specified dn.
   *
   * @param dn              DN of the entry where the attribute should be added.
   * @param attributeName   Attribute which will be deleted from the dn.
   * @param values          A list of values to be deleted.
   * @param ignoreNotExists When true, will not return a failure when the attribute to be deleted is not present
   */
  void deleteMultiValueAttribute(String dn, String attributeName, List<Object> values, boolean ignoreNotExists);
}
