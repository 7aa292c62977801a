/*
 * Holds an attribute's values in insertion order, keeping duplicates and null elements. getValue
 * reports the first value and getValues a fresh copy, so callers cannot change the stored list
 * through either.
 */
package org.mule.extension.ldap.internal.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LDAPMultiValueEntryAttribute extends LDAPEntryAttribute {
	private static final long serialVersionUID = 2022378719197583814L;
	
	private final List<Object> values = new ArrayList<>();
	
	public LDAPMultiValueEntryAttribute() {
		
	}
	
	public LDAPMultiValueEntryAttribute(String name, Object[] values) {
		this(name);
		this.addValues(values);
	}
	
	public LDAPMultiValueEntryAttribute(String name, Collection<Object> values) {
		this(name);
		// A null collection becomes a null array, which addValues ignores, leaving the attribute
		// empty.
		this.addValues(values != null ? values.toArray() : null);
	}
	
	public LDAPMultiValueEntryAttribute(String name) {
		super(name);
	}

	@Override
	public Object getValue() {
		// Returns null for an attribute with no values, and also when the first stored value is
		// itself null.
		return !this.values.isEmpty() ? this.values.get(0) : null;
	}

	@Override
	public List<Object> getValues() {
		List<Object> listOfValues = new ArrayList<>();
		listOfValues.addAll(this.values);
		return listOfValues;
	}

	@Override
	public boolean isMultiValued() {
		return true;
	}

	public void addValue(Object value) {
		this.values.add(value);
	}
	
	public void addValues(Object values[]) {
		// A null array adds nothing; a non-null one is appended element by element after any
		// existing values.
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				this.values.add(values[i]);
			}
		}
	}
}
