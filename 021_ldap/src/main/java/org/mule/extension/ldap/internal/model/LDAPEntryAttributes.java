/*
 * Keeps an entry's attributes in a hash map keyed by attribute name, so lookups and removals go by
 * name and iteration order is not fixed.
 */
package org.mule.extension.ldap.internal.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds attributes of an entry
 */
public class LDAPEntryAttributes implements Serializable {

  /**
   * Generated serial version
   */
  private static final long serialVersionUID = 7394952573580371628L;

  private final Map<String, LDAPEntryAttribute> attributes = new HashMap<>();

  /**
   * Adding an attribute whose name is already present replaces the earlier one.
   */
  public void addAttribute(LDAPEntryAttribute attribute) {
    attributes.put(attribute.getName(), attribute);
  }

  /**
   * Return entries entrySet
   */
  public Set<Map.Entry<String, LDAPEntryAttribute>> entrySet() {
    // Returns the map's live entry set, so removing through it changes this collection.
    return attributes.entrySet();
  }

  public void resetAttributes() {
    this.attributes.clear();
  }

  public int getCount() {
    return attributes.size();
  }

  public Iterator<LDAPEntryAttribute> attributes() {
    return attributes.values().iterator();
  }

  public LDAPEntryAttribute getAttribute(String name) {
    return attributes.get(name);
  }

  /**
   * Remove and return the attribute with the specified name from the collection
   */
  public LDAPEntryAttribute removeAttribute(String name) {
    return this.attributes.remove(name);
  }

  /**
   * Removes by the given attribute's name, so a stored attribute with that name is removed even if
   * it is a different object.
   */
  public LDAPEntryAttribute removeAttribute(LDAPEntryAttribute attribute) {
    return removeAttribute(attribute.getName());
  }
}
