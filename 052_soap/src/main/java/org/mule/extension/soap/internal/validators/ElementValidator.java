/*
 * Contract for checking one start element by namespace, local name and prefixed name.
 */
package org.mule.extension.soap.internal.validators;

public interface ElementValidator {
    boolean validate(String uri, String localName, String qName);
}
