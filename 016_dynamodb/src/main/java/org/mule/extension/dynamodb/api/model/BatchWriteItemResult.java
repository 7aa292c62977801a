/*
 * Groups three results: for each String key a list of WriteRequest, for each String key a list of
 * ItemCollectionMetrics, and a list of ConsumedCapacity. As a mutable serializable bean, it stores
 * the collections it is given without copying them, and equals and hashCode read all three, so
 * later changes by the caller alter both.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BatchWriteItemResult implements Serializable
{
	private Map<String, List<WriteRequest>> unprocessedItems;
	private Map<String, List<ItemCollectionMetrics>> itemCollectionMetrics;
	private List<ConsumedCapacity> consumedCapacity;
	
	public BatchWriteItemResult() {}
	
	/**
	 * Any argument may be null; equals treats two null fields as equal, and Objects.hash folds a
	 * null in as zero.
	 */
	public BatchWriteItemResult(Map<String, List<WriteRequest>> unprocessedItems,
								Map<String, List<ItemCollectionMetrics>> itemCollectionMetrics,
								List<ConsumedCapacity> consumedCapacity) {
		this.unprocessedItems = unprocessedItems;
		this.itemCollectionMetrics = itemCollectionMetrics;
		this.consumedCapacity = consumedCapacity;
	}
	
	public Map<String, List<WriteRequest>> getUnprocessedItems()
	{
		return unprocessedItems;
	}
	
	public Map<String, List<ItemCollectionMetrics>> getItemCollectionMetrics()
	{
		return itemCollectionMetrics;
	}
	
	public List<ConsumedCapacity> getConsumedCapacity()
	{
		return consumedCapacity;
	}
	
	public void setUnprocessedItems(Map<String, List<WriteRequest>> unprocessedItems)
	{
		this.unprocessedItems = unprocessedItems;
	}
	
	public void setItemCollectionMetrics(Map<String, List<ItemCollectionMetrics>> itemCollectionMetrics)
	{
		this.itemCollectionMetrics = itemCollectionMetrics;
	}
	
	public void setConsumedCapacity(List<ConsumedCapacity> consumedCapacity)
	{
		this.consumedCapacity = consumedCapacity;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		if (o == null || getClass() != o.getClass())
			return false;
		
		BatchWriteItemResult that = (BatchWriteItemResult) o;
		// Field order here only affects short-circuiting: unprocessedItems is checked first, and a
		// mismatch there skips the rest.
		return Objects.equals(unprocessedItems, that.unprocessedItems) &&
			   Objects.equals(itemCollectionMetrics, that.itemCollectionMetrics) &&
			   Objects.equals(consumedCapacity, that.consumedCapacity);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(unprocessedItems, itemCollectionMetrics, consumedCapacity);
	}
}
