/*
 * Holds four shared label strings that other classes can reference by constant name instead of
 * repeating the literal.
 */
package org.mule.extension.salesforce.internal.config;

public class Tabs {

  public static final String APEX = "Apex";
  public static final String PROXY = "Proxy";
  public static final String CONNECTION = "Connection";
  public static final String ADVANCED = "Advanced";
}
