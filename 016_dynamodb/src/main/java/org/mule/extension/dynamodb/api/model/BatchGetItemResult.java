/*
 * Groups three results keyed by String: for each key a list of items, each item a map from String
 * to AttributeValue; for each key a KeysAndAttributes; and a flat list of ConsumedCapacity. As a
 * plain serializable bean, its constructors and setters store the given collections by reference,
 * and equals and hash read all three.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BatchGetItemResult implements Serializable
{
	private static final long serialVersionUID = -8593907066491963216L;
	
	/**
	 * Reaching one value takes three steps, for example responses.get("t").get(0).get("id"); an
	 * empty list under a key and a missing key are different for equals.
	 */
	private Map<String, List<Map<String, AttributeValue>>> responses;
    private Map<String, KeysAndAttributes> unprocessedKeys;
	private List<ConsumedCapacity> consumedCapacity;
	
	public BatchGetItemResult() {}
	
	public BatchGetItemResult(Map<String, List<Map<String, AttributeValue>>> responses,
							  Map<String, KeysAndAttributes> unprocessedKeys,
							  List<ConsumedCapacity> consumedCapacity) {
		this.responses = responses;
		this.unprocessedKeys = unprocessedKeys;
		this.consumedCapacity = consumedCapacity;
	}
	
	public Map<String, List<Map<String, AttributeValue>>> getResponses()
	{
		return responses;
	}
	
	public Map<String, KeysAndAttributes> getUnprocessedKeys()
	{
		return unprocessedKeys;
	}
	
	public List<ConsumedCapacity> getConsumedCapacity()
	{
		return consumedCapacity;
	}
	
	public void setResponses(Map<String, List<Map<String, AttributeValue>>> responses)
	{
		this.responses = responses;
	}
	
	public void setUnprocessedKeys(Map<String, KeysAndAttributes> unprocessedKeys)
	{
		this.unprocessedKeys = unprocessedKeys;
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
		
		BatchGetItemResult that = (BatchGetItemResult) o;
		// Map equality ignores entry order while list equality does not, so two results with the
		// same items in a different list order are unequal.
		return Objects.equals(responses, that.responses) &&
			   Objects.equals(unprocessedKeys, that.unprocessedKeys) &&
			   Objects.equals(consumedCapacity, that.consumedCapacity);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(responses, unprocessedKeys, consumedCapacity);
	}
}
