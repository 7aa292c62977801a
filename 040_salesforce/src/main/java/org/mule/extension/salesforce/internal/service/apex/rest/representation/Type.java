package org.mule.extension.salesforce.internal.service.apex.rest.representation;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It provides the information regarding the type. Attributes isList and isMap
 * are used to determine the type of a parameter(single object, list or map)
 */
public class Type implements Serializable
{

	private static final long serialVersionUID = 114229655144076537L;
	
	private static final Logger logger = LoggerFactory.getLogger(Type.class);

    /**
     * {@code isList} is used to determine if this type is a list
     */
	private boolean isList = false;

    /**
     * {@code isMap} is used to determine if this type is a map
     */
	private boolean isMap = false;

    /**
     * {@code genericTypeName} represents the type of the extracted object
     *  from this parameter. Eg. for List<Account> it represents the Account class.
     */
	private Type genericTypeName;

    /**
     * {@code name} represents the name of the Type. Eg. for Account, the name
     * will be Account.
     */
	private String name = "";
	
	/**
	 * Copy constructor
	 * @param toClone
	 */
	public Type(Type toClone)
	{
		// A null source leaves every default in place: not a list, not a map, empty name, no
		// generic type.
		if(toClone != null)
		{
			this.isList = toClone.isList;
			this.isMap = toClone.isMap;
			// Copies the generic type chain by recursion. A null genericTypeName becomes an empty
			// Type, not null, so every copy ends in one extra unnamed level.
			this.genericTypeName = new Type(toClone.genericTypeName);
			this.name = toClone.name;
		}
	}
	
	/**
	 * Leaves name null rather than the "" set at construction. StringUtils.isEmpty treats both
	 * alike, so getGenericType then walks the generic type chain.
	 */
	public void clear()
	{
		isList = false;
		isMap = false;
		genericTypeName = null;
		name = null;
	}

    /**
     * Default constructor
     */
	public Type()
	{
	}

    /**
     * {@code String} constructor
     */
	public Type(String typeName)
	{
		this.name = typeName;
	}

	public boolean isList()
	{
		return isList;
	}

    public void setList(boolean isList)
    {
        this.isList = isList;
    }

    public boolean isMap()
    {
        return isMap;
    }

	public void setMap(boolean isMap)
	{
		this.isMap = isMap;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Type getGenericTypeName()
	{
		return genericTypeName;
	}

	public void setGenericTypeName(Type genericTypeName)
	{
		this.genericTypeName = genericTypeName;
	}

    /**
     * Checks if the field {@code name} is not empty.
     *
     * @return the 'name' field;
     *         otherwise, it will return the generic type name of the {@link #getGenericTypeName()} method.
     */
    public String getGenericType() throws SalesforceException
    {
        String result;

        // A non-empty name wins even for a list or map. Only a null or empty name falls through to
        // genericTypeName.
        if(!StringUtils.isEmpty(name))
        {
            result = name;
        }
        else
        {
            result = getGenericType(getGenericTypeName());
        }

        return result;
    }

    /**
     * @param type
     * @return If the name is not empty, it will return the name;
     *         otherwise, compute the generic type recursively
     */
    private String getGenericType(Type type) throws SalesforceException
    {
        // Reached when no level of the chain had a name, e.g. an unnamed list with no generic type
        // set.
        if (type == null)
        {
            throw new SalesforceException("Cannot extract generic type from a null type!");
        }

        String result;

        if (!StringUtils.isEmpty(type.name))
        {
            result = type.name;
        }
        else
        {
            result = getGenericType(type.getGenericTypeName());
        }

        return result;
    }

    /**
     * Based on the {@code this.name} and {@code this.isList} and {@code this.isMap} it builds
     * the type as a {@code String}
     *
     * @return the type as a String
     */
    public String getTypeAsString() throws SalesforceException {
        StringBuilder outputType = new StringBuilder();

        // isList is checked first, so a type with both flags set renders as a list. For name
        // "Account", a list gives "List<Account>" and a map gives "Map<String,Account>"; map keys
        // are always written as String.
        if (isList())
        {
            outputType.append("List<");
            outputType.append(getGenericType());
            outputType.append(">");
        } else if (isMap())
        {
            outputType.append("Map<String,");
            outputType.append(getGenericType());
            outputType.append(">");
        } else
        {
            outputType.append(getGenericType());
        }

        return outputType.toString();
    }

    /**
     * It tries to compute the type and if an exception occurs,
     * it returns the string "null".
     *
     * @return Returns the extracted type by calling the {@code getTypeAsString} method.
     */
    @Override
    public String toString() {
        try
        {
            // Never throws. A type that cannot be resolved is logged at debug level and shows as
            // the literal text "null".
            return getTypeAsString();
        }
        catch (SalesforceException e)
        {
            logger.debug("Failed to get type as String! ", e);
            return "null";
        }
    }
}
