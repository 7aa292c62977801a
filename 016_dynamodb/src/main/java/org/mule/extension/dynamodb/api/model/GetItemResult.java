/*
 * Holds one item, a map from String to AttributeValue, with its ConsumedCapacity, as a mutable
 * serializable bean equal to another when both parts match.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class GetItemResult implements Serializable
{
	private static final long serialVersionUID = -6946478836881202823L;
	
	/**
	 * A null item and an empty map are different for equals; map comparison ignores key order, so
	 * maps with the same entries inserted in different orders match.
	 */
	private Map<String, AttributeValue> item;
	private ConsumedCapacity consumedCapacity;
	
	public GetItemResult() {}
	
	/**
	 * Stores both references as given; changing the map afterwards changes this result's equality
	 * and hash.
	 */
	public GetItemResult(Map<String, AttributeValue> item, ConsumedCapacity consumedCapacity) {
		this.item = item;
		this.consumedCapacity = consumedCapacity;
	}
	
	public Map<String, AttributeValue> getItem()
	{
		return item;
	}
	
	public ConsumedCapacity getConsumedCapacity()
	{
		return consumedCapacity;
	}
	
	public void setItem(Map<String, AttributeValue> item)
	{
		this.item = item;
	}
	
	public void setConsumedCapacity(ConsumedCapacity consumedCapacity)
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
		
		GetItemResult that = (GetItemResult) o;
		return Objects.equals(item, that.item) &&
			   Objects.equals(consumedCapacity, that.consumedCapacity);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(item, consumedCapacity);
	}
}
