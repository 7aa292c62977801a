/*
 * Reports whether an element's local name is Body, ignoring its namespace and prefixed name.
 */
package org.mule.extension.soap.internal.validators;

public class BodyValidator implements ElementValidator {

    public static final String BODY_LOCAL_NAME = "Body";

    @Override
    public boolean validate(String uri, String localName, String qName) {
        return BODY_LOCAL_NAME.equals(localName);
    }
}
