/*
 * Adds the syntax, the single-value flag and the equality rule to the fields of a schema
 * definition.
 */
package org.mule.extension.ldap.internal.model;

/**
 * Schema definition of an attribute type.
 */
public class LDAPEntryAttributeTypeDefinition extends AbstractLDAPEntryDefinition {

  private static final long serialVersionUID = 8812310384514628302L;

  public static final String SYNTAX = "SYNTAX";
  public static final String SINGLE_VALUE = "SINGLE-VALUE";
  public static final String EQUALITY = "EQUALITY";

  public String getSyntax() {
    return getAttributeAsString(SYNTAX);
  }

  /**
   * True only when the stored SINGLE-VALUE value reads "true" in any case; an absent or any other
   * value gives false.
   */
  public boolean isSingleValue() {
    return getAttributeAsBoolean(SINGLE_VALUE);
  }

  public String getEquality() {
    return getAttributeAsString(EQUALITY);
  }
}
