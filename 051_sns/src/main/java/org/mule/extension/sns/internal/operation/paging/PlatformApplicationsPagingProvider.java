/*
 * Pages through platform applications using SNSPagingProvider and converts each SDK platform
 * application into the extension's model, keeping its ARN and attributes.
 */
package org.mule.extension.sns.internal.operation.paging;

import com.amazonaws.services.sns.model.ListPlatformApplicationsRequest;
import com.amazonaws.services.sns.model.ListPlatformApplicationsResult;

import java.util.HashMap;

import org.mule.extension.sns.api.model.PlatformApplication;
import org.mule.extension.sns.internal.connection.SNSConnection;

public class PlatformApplicationsPagingProvider
    extends SNSPagingProvider<PlatformApplication, com.amazonaws.services.sns.model.PlatformApplication, ListPlatformApplicationsRequest, ListPlatformApplicationsResult> {

  /**
   * Takes no arguments and starts from an empty request, so the listing has no filter and the
   * first page is fetched without a token.
   */
  public PlatformApplicationsPagingProvider() {
    super(new ListPlatformApplicationsRequest(), SNSConnection::listPlatformApplications,
          ListPlatformApplicationsResult::getNextToken, ListPlatformApplicationsRequest::withNextToken,
          ListPlatformApplicationsResult::new, ListPlatformApplicationsResult::getPlatformApplications,
          PlatformApplicationsPagingProvider::getPlatformApplications);
  }

  /**
   * Copies the attributes into a new HashMap, so the model holds its own map rather than the SDK
   * object's.
   */
  private static PlatformApplication getPlatformApplications(com.amazonaws.services.sns.model.PlatformApplication platformApplication) {
    return new PlatformApplication(platformApplication.getPlatformApplicationArn(),
                                   new HashMap<>(platformApplication.getAttributes()));
  }
}
