/*
 * Models one LDAP entry as an ordered map. The first key is "dn", and each other key is an
 * attribute name mapped to its attribute object. Map writes go through put: a "dn" key in any case
 * sets the DN field, and every other key goes through addAttribute, which picks a single-value or
 * multi-value attribute by the value's type. toMap flattens the attributes to plain values,
 * toLDIFString writes them out line by line, and the static helpers convert from and to plain
 * maps.
 */
package org.mule.extension.ldap.internal.model;

import static org.mule.extension.ldap.internal.util.LDAPUtils.NEW_LINE;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.extension.ldap.internal.util.LDAPUtils;

/**
 * An LDAP entry: its DN and its attributes. As a map it shows "dn" and each attribute by name (the attribute objects
 * themselves); {@link #toMap()} gives the plain view, with values and lists of values.
 */
public class LDAPEntry extends AbstractMap<String, Object> implements Serializable {

  private static final long serialVersionUID = -6357396435563385578L;

  /**
   * Key of the DN in entrySet and toMap; put and remove match it ignoring case, so "DN" sets the
   * same field.
   */
  public static final String MAP_DN_KEY = "dn";

  /**
   * Null until set; while null, entrySet and toMap leave the "dn" key out, but toLDIFString still
   * writes a dn line.
   */
  private String dn;
  /**
   * Its iteration order is the order of the map views and of the LDIF lines.
   */
  private final LDAPEntryAttributes attributes = new LDAPEntryAttributes();

  public LDAPEntry() {}

  public LDAPEntry(String dn) {
    this.dn = dn;
  }

  public String getDn() {
    return dn;
  }

  public void setDn(String dn) {
    this.dn = dn;
  }

  public LDAPEntryAttributes getAttributes() {
    return attributes;
  }

  public LDAPEntryAttribute getAttribute(String name) {
    return attributes.getAttribute(name);
  }

  public void addAttribute(LDAPEntryAttribute attribute) {
    attributes.addAttribute(attribute);
  }

  /**
   * A collection or an array of objects becomes a multi-value attribute, anything else (a byte[] included) a single value.
   */
  @SuppressWarnings("unchecked")
  public void addAttribute(String name, Object value) {
    // An attribute object is used as it is and renamed to the given key, so the key replaces any
    // name it had.
    if (value instanceof LDAPEntryAttribute) {
      LDAPEntryAttribute attribute = (LDAPEntryAttribute) value;
      attribute.setName(name);
      addAttribute(attribute);
    } else if (value instanceof Collection) {
      addAttribute(new LDAPMultiValueEntryAttribute(name, (Collection<Object>) value));
    } else if (value instanceof Object[]) {
      addAttribute(new LDAPMultiValueEntryAttribute(name, (Object[]) value));
    } else {
      addAttribute(new LDAPSingleValueEntryAttribute(name, value));
    }
  }

  @Override
  public Set<Map.Entry<String, Object>> entrySet() {
    // A new set is built on each call, so AbstractMap's get, containsKey and size, which all scan
    // entrySet, rebuild it every time; changes to the returned set or its entries do not reach the
    // entry.
    Set<Map.Entry<String, Object>> entries = new LinkedHashSet<>();
    if (dn != null) {
      entries.add(new SimpleEntry<>(MAP_DN_KEY, dn));
    }
    for (Iterator<LDAPEntryAttribute> it = attributes.attributes(); it.hasNext();) {
      LDAPEntryAttribute attribute = it.next();
      entries.add(new SimpleEntry<>(attribute.getName(), attribute));
    }
    return entries;
  }

  @Override
  public Object put(String key, Object value) {
    // Read before the write through AbstractMap.get, which compares keys exactly; the result is
    // the old DN string or the attribute object, not its plain value.
    Object previous = get(key);
    if (MAP_DN_KEY.equalsIgnoreCase(key)) {
      // A non-null value of any type is stored in its String form, e.g. an Integer 5 becomes "5".
      dn = value != null ? String.valueOf(value) : null;
    } else {
      addAttribute(key, value);
    }
    return previous;
  }

  @Override
  public Object remove(Object key) {
    if (key instanceof String && MAP_DN_KEY.equalsIgnoreCase((String) key)) {
      String previous = dn;
      dn = null;
      return previous;
    }
    // A key that is not a String removes nothing and returns null; otherwise the result is
    // whatever removeAttribute returns.
    return key instanceof String ? attributes.removeAttribute((String) key) : null;
  }

  /**
   * The entry as a plain map: "dn", then each attribute with its value, or its list of values when multi-valued.
   */
  public Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    if (dn != null) {
      map.put(MAP_DN_KEY, dn);
    }
    for (Iterator<LDAPEntryAttribute> it = attributes.attributes(); it.hasNext();) {
      LDAPEntryAttribute attribute = it.next();
      // A multi-valued attribute gives its list, any other its single value, which may be null.
      map.put(attribute.getName(), attribute.isMultiValued() ? attribute.getValues() : attribute.getValue());
    }
    return map;
  }

  /**
   * The entry in LDIF (RFC 2849): binary values and strings that are not safe are base64 encoded.
   */
  public String toLDIFString() {
    StringBuilder ldif = new StringBuilder();
    // Written first, even when the DN is null: null becomes an empty string, which counts as safe,
    // so the line reads "dn: ".
    appendLine(ldif, MAP_DN_KEY, dn);
    for (Iterator<LDAPEntryAttribute> it = attributes.attributes(); it.hasNext();) {
      LDAPEntryAttribute attribute = it.next();
      // One line per value, so an attribute with no values writes no line; a mail attribute with
      // two values gives two "mail: ..." lines.
      for (Object value : attribute.getValues()) {
        appendLine(ldif, attribute.getName(), value);
      }
    }
    return ldif.toString();
  }

  private static void appendLine(StringBuilder ldif, String name, Object value) {
    // Bytes are always base64 encoded, which the double colon marks.
    if (value instanceof byte[]) {
      ldif.append(name).append(":: ").append(LDAPUtils.encodeBase64((byte[]) value));
    } else {
      String text = value != null ? String.valueOf(value) : "";
      if (isSafeString(text)) {
        ldif.append(name).append(": ").append(text);
      } else {
        // Unsafe text is encoded from its UTF-8 bytes; e.g. "café" has é above 127, so it becomes
        // "name:: " plus the base64 of five bytes.
        ldif.append(name).append(":: ").append(LDAPUtils.encodeBase64(text.getBytes(StandardCharsets.UTF_8)));
      }
    }
    ldif.append(NEW_LINE);
  }

  private static boolean isSafeString(String text) {
    if (text.isEmpty()) {
      return true;
    }
    char first = text.charAt(0);
    // A leading space, colon or less-than sign, or a trailing space, forces base64, e.g. " admin"
    // or "ou=x ".
    if (first == ' ' || first == ':' || first == '<' || text.endsWith(" ")) {
      return false;
    }
    for (char c : text.toCharArray()) {
      // NUL, line breaks and any char above 127 force base64; tabs and other control chars below
      // 128 stay plain.
      if (c == 0 || c == '\n' || c == '\r' || c > 127) {
        return false;
      }
    }
    return true;
  }

  public static LDAPEntry getInstanceFromMap(Map<String, Object> map) {
    // An LDAPEntry comes back as the same instance, not a copy, so later changes show through both
    // references; a null map throws NullPointerException at entrySet.
    if (map instanceof LDAPEntry) {
      return (LDAPEntry) map;
    }
    LDAPEntry entry = new LDAPEntry();
    for (Map.Entry<String, Object> item : map.entrySet()) {
      // Each pair goes through put, so "dn" in any case sets the DN, and each other value becomes
      // an attribute chosen by its type.
      entry.put(item.getKey(), item.getValue());
    }
    return entry;
  }

  public static List<Map<String, Object>> getListOfMaps(List<LDAPEntry> entries) {
    // Keeps the input order; an empty list gives an empty list.
    List<Map<String, Object>> maps = new ArrayList<>();
    for (LDAPEntry entry : entries) {
      maps.add(entry.toMap());
    }
    return maps;
  }

  @Override
  public String toString() {
    // Uses toMap, so the text shows plain values rather than attribute objects.
    return "LDAPEntry" + toMap();
  }
}
