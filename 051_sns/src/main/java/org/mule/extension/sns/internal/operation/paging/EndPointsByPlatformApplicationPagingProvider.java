/*
 * Lists the endpoints of a platform application page by page, using the shared paging logic in
 * SNSPagingProvider, and turns each SDK endpoint into the extension's Endpoint model with its ARN
 * and a copied attribute map.
 */
package org.mule.extension.sns.internal.operation.paging;

import com.amazonaws.services.sns.model.ListEndpointsByPlatformApplicationRequest;
import com.amazonaws.services.sns.model.ListEndpointsByPlatformApplicationResult;

import java.util.HashMap;

import org.mule.extension.sns.api.model.Endpoint;
import org.mule.extension.sns.internal.connection.SNSConnection;

public class EndPointsByPlatformApplicationPagingProvider
    extends SNSPagingProvider<Endpoint, com.amazonaws.services.sns.model.Endpoint, ListEndpointsByPlatformApplicationRequest, ListEndpointsByPlatformApplicationResult> {

  /**
   * The caller's request is kept and reused for every page. Only the next token is set on it after
   * the first call.
   */
  public EndPointsByPlatformApplicationPagingProvider(ListEndpointsByPlatformApplicationRequest request) {
    super(request, SNSConnection::listEndpointsByPlatformApplication,
          ListEndpointsByPlatformApplicationResult::getNextToken,
          ListEndpointsByPlatformApplicationRequest::withNextToken, ListEndpointsByPlatformApplicationResult::new,
          ListEndpointsByPlatformApplicationResult::getEndpoints,
          EndPointsByPlatformApplicationPagingProvider::parse);
  }

  private static Endpoint parse(com.amazonaws.services.sns.model.Endpoint input) {
    return new Endpoint(input.getEndpointArn(), new HashMap<>(input.getAttributes()));
  }

}
