/*
 * Attribute with exactly one value, which may be null; it never reports itself as multi-valued.
 */
package org.mule.extension.ldap.internal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An attribute holding one value.
 */
public class LDAPSingleValueEntryAttribute extends LDAPEntryAttribute {

  private static final long serialVersionUID = 5271449208925497546L;

  private Object value;

  public LDAPSingleValueEntryAttribute() {}

  public LDAPSingleValueEntryAttribute(String name, Object value) {
    super(name);
    this.value = value;
  }

  @Override
  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public List<Object> getValues() {
    // A new list on each call: a null value gives an empty list, so no LDIF line is written for
    // it, and edits to the list do not change the value.
    List<Object> values = new ArrayList<>();
    if (value != null) {
      values.add(value);
    }
    return values;
  }

  @Override
  public boolean isMultiValued() {
    return false;
  }
}
