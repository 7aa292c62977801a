/*
 * Declares one generic method that turns any input into the requested class's type.
 */
package org.mule.extension.salesforce.internal.mapping;

public interface BeanMapper {
    <I, O> O map(final I parameter, final Class<O> clazz);
}
