/*
 * Declares two constants, AND and OR, with no fields or methods of their own.
 */
package org.mule.extension.dynamodb.api.model;

public enum ConditionalOperator {

	AND,
	OR
}
