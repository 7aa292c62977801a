/*
 * Describes an Apex type as a name that may be wrapped as a List or a Map, with a chain of generic
 * types for the element type. getGenericType walks that chain to the first non-empty name, and
 * getTypeAsString wraps that name in List<...> or Map<String,...>. toString is getTypeAsString
 * with any failure logged at debug level and turned into the text "null".
 */
package org.mule.extension.salesforce.internal.service.apex.rest.representation;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Type implements Serializable {

  private static final long serialVersionUID = 114229655144076537L;
  private static final Logger logger = LoggerFactory.getLogger(Type.class);

  private boolean isList = false;
  private boolean isMap = false;
  private Type genericTypeName;
  private String name = "";


  /**
   * Copies the flags and the name and rebuilds the generic chain by recursion. A null argument
   * leaves the default flags and the empty name.
   */
  public Type(@NotNull Type toClone) {
    if (toClone != null) {
      isList = toClone.isList;
      isMap = toClone.isMap;
      genericTypeName = new Type(toClone.genericTypeName);
      name = toClone.name;
    }
  }

  public void clear() {
    isList = false;
    isMap = false;
    genericTypeName = null;
    name = null;
  }

  public Type() {

  }

  public Type(@NotNull String typeName) {
    this.name = typeName;
  }

  public boolean isList() {
    return isList;
  }

  public void setList(boolean isList) {
    this.isList = isList;
  }

  public boolean isMap() {
    return isMap;
  }

  public void setMap(boolean isMap) {
    this.isMap = isMap;
  }

  @Nullable
  public String getName() {
    return name;
  }

  public void setName(@NotNull String name) {
    this.name = name;
  }

  @Nullable
  public Type getGenericTypeName() {
    return genericTypeName;
  }

  public void setGenericTypeName(@NotNull Type genericTypeName) {
    this.genericTypeName = genericTypeName;
  }

  @NotNull
  public String getGenericType() throws SalesforceException {
    String result;
    // A non-empty own name wins even for a list or map type, so Type("Account") with isList set
    // renders as "List<Account>" without touching genericTypeName.
    if (!StringUtils.isEmpty(name)) {
      result = this.name;
    } else {
      result = getGenericType(this.getGenericTypeName());
    }
    return result;
  }

  @NotNull
  private String getGenericType(Type type) throws SalesforceException {
    // Reached when the chain runs out before any non-empty name, for example an empty-named Type
    // whose genericTypeName was never set.
    if (type == null) {
      throw new SalesforceException("Cannot extract generic type from a null type!");
    }

    String result;
    if (!StringUtils.isEmpty(type.name)) {
      result = type.name;
    } else {
      result = getGenericType(type.getGenericTypeName());
    }

    return result;
  }

  @NotNull
  public String getTypeAsString() throws SalesforceException {

    StringBuilder outputType = new StringBuilder();
    // List is checked first, so a Type with both flags set renders as a List. Map keys are always
    // written as String.
    if (this.isList()) {
      outputType.append("List<");
      outputType.append(this.getGenericType());
      outputType.append(">");
    } else if (this.isMap()) {
      outputType.append("Map<");
      outputType.append("String,");
      outputType.append(this.getGenericType());
      outputType.append(">");
    } else {
      outputType.append(this.getGenericType());
    }
    return outputType.toString();
  }

  @Override
  public String toString() {
    try {
      return getTypeAsString();
    } catch (SalesforceException e) {
      logger.debug("Failed to get type as String! ",e);
      return "null";
    }
  }
}
