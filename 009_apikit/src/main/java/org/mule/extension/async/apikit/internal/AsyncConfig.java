/*
 * Configuration that turns an AsyncAPI definition into the state shared by the publish operation
 * and the listener source. initialise must run first. It takes a CPU-intensive scheduler and
 * parses and transforms the definition with AMF. It then creates the callback, channel and schema
 * registries, maps each configured server key to a protocol handler, builds the bindings handler
 * and raises the initialized flag. start registers channel patterns from that state, stop does
 * nothing, and dispose shuts down the scheduler and disposes every source handler the protocol
 * handlers hold.
 */
package org.mule.extension.async.apikit.internal;

import amf.apicontract.client.platform.AMFBaseUnitClient;
import amf.apicontract.client.platform.AMFConfiguration;
import amf.apicontract.client.platform.APIConfiguration;
import amf.apicontract.client.platform.model.domain.api.AsyncApi;
import amf.core.client.common.transform.PipelineId;
import amf.core.client.platform.AMFParseResult;
import amf.core.client.platform.AMFResult;
import amf.core.client.platform.execution.ExecutionEnvironment;
import amf.core.client.platform.model.document.BaseUnit;
import amf.core.client.platform.model.document.Document;
import amf.core.client.platform.resource.ResourceLoader;
import amf.core.internal.remote.Spec;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.mule.extension.async.apikit.internal.execution.ChannelBasedRegistry;
import org.mule.extension.async.apikit.internal.execution.SourceCallbackRegistry;
import org.mule.extension.async.apikit.internal.operations.PublishOperation;
import org.mule.extension.async.apikit.internal.parser.APISyncResourceLoader;
import org.mule.extension.async.apikit.internal.parser.ApiResource;
import org.mule.extension.async.apikit.internal.parser.EventedZipFileDependencyFetcher;
import org.mule.extension.async.apikit.internal.parser.EventedZipFileResourceLoader;
import org.mule.extension.async.apikit.internal.protocols.ProtocolHandler;
import org.mule.extension.async.apikit.internal.protocols.ProtocolHandlerFactory;
import org.mule.extension.async.apikit.internal.protocols.amq.AnypointMQConfig;
import org.mule.extension.async.apikit.internal.protocols.bindings.BindingsHandler;
import org.mule.extension.async.apikit.internal.protocols.kafka.KafkaConfig;
import org.mule.extension.async.apikit.internal.protocols.salesforcepubsub.SalesforcePubSubConfig;
import org.mule.extension.async.apikit.internal.protocols.solace.SolaceConfig;
import org.mule.extension.async.apikit.internal.sources.AsyncMessageListenerSource;
import org.mule.extension.async.apikit.internal.validation.SchemaRegistry;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Path;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.client.source.SourceHandler;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactConstants;
import org.mule.sdk.api.annotation.param.RuntimeVersion;
import org.mulesoft.apb.client.platform.APBClient;
import org.mulesoft.apb.client.platform.APBClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds PublishOperation and AsyncMessageListenerSource to this configuration type, so they run
 * against an instance of it.
 */
@Operations(PublishOperation.class)
@Sources(AsyncMessageListenerSource.class)
public class AsyncConfig implements Lifecycle {

  private static final Logger logger = LoggerFactory.getLogger(AsyncConfig.class);

  /**
   * Read once in initialise. parseApi treats a value starting with resource:: as an API resource,
   * one ending in .zip as an archive on the class loader, and anything else as a spec location for
   * AMF.
   */
  @Parameter
  @Summary("API definition")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Path
  private String apiDefinition;

  @Parameter
  @Summary("Disable payload content validation")
  @Optional(defaultValue = "false")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private boolean disableContentValidation;

  @Parameter
  @Optional
  @NullSafe
  @Summary("List of Kafka configurations")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private List<KafkaConfig> kafkaConfigs;

  @Parameter
  @Optional
  @NullSafe
  @Summary("List of AMQ configurations")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private List<AnypointMQConfig> anypointMQConfigs;

  @Parameter
  @Optional
  @NullSafe
  @Summary("List of Solace configurations")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private List<SolaceConfig> solaceConfigs;

  @Parameter
  @Optional
  @NullSafe
  @Summary("List of SalesforcePubSub configurations")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private List<SalesforcePubSubConfig> salesforcePubSubConfigs;

  @Inject
  private ExtensionsClient extensionsClient;

  @Inject
  private SchedulerService schedulerService;

  @Inject
  ExpressionManager expressionManager;

  @Inject
  ExpressionLanguageMetadataService expressionLanguageMetadataService;

  @RuntimeVersion
  private MuleVersion muleVersion;

  private Scheduler scheduler;
  private AsyncApi api;
  private SourceCallbackRegistry sourceCallbackRegistry;
  /**
   * Kept after parsing so that later AMF work through getAsyncApiAmfConfiguration uses the same
   * spec, resource loader and execution environment as the parse.
   */
  private AMFConfiguration asyncApiAmfConfiguration;
  private ChannelBasedRegistry channelBasedRegistry;

  private SchemaRegistry schemaRegistry;

  private Map<String, ProtocolHandler<?, ?>> protocolHandlers;

  private BindingsHandler bindingsHandler;

  /**
   * Set to true only as the last step of initialise, so it stays false if any earlier step throws.
   */
  private AtomicBoolean initialized = new AtomicBoolean(false);

  @Override
  public void initialise() throws InitialisationException {
    // Added here and removed again in dispose, so the classifier is present only between those two
    // lifecycle calls.
    ArtifactConstants.getApiClassifiers().add("evented-api");
    // The scheduler is taken first, because parseApi hands it to AMF's execution environment.
    this.scheduler = getScheduler();
    // An unreadable or nonconforming definition throws InitialisationException here, and then the
    // registries and handlers below are never created.
    this.api = parseApi(apiDefinition);
    this.sourceCallbackRegistry = new SourceCallbackRegistry();
    this.channelBasedRegistry = new ChannelBasedRegistry();
    this.schemaRegistry = new SchemaRegistry(this);
    buildProtocolHandlers();
    bindingsHandler = new BindingsHandler(api);
    initialized.set(true);
  }

  @Override
  public void dispose() {
    // shutdownNow does not wait for queued tasks, so any AMF work still pending on this scheduler
    // is dropped.
    this.scheduler.shutdownNow();
    // protocolHandlers is still null when initialise threw before buildProtocolHandlers, for
    // example on a definition that failed to parse.
    if (this.protocolHandlers != null) {
      for (ProtocolHandler<?, ?> protocolHandler : this.protocolHandlers.values()) {
        Map<Pair<String, String>, SourceHandler> sourceHandlers = protocolHandler.getSourceHandlers();
        sourceHandlers.values().forEach(SourceHandler::dispose);
      }
    }
    ArtifactConstants.getApiClassifiers().remove("evented-api");
  }

  @Override
  public void start() throws MuleException {
    // Runs at start rather than in initialise, when every field set in initialise is already in
    // place; the whole config is passed in.
    channelBasedRegistry.registerChannelPatterns(this);
  }

  @Override
  public void stop() throws MuleException {}

  private Scheduler getScheduler() {
    return this.schedulerService.cpuIntensiveScheduler();
  }

  public String getApiDefinition() {
    return apiDefinition;
  }

  public ExtensionsClient getExtensionsClient() {
    return extensionsClient;
  }

  public ExpressionManager getExpressionManager() {
    return expressionManager;
  }

  public ExpressionLanguageMetadataService getExpressionLanguageMetadataService() {
    return expressionLanguageMetadataService;
  }

  public MuleVersion getMuleVersion() {
    return muleVersion;
  }

  public List<KafkaConfig> getKafkaConfigs() {
    return kafkaConfigs;
  }

  public List<AnypointMQConfig> getAnyPointMQConfigs() {
    return anypointMQConfigs;
  }

  public List<SolaceConfig> getSolaceConfigs() {
    return solaceConfigs;
  }

  public List<SalesforcePubSubConfig> getSalesforcePubSubConfigs() {
    return salesforcePubSubConfigs;
  }

  public SourceCallbackRegistry getSourceCallbackRegistry() {
    return sourceCallbackRegistry;
  }

  public BindingsHandler getBindingsHandler() {
    return bindingsHandler;
  }

  public AsyncApi getApi() {
    return api;
  }

  public ChannelBasedRegistry getChannelBasedRegistry() {
    return channelBasedRegistry;
  }

  public SchemaRegistry getSchemaRegistry() {
    return schemaRegistry;
  }

  /**
   * Parses the definition in one of three ways and returns its AsyncApi model. For example,
   * api.zip is resolved on this class's class loader and compiled as a project, while api.yaml
   * goes to parseApiSpec with an APISyncResourceLoader. The result must conform. It is then
   * transformed with the Editing pipeline under a configuration derived from its source spec, and
   * that configuration is stored in asyncApiAmfConfiguration as a side effect.
   */
  public AsyncApi parseApi(String api) throws InitialisationException {

    ExecutionEnvironment executionEnv = new ExecutionEnvironment(scheduler);

    ResourceLoader resourceLoader = null;

    AMFParseResult parseResult = null;
    // Checked before the .zip suffix, so a resource:: value that also ends in .zip takes this
    // branch.
    if (api.startsWith("resource::")) {
      ApiResource apiResource = new ApiResource(api);
      String apiPath = apiResource.getApiPath();
      resourceLoader = new EventedZipFileResourceLoader();
      parseResult = parseAPIProject(resourceLoader, apiPath);
    } else if (api.endsWith(".zip")) {
      resourceLoader = new EventedZipFileResourceLoader();
      String path = AsyncConfig.class.getClassLoader().getResource(api).getPath();
      parseResult = parseAPIProject(resourceLoader, path);
    } else {
      resourceLoader = new APISyncResourceLoader(api);
      parseResult = parseApiSpec(executionEnv, resourceLoader, api);
    }

    if (!parseResult.conforms()) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("API does not conform with AsyncAPI spec"), this);
    }

    final Spec spec = parseResult.sourceSpec();
    // Derived from the spec that the parse actually detected, and reuses the loader of whichever
    // branch ran.
    asyncApiAmfConfiguration = APIConfiguration.fromSpec(spec).withResourceLoader(resourceLoader)
        .withExecutionEnvironment(executionEnv);
    final BaseUnit model = parseResult.baseUnit();
    final AMFResult transformResult = asyncApiAmfConfiguration.baseUnitClient().transform(model, PipelineId.Editing());

    // The cast assumes the transformed unit is a Document whose encoded element is an AsyncApi;
    // any other shape fails with ClassCastException.
    return (AsyncApi) ((Document) transformResult.baseUnit()).encodes();
  }

  /**
   * Builds a general API configuration with the given loader and environment, then blocks on the
   * parse future. An interruption or a failed future becomes an InitialisationException that
   * carries the cause.
   */
  private AMFParseResult parseApiSpec(ExecutionEnvironment executionEnv, ResourceLoader resourceLoader, String api)
      throws InitialisationException {
    try {
      AMFConfiguration amfConfiguration = APIConfiguration.API().withResourceLoader(resourceLoader)
          .withExecutionEnvironment(executionEnv);

      AMFBaseUnitClient amfBaseUnitClient = amfConfiguration.baseUnitClient();
      CompletableFuture<AMFParseResult> parseResult = amfBaseUnitClient.parse(api);
      return parseResult.get();
    } catch (InterruptedException | ExecutionException e) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("Failed to parse API project"), e, this);
    }
  }

  /**
   * Extracts the archive at apiPath to a directory and builds an APB client over it, using a
   * dependency fetcher rooted there and the given loader. It waits for the report and then
   * compiles the project into a parse result. The extracted directory is deleted in finally,
   * whether or not compiling succeeds.
   */
  private AMFParseResult parseAPIProject(ResourceLoader resourceLoader, String apiPath) throws InitialisationException {

    String extractedSpec = null;
    try {
      extractedSpec = ApiResource.extractZipFile(apiPath);
      EventedZipFileDependencyFetcher fetcher = new EventedZipFileDependencyFetcher(extractedSpec);
      APBClientBuilder apbClientBuilder = new APBClientBuilder(fetcher)
          .withResourceLoaders(Collections.singletonList(resourceLoader));

      APBClient client = apbClientBuilder.build(extractedSpec).get();
      client.report().get().conforms();
      CompletableFuture<AMFParseResult> parseResult = client.compile();
      return parseResult.get();
    } catch (InterruptedException | IOException | ExecutionException e) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("Failed to parse API project "), e, this);
    } finally {
      try {
        ApiResource.deleteDirectory(extractedSpec);
      } catch (IOException e) {
        logger.error(I18nMessageFactory.createStaticMessage("Failed to delete extracted api directory {}").getMessage(),
                     e.getMessage());

      }
    }
  }

  public AMFConfiguration getAsyncApiAmfConfiguration() {
    return asyncApiAmfConfiguration;
  }

  /**
   * Returns null for a server key that no configured protocol declared; the map exists only after
   * initialise has built it.
   */
  public ProtocolHandler<?, ?> getHandlerByServer(String server) {
    return this.protocolHandlers.get(server);
  }

  /**
   * Builds one handler for each protocol whose list is non-empty and maps every config's server
   * key to that shared handler. For example, with two Kafka configs keyed a and b, both keys point
   * at the same Kafka handler. A key repeated within one list makes toConcurrentMap throw
   * IllegalStateException. A key repeated across lists is overwritten by the later putAll, in the
   * order Kafka, AMQ, Solace, SalesforcePubSub.
   */
  private void buildProtocolHandlers() {

    this.protocolHandlers = new HashMap<>();
    ProtocolHandlerFactory protocolHandlerFactory = new ProtocolHandlerFactory();

    if (!kafkaConfigs.isEmpty()) {
      ProtocolHandler<?, ?> protocolHandler = protocolHandlerFactory.buildProtocolHandler(ProtocolHandler.Protocol.KAFKA);
      this.protocolHandlers
          .putAll(kafkaConfigs.stream().collect(Collectors.toConcurrentMap(KafkaConfig::getServerKey, kafkaConfig -> protocolHandler)));
    }
    if (!anypointMQConfigs.isEmpty()) {
      ProtocolHandler<?, ?> protocolHandler =
          protocolHandlerFactory.buildProtocolHandler(ProtocolHandler.Protocol.ANYPOINTMQ);
      this.protocolHandlers.putAll(anypointMQConfigs.stream()
          .collect(Collectors.toConcurrentMap(AnypointMQConfig::getServerKey, amqConfig -> protocolHandler)));
    }
    if (!solaceConfigs.isEmpty()) {
      ProtocolHandler<?, ?> protocolHandler =
          protocolHandlerFactory.buildProtocolHandler(ProtocolHandler.Protocol.SOLACE);
      this.protocolHandlers.putAll(solaceConfigs.stream()
          .collect(Collectors.toConcurrentMap(SolaceConfig::getServerKey, solaceConfig -> protocolHandler)));
    }
    if (!salesforcePubSubConfigs.isEmpty()) {
      ProtocolHandler<?, ?> protocolHandler =
          protocolHandlerFactory.buildProtocolHandler(ProtocolHandler.Protocol.SALESFORCEPUBSUB);
      this.protocolHandlers.putAll(salesforcePubSubConfigs.stream()
          .collect(Collectors.toConcurrentMap(SalesforcePubSubConfig::getServerKey, salesforcePubSubConfig -> protocolHandler)));
    }
  }

  /**
   * Returns the flag object itself rather than its value, so a caller holding it sees the change
   * made at the end of initialise.
   */
  public AtomicBoolean isInitialized() {
    return initialized;
  }
}
