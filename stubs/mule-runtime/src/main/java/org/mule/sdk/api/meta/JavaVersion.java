package org.mule.sdk.api.meta;

/** Stand-in for the host's list of Java versions an extension may declare support for. */
public enum JavaVersion {
  JAVA_8, JAVA_11, JAVA_17, JAVA_21, JAVA_25
}
