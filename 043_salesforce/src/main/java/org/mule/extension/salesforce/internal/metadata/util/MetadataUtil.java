/*
 * Builds Mule metadata types for sObjects and loads fixed types from bundled JSON schemas. For an
 * sObject, the public build methods take the connection from the metadata context and create an
 * object builder identified by the metadata key. They then pick an input or output enricher
 * factory creator and pass everything to SObjectMetadataAgregator, which fills the builder.
 * Failures are turned into MetadataResolvingException with connection-failure or unknown codes. A
 * schema file is read from the context class loader as UTF-8 text and parsed by JsonTypeLoader. A
 * missing file, a read error or an empty load each raises a MetadataResolvingException.
 */
package org.mule.extension.salesforce.internal.metadata.util;

import static java.lang.String.format;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.error.exception.service.InvalidSessionException;
import org.mule.extension.salesforce.internal.error.exception.service.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.metadata.util.enricher.InputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.metadata.util.enricher.MetadataEnricher;
import org.mule.extension.salesforce.internal.metadata.util.enricher.MetadataEnricherFactory;
import org.mule.extension.salesforce.internal.metadata.util.enricher.MetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.metadata.util.enricher.OutputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.metadata.util.enricher.PojoMetadataEnricher;
import org.mule.extension.salesforce.internal.metadata.util.enricher.StringMetadataEnricher;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.metadata.json.api.JsonTypeLoader;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.core.api.util.IOUtils;

/**
 * Utility methods to build the input and output metadata of sObjects and to load types from JSON schemas.
 */

public class MetadataUtil {

  private MetadataUtil() {}


  public static ForceWSCConnection extractConnection(MetadataContext metadataContext)
      throws ConnectionException, MetadataResolvingException {

    Optional<ForceWSCConnection> optionalConnection = metadataContext.getConnection();
    // An absent connection raises a MetadataResolvingException with code UNKNOWN, so callers get
    // either a connection or an exception, never an empty value.
    return optionalConnection.orElseThrow(() -> new MetadataResolvingException("No connection available.", FailureCode.UNKNOWN));
  }

  public static SalesforceConfiguration extractApexConfiguration(MetadataContext metadataContext)
      throws MetadataResolvingException {

    Optional<SalesforceConfiguration> optionalConfiguration = metadataContext.getConfig();
    // An absent configuration is handled the same way as an absent connection in
    // extractConnection.
    return optionalConfiguration
        .orElseThrow(() -> new MetadataResolvingException("No configuration available.", FailureCode.UNKNOWN));
  }

  public static MetadataType buildInputMetadataForSObject(MetadataContext metadataContext, String metadataKey)
      throws ConnectionException, MetadataResolvingException {
    // Input and output metadata differ only in the enricher factory creator that getMetadataType
    // picks from this flag.
    return getMetadataType(true, metadataContext, metadataKey);
  }



  public static MetadataType buildOutputMetadataForSObject(MetadataContext metadataContext, String metadataKey)
      throws ConnectionException, MetadataResolvingException {
    return getMetadataType(false, metadataContext, metadataKey);
  }

  private static MetadataType getMetadataType(boolean isInputMetadata, MetadataContext metadataContext, String metadataKey)
      throws ConnectionException, MetadataResolvingException {
    ForceWSCConnection salesforceConnection = extractConnection(metadataContext);

    MetadataService metadataService = salesforceConnection.getMetadataService();

    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    // The root object type takes the metadata key as its id. For example, key Account gives an
    // object type with id Account.
    DynamicObjectBuilderManager currentDynamicObjectBuilderManager = new DynamicObjectBuilderManager(typeBuilder.objectType()
        .id(metadataKey));

    MetadataEnricherFactoryCreator metadataEnricherFactoryCreator =
        isInputMetadata ? new InputMetadataEnricherFactoryCreator() : new OutputMetadataEnricherFactoryCreator();
    // The factory is bound to the same builder manager, so the enrichers it produces write into
    // the object that computeMetadata builds.
    MetadataEnricherFactory currentMetadataEnricherFactory =
        metadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, metadataKey, 0);

    return computeMetadata(metadataService, currentMetadataEnricherFactory, metadataKey, currentDynamicObjectBuilderManager);
  }


  public static MetadataType computeMetadata(MetadataService metadataService,
                                             MetadataEnricherFactory metadataEnricherFactory, String metadataKey,
                                             DynamicObjectBuilderManager dynamicObjectBuilderManager)
      throws MetadataResolvingException {
    SObjectMetadataAgregator sObjectMetadataAgregator =
        new SObjectMetadataAgregator(metadataEnricherFactory, metadataKey, dynamicObjectBuilderManager, metadataService);

    // Send and session failures map to CONNECTION_FAILURE and keep the service message. Any other
    // exception maps to UNKNOWN with a message naming the key. Both keep the original exception as
    // the cause.
    try {
      sObjectMetadataAgregator.computeMetadata();
    } catch (UnableToSendRequestException | InvalidSessionException e) {
      throw new MetadataResolvingException(e.getMessage(), FailureCode.CONNECTION_FAILURE, e);
    } catch (Exception e) {
      throw new MetadataResolvingException("Unable to resolve metadata for: " + metadataKey, FailureCode.UNKNOWN, e);
    }
    // The type is built only after the aggregator returns without an exception; a failure leaves
    // through the exceptions above.
    return dynamicObjectBuilderManager.getMetadata();
  }


  public static MetadataEnricher base64Enrich(String sObjectType, DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                              DescribeSObjectResult.Field field) {
    MetadataEnricher metadataEnricher;
    // Only the Body field of the Attachment type is described as a POJO, that is an any type.
    // Every other field passed here, or any field when the sObject type is null, gets a string.
    // The field and its name must not be null.
    if (sObjectType != null && sObjectType.equals("Attachment") && field.getName().equals("Body")) {
      metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
    } else {
      metadataEnricher = new StringMetadataEnricher(field, dynamicObjectBuilderManager);
    }
    return metadataEnricher;
  }

  /**
   * Load the Type from a Json Schema.
   *
   * @param jsonSchemaFileName json schema file name.
   * @return Load Type.
   */
  public static MetadataType getTypeFromJsonSchema(String jsonSchemaFileName) throws MetadataResolvingException {
    String schemaContent = getSchemaContentString(jsonSchemaFileName);
    // load(null) passes no type identifier. An empty Optional means the schema produced no type
    // and is reported below with the file name.
    Optional<MetadataType> metadataFromSchema = new JsonTypeLoader(schemaContent).load(null);

    return metadataFromSchema.orElseThrow(() -> new MetadataResolvingException(format("Could not load type from json schema: %s.",
                                                                                      jsonSchemaFileName),
                                                                                FailureCode.UNKNOWN));
  }

  private static String getSchemaContentString(String schemaName) throws MetadataResolvingException {
    // Try-with-resources closes the stream once it has been read, including when reading throws.
    try (InputStream is = getSchemaContentStream(schemaName)) {
      return IOUtils.toString(is, StandardCharsets.UTF_8);
    } catch (IOException e) {
      // The IOException is not attached as the cause, so only this fixed message reaches the
      // caller.
      throw new MetadataResolvingException("Unable to convert schema content stream to string.", FailureCode.UNKNOWN);
    }
  }

  /**
   * Returns a {@link InputStream} with the contents of the given file name.
   *
   * @param schemaName name of the schema file on the resources.
   * @return {@link InputStream} with the contents of the given file.
   */
  private static InputStream getSchemaContentStream(String schemaName) throws MetadataResolvingException {
    // The name is looked up through the current thread's context class loader, so it must be a
    // resource path such as metadata/invokeApexSoapMethodHeaders.json with no leading slash.
    InputStream schema = Thread.currentThread().getContextClassLoader().getResourceAsStream(schemaName);
    // getResourceAsStream returns null for a missing resource. That case is turned into an
    // exception here, so callers never receive null.
    if (schema == null) {
      throw new MetadataResolvingException(format("Can't load schema [%s]. It was not found in the resources.", schemaName),
                                           FailureCode.UNKNOWN);
    }
    return schema;
  }

}
