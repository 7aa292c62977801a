package s3front;

import java.net.URI;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * Stand-in for Amazon S3 and SQS on 127.0.0.1: s3proxy over an in-memory store and ElasticMQ, both behind an
 * {@link S3Front}, whose URL is the one a connection's storage URL names. {@code main} starts it until stopped.
 */
public final class LocalS3 implements AutoCloseable {

  private final S3Proxy s3Proxy;
  private final SQSRestServer sqs;
  private final S3Front front;

  public LocalS3(int port) throws Exception {
    s3Proxy = S3Proxy.builder()
        .blobStore(ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore())
        .endpoint(URI.create("http://127.0.0.1:0"))
        .build();
    s3Proxy.start();
    while (!"STARTED".equals(s3Proxy.getState())) {
      Thread.sleep(10);
    }
    sqs = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start();
    int sqsPort = sqs.waitUntilStarted().localAddress().getPort();
    front = new S3Front(port, URI.create("http://127.0.0.1:" + s3Proxy.getPort()),
                        URI.create("http://127.0.0.1:" + sqsPort));
  }

  /** The URL to give a connection as its S3 compatible storage URL. */
  public String getUrl() {
    return "http://127.0.0.1:" + front.getPort();
  }

  @Override
  public void close() throws Exception {
    front.close();
    sqs.stopAndWait();
    s3Proxy.stop();
  }

  public static void main(String[] args) throws Exception {
    LocalS3 local = new LocalS3(args.length > 0 ? Integer.parseInt(args[0]) : 8333);
    System.out.println("S3 and SQS listening on " + local.getUrl());
    Thread.currentThread().join();
  }
}
