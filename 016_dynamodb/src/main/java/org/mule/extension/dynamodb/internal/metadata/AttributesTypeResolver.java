/*
 * Declares an empty class; having no members, it defines no behavior.
 */
package org.mule.extension.dynamodb.internal.metadata;

public class AttributesTypeResolver {

}
