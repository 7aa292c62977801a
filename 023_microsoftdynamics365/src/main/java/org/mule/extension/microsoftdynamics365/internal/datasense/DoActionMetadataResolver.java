/*
 * Describes the input and output types of Dynamics 365 actions for design-time metadata. getKeys
 * and getInputMetadata each fetch the service's $metadata XML over the connection and parse it
 * with a SAX handler into maps of actions, complex types, enums and abstract entity types. Nothing
 * is cached, so every such call issues a fresh request and parse. Input types are built parameter
 * by parameter, descending into complex types recursively with a set of enclosing types to stop
 * cycles, while entity-typed parameters defer to the base class's attribute lookup. The output
 * type is generic and needs no request.
 */
package org.mule.extension.microsoftdynamics365.internal.datasense;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.mule.extension.microsoftdynamics365.api.utils.rest.InvokeHttpMethod;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService;
import org.mule.extension.microsoftdynamics365.internal.service.ServiceFactory;
import org.mule.extension.microsoftdynamics365.internal.service.exception.DynamicsException;
import org.mule.extension.microsoftdynamics365.internal.utils.ActionMetadataHandler;
import org.mule.extension.microsoftdynamics365.internal.utils.EntityProperty;
import org.mule.extension.microsoftdynamics365.internal.utils.rest.Dynamics365Action;
import org.mule.extension.microsoftdynamics365.internal.utils.rest.Dynamics365ActionParameter;
import org.mule.extension.microsoftdynamics365.internal.utils.rest.Dynamics365ComplexType;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;
import org.xml.sax.InputSource;

public class DoActionMetadataResolver extends AbstractEntityMetadataResolver implements InputTypeResolver<String>, OutputTypeResolver<String>, TypeKeysResolver {

  /**
   * Factory to instantiate service
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  public String getResolverName() {
    return DoActionMetadataResolver.class.getName();
  }

  /**
   * {@inheritDoc}
   **/
  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    // The output shape does not depend on the action: for key A it is an object with id A and one
    // field A whose value is a tuple of one open object, so no metadata request is made here.
    ObjectTypeBuilder metadataBuilder = metadataContext.getTypeBuilder().objectType().id(metadataKey);
    metadataBuilder.addField().key(metadataKey).label(metadataKey).value().tupleType().of().objectType();
    return metadataBuilder.build();
  }

  /**
   * {@inheritDoc}
   **/
  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    // Downloads and parses the full metadata document on each call.
    ActionMetadataHandler metadataHandler = getActionMetadataHandler(metadataContext);
    // metadataKey must be an action name that getKeys returned from the same service; Map.get
    // gives null for any other key.
    Dynamics365Action action = metadataHandler.getActions().get(metadataKey);
    ObjectTypeBuilder metadataBuilder = metadataContext.getTypeBuilder().objectType().id(metadataKey);
    for (Map.Entry<String, Dynamics365ActionParameter> entry : action.getParameters().entrySet()) {
      Dynamics365ActionParameter parameter = entry.getValue();
      String parameterName = parameter.getName();
      String parameterType = parameter.getType();
      // A parameter named "entity" gets no field in the input type.
      if (!parameterName.equals("entity")) {
        boolean isEnumType = metadataHandler.getEnums().containsKey(parameterType);
        boolean isAbstractType = metadataHandler.getAbstractEntityTypes().get(parameterType) != null;
        boolean isCollection = parameter.isCollection();
        // Branch order matters: a type is tested as primitive (its name contains "Edm.") or enum
        // first, then complex, then abstract, and anything left is treated as an entity type name
        // and looked up through the base class.
        if (parameterType.contains("Edm.") || isEnumType) {
          // For example a single Edm.Int32 parameter passes "Edm.Int32" to addSimpleField, while a
          // collection of it passes "List" instead, so the element type is not passed on.
          addSimpleTypeParameter(metadataBuilder, isCollection, parameterName, parameterType);
        } else if (metadataHandler.getComplexTypes().containsKey(parameterType)) {
          addComplexTypeParameter(metadataBuilder, metadataContext, metadataHandler, parameterName, parameterType, isCollection);
        } else if (isAbstractType) {
          addAbstractTypeParameter(metadataBuilder, isCollection, parameterName);
        } else {
          addEntityField(metadataBuilder, metadataContext, parameter);
        }
      }
    }
    return metadataBuilder.build();

  }

  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    // Each action name in the parsed metadata becomes one key with no display name or children;
    // being a set, order is not kept.
    return getActionMetadataHandler(metadataContext).getActions().entrySet()
        .stream()
        .map(entry -> MetadataKeyBuilder
            .newKey(entry.getKey())
            .build())
        .collect(Collectors.toSet());
  }

  @Override
  public String getCategoryName() {
    // One object provides both the key resolver and the type resolvers, so this single simple
    // class name serves as the category for all of them.
    return DoActionMetadataResolver.class.getSimpleName();
  }

  private void addSimpleTypeParameter(ObjectTypeBuilder metadataBuilder, boolean isCollection, String parameterName,
                                      String parameterType) {
    if (isCollection) {
      addSimpleField(metadataBuilder, "List", parameterName);
    } else {
      addSimpleField(metadataBuilder, parameterType, parameterName);
    }
  }

  private void addComplexTypeParameter(ObjectTypeBuilder metadataBuilder, MetadataContext metadataContext,
                                       ActionMetadataHandler metadataHandler, String parameterName, String parameterType,
                                       boolean isCollection)
      throws ConnectionException, MetadataResolvingException {
    // Each top-level parameter starts a fresh enclosing-type set, so cycles are detected only
    // along one nesting path and sibling parameters never affect each other.
    MetadataType complexTypeMetadataModel =
        addComplexEntityField(metadataContext,
                              metadataHandler.getComplexTypes().get(parameterType), metadataHandler, new HashSet<>());
    // A collection becomes an array of the built object; otherwise the object is the field value
    // directly.
    if (isCollection) {
      metadataBuilder.addField()
          .label(parameterName)
          .key(parameterName)
          .value()
          .arrayType()
          .of(complexTypeMetadataModel);
    } else {
      metadataBuilder.addField().label(parameterName).key(parameterName).value(complexTypeMetadataModel);
    }
  }

  /**
   * Builds an unnamed object type from a complex type's properties. It classifies each property in
   * the same order as action parameters, so one property can pull in further complex types.
   * enclosingTypes holds the complex types being built around this one, this one included while its
   * properties are added.
   */
  private MetadataType addComplexEntityField(MetadataContext metadataContext, Dynamics365ComplexType dynamics365ComplexType,
                                             ActionMetadataHandler metadataHandler, Set<String> enclosingTypes)
      throws ConnectionException, MetadataResolvingException {
    ObjectTypeBuilder metadataBuilder = metadataContext.getTypeBuilder().objectType();
    // For A with a property of type B, and B with a property of type A: building A adds A, B is
    // not in {A} so it is built with {A, B}, its A property is found in the set and becomes an
    // open object, then B and A are removed in turn.
    enclosingTypes.add(dynamics365ComplexType.getName());
    for (Map.Entry<String, Dynamics365ActionParameter> entryProperty : dynamics365ComplexType.getProperties().entrySet()) {
      Dynamics365ActionParameter property = entryProperty.getValue();
      String parameterName = property.getName();
      String parameterType = property.getType();
      boolean isCollection = property.isCollection();
      boolean isEnumType = metadataHandler.getEnums().containsKey(parameterType);
      boolean isAbstractType = metadataHandler.getAbstractEntityTypes().get(parameterType) != null;
      if (parameterType.contains("Edm.") || isEnumType) {
        addSimpleTypeParameter(metadataBuilder, isCollection, parameterName, parameterType);
      } else if (metadataHandler.getComplexTypes().containsKey(parameterType)) {
        addComplexTypeRecursively(metadataHandler, parameterType, dynamics365ComplexType, metadataBuilder, metadataContext,
                                  isCollection, parameterName, enclosingTypes);
      } else if (isAbstractType) {
        addAbstractTypeParameter(metadataBuilder, isCollection, parameterName);
      } else {
        addEntityField(metadataBuilder, metadataContext, property);
      }
    }
    // Removing after the loop keeps the set equal to the current nesting path, so a type used by
    // two sibling properties is expanded twice rather than mistaken for a cycle.
    enclosingTypes.remove(dynamics365ComplexType.getName());
    return metadataBuilder.build();
  }

  private void addComplexTypeRecursively(ActionMetadataHandler metadataHandler, String parameterType,
                                         Dynamics365ComplexType dynamics365ComplexType, ObjectTypeBuilder metadataBuilder,
                                         MetadataContext metadataContext, boolean isCollection, String parameterName,
                                         Set<String> enclosingTypes)
      throws ConnectionException, MetadataResolvingException {
    // A property typed as its own enclosing complex type, or as any complex type enclosing that one,
    // becomes an open object instead of recursing, which stops direct and mutual self-reference.
    if (parameterType.equals(dynamics365ComplexType.getName()) || enclosingTypes.contains(parameterType)) {
      addAbstractTypeParameter(metadataBuilder, isCollection, parameterName);
    } else {
      MetadataType metadataModel =
          addComplexEntityField(metadataContext, metadataHandler.getComplexTypes().get(parameterType),
                                metadataHandler, enclosingTypes);
      // Same array-or-direct choice as for top-level complex parameters.
      if (isCollection) {
        metadataBuilder.addField()
            .label(parameterName)
            .key(parameterName)
            .value()
            .arrayType()
            .of(metadataModel);
      } else {
        metadataBuilder.addField().label(parameterName).key(parameterName).value(metadataModel);
      }
    }
  }

  /**
   * Used both for abstract entity types and for cut cycles: the field is an open object, or an
   * array of open objects for a collection, with no declared properties.
   */
  private void addAbstractTypeParameter(ObjectTypeBuilder metadataBuilder, boolean isCollection, String parameterName) {
    if (isCollection) {
      metadataBuilder.addField()
          .label(parameterName)
          .key(parameterName)
          .value()
          .arrayType()
          .of()
          .objectType();
    } else {
      metadataBuilder.addField()
          .label(parameterName)
          .key(parameterName)
          .value()
          .objectType();
    }
  }

  private void addEntityField(ObjectTypeBuilder metadataBuilder, MetadataContext metadataContext,
                              Dynamics365ActionParameter parameter)
      throws ConnectionException, MetadataResolvingException {
    MetadataType complexField;
    // Entity-typed parameters take their fields from the base class filtered by
    // IS_VALID_FOR_CREATE; a collection uses the list form keyed by type alone, while a single
    // value also passes the parameter name.
    if (parameter.isCollection()) {
      complexField =
          getListEntityAttributes(parameter.getType(), metadataContext,
                                  EntityProperty.IS_VALID_FOR_CREATE);
    } else {
      complexField = getEntityAttributes(parameter.getType(), parameter.getName(),
                                         metadataContext, EntityProperty.IS_VALID_FOR_CREATE);
    }
    metadataBuilder.addField().label(parameter.getName()).key(parameter.getName())
        .value(complexField);
  }


  private ActionMetadataHandler getActionMetadataHandler(MetadataContext metadataContext) throws DynamicsException,
      ConnectionException, MetadataResolvingException {

    Dynamics365Connection connection = extractConnection(metadataContext);

    Dynamics365APIService apiService = serviceFactory.apiService(connection);
    // The "$metadata" suffix is appended with no separator, so the endpoint string is expected to
    // end with one.
    String metadataEndpoint = connection.getAuthenticationContext().getApiEndpoint() + "$metadata";
    // Failures of the request itself propagate as thrown, since this call sits outside the try
    // below.
    Map<String, Object> response = apiService.invoke(metadataEndpoint, InvokeHttpMethod.GET, getHeaders(), null);
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      // The metadata document never needs a DOCTYPE; refusing it blocks external entities
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      SAXParser parser = factory.newSAXParser();
      // The body is read as a String from the response map's "body" entry; a missing or non-text
      // body fails inside the try.
      InputSource inputSource = new InputSource(new StringReader((String) response.get("body")));
      ActionMetadataHandler actionHandler = new ActionMetadataHandler();
      // The handler is returned only after parse completes, so callers read its maps from a fully
      // parsed document.
      parser.parse(inputSource, actionHandler);
      return actionHandler;
    } catch (Exception e) {
      // Every parser setup or parse error, including a bad body, surfaces as one DynamicsException
      // with the cause kept.
      throw new DynamicsException("Failed to parse Metadata", e);
    }
  }

  private Map<String, String> getHeaders() {
    Map<String, String> headers = new HashMap<>();
    // Asks for XML, the only format the SAX parser above can read.
    headers.put("Accept", MediaType.APPLICATION_XML.toString());
    return headers;
  }
}
