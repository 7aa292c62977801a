/*
 * Contract for turning one object into an instance of a target class.
 */
package org.mule.extension.salesforce.internal.mapping;

public interface BeanMapper {

  <I, O> O map(I original, Class<O> destClass);
}
