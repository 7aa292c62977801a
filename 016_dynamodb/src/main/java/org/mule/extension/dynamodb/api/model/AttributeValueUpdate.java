/*
 * Pairs an AttributeValue with an AttributeAction as a mutable serializable bean, equal to another
 * when both the value and the action match.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Objects;

public class AttributeValueUpdate implements Serializable
{
	private static final long serialVersionUID = -1877695233966160089L;
	
	private AttributeValue value;
	private AttributeAction action;
	
	public AttributeValueUpdate() {}
	
	public AttributeValueUpdate(AttributeValue value, AttributeAction action) {
		this.value = value;
		this.action = action;
	}
	
	public AttributeValue getValue()
	{
		return value;
	}
	
	public AttributeAction getAction()
	{
		return action;
	}
	
	public void setValue(AttributeValue value)
	{
		this.value = value;
	}
	
	public void setAction(AttributeAction action)
	{
		this.action = action;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		if (o == null || getClass() != o.getClass())
			return false;
		
		AttributeValueUpdate that = (AttributeValueUpdate) o;
		// The value goes through AttributeValue.equals, so two updates holding separate but equal
		// value trees are equal; the action compares by identity, and null on both sides counts as
		// a match.
		return Objects.equals(value, that.value) &&
			   action == that.action;
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(value, action);
	}
}
