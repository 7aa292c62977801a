/*
 * Presents an object-class definition as typed accessors over the inherited attributes map. The
 * three kind flags are written under their constant keys as "true" or "false" text and read back
 * through getAttributeAsBoolean, while the MUST and MAY attribute-name lists are stored and
 * returned as list objects under their own keys.
 */
package org.mule.extension.ldap.internal.model.datasense;

import java.util.List;

import org.mule.extension.ldap.internal.model.AbstractLDAPEntryDefinition;

public class LDAPEntryObjectClassDefinition extends AbstractLDAPEntryDefinition {
	private static final long serialVersionUID = 3350557026278577962L;
	
	/**
	 * Keys into the inherited attributes map, shared by each getter and setter pair, so a changed
	 * key moves where both read and write.
	 */
	public static final String ABSTRACT = "ABSTRACT";
	public static final String STRUCTURAL = "STRUCTURAL";
	public static final String AUXILIARY = "AUXILIARY";
	public static final String MUST = "MUST";
	public static final String MAY = "MAY";

	public boolean isAbstract() {
		return this.getAttributeAsBoolean(ABSTRACT);
	}

	public void setAbstract(boolean isAbstract) {
		// Stored as the text from String.valueOf rather than a Boolean, so reading it back relies
		// on getAttributeAsBoolean parsing that text.
		this.attributes.put(ABSTRACT, String.valueOf(isAbstract));
	}
	
	public boolean isStructural() {
		return this.getAttributeAsBoolean(STRUCTURAL);
	}

	public void setStructural(boolean isStructural) {
		this.attributes.put(STRUCTURAL, String.valueOf(isStructural));
	}
	
	public boolean isAuxiliary() {
		return this.getAttributeAsBoolean(AUXILIARY);
	}

	public void setAuxiliary(boolean isAuxiliary) {
		this.attributes.put(AUXILIARY, String.valueOf(isAuxiliary));
	}

	@SuppressWarnings("unchecked")
	public List<String> getMust() {
		// The cast checks only that the stored value is a List; a list of non-strings put under
		// MUST fails only when an element is used as a String.
		return (List<String>)this.attributes.get(MUST);
	}

	public void setMust(List<String> must) {
		this.attributes.put(MUST, must);
	}

	@SuppressWarnings("unchecked")
	public List<String> getMay() {
		return (List<String>)this.attributes.get(MAY);
	}

	public void setMay(List<String> may) {
		this.attributes.put(MAY, may);
	}
}
