/*
 * Builds the OData service for one configuration at initialisation. It loads the API definition
 * named by apiDefinition from the context class loader, derives Olingo service metadata from it,
 * and assembles an OData4Handler with a routing processor, a service document processor and
 * Olingo's DefaultProcessor. The routing manager is created once per config object. That same
 * instance goes to the routing processor and is exposed through getRoutingManager. The handler
 * exists only between initialise and stop, and getHandler returns null outside that span.
 */
package org.mule.extension.internal;

import java.util.Collections;

import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.DefaultProcessor;
import org.mule.extension.internal.model.CsdlEdmProvider;
import org.mule.extension.internal.processors.OData4Handler;
import org.mule.extension.internal.processors.RoutingProcessor;
import org.mule.extension.internal.processors.ServiceDocumentProcessor;
import org.mule.extension.internal.routing.RouteOperation;
import org.mule.extension.internal.routing.RoutingManager;
import org.mule.extension.internal.serialization.SerializeEntityCollectionResponseOperation;
import org.mule.extension.internal.serialization.SerializeEntityResponseOperation;
import org.mule.extension.internal.sources.EntityCollectionSource;
import org.mule.extension.internal.sources.EntitySource;
import org.mule.extension.internal.transformation.TransformToSQLOperation;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Base configuration for an OData service implementation
 *
 */
@Operations({RouteOperation.class, TransformToSQLOperation.class, SerializeEntityResponseOperation.class,
    SerializeEntityCollectionResponseOperation.class})
@Sources({EntitySource.class, EntityCollectionSource.class})
public class ODataConfig implements Initialisable, Stoppable {

  @Parameter
  @Summary("API definition")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private String apiDefinition;

  // Created with the config instead of in initialise, so it is available before initialisation and
  // is not replaced by a later re-initialise.
  private final RoutingManager routingManager = new RoutingManager();
  private OData4Handler handler;

  @Override
  public void initialise() {
    OData odata = OData.newInstance();
    // apiDefinition is resolved as a classpath resource path, not a file system path.
    CsdlEdmProvider provider = new CsdlEdmProvider(Thread.currentThread().getContextClassLoader()
        .getResourceAsStream(apiDefinition));
    // An empty list means no external EDMX references, so all metadata comes from the provider.
    ServiceMetadata serviceMetadata = odata.createServiceMetadata(provider, Collections.emptyList());

    handler = new OData4Handler(odata, serviceMetadata);

    RoutingProcessor routingProcessor = new RoutingProcessor(routingManager);
    // The processor gets the same OData instance and metadata as the handler, keeping request
    // handling and metadata consistent.
    routingProcessor.init(odata, serviceMetadata);

    handler.register(routingProcessor);

    ServiceDocumentProcessor serviceDocumentProcessor = new ServiceDocumentProcessor();
    serviceDocumentProcessor.init(odata, serviceMetadata);

    handler.register(serviceDocumentProcessor);

    // Olingo's DefaultProcessor is registered after the two service-specific processors.
    handler.register(new DefaultProcessor());
  }

  @Override
  public void stop() {
    // After this, getHandler returns null, so anything that reads the Edm through it, such as
    // EntityResolver, needs initialise to run again first.
    handler = null;
  }

  public String getApiDefinition() {
    return apiDefinition;
  }

  public OData4Handler getHandler() {
    return handler;
  }

  public RoutingManager getRoutingManager() {
    return routingManager;
  }
}
