/*
 * Holds an attribute name and its ScalarAttributeType as a mutable, serializable bean whose
 * equality and hash cover both fields.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Objects;

public class AttributeDefinition implements Serializable
{
	private static final long serialVersionUID = -6972463193715390457L;
	
	private String attributeName;
    private ScalarAttributeType attributeType;
    
    public AttributeDefinition() {}
    
    public AttributeDefinition(String attributeName, ScalarAttributeType attributeType) {
		this.attributeName = attributeName;
		this.attributeType = attributeType;
	}
    
	public String getAttributeName()
	{
		return attributeName;
	}

	public ScalarAttributeType getAttributeType()
	{
		return attributeType;
	}

	public void setAttributeName(String attributeName)
	{
		this.attributeName = attributeName;
	}

	public void setAttributeType(ScalarAttributeType attributeType)
	{
		this.attributeType = attributeType;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		// The getClass test, unlike instanceof, keeps a subclass instance from ever equalling a
		// plain AttributeDefinition, so equals stays symmetric.
		if (o == null || getClass() != o.getClass())
			return false;
		
		AttributeDefinition that = (AttributeDefinition) o;
		// Objects.equals tolerates a null name and the enum type is compared by identity, so two
		// beans built with the no-argument constructor are equal.
		return Objects.equals(attributeName, that.attributeName) &&
			   attributeType == that.attributeType;
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(attributeName, attributeType);
	}
}
