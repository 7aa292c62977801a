/*
 * Resolves Mule metadata for a Dynamics 365 action operation. The keys are the action names, the
 * input type has one field per action parameter, and the output type has one field for the return
 * value. Each public call goes through getActionMetadataHandler, which fetches the service's XML
 * metadata over the connection and parses it with SAX into a new ActionMetadataHandler. Every
 * parameter, property or return type is classified in one fixed order: "Edm." or enum types become
 * simple fields, known complex types become nested objects, and abstract entity types become
 * untyped objects. Anything else is treated as an entity whose attributes come from the inherited
 * entity helpers. Complex-type recursion carries a set of the types being built around the current
 * one, so a cycle ends in a plain object.
 */
package org.mule.extension.microsoftdynamics365.internal.metadata;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.mule.extension.microsoftdynamics365.internal.config.Dynamics365Configuration;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.utils.ActionMetadataHandler;
import org.mule.extension.microsoftdynamics365.internal.utils.EntityProperty;
import org.mule.extension.microsoftdynamics365.internal.utils.rest.Dynamics365Action;
import org.mule.extension.microsoftdynamics365.internal.utils.rest.Dynamics365ActionParameter;
import org.mule.extension.microsoftdynamics365.internal.utils.rest.Dynamics365ActionReturnType;
import org.mule.extension.microsoftdynamics365.internal.utils.rest.Dynamics365ComplexType;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DoActionMetadataResolver extends AbstractEntityMetadataResolver
    implements InputTypeResolver<String>, OutputTypeResolver<String>, TypeKeysResolver {

  /**
   * Gives the fully qualified class name, while getCategoryName gives only the simple name.
   */
  @Override
  public String getResolverName() {
    return DoActionMetadataResolver.class.getName();
  }

  /**
   * This method return the metadata of the output parameter of action.
   *
   * @param metadataContext
   * @param metadataKey
   * @throws MetadataResolvingException
   * @throws ConnectionException
   */


  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws ConnectionException, MetadataResolvingException {

    // Fetches and parses the whole metadata document again for this call; no handler is kept
    // between calls.
    ActionMetadataHandler metadataHandler = getActionMetadataHandler(metadataContext);

    // The object type's id is the action name, the same string as the metadata key.
    ObjectTypeBuilder metadataBuilder = metadataContext.getTypeBuilder().objectType().id(metadataKey);

    // The key must be one returned by getKeys.
    final Dynamics365Action action = metadataHandler.getActions().get(metadataKey);

    Dynamics365ActionReturnType actionReturnType = action.getReturnType();

    // With no declared return type, the output has one field keyed and labelled by the action
    // name, holding a tuple whose element is an untyped object.
    if (actionReturnType == null) {
      metadataBuilder.addField().key(metadataKey).label(metadataKey)
          .value().tupleType().of().objectType();
      return metadataBuilder.build();
    }

    // The return type is reduced to a bare name before lookup, e.g. "Collection(mscrm.account)"
    // becomes "account", so it can match the enum, complex and abstract maps.
    String parameterType = extractParameterType(actionReturnType);

    // Enums are matched by key presence, but abstract types by a non-null value, so an abstract
    // entry mapped to null counts as not abstract.
    boolean isEnumType = metadataHandler.getEnums().containsKey(parameterType);
    boolean isAbstractType = metadataHandler.getAbstractEntityTypes().get(parameterType) != null;
    boolean isCollection = actionReturnType.isCollection();

    // Simple types are tested first, so an "Edm." name or an enum never reaches the complex or
    // entity branches. For return values the field is keyed by the type name itself, e.g.
    // "Edm.String".
    if (parameterType != null && (parameterType.contains("Edm.") || isEnumType)) {
      addSimpleType(metadataBuilder, isCollection, parameterType, parameterType);
    } else {
      // The complex-type build starts with an empty set of enclosing types, so cycle detection
      // begins at this return type.
      if (metadataHandler.getComplexTypes().containsKey(parameterType)) {
        addComplexType(metadataBuilder, metadataContext, metadataHandler, parameterType, parameterType, isCollection);
      } else if (isAbstractType) {
        addAbstractType(metadataBuilder, isCollection, parameterType);
      } else {
        // At this point is assumed that is an entity if the parameter do not match anything of the above
        addEntityField(metadataBuilder, metadataContext, actionReturnType);
      }
    }

    return metadataBuilder.build();
  }

  /**
   * Reduces the declared return type to a bare type name. "mscrm.account" loses its six-character
   * prefix and gives "account". "Collection(mscrm.account)" keeps the text inside the parentheses
   * without its "mscrm." prefix, which is also "account", and "Collection(Edm.String)" gives
   * "Edm.String". Any other type, such as "Edm.String", is kept as it is.
   */
  private String extractParameterType(Dynamics365ActionReturnType actionReturnType) {
    String parameterType = null;
    if (actionReturnType.getType().startsWith("mscrm.")) {
      parameterType = actionReturnType.getType().substring(6);
    } else if (actionReturnType.isCollection()) {
      parameterType = actionReturnType.getType().substring(actionReturnType.getType().indexOf("(") + 1,
                                                           actionReturnType.getType().lastIndexOf(")")).replace("mscrm.", "");
    } else {
      parameterType = actionReturnType.getType();
    }
    return parameterType;
  }

  /**
   * This method return the metadata of the input parameter of action.
   *
   * @param metadataContext
   * @param metadataKey
   * @throws MetadataResolvingException
   * @throws ConnectionException
   */

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {

    ActionMetadataHandler metadataHandler = getActionMetadataHandler(metadataContext);

    final Dynamics365Action action = metadataHandler.getActions().get(metadataKey);

    ObjectTypeBuilder metadataBuilder = metadataContext.getTypeBuilder().objectType().id(metadataKey);

    // Fields are added in the iteration order of the action's parameter map, so the input object's
    // field order follows that map.
    for (Map.Entry<String, Dynamics365ActionParameter> entry : action.getParameters().entrySet()) {
      Dynamics365ActionParameter parameter = entry.getValue();

      String parameterName = parameter.getName();
      String parameterType = parameter.getType();

      // A parameter named "entity" is skipped, so the input type has no field for it at all.
      if (!parameterName.equals("entity")) {
        boolean isEnumType = metadataHandler.getEnums().containsKey(parameterType);
        boolean isAbstractType = metadataHandler.getAbstractEntityTypes().get(parameterType) != null;
        boolean isCollection = parameter.isCollection();

        // Unlike the return type, the parameter type is used exactly as declared, and the field is
        // keyed by the parameter name rather than by the type.
        if (parameterType.contains("Edm.") || isEnumType) {
          addSimpleType(metadataBuilder, isCollection, parameterName, parameterType);
        } else {
          if (metadataHandler.getComplexTypes().containsKey(parameterType)) {
            addComplexType(metadataBuilder, metadataContext, metadataHandler, parameterName, parameterType, isCollection);
          } else if (isAbstractType) {
            // Abstract parameters become an untyped object keyed by the parameter name, so any
            // shape is accepted.
            addAbstractType(metadataBuilder, isCollection, parameterName);
          } else {
            // At this point is assumed that is an entity if the parameter do not match anything of the above
            addEntityField(metadataBuilder, metadataContext, parameter);
          }
        }
      }
    }
    return metadataBuilder.build();
  }

  /**
   * This method return the actions name.
   *
   * @param context
   * @throws MetadataResolvingException
   * @throws ConnectionException
   */

  @Override
  public Set<MetadataKey> getKeys(MetadataContext context) throws MetadataResolvingException, ConnectionException {

    // Each action name becomes a key with no display name. Map keys are already unique, so the set
    // loses nothing.
    return this.getActionMetadataHandler(context).getActions().entrySet().stream()
        .map(entry -> MetadataKeyBuilder.newKey(entry.getKey()).build()).collect(Collectors.toSet());
  }

  @Override
  public String getCategoryName() {
    // The simple class name is used as the category, unlike getResolverName.
    return DoActionMetadataResolver.class.getSimpleName();
  }

  /**
   * A collection is passed to addSimpleField as "List" in place of its declared type, so the
   * element type such as "Edm.String" is not carried into the field.
   */
  private void addSimpleType(ObjectTypeBuilder metadataBuilder, boolean isCollection, String parameterName,
                             String parameterType) {
    if (isCollection) {
      addSimpleField(metadataBuilder, "List", parameterName);
    } else {
      addSimpleField(metadataBuilder, parameterType, parameterName);
    }
  }

  /**
   * Builds the complex type's object once, then wraps it in an array for collections or uses it
   * directly, keyed and labelled by parameterName.
   */
  private void addComplexType(ObjectTypeBuilder metadataBuilder, MetadataContext metadataContext,
                              ActionMetadataHandler metadataHandler, String parameterName, String parameterType,
                              boolean isCollection)
      throws ConnectionException, MetadataResolvingException {

    // A fresh empty set starts cycle tracking for this top-level complex type.
    final MetadataType complexTypeMetadataModel =
        addComplexEntityField(metadataContext, metadataHandler.getComplexTypes().get(parameterType), metadataHandler,
                              new HashSet<>());

    if (isCollection) {
      metadataBuilder.addField().label(parameterName)
          .key(parameterName).value().arrayType().of(complexTypeMetadataModel);
    } else {
      metadataBuilder.addField().label(parameterName)
          .key(parameterName).value(complexTypeMetadataModel);
    }
  }

  /**
   * Builds an object type without an id from the complex type's properties. Each property is
   * classified in the same order as action parameters: primitives and enums, complex types,
   * abstract types, then entities. enclosingTypes holds the complex types being built around this
   * one, this one included while its properties are added.
   */
  private MetadataType addComplexEntityField(MetadataContext metadataContext,
                                             Dynamics365ComplexType dynamics365ComplexType,
                                             ActionMetadataHandler metadataHandler, Set<String> enclosingTypes)
      throws ConnectionException, MetadataResolvingException {
    // Nested objects get no id, unlike the top-level input and output objects.
    final ObjectTypeBuilder metadataBuilder = metadataContext.getTypeBuilder().objectType();
    // The name is added before the properties are walked and removed after, so the set holds only
    // the chain of ancestors. A sibling property that reuses a finished type is expanded again in
    // full.
    enclosingTypes.add(dynamics365ComplexType.getName());
    for (Map.Entry<String, Dynamics365ActionParameter> entryProperty : dynamics365ComplexType.getProperties().entrySet()) {
      Dynamics365ActionParameter property = entryProperty.getValue();
      String parameterName = property.getName();
      String parameterType = property.getType();
      final boolean isCollection = property.isCollection();
      final boolean isEnumType = metadataHandler.getEnums().containsKey(parameterType);
      final boolean isAbstractType = metadataHandler.getAbstractEntityTypes().get(parameterType) != null;
      // Each branch ends with continue, so a property is classified by the first test it passes
      // and added exactly once.
      if (parameterType.contains("Edm.") || isEnumType) {
        addSimpleType(metadataBuilder, isCollection, parameterName, parameterType);
        continue;
      }
      if (metadataHandler.getComplexTypes().containsKey(parameterType)) {
        // Passes the current complex type and the shared set, so the callee can detect both direct
        // self-reference and an indirect cycle.
        addComplexTypeRecursively(metadataHandler, parameterType, dynamics365ComplexType, metadataBuilder, metadataContext,
                                  isCollection, parameterName, enclosingTypes);
        continue;
      }
      if (isAbstractType) {
        addAbstractType(metadataBuilder, isCollection, parameterName);
        continue;
      }
      // At this point is assumed that is an entity if the parameter do not match any of the above
      addEntityField(metadataBuilder, metadataContext, property);
    }
    // Removing the name here makes the shared set behave like a stack across recursive calls.
    enclosingTypes.remove(dynamics365ComplexType.getName());
    return metadataBuilder.build();
  }

  /**
   * Example: A has a property of type B, and B has a property of type A. Building A puts A in the
   * set, B is expanded with the set {A, B}, and B's property of type A is found in the set, so it
   * becomes an untyped object.
   */
  private void addComplexTypeRecursively(ActionMetadataHandler metadataHandler, String parameterType,
                                         Dynamics365ComplexType dynamics365ComplexType, ObjectTypeBuilder metadataBuilder,
                                         MetadataContext metadataContext, boolean isCollection, String parameterName,
                                         Set<String> enclosingTypes)
      throws ConnectionException, MetadataResolvingException {
    // A complex type referencing itself, or a complex type that encloses it, is exposed as a plain
    // object to avoid endless recursion
    if (parameterType.equals(dynamics365ComplexType.getName()) || enclosingTypes.contains(parameterType)) {
      // A cyclic reference keeps its field name and collection shape, but its content becomes an
      // untyped object.
      addAbstractType(metadataBuilder, isCollection, parameterName);
    } else {
      // The same set is passed down rather than copied, so deeper levels see every enclosing type.
      final MetadataType metadataModel =
          addComplexEntityField(metadataContext, metadataHandler.getComplexTypes().get(parameterType), metadataHandler,
                                enclosingTypes);

      if (isCollection) {
        metadataBuilder.addField().label(parameterName).key(parameterName).value().arrayType().of(metadataModel);
      } else {
        metadataBuilder.addField().label(parameterName).key(parameterName).value(metadataModel);
      }
    }
  }

  /**
   * Adds an untyped object field, or an array of untyped objects for a collection, under
   * parameterName.
   */
  private void addAbstractType(ObjectTypeBuilder metadataBuilder, boolean isCollection, String parameterName) {
    if (isCollection) {
      metadataBuilder.addField().label(parameterName).key(parameterName).value().arrayType().of().objectType();
    } else {
      metadataBuilder.addField().label(parameterName).key(parameterName).value().objectType();
    }
  }

  /**
   * Input-side entity: the declared type is used unreduced, and only attributes valid for create
   * are kept. A collection becomes a list of entity attributes, and a single value is built from
   * the type and the parameter name.
   */
  private void addEntityField(ObjectTypeBuilder metadataBuilder, MetadataContext metadataContext,
                              Dynamics365ActionParameter parameter)
      throws ConnectionException, MetadataResolvingException {

    final MetadataType complexField;
    if (parameter.isCollection()) {
      complexField = getListEntityAttributes(parameter.getType(), metadataContext, EntityProperty.IS_VALID_FOR_CREATE);
    } else {
      complexField = getEntityAttributes(parameter.getType(), parameter.getName(), metadataContext,
                                         EntityProperty.IS_VALID_FOR_CREATE);
    }

    metadataBuilder.addField()
        .label(parameter.getName())
        .key(parameter.getName())
        .value(complexField);
  }

  /**
   * Return-side entity. The type is reduced as by extractParameterType, so "mscrm.account" and
   * "Collection(mscrm.account)" give a field keyed "account". Attributes are those valid for
   * read, as the action returns the record.
   */
  private void addEntityField(ObjectTypeBuilder metadataBuilder, MetadataContext metadataContext,
                              Dynamics365ActionReturnType parameter)
      throws ConnectionException, MetadataResolvingException {

    final String parameterType = extractParameterType(parameter);
    final MetadataType complexField;
    if (parameter.isCollection()) {
      complexField = getListEntityAttributes(parameterType, metadataContext, EntityProperty.IS_VALID_FOR_READ);
    } else {
      complexField = getEntityAttributes(parameterType, parameterType, metadataContext, EntityProperty.IS_VALID_FOR_READ);
    }

    metadataBuilder.addField()
        .label(parameterType)
        .key(parameterType)
        .value(complexField);
  }

  /**
   * Takes the "body" entry of the connection's metadata response, decoded with the configured
   * encoding, as XML text. Parsing fills a new ActionMetadataHandler with the actions, enums,
   * complex types and abstract entity types that the other methods read.
   */
  private ActionMetadataHandler getActionMetadataHandler(MetadataContext context)
      throws ConnectionException, MetadataResolvingException {

    try {
      ActionMetadataHandler actionHandler = new ActionMetadataHandler();

      // A missing connection fails with CONNECTION_FAILURE before any request is made.
      Dynamics365Connection connection = context.<Dynamics365Connection>getConnection().orElseThrow(
                                                                             () -> new MetadataResolvingException("No connection available.",
                                                                                                                  FailureCode.CONNECTION_FAILURE));

      // The configuration is needed only for its encoding, but its absence still fails with
      // INVALID_CONFIGURATION.
      Dynamics365Configuration configuration = context.<Dynamics365Configuration>getConfig().orElseThrow(
                                                                               () -> new MetadataResolvingException("No configuration available.",
                                                                                                                    FailureCode.INVALID_CONFIGURATION));

      InputSource inputSource =
          new InputSource(new StringReader(String.class.cast(connection.getMetadata(configuration.getEncoding()).get("body"))));

      SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

      // Secure processing turns on the JAXP processing limits for this parser.
      saxParserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

      SAXParser saxParser = saxParserFactory.newSAXParser();

      // These properties restrict external DTD and schema access while parsing the metadata body.
      saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

      // Parsing is synchronous, so the handler is fully populated when it is returned.
      saxParser.parse(inputSource, actionHandler);

      return actionHandler;

    } catch (ParserConfigurationException e) {
      // Parser setup failures are reported as INVALID_CONFIGURATION, while I/O and SAX errors are
      // reported as UNKNOWN. Both keep the original exception as the cause.
      throw new MetadataResolvingException("Failed to parse metadata.", FailureCode.INVALID_CONFIGURATION, e);
    } catch (IOException | SAXException e) {
      throw new MetadataResolvingException("Failed to parse metadata.", FailureCode.UNKNOWN, e);
    }
  }
}
