/*
 * Shared tab and group name constants, never instantiated because the constructor is private.
 */
package org.mule.extension.salesforce.internal.config;

public class Tabs {

  public static final String APEX = "Apex";
  public static final String CONNECTION = "Connection";
  public static final String ADVANCED = "Advanced";

  private Tabs() {}
}
