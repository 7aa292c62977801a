/*
 * Lists thirteen comparison operators that Condition and ExpectedAttributeValue pair with values.
 */
package org.mule.extension.dynamodb.api.model;

public enum ComparisonOperator {

	EQ,
	NE,
	IN,
	LE,
	LT,
	GE,
	GT,
	BETWEEN,
	NOT_NULL,
	NULL,
	CONTAINS,
	NOT_CONTAINS,
	BEGINS_WITH
}
