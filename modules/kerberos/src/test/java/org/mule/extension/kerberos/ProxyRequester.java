/*
 * Sends a plain HTTP/1.1 GET over a new socket to the proxy for each attempt and parses the
 * status, headers and body into a Page. get() drives the handshake: it asks the factory for a
 * first header, resends while the proxy answers 407 (up to five requests), and passes a final
 * response that still carries a proxy-authenticate token back to the factory. The factory keeps
 * the handshake state between these calls, so they must happen in this order on the same factory
 * instance.
 */
package org.mule.extension.kerberos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.mule.extension.http.api.request.proxy.HttpProxyConfig;
import org.mule.runtime.http.api.client.proxy.AuthHeaderFactory;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;

/**
 * Example that plays the HTTP requester (the host's part): it sends a GET through the configured proxy, and while
 * the proxy answers 407 it asks the proxy config's header factory for a "Proxy-Authorization" header and retries;
 * a final answer still carrying a Negotiate token is handed to the factory too, to finish the handshake.
 */
final class ProxyRequester {

  /** What came back, how many requests it took, and whether the factory saw the handshake complete. */
  record Page(int status, Map<String, String> headers, String body, int requests, boolean finished) {

    /**
     * Records are immutable, so the finished flag is set by building a copy.
     */
    Page finished(boolean finished) {
      return new Page(status, headers, body, requests, finished);
    }
  }

  private ProxyRequester() {}

  static Page get(String url, HttpProxyConfig proxy) throws IOException, InterruptedException, ExecutionException {
    AuthHeaderFactory factory = proxy.getAuthHeaderFactory();
    // A null response asks for the first header: in preemptive mode this is a token; otherwise it
    // is null, and the first request goes out without Proxy-Authorization. A failed login makes
    // get() throw ExecutionException.
    String authorization = factory.generateHeader(null).get();
    Page page = send(url, proxy, authorization, 1);
    // Stops on any status other than 407, or once five requests have been sent.
    while (page.status() == 407 && page.requests() < 5) {
      authorization = factory.generateHeader(response(page)).get();
      // A null header means the factory has nothing more to send, so the last 407 page is returned
      // as it is.
      if (authorization == null) {
        break;
      }
      page = send(url, proxy, authorization, page.requests() + 1);
    }
    // A final answer that still carries proxy-authenticate holds the proxy's reply token; passing
    // it to the factory lets hasFinished() become true.
    if (page.status() != 407 && !factory.hasFinished() && page.headers().containsKey("proxy-authenticate")) {
      factory.generateHeader(response(page)).get();
    }
    return page.finished(factory.hasFinished());
  }

  /**
   * Rebuilds an HttpResponse for the factory from the page's status and its lower-cased headers.
   */
  private static HttpResponse response(Page page) {
    HttpResponseBuilder builder = HttpResponse.builder().statusCode(page.status());
    page.headers().forEach(builder::addHeader);
    return builder.build();
  }

  private static Page send(String url, HttpProxyConfig proxy, String authorization, int requests) throws IOException {
    URI target = URI.create(url);
    try (Socket socket = new Socket(proxy.getHost(), proxy.getPort())) {
      // Through a proxy the request line carries the full URL, and the Host header includes the
      // port.
      StringBuilder request = new StringBuilder("GET " + url + " HTTP/1.1\r\n")
          .append("Host: ").append(target.getHost()).append(':').append(target.getPort()).append("\r\n")
          .append("Connection: close\r\n");
      if (authorization != null) {
        request.append("Proxy-Authorization: ").append(authorization).append("\r\n");
      }
      OutputStream out = socket.getOutputStream();
      out.write(request.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
      out.flush();
      InputStream in = socket.getInputStream();
      String statusLine = line(in);
      Map<String, String> headers = new LinkedHashMap<>();
      // Headers run until the first empty line. Names are lower-cased so lookups ignore case, and
      // a repeated name keeps only its last value.
      for (String header = line(in); !header.isEmpty(); header = line(in)) {
        int colon = header.indexOf(':');
        headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
      }
      String length = headers.get("content-length");
      byte[] body = length == null ? in.readAllBytes() : in.readNBytes(Integer.parseInt(length));
      // The status is the second space-separated token, e.g. "HTTP/1.1 407 Proxy Authentication
      // Required" gives 407.
      return new Page(Integer.parseInt(statusLine.split(" ")[1]), headers, new String(body, StandardCharsets.UTF_8),
                      requests, false);
    }
  }

  /**
   * Reads byte by byte up to LF and drops CR; at end of stream it returns what it has read,
   * possibly an empty string, which ends the header loop.
   */
  private static String line(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
      if (b != '\r') {
        line.write(b);
      }
    }
    return line.toString(StandardCharsets.US_ASCII);
  }
}
