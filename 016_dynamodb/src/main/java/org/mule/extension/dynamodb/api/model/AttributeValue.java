/*
 * Holds one value in ten optional slots: two Strings, a ByteBuffer, two String lists, a ByteBuffer
 * list, a String-keyed map and a list of further AttributeValue instances, and two Boolean flags.
 * It is a mutable serializable bean whose equality and hash cover every slot.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AttributeValue implements Serializable
{
	private static final long serialVersionUID = 5718921963280085045L;
	
	private String s;
    private String n;
	/**
	 * Marked transient, b and bs are skipped by Java serialization, so a deserialized copy holds
	 * null in both.
	 */
	private transient ByteBuffer b;
	private List<String> ss;
    private List<String> ns;
    private transient List<ByteBuffer> bs;
	/**
	 * m and l nest AttributeValue inside AttributeValue, so equals and hashCode recurse through
	 * the whole tree.
	 */
	private Map<String, AttributeValue> m;
	private List<AttributeValue> l;
	private Boolean nullvalue;
	private Boolean bool;
	
	public AttributeValue() {}
	
	/**
	 * Stores each argument as given, references included; nothing limits how many slots are set at
	 * once.
	 */
	public AttributeValue(String s, String n, ByteBuffer b, List<String> ss, List<String> ns,
						  List<ByteBuffer> bs, Map<String, AttributeValue> m, List<AttributeValue> l,
						  Boolean nullvalue, Boolean bool) {
		this.s = s;
		this.n = n;
		this.b = b;
		this.ss = ss;
		this.ns = ns;
		this.bs = bs;
		this.m = m;
		this.l = l;
		this.nullvalue = nullvalue;
		this.bool = bool;
	}
	
	public String getS()
	{
		return s;
	}
	
	public String getN()
	{
		return n;
	}
	
	public ByteBuffer getB()
	{
		return b;
	}
	
	public List<String> getSs()
	{
		return ss;
	}
	
	public List<String> getNs()
	{
		return ns;
	}
	
	public List<ByteBuffer> getBs()
	{
		return bs;
	}
	
	public Map<String, AttributeValue> getM()
	{
		return m;
	}
	
	public List<AttributeValue> getL()
	{
		return l;
	}
	
	public Boolean getNullvalue()
	{
		return nullvalue;
	}
	
	public Boolean getBool()
	{
		return bool;
	}
	
	public void setS(String s)
	{
		this.s = s;
	}
	
	public void setN(String n)
	{
		this.n = n;
	}
	
	public void setB(ByteBuffer b)
	{
		this.b = b;
	}
	
	public void setSs(List<String> ss)
	{
		this.ss = ss;
	}
	
	public void setNs(List<String> ns)
	{
		this.ns = ns;
	}
	
	public void setBs(List<ByteBuffer> bs)
	{
		this.bs = bs;
	}
	
	public void setM(Map<String, AttributeValue> m)
	{
		this.m = m;
	}
	
	public void setL(List<AttributeValue> l)
	{
		this.l = l;
	}
	
	public void setNullvalue(Boolean nullvalue)
	{
		this.nullvalue = nullvalue;
	}
	
	public void setBool(Boolean bool)
	{
		this.bool = bool;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		if (o == null || getClass() != o.getClass())
			return false;
		
		AttributeValue that = (AttributeValue) o;
		// A ByteBuffer compares only its remaining bytes, from position to limit, so reading from
		// b after building the value changes the result of equals.
		return Objects.equals(s, that.s) &&
			   Objects.equals(n, that.n) &&
			   Objects.equals(b, that.b) &&
			   Objects.equals(ss, that.ss) &&
			   Objects.equals(ns, that.ns) &&
			   Objects.equals(bs, that.bs) &&
			   Objects.equals(m, that.m) &&
			   Objects.equals(l, that.l) &&
			   Objects.equals(nullvalue, that.nullvalue) &&
			   Objects.equals(bool, that.bool);
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same ten slots as equals; lists, maps and buffers hash by content, so
		// changing one after putting this value in a hash set moves its hash.
		return Objects.hash(s, n, b, ss, ns, bs, m, l, nullvalue, bool);
	}
}
