package org.mule.extension.s3.internal.connection.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import org.mule.extension.s3.internal.error.exception.S3RuntimeException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.util.DataUnit;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes all bytes published by an SDK AsyncRequestBody by linking the publisher to an InputStream.
 */
public class StreamingContentSubscriber implements Subscriber<ByteBuffer> {

  private final static Logger logger = LoggerFactory.getLogger(StreamingContentSubscriber.class);

  private final AtomicReference<Subscription> subscription = new AtomicReference<>();
  private final AtomicReference<Throwable> failure = new AtomicReference<>();
  private final Scheduler scheduler;
  private final PipedInputStream inputStream;
  private final PipedOutputStream outputStream;

  public StreamingContentSubscriber(Scheduler scheduler) {
    this.outputStream = new PipedOutputStream();
    this.scheduler = scheduler;
    try {
      // The pipe buffers up to 8 MB. Once it is full, onNext blocks until the HTTP client's
      // reading thread drains it.
      inputStream = new PipedInputStream(outputStream, DataUnit.MB.toBytes(8)) {

        @Override
        public synchronized int read() throws IOException {
          int b = super.read();
          Throwable error = failure.get();
          if (b == -1 && error != null) {
            throw new IOException("Unexpected error while Streaming content.", error);
          }
          return b;
        }
      };
    } catch (IOException e) {
      throw new S3RuntimeException("Failed to create a directed streaming pipe " +
          "between the Streaming Subscriber and an InputStream.", e);
    }
  }

  /**
   * Accepts the first subscription and requests all of its elements; any further subscription is cancelled.
   */
  @Override
  public void onSubscribe(Subscription newSubscription) {
    // A null subscription must be rejected with a NullPointerException.
    if (newSubscription == null) {
      throw new NullPointerException("Subscription MUST NOT be null.");
    }

    // Cancel the newSubscription if one exists already and abort further execution.
    if (subscription.get() != null) {
      try {
        // Only the first subscription is kept. A failure while cancelling a later one is logged,
        // not rethrown.
        newSubscription.cancel();
      } catch (Exception e) {
        logger.error("{} violated the Reactive Streams rule 3.15 by throwing an exception from cancel.", newSubscription);
      }
      // if the CAS fails, another subscription must have succeeded in the meantime,
      // in that case, we need to cancel the new subscription.
    } else if (subscription.compareAndSet(null, newSubscription)) {
      // Demand is unbounded and requested from the scheduler, so the publisher does not start
      // emitting on the subscribing thread. Back-pressure comes only from the blocking pipe.
      scheduler.submit(() -> newSubscription.request(Long.MAX_VALUE));
    } else {
      // Another subscription won the race, so this call repeats the check and cancels the new one.
      onSubscribe(newSubscription);
    }
  }

  /**
   * Emits the copied contents of the publisher's ByteBuffer to a provided OutputStream.
   *
   * The implementation of this method is a slight deviation from Reactive Streams best practices.
   * {@link PipedOutputStream#write(byte[], int, int)} has a blocking implementation by design, however,
   * the publisher's task is still quite trivial (emptying the publisher to the output stream)
   * and therefore it has not been spawned off to a separate Scheduler for implementation.
   */
  @Override
  public void onNext(ByteBuffer publisherByteBuffer) {
    try {
      // The remaining bytes are copied from a duplicate of the buffer, whatever its kind.
      ByteBuffer source = publisherByteBuffer.duplicate();
      byte[] bytes = new byte[source.remaining()];
      source.get(bytes);
      outputStream.write(bytes, 0, bytes.length);
    } catch (IOException e) {
      throw new S3RuntimeException("Exception occurred while consuming ByteBuffers", e);
    }
  }

  /**
   * Records the error and closes the output stream, so the reader fails instead of seeing a normal end of stream.
   */
  @Override
  public void onError(Throwable throwable) {
    failure.compareAndSet(null, throwable);
    try {
      // Closing the output side stops the reader from waiting for more data.
      outputStream.close();
    } catch (IOException e) {
      logger.warn("Closing the stream on error failed with an IOException: ", e);
    }
    logger.error("Unexpected error while Streaming content.", throwable);
  }

  /**
   * Flushes and closes the output stream.
   */
  @Override
  public void onComplete() {
    try {
      // After close, the reader gets the remaining buffered bytes and then end of stream.
      outputStream.flush();
      outputStream.close();
    } catch (IOException e) {
      logger.warn("Closing the stream on completion failed with an IOException: ", e);
    }
  }

  public InputStream getInputStream() {
    return inputStream;
  }
}
