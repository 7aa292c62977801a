/*
 * Records capacity figures: a String table name, two Double totals, and two maps from String names
 * to Double figures. It is a mutable serializable bean whose equality and hash cover all five
 * fields.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class ConsumedCapacity implements Serializable
{
	private static final long serialVersionUID = -6350656764141813789L;
	
	private String tableName;
	/**
	 * Boxed Doubles allow null for a figure that is absent; equals then needs both sides null for
	 * a match.
	 */
	private Double capacityUnits;
	private Double table;
	private Map<String, Double> localSecondaryIndexes;
	private Map<String, Double> globalSecondaryIndexes;
	
	public String getTableName()
	{
		return tableName;
	}
	
	/**
	 * Leaves every field null; the five-argument constructor fills them all in one call.
	 */
	public ConsumedCapacity() {}
	
	public ConsumedCapacity(String tableName, Double capacityUnits, Double table,
							Map<String, Double> localSecondaryIndexes, Map<String, Double> globalSecondaryIndexes) {
		this.tableName = tableName;
		this.capacityUnits = capacityUnits;
		this.table = table;
		this.localSecondaryIndexes = localSecondaryIndexes;
		this.globalSecondaryIndexes = globalSecondaryIndexes;
	}
	
	public Double getCapacityUnits()
	{
		return capacityUnits;
	}
	
	public Double getTable()
	{
		return table;
	}
	
	public Map<String, Double> getLocalSecondaryIndexes()
	{
		return localSecondaryIndexes;
	}
	
	public Map<String, Double> getGlobalSecondaryIndexes()
	{
		return globalSecondaryIndexes;
	}
	
	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}
	
	public void setCapacityUnits(Double capacityUnits)
	{
		this.capacityUnits = capacityUnits;
	}
	
	public void setTable(Double table)
	{
		this.table = table;
	}
	
	public void setLocalSecondaryIndexes(Map<String, Double> localSecondaryIndexes)
	{
		this.localSecondaryIndexes = localSecondaryIndexes;
	}
	
	public void setGlobalSecondaryIndexes(Map<String, Double> globalSecondaryIndexes)
	{
		this.globalSecondaryIndexes = globalSecondaryIndexes;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		if (o == null || getClass() != o.getClass())
			return false;
		
		ConsumedCapacity that = (ConsumedCapacity) o;
		// Double.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0 are unequal;
		// map values go through the same Double.equals.
		return Objects.equals(tableName, that.tableName) &&
			   Objects.equals(capacityUnits, that.capacityUnits) &&
			   Objects.equals(table, that.table) &&
			   Objects.equals(localSecondaryIndexes, that.localSecondaryIndexes) &&
			   Objects.equals(globalSecondaryIndexes, that.globalSecondaryIndexes);
	}
	
	@Override
	public int hashCode()
	{
		// Objects.hash uses Double.hashCode, derived from the same bits, so the hash stays
		// consistent with equals for NaN and signed zero.
		return Objects.hash(tableName, capacityUnits, table, localSecondaryIndexes, globalSecondaryIndexes);
	}
}
