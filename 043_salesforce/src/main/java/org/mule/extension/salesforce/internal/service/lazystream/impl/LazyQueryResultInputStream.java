/*
 * Wraps one bulk query result as an InputStream whose download starts only at the first read, and
 * gives the borrowed connection back to its pool on close. Every read goes through delegate(),
 * which fetches the result stream once and reuses it afterwards. Close has to be called even when
 * nothing was read, or the connection is never checked back in.
 */
package org.mule.extension.salesforce.internal.service.lazystream.impl;

import java.io.IOException;
import java.io.InputStream;

import org.mule.extension.salesforce.internal.connection.pooling.BulkConnectionPool;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BulkConnection;

/**
 * One result set of a bulk query, fetched only when first read; closing it gives the connection back to its pool.
 */
public class LazyQueryResultInputStream extends InputStream {

  private final BulkConnectionPool bulkConnectionPool;
  private final BulkConnection bulkConnection;
  private final String jobId;
  private final String batchId;
  private final String resultId;
  private InputStream delegate;

  public LazyQueryResultInputStream(BulkConnectionPool bulkConnectionPool, BulkConnection bulkConnection, String jobId,
                                    String batchId, String resultId) {
    this.bulkConnectionPool = bulkConnectionPool;
    this.bulkConnection = bulkConnection;
    this.jobId = jobId;
    this.batchId = batchId;
    this.resultId = resultId;
  }

  /**
   * Opens the result stream on first use and caches it. An AsyncApiException becomes an
   * IOException naming the result and the batch. Since delegate stays null after a failure, the
   * next read tries the fetch again.
   */
  private InputStream delegate() throws IOException {
    if (delegate == null) {
      try {
        delegate = bulkConnection.getQueryResultStream(jobId, batchId, resultId);
      } catch (AsyncApiException e) {
        throw new IOException("Unable to read result " + resultId + " of batch " + batchId, e);
      }
    }
    return delegate;
  }

  @Override
  public int read() throws IOException {
    return delegate().read();
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return delegate().read(buffer, offset, length);
  }

  @Override
  public void close() throws IOException {
    // When nothing was read, delegate is null and only the check-in runs. The finally block
    // returns the connection even if closing the stream throws.
    try {
      if (delegate != null) {
        delegate.close();
      }
    } finally {
      bulkConnectionPool.checkIn(bulkConnection);
    }
  }
}
