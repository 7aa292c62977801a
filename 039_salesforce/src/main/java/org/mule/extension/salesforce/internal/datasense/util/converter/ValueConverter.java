/*
 * Contract for turning a raw field value into a typed Java value.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter;

public interface ValueConverter {

  Object convertValue(Object valueAsObject);
}
