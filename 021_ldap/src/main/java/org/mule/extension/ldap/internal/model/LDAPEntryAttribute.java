/*
 * Base of an entry's attribute: it holds the name and an optional schema type. Subclasses supply
 * the values and say whether they are multi-valued, and toString uses that to print either the
 * list or the single value.
 */
package org.mule.extension.ldap.internal.model;

import java.io.Serializable;
import java.util.List;

/**
 * An attribute of an LDAP entry: its name, its value(s) and, when the schema is read, its type definition.
 */
public abstract class LDAPEntryAttribute implements Serializable {

  private static final long serialVersionUID = -2618862432127185379L;

  private String name;
  /**
   * Null unless setTypeDefinition is called.
   */
  private LDAPEntryAttributeTypeDefinition typeDefinition;

  public LDAPEntryAttribute() {}

  public LDAPEntryAttribute(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public LDAPEntryAttributeTypeDefinition getTypeDefinition() {
    return typeDefinition;
  }

  public void setTypeDefinition(LDAPEntryAttributeTypeDefinition typeDefinition) {
    this.typeDefinition = typeDefinition;
  }

  public abstract Object getValue();

  /**
   * The LDIF writer calls this for every attribute and writes one line per element.
   */
  public abstract List<Object> getValues();

  public abstract boolean isMultiValued();

  @Override
  public String toString() {
    return name + "=" + (isMultiValued() ? getValues() : getValue());
  }
}
