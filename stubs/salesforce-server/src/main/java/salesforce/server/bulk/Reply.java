package salesforce.server.bulk;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Stand-in for an HTTP answer of the Bulk APIs: status, content type, extra headers and body, whatever server sends it. */
public class Reply {

  public final int status;
  public final String contentType;
  public final Map<String, String> headers = new LinkedHashMap<>();
  public final byte[] body;

  public Reply(int status, String contentType, byte[] body) {
    this.status = status;
    this.contentType = contentType;
    this.body = body == null ? new byte[0] : body;
  }

  public Reply(int status, String contentType, String body) {
    this(status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
  }

  public Reply header(String name, String value) {
    headers.put(name, value);
    return this;
  }

  /** One of the APIs: answers a request (method, path, query string or null, headers by name, body). */
  public interface Api {
    Reply handle(String method, String path, String query, Function<String, String> header, byte[] body);
  }

  /** A handler of the JDK HTTP server that answers its exchanges through the API. */
  public static HttpHandler handler(Api api) {
    return exchange -> {
      byte[] body;
      try (InputStream in = exchange.getRequestBody()) {
        body = in.readAllBytes();
      }
      Reply reply = api.handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                               exchange.getRequestHeaders()::getFirst, body);
      if (reply.contentType != null) {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
      }
      reply.headers.forEach(exchange.getResponseHeaders()::set);
      exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply.body);
      } catch (IOException e) {
        // the client went away
      }
    };
  }
}
