/*
 * Converts an AMF payload shape plus its media types into a Mule MetadataType. JSON media, and
 * Avro shapes when the Mule version is at least 4.8, are rendered to JSON Schema through the
 * config's AMF client and loaded with JsonTypeLoader; everything else falls back to any. A
 * separate Avro path renders the shape as an Avro schema, writes it to a temp file, and loads a
 * DataWeave type that imports that file through the expression language metadata service. The
 * static helpers supply the any fallback and the initialization guard that the resolvers call
 * first.
 */
package org.mule.extension.async.apikit.internal.metadata;

import amf.apicontract.client.platform.AMFConfiguration;
import amf.apicontract.client.platform.AvroConfiguration;
import amf.core.client.platform.model.document.BaseUnit;
import amf.core.client.platform.model.domain.Shape;
import amf.shapes.client.platform.model.document.AvroSchemaDocument;
import amf.shapes.client.platform.model.domain.AnyShape;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.json.api.JsonTypeLoader;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(MetadataFactory.class);
  /**
   * Prefix and extension of the temporary Avro schema file, so a record named Order is written as
   * AvroSchemaOrder.avsc.
   */
  static final String AVRO_SCHEMA_PREFIX = "AvroSchema";
  static final String AVRO_SCHEMA_EXTENSION = ".avsc";
  /**
   * Field read from the rendered Avro schema JSON to obtain the record name.
   */
  static final String AVRO_SCHEMA_TYPE = "name";
  /**
   * Name of the DataWeave type that the generated script declares and that is then loaded.
   */
  static final String MSG_TYPE = "MsgType";

  /**
   * Format handed to the metadata service's type loader for Avro-backed scripts.
   */
  static MetadataFormat AVRO = new MetadataFormat(
                                                  "Avro",
                                                  "avro",
                                                  new String[] {"application/avro"});

  private final MetadataContext metadataContext;
  private final AsyncConfig config;
  private final ExpressionLanguageMetadataService metadataService;

  /**
   * The context must carry a config; the Optional get throws NoSuchElementException otherwise.
   */
  public MetadataFactory(MetadataContext metadataContext) {
    this.metadataContext = metadataContext;
    this.config = (AsyncConfig) metadataContext.getConfig().get();
    this.metadataService = config.getExpressionLanguageMetadataService();
  }

  public MetadataType getMetadataType(Shape shape, List<String> schemaTypes) throws MetadataResolvingException {
    return getMetadataType(metadataContext, shape, schemaTypes);
  }

  private MetadataType getMetadataType(final MetadataContext metadataContext, final Shape shape,
                                       final List<String> schemaTypes)
      throws MetadataResolvingException {

    // Schemas that are not an AnyShape, and payloads without any media type, resolve to any.
    if (!(shape instanceof AnyShape) || schemaTypes.isEmpty()) {
      return getDefaultMetadataType(metadataContext);
    }

    final AnyShape anyShape = (AnyShape) shape;
    try {
      if (schemaTypes.isEmpty()) {
        // If there's no mediaType but there's an Shape, we assume it's JSON
        return getMetadataTypeForJson(anyShape);
      }

      // Only the first media type is considered, so a list starting with application/json followed
      // by application/avro is handled as JSON.
      final String schemaType = schemaTypes.get(0);
      final boolean avroSchema = anyShape.isAvroSchema();

      // On Mule 4.8 or later, Avro shapes take the JSON Schema path whatever the media type; on
      // older runtimes they reach it only when the first media type is JSON.
      if (avroSchema && config.getMuleVersion().atLeast("4.8")) {
        return getMetadataTypeForJson(anyShape);
      }
      if (schemaType.equals("application/json")) {
        return getMetadataTypeForJson(anyShape);
      }
    } catch (IOException e) {
      throw new MetadataResolvingException("Failed to fetch MatadataType", FailureCode.UNKNOWN, e);
    }

    // Any other media type, such as application/xml, yields any.
    return getDefaultMetadataType(metadataContext);
  }

  /**
   * Builds a JSON Schema string from the shape with the AMF element client and loads it; an empty
   * load result becomes any.
   */
  private MetadataType getMetadataTypeForJson(final AnyShape anyShape) throws IOException {
    AMFConfiguration asyncApiAmfConfiguration = config.getAsyncApiAmfConfiguration();
    final String jsonString = asyncApiAmfConfiguration.elementClient().buildJsonSchema(anyShape);
    final TypeLoader typeLoader = new JsonTypeLoader(jsonString);
    return typeLoader.load(null).orElse(getDefaultMetadataType(metadataContext));
  }

  /**
   * Renders the shape wrapped in an Avro schema document as JSON and reads its name field to name
   * both the temp file and the imported type. It then loads MsgType from a generated DataWeave
   * script that imports that file.
   */
  protected MetadataType getMetadataTypeForAvro(Shape shape) throws IOException, MetadataResolvingException {
    BaseUnit document = (BaseUnit) new AvroSchemaDocument().withEncodes(shape);
    String avroString = AvroConfiguration.Avro()
      .baseUnitClient()
      .render(document, "application/json");
    String name = getAvroRecordTypeName(avroString);
    // The file is placed in java.io.tmpdir under a name derived from the record name, so two
    // schemas with the same record name share one path.
    File schemaFile = createSchemaFile(name, AVRO_SCHEMA_PREFIX, AVRO_SCHEMA_EXTENSION);

    try (FileWriter writer = new FileWriter(schemaFile)) {
      writer.write(avroString);
      writer.flush();
      String content = avroDwScript(name, baseFileName(schemaFile.getName()));

      // The type is loaded while the file still exists; the finally block deletes it afterwards
      // whether or not loading succeeded.
      return getMetadataTypeForAvro(content, MSG_TYPE);
    } catch (IOException e) {
      throw new MetadataResolvingException("Failed to fetch MatadataType", FailureCode.UNKNOWN, e);
    } finally {
      schemaFile.delete();
    }
  }

  /**
   * createNewFile leaves an existing file in place, and the writer then overwrites its content.
   */
  private File createSchemaFile(String name, String prefix, String extension) throws IOException {
    File tempDir = new File(System.getProperty("java.io.tmpdir"));
    String schemaFilename = prefix + name + extension;
    File file = new File(tempDir, schemaFilename);
    file.createNewFile();

    return file;
  }

  @NotNull
  protected MetadataType getMetadataTypeForAvro(String dwScript, String typeName) {
    TypeLoader typeLoader = metadataService.createTypeLoader(dwScript, AVRO);
    return typeLoader.load(typeName).get();
  }

  @NotNull
  private static String avroDwScript(String name, String schemaFile) {
    StringBuilder sb = new StringBuilder();
    sb.append("%dw 2.0").append(System.lineSeparator());
    sb.append("import " + name + " from avroschema!" + schemaFile).append(System.lineSeparator());
    sb.append("type " + MSG_TYPE + " = " + name);
    return sb.toString();
  }

  @NotNull
  private static String baseFileName(String schemaFilename) {
    return schemaFilename.substring(0, schemaFilename.lastIndexOf('.'));
  }

  @Nullable
  private String getRecordTypeNameWithDw(String schema, String fieldName) {
    String dwExpr = "%dw 2.0\noutput application/java\n---\npayload." + fieldName;
    BindingContext context = BindingContext.builder()
      .addBinding("payload", new TypedValue<>(schema, DataType.JSON_STRING)).build();
    TypedValue exprValue = config.getExpressionManager().evaluate(dwExpr, context);
    return exprValue.getValue().toString();
  }

  @Nullable
  private String getAvroRecordTypeName(String schema) {
    return getRecordTypeNameWithDw(schema, AVRO_SCHEMA_TYPE);
  }

  /**
   * Shared fallback used whenever no specific type can be derived: an any type from the context's
   * builder.
   */
  public static MetadataType getDefaultMetadataType(MetadataContext metadataContext) {
    return metadataContext.getTypeBuilder().anyType().build();
  }

  static void exitIfNotReady(final AsyncConfig config) throws MetadataResolvingException {
    // Called first by every resolver so nothing reads the API model before the config has finished
    // initializing.
    if (!config.isInitialized().get()) {
      throw new MetadataResolvingException("API is not initialized yet", FailureCode.NONE) ;
    }
  }
}
