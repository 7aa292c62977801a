package org.mule.extension.salesforce.internal.service.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.metadata.util.converter.FieldValueConverterService;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;

import com.google.gson.Gson;
import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.XmlObject;

/**
 * Helpers shared by the services: endpoints, SOAP headers, and conversions between sObjects and maps.
 */
public final class SalesforceUtils {

  private static final String MUTUAL_TLS_PORT = "8443";
  private static final String QUERY_RESULT_TYPE = "QueryResult";
  private static final String RECORDS = "records";
  private static final Gson GSON = new Gson();

  private SalesforceUtils() {}

  /**
   * The scheme, host and port of a Salesforce URL: "https://na1.salesforce.com/services/Soap/u/48.0/00D" gives
   * "https://na1.salesforce.com".
   */
  public static String computeBaseUrl(String url) {
    try {
      URL parsed = new URL(url);
      return parsed.getProtocol() + "://" + parsed.getAuthority();
    } catch (IOException e) {
      throw new SalesforceException("Invalid Salesforce URL: " + url, e);
    }
  }

  /**
   * The same endpoint on the port that asks for the client's certificate.
   */
  public static String buildMutualTLSEndpoint(String endpoint) {
    try {
      URL url = new URL(endpoint);
      return new URL(url.getProtocol(), url.getHost(), Integer.parseInt(MUTUAL_TLS_PORT), url.getFile()).toString();
    } catch (IOException e) {
      throw new SalesforceException("Invalid Salesforce URL: " + endpoint, e);
    }
  }

  /**
   * Sets each SOAP header by its name through the connection's setter of that header (e.g. "AllOrNoneHeader" with
   * {"allOrNone": true}). A map value gives the setter's arguments in order, any other value the single argument.
   */
  public static void addHeadersToPartnerConnection(PartnerConnection connection, Map<String, Object> headers) {
    setHeaders(connection, headers);
  }

  public static void addHeadersToMetadataConnection(MetadataConnection connection, Map<String, Object> headers) {
    setHeaders(connection, headers);
  }

  /**
   * Bulk requests take their headers as plain HTTP headers.
   */
  public static void addHeadersToBulkConnection(BulkConnection connection, Map<String, Object> headers) {
    if (headers != null) {
      headers.forEach((name, value) -> connection.addHeader(name, String.valueOf(value)));
    }
  }

  private static void setHeaders(Object connection, Map<String, Object> headers) {
    if (headers == null) {
      return;
    }
    for (Map.Entry<String, Object> header : headers.entrySet()) {
      Object value = header.getValue();
      List<Object> args = new ArrayList<>();
      if (value instanceof Map) {
        args.addAll(((Map<?, ?>) value).values());
      } else {
        args.add(value);
      }
      Method setter = null;
      for (Method method : connection.getClass().getMethods()) {
        if (method.getName().equalsIgnoreCase("set" + header.getKey()) && method.getParameterCount() == args.size()) {
          setter = method;
        }
      }
      if (setter == null) {
        throw new SalesforceException("Unknown header: " + header.getKey());
      }
      Object[] converted = new Object[args.size()];
      for (int i = 0; i < converted.length; i++) {
        converted[i] = convert(args.get(i), setter.getParameterTypes()[i]);
      }
      try {
        setter.invoke(connection, converted);
      } catch (IllegalAccessException | InvocationTargetException e) {
        throw new SalesforceException("Unable to set header " + header.getKey(), e);
      }
    }
  }

  private static Object convert(Object value, Class<?> type) {
    if (value == null || type.isInstance(value)) {
      return value;
    }
    String text = String.valueOf(value);
    if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(text);
    }
    if (type == int.class || type == Integer.class) {
      return Integer.valueOf(text);
    }
    if (type.isEnum()) {
      for (Object constant : type.getEnumConstants()) {
        if (((Enum<?>) constant).name().equalsIgnoreCase(text) || constant.toString().equalsIgnoreCase(text)) {
          return constant;
        }
      }
    }
    return text;
  }

  /**
   * Fills the query's placeholders: each ":name" becomes the value of parameter "name" (longer names first, so ":ab" is
   * not taken for ":a" followed by "b").
   */
  public static String replacePlaceholders(String query, Map<String, String> parameters) {
    if (parameters == null || parameters.isEmpty()) {
      return query;
    }
    String result = query;
    List<String> names = new ArrayList<>(parameters.keySet());
    names.sort(Comparator.comparingInt(String::length).reversed());
    for (String name : names) {
      result = result.replace(":" + name, String.valueOf(parameters.get(name)));
    }
    return result;
  }

  /**
   * The records as maps of field name to value; related records become nested maps and sub-query results lists of maps.
   */
  public static List<Map<String, Object>> convertSObjectsToListOfMap(SObject[] sObjects) {
    List<Map<String, Object>> result = new ArrayList<>();
    if (sObjects != null) {
      for (SObject sObject : sObjects) {
        result.add(xmlObjectToMap(sObject));
      }
    }
    return result;
  }

  /**
   * One record (or compound value) as a map, each field's value converted by the field's type; null gives null.
   */
  public static Object toMap(XmlObject xmlObject, FieldValueConverterService converter) {
    if (xmlObject == null) {
      return null;
    }
    String type = xmlObject instanceof SObject ? ((SObject) xmlObject).getType() : (String) xmlObject.getField("type");
    Map<String, Object> map = new LinkedHashMap<>();
    Iterator<XmlObject> children = xmlObject.getChildren();
    while (children.hasNext()) {
      XmlObject child = children.next();
      String name = child.getName().getLocalPart();
      Object value = converter.convertValueForField(type, name, child.hasChildren() ? child : child.getValue());
      if (value != null || !map.containsKey(name)) {
        map.put(name, value);
      }
    }
    return map;
  }

  private static Map<String, Object> xmlObjectToMap(XmlObject object) {
    Map<String, Object> map = new LinkedHashMap<>();
    Iterator<XmlObject> children = object.getChildren();
    while (children.hasNext()) {
      XmlObject child = children.next();
      String name = child.getName().getLocalPart();
      Object value;
      if (child.hasChildren()) {
        boolean isQueryResult = (child.getXmlType() != null && QUERY_RESULT_TYPE.equals(child.getXmlType().getLocalPart()))
            || (child.getChild("done") != null && child.getChild("size") != null);
        value = isQueryResult ? subQueryRecords(child) : xmlObjectToMap(child);
      } else {
        value = child.getValue();
      }
      if (value != null || !map.containsKey(name)) {
        map.put(name, value);
      }
    }
    return map;
  }

  private static List<Map<String, Object>> subQueryRecords(XmlObject queryResult) {
    List<Map<String, Object>> records = new ArrayList<>();
    Iterator<XmlObject> children = queryResult.getChildren(RECORDS);
    while (children.hasNext()) {
      records.add(xmlObjectToMap(children.next()));
    }
    return records;
  }

  /**
   * Records as Bulk API sObjects; nested maps become related records, down to the given depth.
   */
  public static com.sforce.async.SObject[] toAsyncSObjectList(List<Map<String, Object>> objects, Integer maxDepth) {
    com.sforce.async.SObject[] result = new com.sforce.async.SObject[objects.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = toAsyncSObject(objects.get(i), maxDepth);
    }
    return result;
  }

  private static com.sforce.async.SObject toAsyncSObject(Map<String, Object> object, int depth) {
    com.sforce.async.SObject sObject = new com.sforce.async.SObject();
    for (Map.Entry<String, Object> field : object.entrySet()) {
      if (field.getValue() instanceof Map) {
        if (depth <= 0) {
          throw new SalesforceException("The record is nested deeper than the sObject max depth allows");
        }
        sObject.setFieldReference(field.getKey(), toAsyncSObject((Map<String, Object>) field.getValue(), depth - 1));
      } else {
        sObject.setField(field.getKey(), field.getValue() == null ? null : String.valueOf(field.getValue()));
      }
    }
    return sObject;
  }

  /**
   * The readable properties of a bean, by property name, leaving out the class.
   */
  public static Map<String, Object> objectToMap(Object bean) throws IllegalAccessException {
    Map<String, Object> map = new LinkedHashMap<>();
    try {
      BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
      for (PropertyDescriptor property : info.getPropertyDescriptors()) {
        if (property.getReadMethod() != null) {
          map.put(property.getName(), property.getReadMethod().invoke(bean));
        }
      }
    } catch (IntrospectionException | InvocationTargetException e) {
      throw new SalesforceException("Unable to read the properties of " + bean.getClass().getName(), e);
    }
    return map;
  }

  /**
   * The directory of this relative path (e.g. "salesforce/apex/wsdl") under the system's temporary directory, made when
   * absent.
   */
  public static URI createTempDir(String path) throws IOException {
    return Files.createDirectories(new File(System.getProperty("java.io.tmpdir"), path).toPath()).toUri();
  }

  public static String serializeListOfMapsForLogging(List<Map<String, Object>> list) {
    return GSON.toJson(list);
  }

  public static String serializeListOfStringsForLogging(Collection<String> list) {
    return GSON.toJson(list);
  }

  /**
   * The Apex class type that a REST metadata key ("class||method") names.
   */
  public static ApexClassType convertApexRestMetadataKeyIdToApexClassType(String keyId) {
    return ApexClassType.fromKeyId(keyId);
  }
}
