/*
 * Serializes the service metadata into the OData service document for Olingo. init stores the
 * OData instance and the metadata, and readServiceDocument later writes them in the negotiated
 * format, linking entity sets from the request's raw base URI. init must run before
 * readServiceDocument, because only init sets the serializer factory and the metadata.
 */
package org.mule.extension.internal.processors;

import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.uri.UriInfo;

/**
 * Olingo processor that writes the service document, with the entity sets linked from the request's base URI (the
 * HTTP listener's scheme, host and path).
 */
public class ServiceDocumentProcessor implements org.apache.olingo.server.api.processor.ServiceDocumentProcessor {

  private OData odata;
  private ServiceMetadata serviceMetadata;

  @Override
  public void init(OData odata, ServiceMetadata serviceMetadata) {
    this.odata = odata;
    this.serviceMetadata = serviceMetadata;
  }

  @Override
  public void readServiceDocument(ODataRequest request, ODataResponse response, UriInfo uriInfo,
                                  ContentType responseFormat)
      throws ODataLibraryException {
    // The serializer is built for the same format that the Content-Type header below reports, so
    // the body and the header always agree.
    response.setContent(odata.createSerializer(responseFormat)
        .serviceDocument(serviceMetadata, request.getRawBaseUri()).getContent());
    response.setStatusCode(HttpStatusCode.OK.getStatusCode());
    response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
  }
}
