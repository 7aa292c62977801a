/*
 * Bundles an index name, a list of KeySchemaElement, a Projection and a ProvisionedThroughput into
 * one mutable serializable bean. Callers fill it through the four-argument constructor or the
 * setters; nothing is validated or copied, and equality and hash cover all four fields.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class CreateGlobalSecondaryIndexAction implements Serializable
{
	private static final long serialVersionUID = 8318680170266797542L;
	
	private String indexName;
	/**
	 * The list keeps the caller's order, and equals compares that order, so the same elements in
	 * another order make unequal actions.
	 */
	private List<KeySchemaElement> keySchema;
	private Projection projection;
	private ProvisionedThroughput provisionedThroughput;
	
	/**
	 * Starts with all four fields null, so a caller using the setters must set each one it needs.
	 */
	public CreateGlobalSecondaryIndexAction() {}
	
	public CreateGlobalSecondaryIndexAction(String indexName, List<KeySchemaElement> keySchema,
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
		
		CreateGlobalSecondaryIndexAction that = (CreateGlobalSecondaryIndexAction) o;
		// Null in any of the four fields matches only null in the same field of the other action.
		return Objects.equals(indexName, that.indexName) &&
			   Objects.equals(keySchema, that.keySchema) &&
			   Objects.equals(projection, that.projection) &&
			   Objects.equals(provisionedThroughput, that.provisionedThroughput);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(indexName, keySchema, projection, provisionedThroughput);
	}
}
