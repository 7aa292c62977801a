/*
 * Bundles an index name, a list of KeySchemaElement, a Projection and a ProvisionedThroughput into
 * one mutable serializable bean, with the same four fields, constructors and equality as
 * CreateGlobalSecondaryIndexAction. Its equals still tests the exact class, so an instance never
 * equals a CreateGlobalSecondaryIndexAction holding identical values.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class GlobalSecondaryIndex implements Serializable
{
	private static final long serialVersionUID = -6813511838778497637L;
	
	private String indexName;
	/**
	 * List order is kept and compared, so reordering the key schema makes an unequal index.
	 */
	private List<KeySchemaElement> keySchema;
	private Projection projection;
	private ProvisionedThroughput provisionedThroughput;
	
	/**
	 * All four fields start null until the setters or the four-argument constructor fill them.
	 */
	public GlobalSecondaryIndex() {}
	
	public GlobalSecondaryIndex(String indexName, List<KeySchemaElement> keySchema,
								Projection projection, ProvisionedThroughput provisionedThroughput) {
		this.indexName = indexName;
		this.keySchema = keySchema;
		this.projection = projection;
		this.provisionedThroughput = provisionedThroughput;
	}
	
	public String getIndexName()
	{
		return indexName;
	}
	
	public List<KeySchemaElement> getKeySchema()
	{
		return keySchema;
	}
	
	public Projection getProjection()
	{
		return projection;
	}
	
	public ProvisionedThroughput getProvisionedThroughput()
	{
		return provisionedThroughput;
	}
	
	public void setIndexName(String indexName)
	{
		this.indexName = indexName;
	}
	
	public void setKeySchema(List<KeySchemaElement> keySchema)
	{
		this.keySchema = keySchema;
	}
	
	public void setProjection(Projection projection)
	{
		this.projection = projection;
	}
	
	public void setProvisionedThroughput(ProvisionedThroughput provisionedThroughput)
	{
		this.provisionedThroughput = provisionedThroughput;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		if (o == null || getClass() != o.getClass())
			return false;
		
		GlobalSecondaryIndex that = (GlobalSecondaryIndex) o;
		return Objects.equals(indexName, that.indexName) &&
			   Objects.equals(keySchema, that.keySchema) &&
			   Objects.equals(projection, that.projection) &&
			   Objects.equals(provisionedThroughput, that.provisionedThroughput);
	}
	
	@Override
	public int hashCode()
	{
		// Built from the same four fields as equals, so equal indexes hash alike; changing a field
		// while the object sits in a hash set loses it there.
		return Objects.hash(indexName, keySchema, projection, provisionedThroughput);
	}
}
