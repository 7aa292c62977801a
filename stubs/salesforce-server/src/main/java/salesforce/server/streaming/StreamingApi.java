package salesforce.server.streaming;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.Promise;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.SecurityPolicy;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.BayeuxServerImpl;
import org.cometd.server.CometDServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the Salesforce Streaming API: a Bayeux (CometD) endpoint at /cometd/{version} that checks the
 * session on handshake, lets clients subscribe only to channels that exist, and keeps every event published on a
 * channel with its replay id, so that a subscription can replay them (the "replay" extension).
 */
public class StreamingApi {

  private static final String REPLAY = "replay";
  private static final String DENIED = "sfdcError";

  private final BayeuxServerImpl bayeux = new BayeuxServerImpl();
  private final Map<String, List<Map<String, Object>>> events = new ConcurrentHashMap<>();
  /** The users a kept event was meant for, when it was not meant for every subscriber. */
  private final Map<Map<String, Object>, Set<String>> audiences = Collections.synchronizedMap(new IdentityHashMap<>());
  private static final String USER = "userId";

  private static final Set<String> HOP = Set.of("connection", "content-length", "expect", "host", "upgrade",
                                                "transfer-encoding", "keep-alive");

  private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
  private Server jetty;
  private final Function<String, String> sessions;
  private final Predicate<String> channels;

  /**
   * @param sessions gives the user of a session id, null when the session is not valid
   * @param channels tells whether a channel (/topic/X, /u/X, /event/X__e) exists
   */
  public StreamingApi(Function<String, String> sessions, Predicate<String> channels) {
    this.sessions = sessions;
    this.channels = channels;
    bayeux.setOption(BayeuxServerImpl.TRANSPORTS_OPTION, "org.cometd.server.transport.JSONTransport");
    bayeux.setSecurityPolicy(new Policy());
    bayeux.addExtension(new Replay());
  }

  /**
   * A handler for /cometd on the JDK HTTP server: it hands each request to a Jetty server of its own (started on first
   * use on 127.0.0.1, serving {@link #context()}) and the reply back.
   */
  public synchronized HttpHandler handler() {
    if (jetty == null) {
      QueuedThreadPool threads = new QueuedThreadPool();
      threads.setDaemon(true);
      jetty = new Server(threads);
      ServerConnector connector = new ServerConnector(jetty);
      connector.setHost("127.0.0.1");
      jetty.addConnector(connector);
      jetty.setHandler(context());
      try {
        jetty.start();
      } catch (Exception e) {
        throw new IllegalStateException("Unable to start the Bayeux endpoint", e);
      }
    }
    String base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    return exchange -> {
      try (exchange) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + exchange.getRequestURI()))
            .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
        exchange.getRequestHeaders().forEach((name, values) -> {
          if (!HOP.contains(name.toLowerCase())) {
            values.forEach(value -> request.header(name, value));
          }
        });
        HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        response.headers().map().forEach((name, values) -> {
          if (!HOP.contains(name.toLowerCase()) && !name.startsWith(":")) {
            exchange.getResponseHeaders().put(name, values);
          }
        });
        byte[] body = response.body();
        exchange.sendResponseHeaders(response.statusCode(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    };
  }

  /** Stops the Jetty server of {@link #handler()}, if it was started. */
  public synchronized void stop() throws Exception {
    if (jetty != null) {
      jetty.stop();
      jetty = null;
    }
  }

  /** The servlet context that serves /cometd/*, to be added to the server's Jetty handlers. */
  public ServletContextHandler context() {
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    context.setContextPath("/cometd");
    context.setAttribute(BayeuxServer.ATTRIBUTE, bayeux);
    ServletHolder servlet = new ServletHolder(CometDServlet.class);
    servlet.setInitOrder(1);
    context.addServlet(servlet, "/*");
    return context;
  }

  /**
   * Publishes an event on a channel: the data gets event.replayId (next on that channel) and event.createdDate, is kept
   * for replay and goes to every subscriber.
   *
   * @return the number of sessions subscribed to the channel
   */
  public int publish(String channelName, Map<String, Object> data) {
    return publish(channelName, data, Set.of());
  }

  /**
   * Publishes an event as {@link #publish(String, Map)} does, to the sessions of these users only (all when empty).
   *
   * @return the number of sessions it went to
   */
  public int publish(String channelName, Map<String, Object> data, Set<String> users) {
    Map<String, Object> message = new LinkedHashMap<>(data);
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("createdDate", Instant.now().toString());
    if (data.get("event") instanceof Map) {
      event.putAll((Map<String, Object>) data.get("event"));
    }
    List<Map<String, Object>> log = events.computeIfAbsent(channelName, c -> new ArrayList<>());
    ServerChannel channel = bayeux.createChannelIfAbsent(channelName).getReference();
    synchronized (log) {
      event.put("replayId", (long) log.size() + 1);
      message.put("event", event);
      log.add(message);
      if (!users.isEmpty()) {
        audiences.put(message, users);
      }
    }
    if (users.isEmpty()) {
      channel.publish(null, message, Promise.noop());
      return channel.getSubscribers().size();
    }
    int count = 0;
    for (ServerSession session : channel.getSubscribers()) {
      if (users.contains(session.getAttribute(USER))) {
        session.deliver(null, channelName, message, Promise.noop());
        count++;
      }
    }
    return count;
  }

  /** Whether a user has a session on the endpoint. */
  public boolean online(String userId) {
    return bayeux.getSessions().stream().anyMatch(session -> userId.equals(session.getAttribute(USER)));
  }

  /** The events kept for a channel, oldest first. */
  public List<Map<String, Object>> events(String channelName) {
    List<Map<String, Object>> log = events.getOrDefault(channelName, List.of());
    synchronized (log) {
      return new ArrayList<>(log);
    }
  }

  private static long replayId(Map<String, Object> event) {
    return ((Number) ((Map<?, ?>) event.get("event")).get("replayId")).longValue();
  }

  /** The replay id asked for a channel in a subscribe message, -1 (only new events) when none. */
  private static long requested(ServerMessage message, String channel) {
    Map<String, Object> ext = message.getExt();
    Object replay = ext == null ? null : ext.get(REPLAY);
    Object id = replay instanceof Map ? ((Map<?, ?>) replay).get(channel) : null;
    return id instanceof Number ? ((Number) id).longValue() : -1L;
  }

  private final class Policy implements SecurityPolicy {

    @Override
    public boolean canHandshake(BayeuxServer server, ServerSession session, ServerMessage message) {
      if (session.isLocalSession()) {
        return true;
      }
      String authorization = message.getBayeuxContext().getHeader("Authorization");
      String sid = authorization != null && authorization.startsWith("OAuth ") ? authorization.substring(6)
          : message.getBayeuxContext().getCookie("sid");
      String user = sid == null ? null : sessions.apply(sid);
      if (user != null) {
        session.setAttribute(USER, user);
        return true;
      }
      message.getAssociated().put(DENIED, "401::Authentication invalid");
      return false;
    }

    @Override
    public boolean canCreate(BayeuxServer server, ServerSession session, String channelId, ServerMessage message) {
      return true;
    }

    @Override
    public boolean canSubscribe(BayeuxServer server, ServerSession session, ServerChannel channel, ServerMessage message) {
      String name = channel.getId();
      if (!channels.test(name)) {
        message.getAssociated().put(DENIED, "400::The channel you requested to subscribe to does not exist {" + name + "}");
        return false;
      }
      long replayId = requested(message, name);
      if (replayId < -2 || replayId >= 0 && events(name).stream().noneMatch(e -> replayId(e) == replayId)) {
        message.getAssociated().put(DENIED, "400::The replayId {" + replayId + "} you provided was invalid. "
            + "Please provide a valid ID, -2 to replay all events, or -1 to replay only new events.");
        return false;
      }
      return true;
    }
  }

  /** The server side of the replay extension. */
  private final class Replay implements BayeuxServer.Extension {

    private final Map<String, Long> asked = new ConcurrentHashMap<>();

    @Override
    public boolean rcvMeta(ServerSession session, ServerMessage.Mutable message) {
      if (Channel.META_SUBSCRIBE.equals(message.getChannel()) && message.get(Message.SUBSCRIPTION_FIELD) instanceof String) {
        String channel = (String) message.get(Message.SUBSCRIPTION_FIELD);
        asked.put(session.getId() + channel, requested(message, channel));
      }
      return true;
    }

    @Override
    public boolean sendMeta(ServerSession session, ServerMessage.Mutable reply) {
      Object denied = reply.remove(DENIED);
      if (denied != null) {
        reply.put(Message.ERROR_FIELD, denied);
      }
      if (Channel.META_HANDSHAKE.equals(reply.getChannel()) && reply.isSuccessful()) {
        Map<String, Object> ext = reply.getExt(true);
        ext.put(REPLAY, Boolean.TRUE);
        ext.put("payload.format", Boolean.TRUE);
      } else if (Channel.META_SUBSCRIBE.equals(reply.getChannel()) && reply.isSuccessful() && session != null) {
        String channel = (String) reply.get(Message.SUBSCRIPTION_FIELD);
        Long replayId = asked.remove(session.getId() + channel);
        if (replayId != null && replayId != -1L) {
          for (Map<String, Object> event : events(channel)) {
            Set<String> audience = audiences.get(event);
            if ((replayId == -2L || replayId(event) > replayId)
                && (audience == null || audience.contains(session.getAttribute(USER)))) {
              session.deliver(null, channel, new HashMap<>(event), Promise.noop());
            }
          }
        }
      }
      return true;
    }
  }
}
