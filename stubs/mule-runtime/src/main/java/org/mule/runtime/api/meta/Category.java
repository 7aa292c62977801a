package org.mule.runtime.api.meta;

/** Stand-in: the licensing category of an extension. */
public enum Category {
  COMMUNITY, SELECT, PREMIUM, CERTIFIED
}
