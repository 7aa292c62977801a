package org.mule.extension.salesforce.internal.service.apex.rest;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An Apex REST class as the metadata key of the invoke operation names it: the URL it is mapped to and, for the method
 * called, the HTTP method it answers, its parameter types and its return type.
 */
public class ApexClassType {

  private static final String KEY_SEPARATOR = "||";
  private static final String PART_SEPARATOR = ":";
  private static final List<String> HTTP_METHODS = List.of("GET", "POST", "PUT", "PATCH", "DELETE");

  private String resourceUrl;
  private List<String> methodNames;
  private final Map<String, String> methodRequestTypes = new HashMap<>();
  private final Map<String, Map<String, String>> methodInputTypes = new HashMap<>();
  private final Map<String, ApexClassInnerType> methodOutputType = new HashMap<>();

  /**
   * The class that a key "class||method" names. The class part is the class name, or "name:/url/mapping" where its URL
   * mapping differs from its name; the method part is an HTTP method, or "methodName:HTTP method" (POST when none is given).
   */
  public static ApexClassType fromKeyId(String keyId) {
    int separator = keyId.indexOf(KEY_SEPARATOR);
    if (separator < 0) {
      throw new IllegalArgumentException("Invalid Apex REST key, expected class||method: " + keyId);
    }
    String classPart = keyId.substring(0, separator);
    String methodPart = keyId.substring(separator + KEY_SEPARATOR.length());

    ApexClassType type = new ApexClassType();
    String mapping = classPart.contains(PART_SEPARATOR) ? classPart.substring(classPart.indexOf(PART_SEPARATOR) + 1) : classPart;
    type.resourceUrl = mapping.replaceAll("^/+", "").replaceAll("/\\*$", "");

    String methodName = methodPart;
    String requestType = HTTP_METHODS.contains(methodPart.toUpperCase()) ? methodPart.toUpperCase() : "POST";
    if (methodPart.contains(PART_SEPARATOR)) {
      methodName = methodPart.substring(0, methodPart.indexOf(PART_SEPARATOR));
      requestType = methodPart.substring(methodPart.indexOf(PART_SEPARATOR) + 1).toUpperCase();
    }
    type.methodNames = Collections.singletonList(methodName);
    type.methodRequestTypes.put(methodName, requestType);
    type.methodInputTypes.put(methodName, new HashMap<>());
    return type;
  }

  public String getResourceUrl() {
    return resourceUrl;
  }

  public List<String> getMethodNames() {
    return methodNames;
  }

  public Map<String, String> getMethodRequestTypes() {
    return methodRequestTypes;
  }

  public Map<String, Map<String, String>> getMethodInputTypes() {
    return methodInputTypes;
  }

  public Map<String, ApexClassInnerType> getMethodOutputType() {
    return methodOutputType;
  }
}
