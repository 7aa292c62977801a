/*
 * Holds an expected AttributeValue, an exists flag, a ComparisonOperator and a list of
 * AttributeValue operands as one mutable serializable bean, with equality and hash over all four.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class ExpectedAttributeValue implements Serializable
{
	private static final long serialVersionUID = -5315371860961679529L;
	
	private AttributeValue value;
	/**
	 * A primitive boolean, so it cannot be unset: the no-argument constructor leaves it false, and
	 * equals cannot tell an unset flag from an explicit false.
	 */
	private boolean exists;
	private ComparisonOperator comparisonOperator;
	/**
	 * Kept apart from value: the single value and this list are stored and compared independently,
	 * and nothing stops both from being set.
	 */
	private List<AttributeValue> attributeValueList;
	
	public ExpectedAttributeValue() {}
	
	public ExpectedAttributeValue(AttributeValue value, boolean exists, ComparisonOperator comparisonOperator,
								  List<AttributeValue> attributeValueList) {
		this.value = value;
		this.exists = exists;
		this.comparisonOperator = comparisonOperator;
		this.attributeValueList = attributeValueList;
	}
	
	public AttributeValue getValue()
	{
		return value;
	}
	
	public boolean isExists()
	{
		return exists;
	}
	
	public ComparisonOperator getComparisonOperator()
	{
		return comparisonOperator;
	}
	
	public List<AttributeValue> getAttributeValueList()
	{
		return attributeValueList;
	}
	
	public void setValue(AttributeValue value)
	{
		this.value = value;
	}
	
	public void setExists(boolean exists)
	{
		this.exists = exists;
	}
	
	public void setComparisonOperator(ComparisonOperator comparisonOperator)
	{
		this.comparisonOperator = comparisonOperator;
	}
	
	public void setAttributeValueList(List<AttributeValue> attributeValueList)
	{
		this.attributeValueList = attributeValueList;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		if (o == null || getClass() != o.getClass())
			return false;
		
		ExpectedAttributeValue that = (ExpectedAttributeValue) o;
		// The cheap primitive comparison of exists runs first, so a mismatch there skips the
		// deeper AttributeValue and list checks.
		return exists == that.exists &&
			   Objects.equals(value, that.value) &&
			   comparisonOperator == that.comparisonOperator &&
			   Objects.equals(attributeValueList, that.attributeValueList);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(value, exists, comparisonOperator, attributeValueList);
	}
}
