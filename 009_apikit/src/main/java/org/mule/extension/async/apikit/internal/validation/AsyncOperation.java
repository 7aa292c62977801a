/*
 * Names the two AsyncAPI operation kinds, and label() gives the method value that SchemaRegistry
 * matches.
 */
package org.mule.extension.async.apikit.internal.validation;

public enum AsyncOperation {
  PUBLISH("publish"),
  SUBSCRIBE("subscribe");
  private final String label;

  AsyncOperation(String label) {
    this.label = label;
  }

  public String label() {
    return label;
  }
}
