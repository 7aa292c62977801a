package org.mule.extension.internal.processors;

import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.Processor;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.core.ODataDispatcher;
import org.apache.olingo.server.core.ODataHandlerImpl;
import org.apache.olingo.server.core.debug.ServerCoreDebugger;
import org.apache.olingo.server.core.uri.parser.Parser;
import org.apache.olingo.server.core.uri.validator.UriValidator;
import org.mule.extension.internal.exception.ODataDispatcherException;
import org.mule.extension.internal.model.APIKitODataResponse;

/**
 * Dispatches an OData request: parses and validates its URI against the EDM, then lets Olingo's dispatcher negotiate
 * the content type and call the registered processor for the kind of request, into an {@link APIKitODataResponse}.
 * Processors are chosen in the order they were registered.
 */
public class OData4Handler {

  private final OData odata;
  private final ServiceMetadata serviceMetadata;
  private final List<Processor> processors = new ArrayList<>();
  private ODataHandlerImpl dispatcherHandler;

  public OData4Handler(OData odata, ServiceMetadata serviceMetadata) {
    this.odata = odata;
    this.serviceMetadata = serviceMetadata;
  }

  public synchronized void register(Processor processor) {
    processors.add(processor);
    dispatcherHandler = null;
  }

  /**
   * Olingo's handler puts each processor it is given in front of the earlier ones, so they are handed over last first.
   */
  private synchronized ODataHandlerImpl dispatcherHandler() {
    if (dispatcherHandler == null) {
      dispatcherHandler = new ODataHandlerImpl(odata, serviceMetadata, new ServerCoreDebugger(odata));
      for (int i = processors.size() - 1; i >= 0; i--) {
        dispatcherHandler.register(processors.get(i));
      }
    }
    return dispatcherHandler;
  }

  public APIKitODataResponse process(ODataRequest request) {
    APIKitODataResponse response = new APIKitODataResponse();
    try {
      UriInfo uriInfo = new Parser(serviceMetadata.getEdm(), odata)
          .parseUri(request.getRawODataPath(), request.getRawQueryPath(), null, request.getRawBaseUri());
      new UriValidator().validate(uriInfo, request.getMethod());
      new ODataDispatcher(uriInfo, dispatcherHandler()).dispatch(request, response);
    } catch (ODataLibraryException | ODataApplicationException e) {
      throw new ODataDispatcherException(e);
    }
    return response;
  }

  public Edm getEdm() {
    return serviceMetadata.getEdm();
  }

  public OData getOdata() {
    return odata;
  }
}
