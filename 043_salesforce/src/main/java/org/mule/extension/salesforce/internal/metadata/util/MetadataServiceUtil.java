/*
 * Builds Metadata API inputs. getMetadataObjects turns maps into components by reflection: toBean
 * creates each object, findSetter finds its set methods, and convert shapes each value for the
 * setter, calling toBean again for nested maps. setUnpackaged parses a package manifest into a
 * RetrieveRequest's Package and wraps any failure in a SalesforceException.
 */
package org.mule.extension.salesforce.internal.metadata.util;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.service.soap.MetadataType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.Package;
import com.sforce.soap.metadata.PackageTypeMembers;
import com.sforce.soap.metadata.RetrieveRequest;

/**
 * Builds Metadata API requests: metadata components from maps, and the unpackaged manifest of a retrieve.
 */
public final class MetadataServiceUtil {

  private MetadataServiceUtil() {}

  /**
   * One component of the type's class per map, each entry set through the setter of that name; nested maps become nested
   * components and lists arrays.
   */
  public static Metadata[] getMetadataObjects(MetadataType metadataType, List<Map<String, Object>> objects)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Class<?> entityClass = metadataType.getMetadataEntityClass();
    // The array's runtime component type is the entity class, so the cast to Metadata[] works only
    // if that class extends Metadata.
    Metadata[] result = (Metadata[]) Array.newInstance(entityClass, objects.size());
    for (int i = 0; i < result.length; i++) {
      result[i] = (Metadata) toBean(entityClass, objects.get(i));
    }
    return result;
  }

  private static Object toBean(Class<?> beanClass, Map<String, Object> values)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Object bean;
    try {
      // A public no-argument constructor is required; otherwise getConstructor throws
      // NoSuchMethodException. An abstract class's InstantiationException is rewrapped as an
      // InvocationTargetException.
      bean = beanClass.getConstructor().newInstance();
    } catch (InstantiationException e) {
      throw new InvocationTargetException(e, "Unable to create a " + beanClass.getSimpleName());
    }
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      Method setter = findSetter(beanClass, entry.getKey());
      setter.invoke(bean, convert(setter.getParameterTypes()[0], entry.getValue()));
    }
    return bean;
  }

  private static Method findSetter(Class<?> beanClass, String property) throws NoSuchMethodException {
    // Property label maps to setLabel: only the first letter is upper-cased, and an empty property
    // name throws StringIndexOutOfBoundsException from charAt.
    String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
    // getMethods lists public methods in no fixed order, so when several one-argument setters
    // share a name, the one picked is whichever comes first.
    for (Method method : beanClass.getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == 1) {
        return method;
      }
    }
    throw new NoSuchMethodException(beanClass.getSimpleName() + " has no property " + property);
  }

  private static Object convert(Class<?> type, Object value)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // Null values and values already of the parameter type pass unchanged. Primitive types never
    // match isInstance, so an Integer for an int setter goes through the text path below.
    if (value == null || type.isInstance(value)) {
      return value;
    }
    if (type.isArray()) {
      // A single value for an array parameter becomes a one-element array; for example, "Name" for
      // String[] gives ["Name"]. Each element is converted recursively.
      List<?> list = value instanceof List ? (List<?>) value : List.of(value);
      Object array = Array.newInstance(type.getComponentType(), list.size());
      for (int i = 0; i < list.size(); i++) {
        Array.set(array, i, convert(type.getComponentType(), list.get(i)));
      }
      return array;
    }
    if (value instanceof Map) {
      return toBean(type, (Map<String, Object>) value);
    }
    // Other values are parsed from their text: 42 for an int gives 42, but "4.0" for an int throws
    // NumberFormatException. Boolean.valueOf gives true only for "true" in any case.
    String text = String.valueOf(value);
    if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(text);
    }
    if (type == int.class || type == Integer.class) {
      return Integer.valueOf(text);
    }
    if (type == double.class || type == Double.class) {
      return Double.valueOf(text);
    }
    if (type == long.class || type == Long.class) {
      return Long.valueOf(text);
    }
    if (type.isEnum()) {
      for (Object constant : type.getEnumConstants()) {
        // An enum constant matches on its name or on its toString text; when nothing matches, a
        // SalesforceException is raised.
        if (((Enum<?>) constant).name().equals(text) || constant.toString().equals(text)) {
          return constant;
        }
      }
      throw new SalesforceException("Invalid value " + text + " for " + type.getSimpleName());
    }
    return text;
  }

  /**
   * Sets the components to retrieve from a package.xml manifest; its version, when it has none, is the API version.
   */
  public static void setUnpackaged(RetrieveRequest retrieveRequest, InputStream manifest, Double apiVersion) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // With this feature set, the parser rejects any document that declares a DOCTYPE, and the
      // failure is reported as an invalid manifest.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setNamespaceAware(true);
      Document document = factory.newDocumentBuilder().parse(manifest);
      List<PackageTypeMembers> typeMembers = new ArrayList<>();
      NodeList types = document.getElementsByTagNameNS("*", "types");
      for (int i = 0; i < types.getLength(); i++) {
        Element type = (Element) types.item(i);
        NodeList members = type.getElementsByTagNameNS("*", "members");
        String[] names = new String[members.getLength()];
        for (int j = 0; j < names.length; j++) {
          names[j] = members.item(j).getTextContent().trim();
        }
        PackageTypeMembers packageTypeMembers = new PackageTypeMembers();
        packageTypeMembers.setMembers(names);
        // The type name is the first name element inside the types element. If there is none,
        // item(0) is null and the resulting exception becomes an invalid-manifest error.
        packageTypeMembers.setName(type.getElementsByTagNameNS("*", "name").item(0).getTextContent().trim());
        typeMembers.add(packageTypeMembers);
      }
      Package unpackaged = new Package();
      unpackaged.setTypes(typeMembers.toArray(new PackageTypeMembers[0]));
      NodeList version = document.getElementsByTagNameNS("*", "version");
      // The first version element anywhere in the document wins. Without one, the API version's
      // text is used; for example, 58.0 gives "58.0".
      unpackaged.setVersion(version.getLength() > 0 ? version.item(0).getTextContent().trim() : String.valueOf(apiVersion));
      retrieveRequest.setUnpackaged(unpackaged);
    } catch (Exception e) {
      throw new SalesforceException("Invalid package manifest", e);
    }
  }
}
