/*
 * Pairs a ComparisonOperator with a list of AttributeValue operands as a mutable serializable
 * bean; equality and hash cover both.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class Condition implements Serializable
{
	private static final long serialVersionUID = -9016217519464543937L;
	
	/**
	 * Operand count is not checked here: the list may be null, empty or of any length, whatever
	 * the operator.
	 */
	private List<AttributeValue> attributeValueList;
	private ComparisonOperator comparisonOperator;
	
	public Condition() {}
	
	public Condition(List<AttributeValue> attributeValueList, ComparisonOperator comparisonOperator) {
		this.attributeValueList = attributeValueList;
		this.comparisonOperator = comparisonOperator;
	}
	
	public List<AttributeValue> getAttributeValueList()
	{
		return attributeValueList;
	}
	
	public ComparisonOperator getComparisonOperator()
	{
		return comparisonOperator;
	}
	
	public void setAttributeValueList(List<AttributeValue> attributeValueList)
	{
		this.attributeValueList = attributeValueList;
	}
	
	public void setComparisonOperator(ComparisonOperator comparisonOperator)
	{
		this.comparisonOperator = comparisonOperator;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		if (o == null || getClass() != o.getClass())
			return false;
		
		Condition condition = (Condition) o;
		// Operand lists compare element by element in order, so lists holding values A then B and
		// B then A make different conditions; the operator compares by identity.
		return Objects.equals(attributeValueList, condition.attributeValueList) &&
			   comparisonOperator == condition.comparisonOperator;
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(attributeValueList, comparisonOperator);
	}
}
