package org.mule.extension.ldap.internal.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A schema definition (attribute type or object class), kept as the schema's own fields: NAME, SUP, DESC, ... with String
 * values, or lists where a field holds several values.
 */
public abstract class AbstractLDAPEntryDefinition implements Serializable {

  private static final long serialVersionUID = -4129637826153356741L;

  public static final String NAME = "NAME";
  public static final String SUP = "SUP";
  public static final String NUMERICOID = "NUMERICOID";
  public static final String DESC = "DESC";

  protected final Map<String, Object> attributes = new HashMap<>();

  public void setAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  public String getName() {
    return getAttributeAsString(NAME);
  }

  public String getSupName() {
    return getAttributeAsString(SUP);
  }

  public String getNumericOid() {
    return getAttributeAsString(NUMERICOID);
  }

  public String getDescription() {
    return getAttributeAsString(DESC);
  }

  /**
   * The first value of a field holding several (a NAME may list aliases).
   */
  protected String getAttributeAsString(String key) {
    Object value = attributes.get(key);
    if (value instanceof List) {
      List<?> values = (List<?>) value;
      return values.isEmpty() ? null : String.valueOf(values.get(0));
    }
    return value != null ? String.valueOf(value) : null;
  }

  protected boolean getAttributeAsBoolean(String key) {
    return Boolean.parseBoolean(getAttributeAsString(key));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + attributes;
  }
}
