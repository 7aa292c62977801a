/*
 * Static helpers that connect Olingo's parsed OData requests to the extension's routing and its
 * Mule results. One group walks the URI resource parts to find the entity set, entity type, keys,
 * routing path and query options of a request. Another group turns an Olingo response into a Mule
 * Result, taking its status, headers, flow attributes and content type. formatODataValue renders a
 * Java value as an OData literal for its Edm type and checks the value's class against that type.
 * No state is shared; every method works only on its arguments.
 */
package org.mule.extension.internal.utils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmBindingTarget;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.EdmTypeDefinition;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.core.edm.EdmEntityTypeImpl;
import org.apache.olingo.commons.core.edm.primitivetype.AbstractGeospatialType;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBinary;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBoolean;
import org.apache.olingo.commons.core.edm.primitivetype.EdmByte;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDate;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDecimal;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDouble;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDuration;
import org.apache.olingo.commons.core.edm.primitivetype.EdmGuid;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt16;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt32;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt64;
import org.apache.olingo.commons.core.edm.primitivetype.EdmSByte;
import org.apache.olingo.commons.core.edm.primitivetype.EdmSingle;
import org.apache.olingo.commons.core.edm.primitivetype.EdmString;
import org.apache.olingo.commons.core.edm.primitivetype.EdmTimeOfDay;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceKind;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.UriResourcePartTyped;
import org.apache.olingo.server.api.uri.queryoption.CustomQueryOption;
import org.apache.olingo.server.api.uri.queryoption.SystemQueryOption;
import org.apache.olingo.server.core.uri.UriInfoImpl;
import org.apache.olingo.server.core.uri.UriResourceEntitySetImpl;
import org.apache.olingo.server.core.uri.UriResourceNavigationPropertyImpl;
import org.mule.extension.api.constants.HttpMethod;
import org.mule.extension.api.routing.ListenerRequestAttributes;
import org.mule.extension.api.routing.RouteOutputAttributes;
import org.mule.extension.internal.model.APIKitODataResponse;
import org.mule.extension.internal.model.builders.RouteOutputAttributesBuilder;
import org.mule.extension.internal.routing.ConfigurationRoutingKey;
import org.mule.extension.internal.routing.RoutingKey;
import org.mule.extension.internal.routing.SourceKind;
import org.mule.extension.internal.sources.SourceConfiguration;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class OlingoUtils {

  public static APIKitODataResponse getAPIKitResponse(ODataResponse response) {
    // The cast fails with ClassCastException unless the response was created as an
    // APIKitODataResponse.
    return (APIKitODataResponse) response;
  }

  /**
   * The response content becomes the payload unchanged. Status, headers and flow attributes become
   * route attributes, and the media type comes from the Content-Type header.
   */
  public static Result<InputStream, RouteOutputAttributes> toResult(ODataResponse response) {
    APIKitODataResponse apikitResponse = getAPIKitResponse(response);
    return Result
        .<InputStream, RouteOutputAttributes>builder()
        .output(response.getContent())
        .attributes(getOutputAttributes(apikitResponse))
        .mediaType(getContentMediaType(response))
        .build();
  }

  /**
   * Starts from the last path part. If that part is a primitive or complex property, the search
   * moves back toward the start. For /Products(1)/Name the Name part is primitive, so the result
   * is the Products entity type.
   */
  public static Optional<EdmEntityType> getReturnEntityType(final UriInfo uriInfo) {
    UriResource uriResource = getUriLastResourcePart(uriInfo);
    return Optional.ofNullable(getEdmEntityType(uriInfo.getUriResourceParts(), uriResource));
  }

  /**
   * The path must start with an entity set, and every later part must be a navigation; any other
   * shape gives an empty result. Each navigation is first resolved through the current set's
   * navigation binding. If it has no binding, any entity set whose entity type matches the
   * navigation target is used instead.
   */
  public static Optional<EdmEntitySet> getReturnEntitySet(final UriInfo uriInfo, Edm edm) {
    List<UriResource> pathParts = uriInfo.getUriResourceParts();
    if (pathParts.isEmpty()) {
      return Optional.empty();
    }
    final UriResource firstPart = pathParts.get(0);
    pathParts = pathParts.subList(1, pathParts.size());
    if (!(firstPart instanceof UriResourceEntitySet)) {
      return Optional.empty();
    }
    EdmEntitySet currentEntitySet = ((UriResourceEntitySet) firstPart).getEntitySet();
    for (UriResource part : pathParts) {
      if (!(part instanceof UriResourceNavigation)) {
        return Optional.empty();
      }
      EdmBindingTarget target = currentEntitySet.getRelatedBindingTarget(part.getSegmentValue());
      if (target == null) {
        target = findEntitySetForEntity(((UriResourceNavigation) part).getProperty().getType(), edm).orElse(null);
      }
      // A binding target that is not an entity set, such as a singleton, or a lookup that found
      // nothing, stops the walk with an empty result.
      if (!(target instanceof EdmEntitySet)) {
        return Optional.empty();
      }
      currentEntitySet = (EdmEntitySet) target;
    }
    return Optional.of(currentEntitySet);
  }

  /**
   * Searches only schemas that have an entity container. If several entity sets share the type,
   * findAny may return any one of them.
   */
  public static Optional<EdmEntitySet> findEntitySetForEntity(EdmEntityType entity, Edm edm) {
    final FullQualifiedName entityFQN = entity.getFullQualifiedName();
    return edm.getSchemas().stream().filter(schema -> schema.getEntityContainer() != null)
        .flatMap(schema -> schema.getEntityContainer().getEntitySets().stream())
        .filter(entitySet -> entitySet.getEntityType().getFullQualifiedName().equals(entityFQN)).findAny();
  }

  /**
   * The parsed implementation exposes the last part directly. The fallback indexes the list and
   * expects at least one part; with none it throws.
   */
  public static UriResource getUriLastResourcePart(UriInfo uriInfo) {
    if (uriInfo instanceof UriInfoImpl) {
      return ((UriInfoImpl) uriInfo).getLastResourcePart();
    }
    return uriInfo.getUriResourceParts().get(uriInfo.getUriResourceParts().size() - 1);
  }

  /**
   * Uses the part nearest the end that is an entity set or a navigation. For a navigation it
   * returns the navigation property's own name, so /Customers(1)/Orders gives "Orders", not the
   * name of the target entity set.
   */
  public static Optional<String> getEntitySetName(UriInfo uriInfo) {
    UriResource uriResource = getEntityContainerUriResource(uriInfo.getUriResourceParts());
    if (uriResource == null) {
      return Optional.empty();
    }

    if (uriResource instanceof UriResourceEntitySetImpl) {
      UriResourceEntitySetImpl uriResourceEntitySet = (UriResourceEntitySetImpl) uriResource;
      return Optional.ofNullable(uriResourceEntitySet.getEntitySet().getName());
    } else if (uriResource instanceof UriResourceNavigationPropertyImpl) {
      UriResourceNavigationPropertyImpl uriResourceNavigationProperty = (UriResourceNavigationPropertyImpl) uriResource;
      return Optional.ofNullable(uriResourceNavigationProperty.getProperty().getName());
    }
    return Optional.empty();
  }

  /**
   * Unlike getEntitySetName, this gives an empty result when the nearest container part is a
   * navigation. It does not look further back for an entity set.
   */
  public static Optional<EdmEntitySet> getEntitySet(UriInfo uriInfo) {
    UriResource uriResource = getEntityContainerUriResource(uriInfo.getUriResourceParts());

    if (uriResource == null) {
      return Optional.empty();
    }

    if (uriResource instanceof UriResourceEntitySet) {
      UriResourceEntitySet uriResourceEntitySet = (UriResourceEntitySet) uriResource;
      return Optional.ofNullable(uriResourceEntitySet.getEntitySet());
    }

    return Optional.empty();
  }

  /**
   * Key predicates of every entity set and navigation part are merged into one map, keyed by
   * property name with the literal text as value. A name repeated in a later part overwrites the
   * earlier value. A name repeated within one part makes Collectors.toMap throw
   * IllegalStateException.
   */
  public static Map<String, String> getEntityTypeKeysFromUriParameters(List<UriResource> uriResources) {
    Map<String, String> entityTypeKeys = new HashMap<>();
    uriResources.forEach(value -> {
      if (value instanceof UriResourceEntitySet) {
        UriResourceEntitySet entitySet = (UriResourceEntitySet) value;
        entityTypeKeys.putAll(entitySet.getKeyPredicates().stream()
            .collect(Collectors.toMap(UriParameter::getName, UriParameter::getText)));
      } else if (value instanceof UriResourceNavigation) {
        UriResourceNavigation navigation = (UriResourceNavigation) value;
        entityTypeKeys.putAll(navigation.getKeyPredicates().stream()
            .collect(Collectors.toMap(uriParameter -> uriParameter.getName(), uriParameter -> uriParameter.getText())));
      }
    });
    return entityTypeKeys;
  }

  /**
   * Returns the declared property names only, in the key order of the properties map. A null type
   * gives an empty list. A type that is not an EdmEntityTypeImpl fails the cast.
   */
  public static List<String> getEntityTypeFields(EdmEntityType entityType) {

    if (entityType == null) {
      return new ArrayList<>();
    }

    Map<String, EdmProperty> properties = ((EdmEntityTypeImpl) entityType).getProperties();

    return new ArrayList<>(properties.keySet());
  }

  /**
   * Only entity set and navigation parts contribute, each as "/" plus its segment value, so keys
   * and property parts drop out. For Customers(1)/Orders(2)/Amount the result is
   * "/Customers/Orders". A path with no such parts gives "".
   */
  public static String getUriPath(List<UriResource> parts) {
    StringBuilder stringBuilder = new StringBuilder();
    parts.forEach(value -> {
      if (UriResourceKind.entitySet.equals(value.getKind()) || UriResourceKind.navigationProperty.equals(value.getKind())) {
        stringBuilder.append("/");
        stringBuilder.append(value.getSegmentValue());
      }
    });
    return stringBuilder.toString();
  }

  public static RoutingKey<InputStream, ListenerRequestAttributes, SourceConfiguration> getRoutingKey(ODataRequest request,
                                                                                                      UriInfo uriInfo,
                                                                                                      SourceKind kind) {

    // The Olingo method name must match a constant of the extension's HttpMethod enum by name, or
    // valueOf throws IllegalArgumentException.
    return new RoutingKey<>(HttpMethod.valueOf(request.getMethod().name()), getUriPath(uriInfo.getUriResourceParts()), kind);
  }

  public static Map<String, String> getSystemQueryOptions(List<SystemQueryOption> systemQueryOptionOptions) {
    Map<String, String> options = new HashMap<>();
    // The leading character is dropped from each option name, so "$filter" is stored as "filter",
    // with the raw option text as its value. A repeated option name keeps the last value.
    systemQueryOptionOptions.forEach(sqo -> options.put(sqo.getName().substring(1), sqo.getText()));
    return options;
  }

  public static MultiMap<String, String> getCustomQueryOptions(List<CustomQueryOption> customQueryOptions) {
    MultiMap<String, String> options = new MultiMap<>();
    customQueryOptions.forEach(cqo -> options.put(cqo.getName(), cqo.getText()));
    return options;
  }

  public static Optional<String> getEntityTypeName(EdmEntityType entityType) {

    return entityType == null ? Optional.empty() : Optional.ofNullable(entityType.getName());
  }

  private static RouteOutputAttributes getOutputAttributes(APIKitODataResponse response) {
    return RouteOutputAttributesBuilder
        .builder()
        .withStatusCode(response.getStatusCode())
        .withMultipleEntryHeadersMap(response.getAllHeaders())
        .withFlowAttributes(response.getFlowAttributes())
        .build();
  }

  private static MediaType getContentMediaType(ODataResponse response) {
    String contentType = response.getHeader("Content-Type");
    // A missing or blank Content-Type header falls back to MediaType.ANY. Otherwise the header
    // value is parsed as is.
    return StringUtils.isNoneBlank(contentType) ? MediaType.parse(contentType) : MediaType.ANY;
  }

  /**
   * An entity-typed part is returned directly. A primitive or complex part makes the method call
   * itself on the list without its last element, paired with that last element, so the search
   * moves one part back on each call. It returns null when the list runs out, when a part has no
   * type, or when the type kind is anything else, such as an enum.
   */
  private static EdmEntityType getEdmEntityType(final List<UriResource> uriResourceParts, final UriResource resourcePart) {
    final EdmType edmType = getUriResourcePartType(resourcePart);
    if (edmType == null) {
      return null;
    }

    final EdmTypeKind typeKind = edmType.getKind();
    if (EdmTypeKind.ENTITY.equals(typeKind)) {
      return (EdmEntityType) edmType;
    } else if (EdmTypeKind.PRIMITIVE.equals(typeKind) || EdmTypeKind.COMPLEX.equals(typeKind)) {
      final int uriResourcePartsSize = uriResourceParts.size();
      if (uriResourcePartsSize == 0) {
        return null;
      }
      return getEdmEntityType(uriResourceParts.subList(0, uriResourcePartsSize - 1),
                              uriResourceParts.get(uriResourcePartsSize - 1));
    } else {
      return null;
    }
  }

  /**
   * Walks back from the end of the list and returns the first entity set or navigation part it
   * finds. It returns null if no part qualifies or the list is empty.
   */
  private static UriResource getEntityContainerUriResource(final List<UriResource> uriResourceParts) {
    int uriResourcePartsSize = uriResourceParts.size();
    if (uriResourcePartsSize == 0)
      return null;
    UriResource uriResource = uriResourceParts.get(uriResourcePartsSize - 1);
    if (uriResource instanceof UriResourceEntitySetImpl || uriResource instanceof UriResourceNavigationPropertyImpl) {
      return uriResource;
    } else {
      return getEntityContainerUriResource(uriResourceParts.subList(0, uriResourcePartsSize - 1));
    }
  }

  private static EdmType getUriResourcePartType(final UriResource resourcePart) {
    if (resourcePart instanceof UriResourcePartTyped) {
      return ((UriResourcePartTyped) resourcePart).getType();
    } else {
      return null;
    }
  }

  /**
   * Expects a path led by one "/", the form getUriPath builds, for example "/Customers/Orders".
   * The first segment is looked up as an entity set in the default container, and each later
   * segment as a navigation property of the current entity type. The result is empty as soon as a
   * lookup fails.
   */
  public static Optional<EdmEntityType> getReturnEntityType(final ConfigurationRoutingKey routingKey, final Edm edm) {
    final String[] routingKeyPathSegments = routingKey.getPath().substring(1).split("/");
    if (routingKeyPathSegments.length == 0) {
      return Optional.empty();
    }
    final EdmEntitySet entitySet = edm.getEntityContainer().getEntitySet(routingKeyPathSegments[0]);
    if (entitySet == null) {
      return Optional.empty();
    }
    EdmEntityType entityType = entitySet.getEntityType();
    for (int i = 1; i < routingKeyPathSegments.length; i++) {
      final EdmNavigationProperty navigationProperty = entityType.getNavigationProperty(routingKeyPathSegments[i]);
      if (navigationProperty == null) {
        return Optional.empty();
      }
      entityType = navigationProperty.getType();
    }
    return Optional.ofNullable(entityType);
  }

  /**
   * The characters handed to URICoder.encode along with each string literal in formatODataValue.
   */
  private static final Set<Character> allowedCharsWhenFormattingString = Collections
      .unmodifiableSet(new HashSet<>(Arrays.asList(' ', '\'', '$', '&', '=', ':', '@', '(', ')', '!', '*', '+', ',', ';')));

  /**
   * Null becomes the literal null whatever the type. The collection flag is checked before the
   * type, so collections are always written as JSON arrays and their element type is never
   * inspected. A fresh JSON mapper is built for each collection or complex value.
   */
  public static String formatODataValue(EdmType type, Object o, boolean isCollection) {

    if (o == null) {
      return "null";
    }

    if (isCollection) {
      expectType(type, o, List.class);
      try {
        return ObjectMapperFactory.buildJsonObjectMapper().writeValueAsString(o);
      } catch (JsonProcessingException e) {
        throw new IllegalArgumentException("Failed to serialize the field value", e);
      }
    } else if (type instanceof EdmComplexType) {
      expectType(type, o, Map.class);
      try {
        return ObjectMapperFactory.buildJsonObjectMapper().writeValueAsString(o);
      } catch (JsonProcessingException e) {
        throw new IllegalArgumentException("Failed to serialize the field value", e);
      }
    } else if (EdmBoolean.getInstance().equals(type)) {
      expectType(type, o, Boolean.class);
      return o.toString();
    } else if (someoneEquals(type,
                             EdmGuid.getInstance(),
                             EdmDate.getInstance(),
                             EdmDateTimeOffset.getInstance(),
                             EdmTimeOfDay.getInstance())) {
      expectType(type, o, String.class);
      return o.toString();
    } else if (EdmString.getInstance().equals(type)) {
      expectType(type, o, String.class);
      // Single quotes are doubled before encoding, so O'Brien becomes O''Brien, and the result is
      // wrapped in single quotes.
      return "'" + URICoder.encode(o.toString().replace("'", "''"), allowedCharsWhenFormattingString) + "'";
    } else if (someoneEquals(type, EdmDecimal.getInstance(), EdmDouble.getInstance(), EdmSingle.getInstance())) {
      // Float and BigDecimal values are not accepted for these types and fail expectType. A String
      // value is returned without any check of its content.
      expectType(type, o, Double.class, Integer.class, Long.class, BigInteger.class, String.class);
      if (o instanceof String) {
        return (String) o;
      } else if (o instanceof Double) {
        Double d = (Double) o;
        // Infinite doubles become INF or -INF. NaN and finite doubles go through toString, so NaN
        // is written as "NaN".
        if (d.isInfinite())
          return d > 0 ? "INF" : "-INF";
      }
      return o.toString();
    } else if (someoneEquals(type,
                             EdmSByte.getInstance(),
                             EdmByte.getInstance(),
                             EdmInt16.getInstance(),
                             EdmInt32.getInstance(),
                             EdmInt64.getInstance())) {
      expectType(type, o, Integer.class, Long.class);
      return o.toString();
    } else if (EdmDuration.getInstance().equals(type)) {
      expectType(type, o, String.class);
      // Durations and enum members are quoted without any escaping of the quote character inside
      // the value.
      return "'" + o + "'";
    } else if (type instanceof EdmEnumType) {
      expectType(type, o, String.class);
      return "'" + o + "'";
    } else if (EdmBinary.getInstance().equals(type)) {
      expectType(type, o, String.class);
      return "binary'" + o + "'";
    } else if (type instanceof AbstractGeospatialType) {
      throw new IllegalArgumentException("Geography and geometry types are not yet supported (got `type` " + type + ")");
    } else if (type instanceof EdmTypeDefinition) {
      // A type definition is formatted as its underlying type. The collection flag is cleared
      // because only the outer call can see a collection.
      return formatODataValue(((EdmTypeDefinition) type).getUnderlyingType(), o, false);
    } else {
      throw new IllegalArgumentException("Escaping for properties of `type` " + type + " is not yet supported");
    }
  }

  /**
   * Compares with option.equals(o), so the options must not be null while o may be.
   */
  private static boolean someoneEquals(Object o, Object... options) {
    for (Object option : options) {
      if (option.equals(o)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Passes when o is an instance of any listed class. Otherwise it throws IllegalArgumentException
   * naming the Edm type, the accepted classes and the actual class. Callers have already ruled out
   * null, so o.getClass() is safe to call here.
   */
  private static void expectType(EdmType type, Object o, Class<?>... classes) {
    for (Class<?> c : classes) {
      if (c.isInstance(o)) {
        return;
      }
    }
    throw new IllegalArgumentException("`type` is " + type + ", expected an instance in " + Arrays.toString(classes)
        + " for `value` but got: " + o.getClass());
  }

}
