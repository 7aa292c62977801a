/*
 * Resolves Mule DataSense metadata for Apex REST operations by reading Apex class source from
 * Salesforce and parsing it with ApexRestANTLRParser. getKeys fetches the configured classes and
 * emits a two-level key (class, then method) for each HTTP-annotated method of a class that
 * carries a RestResource urlMapping annotation. getInputMetadata and getOutputType join the two
 * key parts into "className||methodId", and getMetadata splits that string again, re-fetches and
 * re-parses that one class, and builds an object type from the method's parameters or return type.
 * Parameter types are resolved by handleParameter and handleCustomParameter, which call each other
 * to build nested objects, arrays and key/value records. A class that fails to parse yields a
 * placeholder key containing exceptionMessage, and both type resolvers answer it with an any type.
 */
package org.mule.extension.salesforce.internal.datasense;

import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.mule.extension.salesforce.internal.service.util.SalesforceUtils.apexPrimitives;
import static org.mule.extension.salesforce.internal.service.util.SalesforceUtils.getMapOfSObjectTypes;
import static org.mule.metadata.java.api.JavaTypeLoader.JAVA;
import static org.mule.runtime.api.metadata.MetadataKeyBuilder.newKey;
import static org.mule.runtime.api.metadata.resolving.FailureCode.CONNECTION_FAILURE;
import static org.mule.runtime.api.metadata.resolving.FailureCode.UNKNOWN;
import static org.slf4j.LoggerFactory.getLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.api.ApexRestMetadataKey;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.MetadataUtil;
import org.mule.extension.salesforce.internal.datasense.util.SObjectFieldFinder;
import org.mule.extension.salesforce.internal.datasense.util.SObjectMetadataAgregator;
import org.mule.extension.salesforce.internal.datasense.util.enricher.InputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricherFactory;
import org.mule.extension.salesforce.internal.datasense.util.enricher.OutputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.antlr.apex.rest.ApexRestANTLRParser;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.Annotation;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.ApexClass;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.ApexMethod;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.Parameter;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.Type;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.metadata.api.builder.ArrayTypeBuilder;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;
import org.slf4j.Logger;

/**
 * {@link InputTypeResolver}, {@link OutputTypeResolver} and {@link TypeKeysResolver} for resolving Salesforce Metadata for Apex
 * Rest.
 */
public class ApexRestMetadataCategoryResolver
    implements InputTypeResolver<ApexRestMetadataKey>, TypeKeysResolver, OutputTypeResolver<ApexRestMetadataKey> {

  private static final Logger logger = getLogger(ApexRestMetadataCategoryResolver.class);

  private static final String REST_RESOURCE_ANNOTATION_NAME = "RestResource";
  private static final String URL_MAPPING_REST_RESOURCE_ATTRIBUTE_KEY = "urlMapping";
  /**
   * Used both in the id of the placeholder key that getKeys builds after a parse failure and as
   * the marker the type resolvers search for, so changing this text changes both at once.
   */
  private static final String exceptionMessage = "Exception ocurred when trying to parse the body of apex class";

  /**
   * Each resolver instance keeps one factory, and every resolving call asks it for new service
   * objects built on that call's connection.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext)
      throws MetadataResolvingException, ConnectionException {

    // The connection and configuration both come from the metadata context; the configuration
    // decides which Apex classes are fetched.
    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    SalesforceConfiguration configuration = MetadataUtil.extractApexConfiguration(metadataContext);

    MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);
    BeanMapper beanMapper = MapperFactory.customQueryBased();
    SearchService searchService = serviceFactory.searchService(beanMapper);

    Set<MetadataKey> keys = new HashSet<>();
    // SObject type names known to the org; the parser is given this map, and handleParameter later
    // uses it to tell SObject types from primitives and custom classes.
    Map<String, String> sObjectsMap = getMapOfSObjectTypes(metadataService);

    // Fetches class records that carry "Body" and "Name" entries, either for the configured class
    // names or for every class when fetch-all is enabled.
    List<Map<String, Object>> data =
        SalesforceUtils.getApexClassesData(searchService, this.extractApexClassNames(configuration),
                                           this.extractFetchAllApexRestMetadata(configuration), soapConnection);

    // With no class records there is nothing to parse, so an empty key set is returned.
    if (data.isEmpty()) {
      return keys;
    }

    String classBody;
    String className;
    for (Map<String, Object> aData : data) {
      classBody = (String) aData.get("Body");
      className = (String) aData.get("Name");
      // A new parser is built for each class, so state the parser collects for one class is not
      // reused for the next.
      ApexRestANTLRParser parser = new ApexRestANTLRParser(searchService, sObjectsMap, soapConnection);
      try {
        ApexClass apexClass = parser.parse(classBody);
        keys.addAll(getMetaDataKeys(apexClass, className));
      } catch (Exception e) {
        // For class MyRes failing with message "boom", the id becomes "MyRes-Exception ocurred
        // when trying to parse the body of apex class. The exception message is:boom".
        String exceptionId =
            className + "-" + exceptionMessage + ". The exception message is:" + e.getMessage();

        // Adding default Metadata Key in order to inform there was an exception during method retrieval
        MetadataKeyBuilder composedMetaDataKeyBuilder =
            newKey(exceptionId)
                .withChild(newKey("Method could not be retrieved because exception ocurred when trying to parse the body of apex class. The exception message is:"
                    + e
                        .getMessage()))
                    .withDisplayName(exceptionId);

        // The placeholder key stays visible to the user, and its id contains exceptionMessage so
        // that getInputMetadata and getOutputType can detect it later.
        keys.add(composedMetaDataKeyBuilder.build());
        logger.error("Exception ocurred when trying to parse the body of apex class:" + className, e);
      }

    }

    return keys;
  }

  /**
   * Builds one key per HTTP-annotated method, but only when the class passes
   * isApexAValidRestResource; every other class yields an empty set.
   */
  private Set<MetadataKey> getMetaDataKeys(ApexClass apexClass, String className) {

    Set<MetadataKey> keys = new HashSet<>();

    if (this.isApexAValidRestResource(apexClass)) {
      for (ApexMethod method : apexClass.getMethods()) {
        if (isApexClassMethodAnnotated(method)) {

          StringBuilder idBuilder = new StringBuilder();
          // The class name is the parent level of the key; the method id built below is the child
          // level.
          String firstLevelLabel = className;
          idBuilder.append(method.getName());
          idBuilder.append("^");
          // The id has five "^"-separated parts: method name, urlMapping value, HTTP annotation
          // name, output type and input parameters. getMetadata later reads only the first part.
          StringBuilder resourceUrl = new StringBuilder(apexClass.getClassAnnotation().getAttributeValue());
          // The first and last characters of the urlMapping value are removed. A one-character
          // value makes the second deleteCharAt throw, and getKeys turns that into a placeholder
          // key.
          resourceUrl.deleteCharAt(0);
          resourceUrl.deleteCharAt(resourceUrl.length() - 1);
          idBuilder.append(resourceUrl.toString());
          idBuilder.append("^");

          Annotation httpMethodAnnotation = method.getHttpMethodAnnotation();
          // isApexClassMethodAnnotated has already guaranteed a non-null annotation here, so the
          // empty-string case is never taken in this loop.
          idBuilder.append(httpMethodAnnotation == null ? "" : httpMethodAnnotation.getQualifiedName());
          idBuilder.append("^");
          idBuilder.append(method.getOutput().getType());
          idBuilder.append("^");

          // List.toString gives "[a, b]", so the substring drops the brackets; an empty list gives
          // "[]", and the appended part is then an empty string.
          String inputTypes = method.getInputParameters().toString();
          if (inputTypes.length() > 1) {
            idBuilder.append(inputTypes.substring(1, inputTypes.length() - 1));
          }

          // XML-escapes the id, so characters such as "<" in generic types like List<Account> are
          // stored as entities.
          String id = StringEscapeUtils.escapeXml(idBuilder.toString());
          String secondLevelLabel = method.getName();

          // The parts are named "className" and "methodName"; the type resolvers read these two
          // parts back and join them with "||".
          MetadataKeyBuilder composedMetaDataKeyBuilder =
              newKey(firstLevelLabel).withPartName("className").withChild(newKey(id)
                  .withPartName("methodName").withDisplayName(secondLevelLabel))
                      .withDisplayName(firstLevelLabel);

          keys.add(composedMetaDataKeyBuilder.build());

        }
      }
    }

    return keys;
  }

  /**
   * With no Apex parameters configured, fetch-all defaults to false.
   */
  private boolean extractFetchAllApexRestMetadata(SalesforceConfiguration configuration) {
    if (configuration.getApexParameters() != null) {
      return configuration.getApexParameters().isFetchAllApexRestMetadata();
    }
    return false;
  }

  /**
   * With no Apex parameters configured, no class names are requested.
   */
  private List<String> extractApexClassNames(SalesforceConfiguration configuration) {
    if (configuration.getApexParameters() != null) {
      return configuration.getApexParameters().getApexClassNames();
    }
    return Collections.emptyList();
  }

  /**
   * A method counts only if it has an HTTP method annotation whose qualified name is non-empty.
   */
  protected boolean isApexClassMethodAnnotated(ApexMethod method) {

    Annotation httpMethodAnnotation = method.getHttpMethodAnnotation();
    return httpMethodAnnotation != null && !isEmpty(httpMethodAnnotation.getQualifiedName());
  }

  /**
   * The class annotation must be RestResource with a urlMapping attribute key (both compared
   * ignoring case) and a non-empty value; a missing annotation fails at once.
   */
  protected boolean isApexAValidRestResource(ApexClass apexClass) {

    Annotation classAnnotation = apexClass.getClassAnnotation();
    if (classAnnotation == null) {
      return false;
    }

    String annotationName = classAnnotation.getQualifiedName();
    String urlMappingKey = classAnnotation.getAttributeKey();
    String urlMappingValue = classAnnotation.getAttributeValue();

    return StringUtils.equalsIgnoreCase(REST_RESOURCE_ANNOTATION_NAME, annotationName)
        && StringUtils.equalsIgnoreCase(URL_MAPPING_REST_RESOURCE_ATTRIBUTE_KEY, urlMappingKey)
        && StringUtils.isNotEmpty(urlMappingValue);
  }

  @Override
  public String getCategoryName() {
    // The category name shared by this resolver's input, output and key resolution.
    return "ApexRestMetadataCategory";
  }

  @Override
  public String getResolverName() {
    return ApexRestMetadataCategoryResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, ApexRestMetadataKey metadataKey)
      throws MetadataResolvingException, ConnectionException {

    // Resolves the input type of the method named in the key.
    logger.debug("Fetching input metadata for apex metadata key: {}", metadataKey);

    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);
    BeanMapper beanMapper = MapperFactory.customQueryBased();
    SearchService searchService = serviceFactory.searchService(beanMapper);

    // Rebuilds the "className||methodId" string that getMetadata splits again.
    String keyIdAsString = metadataKey.getClassName() + "||" + metadataKey.getMethodName();
    // Placeholder keys from failed parses have no real method behind them, so an any type is
    // returned without contacting Salesforce.
    if (keyIdAsString.contains(exceptionMessage)) {
      return new BaseTypeBuilder(JAVA).anyType().build();
    }

    return this.getMetadata(metadataService, searchService, keyIdAsString, true, soapConnection);

  }

  /**
   * Splits the key back apart, fetches only the named class, parses it, and delegates the type
   * building to getMethodMetadata.
   */
  private MetadataType getMetadata(MetadataAPIService metadataService, SearchService searchService, String key,
                                   boolean inputMetadata, SOAPConnection connection)
      throws MetadataResolvingException {

    String[] metKey = key.split("\\|\\|");
    String className = metKey[0];
    String methodId = metKey[1];
    String[] methodIdParts = methodId.split("\\^");

    String methodName = methodIdParts[0];

    List<String> classNameAsList = new ArrayList<>();
    classNameAsList.add(className);

    // The fetch-all flag is false here because only this single class is needed.
    List<Map<String, Object>> data = SalesforceUtils.getApexClassesData(searchService, classNameAsList, false, connection);
    Map<String, String> sObjectsMap = getMapOfSObjectTypes(metadataService);

    ApexClass apexClass = null;
    Map<String, ApexClass> apexClasses = null;
    // Only the first returned record is parsed. Parse errors are not caught at this point, unlike
    // in getKeys.
    if (!data.isEmpty()) {
      Map<String, Object> aData;
      String classBody;
      aData = data.get(0);
      classBody = (String) aData.get("Body");
      ApexRestANTLRParser parser = new ApexRestANTLRParser(searchService, sObjectsMap, connection);
      apexClass = parser.parse(classBody);
      // The parser also supplies the classes needed to resolve custom types, which
      // handleCustomParameter looks up by name.
      apexClasses = parser.getApexClassesMapNeeded();
    } else {
      // A class that existed when the keys were listed but cannot be fetched now is reported as an
      // UNKNOWN failure.
      throw new MetadataResolvingException("During Datasense, class " + className + " could not be retrieved from Salesforce!",
                                           UNKNOWN);
    }

    return getMethodMetadata(metadataService, apexClass, methodName, inputMetadata, apexClasses);
  }

  /**
   * Fills one object type, identified by the method name, from every method of the class with that
   * name, so overloads all add fields to the same builder. If no method matches, the object type
   * is returned with no fields.
   */
  public MetadataType getMethodMetadata(MetadataAPIService metadataService, final ApexClass apexClass, final String methodName,
                                        boolean inputMetadata, Map<String, ApexClass> apexClasses)
      throws MetadataResolvingException {

    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JAVA);
    ObjectTypeBuilder dynamicObject = typeBuilder.objectType().id(methodName);
    // This fetches the SObject type map again, separately from the one getMetadata already used
    // for parsing.
    Map<String, String> sObjectsMap = getMapOfSObjectTypes(metadataService);

    for (ApexMethod method : apexClass.getMethods()) {
      if (methodName.equals(method.getName())) {
        if (inputMetadata) {
          List<Parameter> inputTypes = method.getInputParameters();
          List<String> wildCardParameters = apexClass.getUrlWildCardParameters();

          // URL wildcard parameters become a nested "URLParameters" object with one string field
          // per parameter. When wildcards exist, the type is still an object even if the method
          // takes no inputs.
          if (!wildCardParameters.isEmpty()) {
            ObjectTypeBuilder dynamicInnerObject =
                dynamicObject.addField().key("URLParameters").label("URLParameters").value().objectType().id("URLParameters");
            for (String parameterLabel : wildCardParameters) {
              dynamicInnerObject.addField().key(parameterLabel).label(parameterLabel).value().stringType().id(parameterLabel);
            }
          } else if (inputTypes.isEmpty()) {
            // No wildcards and no parameters means the operation takes no input, so a null type is
            // returned instead of an empty object.
            return buildNullMetadataType();
          }

          if (!inputTypes.isEmpty()) {
            dynamicObject =
                handleMethodInputParameters(metadataService, inputTypes, dynamicObject, sObjectsMap, apexClasses,
                                            apexClass.getName());
          }
        } else {
          // The output becomes a single field named after the method plus "Output"; for example,
          // getAcc gives getAccOutput.
          Type type = method.getOutput().getType();
          if (!"void".equals(type.getName())) {
            dynamicObject =
                handleParameter(metadataService, methodName + "Output", type, dynamicObject, sObjectsMap, false, apexClasses,
                                apexClass.getName());
          } else {
            // A void return has no payload, so a null type is returned.
            return buildNullMetadataType();
          }
        }
      }
    }

    return dynamicObject.build();
  }

  /**
   * Shared result for methods with no input or no output.
   */
  private MetadataType buildNullMetadataType() {
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JAVA);
    return typeBuilder.nullType().build();
  }

  /**
   * Adds a field called name to result, chosen by the generic type: an SObject, a primitive from
   * apexPrimitives, or otherwise a custom Apex class. Each can be a list (an array of "record"
   * objects), a map (an array of records with a string "key" and an object "value") or a single
   * value.
   */
  private ObjectTypeBuilder handleParameter(MetadataAPIService metadataService, final String name, Type type,
                                            final ObjectTypeBuilder result, final Map<String, String> sObjectsMap,
                                            boolean inputMetadata, Map<String, ApexClass> apexClasses, String currentClassName)
      throws MetadataResolvingException {

    String typeToCheck = null;

    try {
      // The generic type is the element type the branches below are matched on; a
      // SalesforceException here becomes an UNKNOWN resolving failure.
      typeToCheck = type.getGenericType();
    } catch (SalesforceException e) {
      throw new MetadataResolvingException("Unable to resolve type", UNKNOWN, e);
    }

    // SObject fields are not built here: the inner object is handed to an enricher factory and
    // aggregator, which fill it from the SObject's description.
    if (sObjectsMap.containsKey(typeToCheck)) {
      final ObjectTypeBuilder dynamicInnerObject;
      if (type.isList()) {
        BaseTypeBuilder listGenericType = new BaseTypeBuilder(JAVA);
        dynamicInnerObject = listGenericType.arrayType().of().objectType().id("record");
        result.addField().key(name).value(listGenericType);
      } else if (type.isMap()) {
        BaseTypeBuilder javaBuilder = new BaseTypeBuilder(JAVA);
        final ArrayTypeBuilder records = javaBuilder.arrayType().id(name).label(name);
        result.addField().key(name).value(records);
        ObjectTypeBuilder record = records.of().objectType().id("record");
        record.addField().key("key").value().stringType().id("key");
        dynamicInnerObject = record.addField().key("value").value().objectType().id("value");
      } else {
        dynamicInnerObject = result.addField().key(name).label(name).value().objectType().id(name).label(name);
      }
      DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
          new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService), dynamicInnerObject);

      MetadataEnricherFactory currentMetadataEnricherFactory;
      // The input flag picks between the input and output enricher factory creators; depth 0 is
      // passed for this top-level SObject.
      if (inputMetadata) {
        InputMetadataEnricherFactoryCreator inputMetadataEnricherFactoryCreator =
            new InputMetadataEnricherFactoryCreator(metadataService);

        currentMetadataEnricherFactory =
            inputMetadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, typeToCheck, 0);
      } else {
        OutputMetadataEnricherFactoryCreator outputMetadataEnricherFactoryCreator =
            new OutputMetadataEnricherFactoryCreator(metadataService);

        currentMetadataEnricherFactory =
            outputMetadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, typeToCheck, 0);
      }

      SObjectMetadataAgregator sObjectMetadataAgregator =
          new SObjectMetadataAgregator(currentMetadataEnricherFactory, typeToCheck, currentDynamicObjectBuilderManager,
                                       metadataService);

      try {
        sObjectMetadataAgregator.computeMetadata();
      } catch (InvalidSObjectException | InvalidRequestDataException | UnableToRetrieveResponseException e) {
        throw new MetadataResolvingException(e.getMessage(), UNKNOWN, e);
      } catch (UnableToSendRequestException | InvalidSessionException e) {
        throw new MetadataResolvingException(e.getMessage(), CONNECTION_FAILURE, e);
      } catch (Exception e) {
        throw new MetadataResolvingException("Unable to resolve metadata for: " + name, UNKNOWN, e);
      }
    } else if (apexPrimitives.containsKey(typeToCheck)) {
      // Primitive lists and maps get record objects with no fields; only a single primitive value
      // gets a concrete type, through handlePrimitiveType.
      if (type.isList()) {
        BaseTypeBuilder listGenericType = new BaseTypeBuilder(JAVA);
        listGenericType.arrayType().of().objectType().id("record");
        result.addField().key(name).value(listGenericType);
      } else if (type.isMap()) {
        BaseTypeBuilder javaBuilder = new BaseTypeBuilder(JAVA);
        final ArrayTypeBuilder records = javaBuilder.arrayType().id(name).label(name);
        result.addField().key(name).value(records);
        ObjectTypeBuilder record = records.of().objectType().id("record");
        record.addField().key("key").value().stringType().id("key");
        record.addField().key("value").value().objectType().id("value");
      } else {
        handlePrimitiveType(name, result, typeToCheck);
      }
    } else {

      // Custom Apex types get the same list, map or single shape, and the inner object is then
      // filled with the class members by handleCustomParameter.
      if (type.isList()) {
        BaseTypeBuilder listGenericType = new BaseTypeBuilder(JAVA);
        ObjectTypeBuilder dynamicInnerObject = listGenericType.arrayType().of().objectType().id("record");
        result.addField().key(name).value(listGenericType);
        handleCustomParameter(metadataService, name, typeToCheck, dynamicInnerObject, sObjectsMap, inputMetadata, apexClasses,
                              currentClassName);
      } else if (type.isMap()) {
        BaseTypeBuilder javaBuilder = new BaseTypeBuilder(JAVA);
        final ArrayTypeBuilder records = javaBuilder.arrayType().id(name).label(name);
        result.addField().key(name).value(records);
        ObjectTypeBuilder record = records.of().objectType().id("record");
        record.addField().key("key").value().stringType().id("key");
        final ObjectTypeBuilder dynamicInnerObject = record.addField().key("value").value().objectType().id("value");
        handleCustomParameter(metadataService, name, typeToCheck, dynamicInnerObject, sObjectsMap, inputMetadata, apexClasses,
                              currentClassName);
      } else {
        // A single custom value uses the type name, not the field name, as the object's id and
        // label.
        final ObjectTypeBuilder dynamicInnerObject =
            result.addField().key(name).value().objectType().id(typeToCheck).label(typeToCheck);
        handleCustomParameter(metadataService, name, typeToCheck, dynamicInnerObject, sObjectsMap, inputMetadata, apexClasses,
                              currentClassName);
      }
    }

    return result;
  }

  /**
   * Maps Apex primitive names, ignoring case, to metadata types: Double, Integer, Decimal and Long
   * become numbers, Id and String become strings, Object becomes any, and Date, Time and Datetime
   * keep their own kinds.
   */
  private void handlePrimitiveType(String name, ObjectTypeBuilder result, String typeToCheck) {

    BaseTypeBuilder fieldBuilder = result.addField().key(name).value();
    if (typeToCheck.equalsIgnoreCase("Boolean")) {
      fieldBuilder.booleanType().id(name);
    } else if (typeToCheck.equalsIgnoreCase("Double")) {
      fieldBuilder.numberType().id(name);
    } else if (typeToCheck.equalsIgnoreCase("Integer")) {
      fieldBuilder.numberType().id(name);
    } else if (typeToCheck.equalsIgnoreCase("Object")) {
      fieldBuilder.anyType().id(name);
    } else if (typeToCheck.equalsIgnoreCase("String")) {
      fieldBuilder.stringType().id(name);
    } else if (typeToCheck.equalsIgnoreCase("Date")) {
      fieldBuilder.dateType().id(name);
    } else if (typeToCheck.equalsIgnoreCase("Time")) {
      fieldBuilder.timeType().id(name);
    } else if (typeToCheck.equalsIgnoreCase("Datetime")) {
      fieldBuilder.dateTimeType().id(name);
    } else if (typeToCheck.equalsIgnoreCase("Decimal")) {
      fieldBuilder.numberType().id(name);
    } else if (typeToCheck.equalsIgnoreCase("Long")) {
      fieldBuilder.numberType().id(name);
    } else if (typeToCheck.equalsIgnoreCase("Id")) {
      fieldBuilder.stringType().id(name);
    }

  }

  /**
   * Finds the Apex class for typeToCheck and adds each of its members to result by calling
   * handleParameter again, so members of custom types nest recursively.
   */
  private ObjectTypeBuilder handleCustomParameter(MetadataAPIService metadataService, final String name, String typeToCheck,
                                                  final ObjectTypeBuilder result, final Map<String, String> sObjectsMap,
                                                  boolean inputMetadata, Map<String, ApexClass> apexClasses,
                                                  String currentClassName)
      throws MetadataResolvingException {

    // A dotted name such as "Outer.Inner" splits into ["Outer", "Inner"], and each later segment
    // is looked up among the inner classes of the previous one.
    String innerType[] = typeToCheck.split("\\.");

    // Trying to find if the inner class is in a different class, or is defined inside the class where is referenced
    ApexClass primaryClass = apexClasses.get(innerType[0]);
    ApexClass customClass = primaryClass;
    // When the first segment is not a top-level class in the map, it is searched among the inner
    // classes of the class being described. Only that first segment is used, and the last inner
    // class with a matching name wins.
    if (primaryClass == null) {
      for (ApexClass innerApexClass : apexClasses.get(currentClassName).getInnerClasses()) {
        if (innerType[0].equals(innerApexClass.getName())) {
          customClass = innerApexClass;
        }
      }
    } else {
      // A segment with no matching inner class leaves customClass at the level already reached, so
      // for "Outer.Missing" the members of Outer are used.
      for (int i = 1; i < innerType.length; i++) {
        for (ApexClass innerClass : customClass.getInnerClasses()) {
          if (innerClass.getName().equals(innerType[i])) {
            customClass = innerClass;
            break;
          }
        }
      }
    }

    // If no class is found, result is returned with no fields.
    if (customClass != null) {
      for (Parameter member : customClass.getMembers()) {
        Type type = member.getType();
        // Members are resolved with the original currentClassName, not the name of the custom
        // class being expanded.
        handleParameter(metadataService, member.getParameterName(), type, result, sObjectsMap, inputMetadata, apexClasses,
                        currentClassName);
      }
    }

    return result;
  }

  /**
   * Adds every parameter as a field of the same object. handleParameter returns the builder it was
   * given, so the returned value is always dynamicObject itself.
   */
  private ObjectTypeBuilder handleMethodInputParameters(MetadataAPIService metadataService, List<Parameter> inputTypes,
                                                        ObjectTypeBuilder dynamicObject, Map<String, String> sObjectsMap,
                                                        Map<String, ApexClass> apexClasses, String currentClassName)
      throws MetadataResolvingException {

    ObjectTypeBuilder resultedDynamicObject = dynamicObject;
    for (Parameter parameter : inputTypes) {
      String name = parameter.getParameterName();
      Type type = parameter.getType();
      resultedDynamicObject =
          handleParameter(metadataService, name, type, dynamicObject, sObjectsMap, true, apexClasses, currentClassName);
    }

    return resultedDynamicObject;
  }

  /**
   * Mirrors getInputMetadata but asks getMetadata for the method's return type.
   */
  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, ApexRestMetadataKey metadataKey)
      throws MetadataResolvingException, ConnectionException {

    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);
    BeanMapper beanMapper = MapperFactory.customQueryBased();
    SearchService searchService = serviceFactory.searchService(beanMapper);

    String keyIdAsString = metadataKey.getClassName() + "||" + metadataKey.getMethodName();
    // Placeholder keys from failed parses get an any type, as on the input side.
    if (keyIdAsString.contains(exceptionMessage)) {
      return new BaseTypeBuilder(JAVA).anyType().build();
    }

    return this.getMetadata(metadataService, searchService, keyIdAsString, false, soapConnection);
  }
}
