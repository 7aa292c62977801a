/*
 * A single-method contract that turns a raw field value into a typed one.
 */
package org.mule.extension.salesforce.internal.metadata.util.converter;

public interface ValueConverter {

  public Object convertValue(Object valueAsObject);

}
