package org.mule.extension.redis.internal.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.mule.extension.redis.internal.error.exceptions.InvalidSentinelHostException;

import redis.clients.jedis.HostAndPort;

/**
 * Parses the set of redis hosts in a connection configuration
 */
public abstract class HostParsingUtils {

  private static final String SCHEME_PREFIX = "redis://";

  /**
   * The class holds only static helpers. The constructor throws, so even subclasses cannot be
   * instantiated.
   */
  protected HostParsingUtils() {
    throw new UnsupportedOperationException("do not instantiate");
  }

  /**
   * Parse a comma-separated list of hosts with optional ports like {@code host1:port1,host2:port2,192.168.0.2,[fe80::1]:3323}
   *
   * @param hosts comma-separated host list
   * @param defaultPort default port used when absent
   * @return set of parsed {@link HostAndPort}
   */
  public static Set<HostAndPort> parseHosts(String hosts, int defaultPort) {
    // Entries that compare equal collapse in the set, so "a:1,a:1" yields one host, and input
    // order is not kept.
    Set<HostAndPort> result = new HashSet<>();

    // Null, empty and all-whitespace input is rejected before splitting.
    if (hosts == null || hosts.trim().isEmpty()) {
      throw new InvalidSentinelHostException("Redis hosts must not be empty");
    }

    String[] parts = hosts.split(",");
    for (String part : parts) {
      String trimmed = part.trim();
      // Blank pieces from stray commas, as in "a, ,b", are skipped. The emptiness check below
      // catches input made only of commas.
      if (!trimmed.isEmpty()) {
        result.add(parseHostAndPort(trimmed, defaultPort));
      }
    }

    if (result.isEmpty()) {
      throw new InvalidSentinelHostException("No valid hosts found in: " + hosts);
    }

    return result;
  }

  /**
   * Parses redis host string, e.g. {@code "203.0.113.95:2452"} or {@code "[abcd::af:0:0:1b]:9001"}
   *
   * @param hostPortString host string to parse
   * @param defaultPort default port used when absent
   * @return parsed {@link HostAndPort} object
   */
  public static HostAndPort parseHostAndPort(String hostPortString, int defaultPort) {
    try {
      // Use URI to parse hostPort with a dummy scheme
      URI uri = new URI(SCHEME_PREFIX + hostPortString);
      String host = uri.getHost();
      // URI leaves the host null when the entry cannot be read as a server host, so such entries
      // are rejected here.
      if (host == null || host.isEmpty()) {
        throw new InvalidSentinelHostException("Invalid host entry: " + hostPortString);
      }

      // Strip the brackets around an IPv6 literal before handing it to HostAndPort
      if (host.startsWith("[") && host.endsWith("]")) {
        host = host.substring(1, host.length() - 1);
      }

      // getPort returns -1 when no port is given, so "host1" with defaultPort 7000 gives
      // host1:7000.
      int port = uri.getPort() != -1 ? uri.getPort() : defaultPort;
      return new HostAndPort(host, port);

    } catch (URISyntaxException e) {
      throw new InvalidSentinelHostException("Invalid host entry: " + hostPortString, e);
    }
  }
}
