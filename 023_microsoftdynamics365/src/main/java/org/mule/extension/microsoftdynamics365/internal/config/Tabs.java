/*
 * Holds tab names used to group parameters; the private constructor blocks instances.
 */
package org.mule.extension.microsoftdynamics365.internal.config;

public class Tabs {

  public static final String PROXY = "Proxy";
  public static final String CONNECTION = "Connection";
  public static final String ADVANCED = "Advanced";

  private Tabs(){
    //private constructor to prevent instantiation
  }


}
