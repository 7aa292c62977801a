package org.mule.extension.ldap.api.parameters;

/**
 * This enum represents main types of DirContext implementations
 */
public enum Type {

  /**
   * Java Naming and Directory Interface directory context.
   */
  JNDI("jndi");

  private String type;

  private Type() {}

  private Type(String type) {
    this.type = type;
  }

  /**
   * Returns "jndi" rather than the constant name "JNDI".
   */
  @Override
  public String toString() {
    return type;
  }

}
