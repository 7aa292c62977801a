/*
 * Pages through the objects of one bucket for the Mule streaming runtime. The first getPage call
 * sends the stored request, and each later call asks the SDK for the batch after the previous
 * listing. Each batch's summaries are converted to connector models. The listing field is the only
 * state kept between calls, so one instance serves one traversal and its pages are fetched in
 * order.
 */
package org.mule.extension.s3.internal.operation.paging;

import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toList;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;

import java.util.List;
import java.util.Optional;

import org.mule.extension.s3.api.model.S3ObjectSummary;
import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.extension.s3.internal.operation.S3ModelFactory;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * Implementation of {@link PagingProvider} to retrieve the list of AWS S3 bucket objects
 */
public class ObjectListPagingProvider implements PagingProvider<S3Connection, S3ObjectSummary> {

  private final ListObjectsRequest request;
  /**
   * Null until the first page is fetched; after that it holds the last listing received, which the
   * SDK uses to continue from where that listing ended.
   */
  private ObjectListing listing;

  public ObjectListPagingProvider(ListObjectsRequest request) {
    this.request = request;
  }

  @Override
  public List<S3ObjectSummary> getPage(S3Connection connection) {
    AmazonS3 client = connection.getAwsClient();

    listing = ofNullable(listing)
        .map(client::listNextBatchOfObjects)
        .orElseGet(() -> client.listObjects(request));

    return listing.getObjectSummaries().stream()
        .map(S3ModelFactory::transform)
        .collect(toList());
  }

  @Override
  public Optional<Integer> getTotalResults(S3Connection connection) {
    // Always empty, so no total count is reported to the runtime.
    return Optional.ofNullable(null);
  }

  @Override
  public void close(S3Connection s3Connection) throws MuleException {

  }
}
