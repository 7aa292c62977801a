/*
 * Checks how the connector logger shapes its lines. A recording SLF4J logger is handed to the
 * logger factory, so every line the connector logger produces lands in memory instead of going to
 * a real backend. One test sends four calls through it and compares each finished line's level,
 * marker, wording and throwable. The other test checks the two ways quickMap builds a map.
 */
package logger;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.extension.helpers.logger.ConnectorLogger;
import org.mule.extension.helpers.logger.ConnectorLoggerImpl;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

class ConnectorLoggerTest {

  /** Keeps "LEVEL MARKER message" lines and the attached throwables. */
  static class Recording extends LegacyAbstractLogger {
    /**
     * Each entry is "LEVEL MARKER message", with the arguments already substituted, so the tests
     * compare finished text.
     */
    final List<String> lines = new ArrayList<>();
    final List<Throwable> thrown = new ArrayList<>();

    @Override protected String getFullyQualifiedCallerName() { return null; }
    /**
     * LegacyAbstractLogger funnels every level method into this one call, with the level and
     * marker already resolved. A throwable is added even when it is null, so index i of lines and
     * thrown always refers to the same logging call.
     */
    @Override protected void handleNormalizedLoggingCall(Level level, Marker marker, String msg, Object[] args, Throwable t) {
      lines.add(level + " " + marker + " " + MessageFormatter.basicArrayFormat(msg, args));
      thrown.add(t);
    }
    /**
     * All levels report enabled, so no call is filtered out before it reaches the recording.
     */
    @Override public boolean isTraceEnabled() { return true; }
    @Override public boolean isDebugEnabled() { return true; }
    @Override public boolean isInfoEnabled() { return true; }
    @Override public boolean isWarnEnabled() { return true; }
    @Override public boolean isErrorEnabled() { return true; }
  }

  @Test
  void linesHaveTheirShapesMarkersAndStackTraces() {
    Recording recording = new Recording();
    // The factory's second argument yields the recording for whatever it is given, which routes
    // all of this logger's output into the lists above.
    ConnectorLogger logger = ConnectorLoggerImpl.newInstance(getClass(), c -> recording);
    IllegalStateException boom = new IllegalStateException("boom");

    logger.trace(ConnectorLogger.TraceKeywords.PERSISTING, "replay id", () -> ConnectorLoggerImpl.quickMap("id", 7));
    logger.info("Token expired", "Refreshing it");
    logger.warn("connect", "the server is down", "Retrying", boom);
    logger.error("subscribing", boom, () -> Map.of(), "/tmp/app.log");

    // The PERSISTING trace comes out under the ENTRY_POINT marker with the keyword leading the
    // message, and the supplied map is appended as "Arguments: {id=7}".
    assertEquals("TRACE ENTRY_POINT PERSISTING replay id. Arguments: {id=7}.", recording.lines.get(0));
    assertEquals("INFO DECISION Token expired. Refreshing it.", recording.lines.get(1));
    // The warn call's operation, reason and decision are joined as "Couldn't X because Y. Z.",
    // followed by the root exception and its stack trace, whose first frame is in this test class.
    assertTrue(recording.lines.get(2).startsWith("WARN TRANSIENT_ERROR Couldn't connect because the server is down. Retrying. "
        + "Root exception was: java.lang.IllegalStateException: boom\n\tat logger.ConnectorLoggerTest"), recording.lines.get(2));
    // The same throwable object is also passed on to SLF4J itself, not only printed into the text.
    assertSame(boom, recording.thrown.get(2));
    assertTrue(recording.lines.get(3).startsWith("ERROR ERROR An error has occurred while subscribing. Please see the complete log file: /tmp/app.log. "
        + "Root exception was: java.lang.IllegalStateException: boom"), recording.lines.get(3));
    // An empty argument map adds no "Arguments" part at all.
    assertFalse(recording.lines.get(3).contains("Arguments"));
  }

  @Test
  void quickMapArrayFormDropsNullsPairFormKeepsThem() {
    // The array form keeps only pairs whose key and value are both non-null, so {"b", null} and
    // {null, 2} are dropped.
    assertEquals(Map.of("a", 1), ConnectorLoggerImpl.quickMap(new Object[][] {{"a", 1}, {"b", null}, {null, 2}}));
    // The pair form keeps a key even when its value is null.
    assertTrue(ConnectorLoggerImpl.quickMap("a", 1, "b", null).containsKey("b"));
  }
}
