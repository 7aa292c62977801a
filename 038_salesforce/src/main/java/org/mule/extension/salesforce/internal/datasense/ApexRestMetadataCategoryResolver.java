/*
 * Builds the DataSense metadata keys and the input and output types for Apex REST resources.
 * getKeys fetches Apex class bodies and parses each one with ApexRestANTLRParser. It then builds a
 * two-level key tree: a class key, with one child for each HTTP-annotated method, whose id joins
 * method name, URL mapping, HTTP annotation, output type and parameters with "^". getInputMetadata
 * and getOutputType join the key's class and method parts with "||", fetch and parse that one
 * class again, and pass the method's parameters or output type to handleParameter. handleParameter
 * sorts each type into SObject, Apex primitive or Apex class, and recurses through
 * handleCustomParameter into class members. Keys for classes that failed to parse carry
 * exceptionMessage in their id and resolve to an any type.
 */
package org.mule.extension.salesforce.internal.datasense;

import static java.lang.String.format;
import static java.util.Collections.emptyList;
import static org.mule.metadata.java.api.JavaTypeLoader.JAVA;
import static org.mule.runtime.api.metadata.MetadataKeyBuilder.newKey;
import static org.mule.runtime.api.metadata.resolving.FailureCode.CONNECTION_FAILURE;
import static org.mule.runtime.api.metadata.resolving.FailureCode.UNKNOWN;

import java.util.ArrayList;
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
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.SearchServiceImpl;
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
import org.slf4j.LoggerFactory;

/**
 * Key and Metadata resolver for Apex Rest Resources in Salesforce
 */
public class ApexRestMetadataCategoryResolver
    implements InputTypeResolver<ApexRestMetadataKey>, TypeKeysResolver, OutputTypeResolver<ApexRestMetadataKey> {

  private static final Logger logger = LoggerFactory.getLogger(ApexRestMetadataCategoryResolver.class);
  /**
   * A class annotation must have this name, compared case-insensitively, for the class to be
   * offered as a REST resource.
   */
  private static final String REST_RESOURCE_ANNOTATION_NAME = "RestResource";
  /**
   * The class annotation's single attribute key must equal this, compared case-insensitively, and
   * its value must be non-empty.
   */
  private static final String URL_MAPPING_REST_RESOURCE_ATTRIBUTE_KEY = "urlMapping";

  /**
   * Goes into the id of every key built for a class that failed to parse, and getInputMetadata and
   * getOutputType look for it with contains. Changing the text keeps the two sides matched, since
   * both read this constant, but keys built earlier with the old text would no longer be detected.
   */
  private static final String exceptionMessage =
      "Exception ocurred when trying to parse the body of apex class";

  /**
   * Supplies a MetadataService for each call, built from the SOAP connection taken out of the
   * metadata context.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext)
      throws MetadataResolvingException, ConnectionException {

    // The connection is taken from the context on every call; no service or parsed class is kept
    // between calls.
    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    SalesforceConfiguration configuration = MetadataUtil.extractApexConfiguration(metadataContext);

    MetadataService metadataService = serviceFactory.metadataService(soapConnection);
    // The search service uses the configuration object from the context directly, while the class
    // names and fetch-all flag below come from the configuration extracted on the line above.
    SearchService searchService =
        new SearchServiceImpl(metadataContext.<SalesforceConfiguration>getConfig().get(), soapConnection);

    Map<String, String> sObjectsMap;
    List<Map<String, Object>> data;
    Set<MetadataKey> keys = new HashSet<>();

    try {
      // The SObject type map is passed to every parser so that it, together with handleParameter
      // later, can tell SObject types apart from other names.
      sObjectsMap = SalesforceUtils.getMapOfSObjectTypes(metadataService);
      // Without Apex parameters in the configuration, this asks for an empty list of class names
      // with fetch-all false.
      data = SalesforceUtils.getApexClassesData(searchService, extractApexClassNames(configuration),
                                                extractFetchAllApexRestMetadata(configuration), soapConnection);

    } catch (com.sforce.ws.ConnectionException e) {
      // Only the Salesforce web-service ConnectionException is mapped here, and it becomes
      // CONNECTION_FAILURE. Other exceptions from these calls pass through unchanged.
      throw new MetadataResolvingException("Unable to build metadata keys! Apex classes retrieval failed!",
                                           CONNECTION_FAILURE, e);
    }

    // No classes returned means an empty key set rather than an error.
    if (data.isEmpty()) {
      return keys;
    }

    for (Map aData : data) {
      // Each record is expected to hold the class source under "Body" and the class name under
      // "Name".
      String classBody = (String) aData.get("Body");
      String className = (String) aData.get("Name");
      // A fresh parser is made for each class, so nothing parsed from one class carries into the
      // next.
      ApexRestANTLRParser parser = new ApexRestANTLRParser(searchService, sObjectsMap, soapConnection);

      try {
        ApexClass apexClass = parser.parse(classBody);

        // Classes that parse but are not valid REST resources add nothing, because getMetaDataKeys
        // returns an empty set for them.
        keys.addAll(getMetaDataKeys(apexClass, className));

      } catch (Exception e) {

        /*
         * A class that cannot be parsed still gets a key, carrying the parse error so it is visible to the user
         */
        String exceptionId = className + "-" + exceptionMessage + ". The exception message is:" + e.getMessage();

        /*
         * Set the name of the displayed part
         */
        MetadataKeyBuilder composedMetaDataKeyBuilder = newKey(exceptionId)
            .withChild(newKey("Method could not be retrieved because exception ocurred when trying to parse the body of apex class. The exception message is:"
                + e.getMessage()))
            .withDisplayName(exceptionId);

        // The key id looks like "Foo-Exception ocurred when trying to parse the body of apex
        // class. The exception message is:bad token" for class Foo failing with "bad token". Its
        // one child repeats the message, and the whole id also serves as the display name, so one
        // bad class does not stop keys for the others.
        keys.add(composedMetaDataKeyBuilder.build());
        logger.error("Exception ocurred when trying to parse the body of apex class:" + className, e);
      }
    }

    return keys;
  }

  /**
   * Returns either nothing or exactly one class key. A valid class with no annotated methods still
   * gets a key with no children, and its display name is set only when at least one method
   * qualifies.
   */
  private Set<MetadataKey> getMetaDataKeys(ApexClass apexClass, String className) {

    Set<MetadataKey> keys = new HashSet<>();
    /*
     * Verify if Apex is a valid Rest Resource class
     */
    if (isApexAValidRestResource(apexClass)) {
      /*
       * Using Composed Key Generator for Key Class Name
       */
      MetadataKeyBuilder composedMetaDataKeyBuilder = newKey(className).withPartName("className");
      /*
       * Normal Keys generator code
       */
      for (ApexMethod method : apexClass.getMethods()) {

        /*
         * Only methods carrying an HttpMethod annotation are exposed
         */
        if (isApexClassMethodAnnotated(method)) {
          StringBuilder idBuilder = new StringBuilder();
          /*
           * group together method name and HttpMethod annotation (HttpPut, HttpGet, etc)
           */
          idBuilder.append(method.getName());
          idBuilder.append("^");

          /*
           * group together url mapping from APEX class RestResource
           */
          StringBuilder resourceUrl = new StringBuilder(apexClass.getClassAnnotation().getAttributeValue());

          // clear first " character
          resourceUrl.deleteCharAt(0);

          // clear last " character
          resourceUrl.deleteCharAt(resourceUrl.length() - 1);

          idBuilder.append(resourceUrl.toString());
          idBuilder.append("^");

          Annotation httpMethodAnnotation = method.getHttpMethodAnnotation();

          // isApexClassMethodAnnotated has already required a non-null annotation with a non-empty
          // qualified name, so the qualified name is what gets appended here.
          idBuilder.append(httpMethodAnnotation == null ? "" : httpMethodAnnotation.getQualifiedName());
          idBuilder.append("^");

          /*
           * group together output type
           */
          idBuilder.append(method.getOutput().getType());
          // The output part is whatever text the output Type object produces when appended.
          idBuilder.append("^");

          /*
           * group together Method Input Parameters
           */
          String inputTypes = method.getInputParameters().toString();

          // The list's text form is bracketed for standard lists, and the substring drops the
          // brackets. An empty list gives "[]", so nothing is appended after the last "^". The
          // finished id is then XML-escaped before it becomes the child key's id.
          if (inputTypes.length() > 1) {
            idBuilder.append(inputTypes.substring(1, inputTypes.length() - 1));
          }

          /*
           * Escape XML special characters
           */
          String id = StringEscapeUtils.escapeXml(idBuilder.toString());

          /*
           * Set the name of the displayed part
           */
          String secondLevelLabel = method.getName();

          /*
           * 'withChild' adds the method key under the class key
           */
          composedMetaDataKeyBuilder
              .withChild(newKey(id).withPartName("methodName").withDisplayName(secondLevelLabel))
              /*
               * Set the name of the displayed part
               */
              .withDisplayName(className);
        }
      }

      // The composed key is added even when no method qualified, so every valid REST resource
      // class appears in the key tree.
      keys.add(composedMetaDataKeyBuilder.build());
    }
    return keys;
  }

  /**
   * No Apex parameters in the configuration means the fetch-all flag is false.
   */
  private boolean extractFetchAllApexRestMetadata(SalesforceConfiguration configuration) {
    if (configuration.getApexParameters() != null) {
      return configuration.getApexParameters().isFetchAllApexRestMetadata();
    }
    return false;
  }

  /**
   * No Apex parameters in the configuration means no class names are requested, given as an
   * immutable empty list.
   */
  private List<String> extractApexClassNames(SalesforceConfiguration configuration) {
    if (configuration.getApexParameters() != null) {
      return configuration.getApexParameters().getApexClassNames();
    }
    return emptyList();
  }

  /**
   * A method counts only when it has an HTTP method annotation whose qualified name is non-null
   * and non-empty. Methods without one are left out of the key tree.
   */
  protected boolean isApexClassMethodAnnotated(ApexMethod method) {
    Annotation httpMethodAnnotation = method.getHttpMethodAnnotation();

    return httpMethodAnnotation != null && !StringUtils.isEmpty(httpMethodAnnotation.getQualifiedName());
  }


  /**
   * A class counts only when it has a class annotation named RestResource, with attribute key
   * urlMapping and a non-empty value. Both names are compared case-insensitively, and only the
   * single attribute key and value pair on the annotation is checked.
   */
  protected boolean isApexAValidRestResource(ApexClass apexClass) {
    Annotation classAnnotation = apexClass.getClassAnnotation();

    if (classAnnotation == null) {
      return false;
    }
    String annotationName = classAnnotation.getQualifiedName();
    String urlMappingKey = classAnnotation.getAttributeKey();
    String urlMappingValue = classAnnotation.getAttributeValue();

    return StringUtils.equalsIgnoreCase(REST_RESOURCE_ANNOTATION_NAME, annotationName) &&
        StringUtils.equalsIgnoreCase(URL_MAPPING_REST_RESOURCE_ATTRIBUTE_KEY, urlMappingKey) &&
        StringUtils.isNotEmpty(urlMappingValue);
  }

  @Override
  public String getResolverName() {
    // The resolver is identified by its fully qualified class name.
    return ApexRestMetadataCategoryResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, ApexRestMetadataKey metadataKey)
      throws MetadataResolvingException, ConnectionException {
    logger.debug("Fetching input metadata for apex metadata key: {}", metadataKey);
    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);

    MetadataService metadataService = serviceFactory.metadataService(soapConnection);
    SearchService searchService =
        new SearchServiceImpl(metadataContext.<SalesforceConfiguration>getConfig().get(), soapConnection);

    // Gives "ClassName||methodKeyId", where the method part is the "^"-joined id built in
    // getMetaDataKeys. getMetadata splits on the literal "||" to recover the class name.
    String keyIdAsString = metadataKey.getClassName() + "||" + metadataKey.getMethodName();

    // Keys built from a parse failure contain exceptionMessage, so they skip fetching and return
    // an any type.
    if (keyIdAsString.contains(exceptionMessage)) {
      return new BaseTypeBuilder(JAVA).anyType().build();
    }

    return getMetadata(metadataService, searchService, keyIdAsString, true, soapConnection);
  }

  private MetadataType getMetadata(MetadataService metadataService, SearchService searchService, String key,
                                   boolean inputMetadata, SOAPConnection connection)
      throws MetadataResolvingException {
    // Fetching metadata for fresh, themself's class data
    String[] metKey = key.split("\\|\\|");
    String className = metKey[0];
    String methodId = metKey[1];
    String[] methodIdParts = methodId.split("\\^");
    String methodName = methodIdParts[0];

    List<String> classNameAsList = new ArrayList<>();
    classNameAsList.add(className);

    Map<String, String> sObjectsMap;
    List<Map<String, Object>> data;

    try {
      sObjectsMap = SalesforceUtils.getMapOfSObjectTypes(metadataService);
      // Only the named class is requested, with fetch-all false, and only the first returned
      // record is used.
      data = SalesforceUtils.getApexClassesData(searchService, classNameAsList, false, connection);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new MetadataResolvingException("During Datasense, class " + className + " could not be retrieved from Salesforce!",
                                           CONNECTION_FAILURE, e);
    }

    if (!data.isEmpty()) {

      Map aData = (Map) data.get(0);
      String classBody = (String) aData.get("Body");

      ApexRestANTLRParser parser = new ApexRestANTLRParser(searchService, sObjectsMap, connection);
      ApexClass apexClass;
      try {
        // Only the web-service ConnectionException is caught around parse and turned into
        // CONNECTION_FAILURE.
        apexClass = parser.parse(classBody);
      } catch (com.sforce.ws.ConnectionException e) {
        throw new MetadataResolvingException("During Datasense, class " + className + " could not be retrieved from Salesforce!",
                                             CONNECTION_FAILURE, e);
      }
      // The parser's class map is read after parse has run. It is passed down so that
      // handleCustomParameter can find classes by name.
      Map<String, ApexClass> apexClasses = parser.getApexClassesMapNeeded();
      return getMethodMetadata(metadataService, apexClass, methodName, inputMetadata, apexClasses);

    } else {
      // An empty result for the named class is reported as UNKNOWN rather than as a connection
      // failure.
      throw new MetadataResolvingException("During Datasense, class " + className + " could not be retrieved from Salesforce!",
                                           UNKNOWN);
    }
  }

  /**
   * Builds an object type whose id is the method name and adds fields for each method with that
   * name. If no method matches, the result is an empty object type. For input, URL wildcard
   * parameters come first as a "URLParameters" object of string fields, followed by one field for
   * each declared parameter. For output, there is a single field named methodName + "Output". A
   * null type is returned when there are no wildcards and no inputs, or when the output is void.
   */
  public MetadataType getMethodMetadata(MetadataService metadataService, final ApexClass apexClass, final String methodName,
                                        boolean inputMetadata, Map<String, ApexClass> apexClasses)
      throws MetadataResolvingException {
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JAVA);
    ObjectTypeBuilder dynamicObject = typeBuilder.objectType().id(methodName);
    Map<String, String> sObjectsMap;
    try {
      // The SObject map is fetched again here because this public method can be called without
      // one.
      sObjectsMap = SalesforceUtils.getMapOfSObjectTypes(metadataService);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new MetadataResolvingException(format("Metadata resolution for method: %s from class: %s failed!", methodName,
                                                  apexClass.getName()),
                                           CONNECTION_FAILURE);

    }
    for (ApexMethod method : apexClass.getMethods()) {
      if (methodName.equals(method.getName())) {
        if (inputMetadata) {

          List<Parameter> inputTypes = method.getInputParameters();

          List<String> wildCardParameters = apexClass.getUrlWildCardParameters();

          // Wildcards are checked first, so a method with no parameters but URL wildcards still
          // gets an object type holding only URLParameters.
          if (!wildCardParameters.isEmpty()) {
            ObjectTypeBuilder dynamicInnerObject = dynamicObject.addField()
                .key("URLParameters").label("URLParameters")
                .value().objectType().id("URLParameters");

            for (String parameterLabel : wildCardParameters) {
              dynamicInnerObject.addField().key(parameterLabel).label(parameterLabel).value().stringType().id(parameterLabel);
            }
          } else if (inputTypes.isEmpty()) {
            // This return and the one for void output end the loop at once, so further methods
            // with the same name are not examined.
            return buildNullMetadataType();
          }

          if (!inputTypes.isEmpty()) {
            dynamicObject = handleMethodInputParameters(metadataService, inputTypes, dynamicObject, sObjectsMap, apexClasses,
                                                        apexClass.getName());
          }
        } else {

          Type type = method.getOutput().getType();
          // Only the exact name "void" is treated as no output; for example, output type Account
          // on method getAcc yields the field "getAccOutput".
          if (!"void".equals(type.getName())) {
            dynamicObject =
                handleParameter(metadataService, methodName + "Output", type, dynamicObject, sObjectsMap, false, apexClasses,
                                apexClass.getName());
          } else {
            return buildNullMetadataType();
          }
        }
      }
    }
    return dynamicObject.build();
  }

  private MetadataType buildNullMetadataType() {
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JAVA);
    return typeBuilder.nullType().build();
  }

  /**
   * Adds one field named name to result and returns result itself, never a new builder. The
   * generic type name is looked up first in the SObject map, then in
   * SalesforceUtils.apexPrimitives, and anything else is treated as an Apex class. In all three
   * branches a list becomes an array of "record" objects, and a map becomes an array of records,
   * each with a string "key" and an object "value".
   */
  private ObjectTypeBuilder handleParameter(MetadataService metadataService, final String name, Type type,
                                            final ObjectTypeBuilder result, final Map<String, String> sObjectsMap,
                                            boolean inputMetadata, Map<String, ApexClass> apexClasses, String currentClassName)
      throws MetadataResolvingException {
    String typeToCheck;
    try {
      typeToCheck = type.getGenericType();
    } catch (SalesforceException e) {
      throw new MetadataResolvingException("Unable to resolve type", UNKNOWN, e);
    }

    // Object
    if (sObjectsMap.containsKey(typeToCheck)) {
      // For SObjects, this inner object is the builder that SObjectMetadataAgregator fills with
      // the SObject's fields; which builder it is depends on the list, map or single shape.
      ObjectTypeBuilder dynamicInnerObject;
      if (type.isList()) {
        BaseTypeBuilder listGenericType = new BaseTypeBuilder(JAVA);
        dynamicInnerObject = listGenericType.arrayType().of().objectType().id("record");
        result.addField().key(name).value(listGenericType);
      } else if (type.isMap()) {
        BaseTypeBuilder javaBuilder = new BaseTypeBuilder(JAVA);
        ArrayTypeBuilder records = javaBuilder.arrayType().id(name).label(name);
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
      // The input or output enricher factory is chosen by the inputMetadata flag.
      // getMethodMetadata passes false for output, and handleMethodInputParameters passes true.
      if (inputMetadata) {
        InputMetadataEnricherFactoryCreator inputMetadataEnricherFactoryCreator =
            new InputMetadataEnricherFactoryCreator(metadataService);
        currentMetadataEnricherFactory = inputMetadataEnricherFactoryCreator
            .createMetadataEnricherFactory(currentDynamicObjectBuilderManager, typeToCheck, 0);
      } else {
        OutputMetadataEnricherFactoryCreator outputMetadataEnricherFactoryCreator =
            new OutputMetadataEnricherFactoryCreator(metadataService);
        currentMetadataEnricherFactory = outputMetadataEnricherFactoryCreator
            .createMetadataEnricherFactory(currentDynamicObjectBuilderManager, typeToCheck, 0);
      }
      SObjectMetadataAgregator sObjectMetadataAgregator =
          new SObjectMetadataAgregator(currentMetadataEnricherFactory, typeToCheck, currentDynamicObjectBuilderManager,
                                       metadataService);

      // The catches go from specific to general. Three request and data errors map to UNKNOWN,
      // send and session errors map to CONNECTION_FAILURE, and anything else maps to UNKNOWN with
      // a message naming the field.
      try {
        sObjectMetadataAgregator.computeMetadata();
      } catch (InvalidSObjectException | InvalidRequestDataException | UnableToRetrieveResponseException e) {
        throw new MetadataResolvingException(e.getMessage(), UNKNOWN, e);
      } catch (UnableToSendRequestException | InvalidSessionException e) {
        throw new MetadataResolvingException(e.getMessage(), CONNECTION_FAILURE, e);
      } catch (Exception e) {
        throw new MetadataResolvingException("Unable to resolve metadata for: " + name, UNKNOWN, e);
      }


      // Primitive
    } else if (SalesforceUtils.apexPrimitives.containsKey(typeToCheck)) {
      // A list of primitives becomes an array of "record" objects with no fields, and a map's
      // value is an empty object, so the primitive type itself appears only in the single-value
      // case.
      if (type.isList()) {
        BaseTypeBuilder listGenericType = new BaseTypeBuilder(JAVA);
        listGenericType.arrayType().of().objectType().id("record");
        result.addField().key(name).value(listGenericType);
      } else if (type.isMap()) {
        BaseTypeBuilder javaBuilder = new BaseTypeBuilder(JAVA);
        ArrayTypeBuilder records = javaBuilder.arrayType().id(name).label(name);
        result.addField().key(name).value(records);
        ObjectTypeBuilder record = records.of().objectType().id("record");
        record.addField().key("key").value().stringType().id("key");
        record.addField().key("value").value().objectType().id("value");
      } else {
        handlePrimitiveType(name, result, typeToCheck);
      }

      // Class
    } else {
      // For Apex classes, the members are added to the array's record object, to the map's "value"
      // object, or to a single object whose id and label are the type name rather than the field
      // name.
      if (type.isList()) {
        BaseTypeBuilder listGenericType = new BaseTypeBuilder(JAVA);
        ObjectTypeBuilder dynamicInnerObject = listGenericType.arrayType().of().objectType().id("record");
        result.addField().key(name).value(listGenericType);
        handleCustomParameter(metadataService, name, typeToCheck, dynamicInnerObject, sObjectsMap, inputMetadata, apexClasses,
                              currentClassName);
      } else if (type.isMap()) {
        BaseTypeBuilder javaBuilder = new BaseTypeBuilder(JAVA);
        ArrayTypeBuilder records = javaBuilder.arrayType().id(name).label(name);
        result.addField().key(name).value(records);
        ObjectTypeBuilder record = records.of().objectType().id("record");
        record.addField().key("key").value().stringType().id("key");
        ObjectTypeBuilder dynamicInnerObject = record.addField().key("value").value().objectType().id("value");
        handleCustomParameter(metadataService, name, typeToCheck, dynamicInnerObject, sObjectsMap, inputMetadata, apexClasses,
                              currentClassName);

      } else {
        ObjectTypeBuilder dynamicInnerObject = result.addField().key(name).value().objectType().id(typeToCheck).label(typeToCheck);
        handleCustomParameter(metadataService, name, typeToCheck, dynamicInnerObject, sObjectsMap, inputMetadata, apexClasses,
                              currentClassName);
      }
    }
    return result;
  }

  /**
   * Matches names case-insensitively. Double, Integer, Decimal and Long all map to number, Id maps
   * to string, and Object maps to any type. The id of the new field's type is the field name.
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
   * Finds the class for a possibly dotted type name and adds one field for each of its members
   * directly to result, recursing through handleParameter. For "Outer.Inner", "Outer" is looked up
   * in apexClasses and then "Inner" among its inner classes.
   */
  private ObjectTypeBuilder handleCustomParameter(MetadataService metadataService, final String name, String typeToCheck,
                                                  final ObjectTypeBuilder result, final Map<String, String> sObjectsMap,
                                                  boolean inputMetadata, Map<String, ApexClass> apexClasses,
                                                  String currentClassName)
      throws MetadataResolvingException {
    String[] innerType = typeToCheck.split("\\.");
    ApexClass primaryClass = apexClasses.get(innerType[0]);
    ApexClass customClass = primaryClass;
    // If the first segment is not a known class, it is searched for among the inner classes of
    // currentClassName. Only that first segment is matched, and with no break, the last matching
    // inner class wins.
    if (primaryClass == null) {
      for (ApexClass innerApexClass : apexClasses.get(currentClassName).getInnerClasses()) {
        if (innerType[0].equals(innerApexClass.getName())) {
          customClass = innerApexClass;
        }
      }
    } else {
      // When a segment is not found, customClass stays at the previous level and the search moves
      // on to the next segment.
      for (int i = 1; i < innerType.length; i++) {
        for (ApexClass innerClass : customClass.getInnerClasses()) {
          if (innerClass.getName().equals(innerType[i])) {
            customClass = innerClass;
            break;
          }
        }
      }
    }
    // customClass stays null only when neither lookup found a class, and then no member fields are
    // added.
    if (customClass != null) {
      for (Parameter member : customClass.getMembers()) {
        // currentClassName is passed unchanged, so nested lookups always fall back to the inner
        // classes of the class the method belongs to.
        handleParameter(metadataService, member.getParameterName(), member.getType(), result, sObjectsMap, inputMetadata,
                        apexClasses, currentClassName);
      }
    }
    return result;
  }

  private ObjectTypeBuilder handleMethodInputParameters(MetadataService metadataService, List<Parameter> inputTypes,
                                                        ObjectTypeBuilder dynamicObject, Map<String, String> sObjectsMap,
                                                        Map<String, ApexClass> apexClasses, String currentClassName)
      throws MetadataResolvingException {

    // handleParameter returns the builder it was given, so every parameter becomes a field on the
    // same dynamicObject. An empty list returns it unchanged.
    ObjectTypeBuilder resultedDynamicObject = dynamicObject;

    for (Parameter parameter : inputTypes) {

      String name = parameter.getParameterName();
      Type type = parameter.getType();
      resultedDynamicObject =
          handleParameter(metadataService, name, type, dynamicObject, sObjectsMap, true, apexClasses, currentClassName);
    }

    return resultedDynamicObject;
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, ApexRestMetadataKey metadataKey)
      throws MetadataResolvingException, ConnectionException {
    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);

    MetadataService metadataService = serviceFactory.metadataService(soapConnection);
    // The steps match getInputMetadata except that getMetadata is asked for output, so the
    // method's return type is resolved instead of its parameters.
    SearchService searchService =
        new SearchServiceImpl(metadataContext.<SalesforceConfiguration>getConfig().get(), soapConnection);

    String keyIdAsString = metadataKey.getClassName() + "||" + metadataKey.getMethodName();

    // As for input, keys built from a parse failure yield an any type without contacting
    // Salesforce.
    if (keyIdAsString.contains(exceptionMessage)) {
      return new BaseTypeBuilder(JAVA).anyType().build();
    }

    return getMetadata(metadataService, searchService, keyIdAsString, false, soapConnection);
  }

  @Override
  public String getCategoryName() {
    // This fixed category name ties this resolver's keys and types together as one metadata
    // category.
    return "ApexRestMetadataCategory";
  }

}
