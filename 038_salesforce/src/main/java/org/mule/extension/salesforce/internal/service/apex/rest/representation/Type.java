package org.mule.extension.salesforce.internal.service.apex.rest.representation;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives a structure to type information in order to provide DataSense automation for REST calls
 */
public class Type implements Serializable {
	private static final long serialVersionUID = 114229655144076537L;

	private static final Logger logger = LoggerFactory.getLogger(Type.class);

	private boolean isList = false;
	private boolean isMap = false;
	private Type genericTypeName;
	private String name = "";

	public Type(Type toClone) {
		if(toClone != null) {
			this.isList = toClone.isList;
			this.isMap = toClone.isMap;
			// Recurses down the generic chain. A null genericTypeName is copied as a new empty
			// Type, so a copy of a non-null Type never has a null generic type.
			this.genericTypeName = new Type(toClone.genericTypeName);
			this.name = toClone.name;
		}
	}
	
	public Type() {
		
	}

	public Type(String typeName) {
		this.name = typeName;
	}

	public void clear() {
		this.isList = false;
		this.isMap = false;
		this.genericTypeName = null;
		// The name becomes null rather than the empty default; getGenericType treats both as
		// empty.
		this.name = null;
	}

	public boolean isList() {
		return isList;
	}

	public void setList(boolean list) {
		this.isList = list;
	}

	public boolean isMap() {
		return isMap;
	}

	public void setMap(boolean map) {
		this.isMap = map;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Type getGenericTypeName() {
		return genericTypeName;
	}

	public void setGenericTypeName(Type genericTypeName) {
		this.genericTypeName = genericTypeName;
	}

	/**
	 * Recursively gets the first valid inner name from generic Type information
	 * 
	 * @return The first valid inner name
	 * @throws SalesforceException
	 */
	public String getGenericType() throws SalesforceException {
		String result;
		// The Type's own name wins over any generic type; the chain is walked only when the name
		// is null or empty.
		if (!StringUtils.isEmpty(name)) {
			result = name;
		} else {
			result = getGenericType(getGenericTypeName());
		}
		return result;
	}

	/**
	 * Recursively gets the first valid inner name for the specified generic type
	 * 
	 * @param type whose genericType name will be extracted
	 * @return The first valid inner name found for the type specified
	 * @throws SalesforceException 
	 */
	private String getGenericType(Type type) throws SalesforceException {
		String result;
		if (type == null) {
			// Reached when no Type in the chain has a non-empty name.
			throw new SalesforceException("Cannot extract generic type from a null type!");
		} else if (!StringUtils.isEmpty(type.name)) {
			result = type.name;
		} else {
			result = getGenericType(type.getGenericTypeName());
		}
		return result;
	}

	/**
	 * Creates a String representation (one single line) of the type retrieved from
	 * the information Type holds 
	 * 
	 * @return String representation of the output Type
	 * @throws SalesforceException 
	 */
	public String getTypeAsString() throws SalesforceException {
		StringBuilder outputType = new StringBuilder();
		// List is checked before Map, so a Type flagged as both renders as a List. Example: empty
		// name, generic name Account and isList true give List<Account>.
		if (isList()) {
			outputType.append("List<");
			outputType.append(getGenericType());
			outputType.append(">");
		} else if (isMap()) {
			// Map keys are always rendered as String.
			outputType.append("Map<String,");
			outputType.append(getGenericType());
			outputType.append(">");
		} else {
			outputType.append(getGenericType());
		}
		return outputType.toString();
	}

	@Override
	public String toString() {
		try {
			return getTypeAsString();
		} catch (SalesforceException e) {
			logger.debug("Failed to get type as String! ", e);
			// Returns the text "null" instead of throwing, so toString can be used in logs.
			return "null";
		}
	}
	
}
