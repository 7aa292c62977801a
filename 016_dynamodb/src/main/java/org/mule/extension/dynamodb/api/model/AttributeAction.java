/*
 * Lists the three actions that AttributeValueUpdate pairs with an attribute value.
 */
package org.mule.extension.dynamodb.api.model;

public enum AttributeAction {

	ADD,
	PUT,
	DELETE
}
