/*
 * Polls an LDAP directory for entries whose timestamp attribute is at or after a moving watermark,
 * and emits each entry as a map. doStart opens the connection, runs a one-entry probe to pick the
 * attribute spelling, and defaults since to the start time. Each poll builds a filter from since
 * or the stored watermark, searches, sorts the hits by timestamp then DN, and hands them to the
 * poll context in that order. Subclasses name the timestamp attribute, and doStop disconnects.
 */
package org.mule.extension.ldap.internal.sources;

import java.io.Serializable;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.mule.extension.ldap.api.model.SearchScope;
import org.mule.extension.ldap.internal.config.LDAPConfiguration;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.error.LDAPErrorType;
import org.mule.extension.ldap.internal.error.exception.LDAPException;
import org.mule.extension.ldap.internal.metadata.LDAPEntryObjectClassMetadataResolver;
import org.mule.extension.ldap.internal.operation.SearchOperationParameters;
import org.mule.extension.ldap.internal.service.EntrySearchServiceImpl;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.PollContext;
import org.mule.runtime.extension.api.runtime.source.PollingSource;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;

public abstract class AbstractSource extends PollingSource<Map<String, Object>, Serializable> {

  /**
   * Gives fourteen UTC digits, year through second; doStart appends "Z" or ".0Z" to turn them into
   * a generalized-time value.
   */
  private static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
  private static final String DISTINGUISHED_NAME = "dn";
  private static final String SORT_KEY = "sortKey";

  /**
   * Created in doStart from the configuration and the connection, so poll works only after doStart
   * has run.
   */
  private EntrySearchServiceImpl ldapServiceImpl;

  @Config
  private LDAPConfiguration configuration;

  @Connection
  private ConnectionProvider<LDAPConnection> connectionProvider;

  /**
   * Opened in doStart and disconnected in doStop.
   */
  private LDAPConnection ldapConnection;

  @Parameter
  @DisplayName("Base DN")
  private String baseDn;

  @Parameter
  @DisplayName("Filter")
  @Optional
  private String filter;

  @Parameter
  @Optional
  @NullSafe
  protected List<String> attributes;

  @Parameter
  @Optional(defaultValue = "ONE_LEVEL")
  private SearchScope scope;

  @Parameter
  @Optional
  @MetadataKeyId(LDAPEntryObjectClassMetadataResolver.class)
  private String structuralObjectClass;

  @Parameter
  @Optional
  private String since;

  /**
   * Set only in doStart; it stays false when the probe returns nothing or neither capital-S
   * timestamp key.
   */
  private boolean isActiveDirectory;




  public boolean isActiveDirectory() {
    return isActiveDirectory;
  }

  @Override
  protected void doStart() throws MuleException {
    ldapConnection = connectionProvider.connect();
    this.ldapServiceImpl = new EntrySearchServiceImpl(this.configuration, this.ldapConnection);
    // Runs before the probe sets isActiveDirectory, so this adds the subclass's non-AD attribute
    // name.
    attributes.add(getWatermarkField());
    // Probe that matches any object class and returns at most one entry; its only use is to see
    // which timestamp key comes back.
    SearchOperationParameters searchOperationParameters =
        new SearchOperationParameters.SearchOperationsParametersBuilder(baseDn, "(objectclass=*)", attributes, scope).setTimeout(0)
            .setMaxResults(1L).setReturnObject(Boolean.FALSE).setReturnAttributes(Boolean.FALSE).setPageSize(0)
            .setStructuralObjectClass(structuralObjectClass).build();
    List<Map<String, Object>> searchResults = ldapServiceImpl.search(searchOperationParameters);
    // Keys are compared case-sensitively, so only the "TimeStamp" spelling sets the flag.
    if ((searchResults != null) && !searchResults.isEmpty() && (searchResults.get(0).containsKey("modifyTimeStamp")
        || searchResults.get(0).containsKey("createTimeStamp"))) {
      isActiveDirectory = true;
    }
    // With no since given, the first poll sees only entries stamped at or after the source
    // started.
    if (since == null || since.isEmpty()) {
      if (isActiveDirectory) {
        since = LocalDateTime.now(Clock.systemUTC()).format(DATETIME_FORMAT) + ".0Z";
      } else {
        since = LocalDateTime.now(Clock.systemUTC()).format(DATETIME_FORMAT) + "Z";
      }
    }
  }

  @Override
  protected void doStop() {
    try {
      ldapConnection.disconnect();
    } catch (LDAPException e) {
      throw new ModuleException(LDAPErrorType.UNKNOWN, e);
    }
  }

  @Override
  public void poll(PollContext<Map<String, Object>, Serializable> pollContext) {
    // Uses the ">=" comparison, so entries carrying exactly the boundary timestamp are fetched
    // again on the next poll.
    String dateFilter = "(" + getWatermarkField() + ">=" + since + ")";
    java.util.Optional<Serializable> watermarkValue = pollContext.getWatermark();
    if (watermarkValue.isPresent()) {
      // A stored watermark has the form "timestamp||dn", and the split keeps only the timestamp
      // part.
      dateFilter = "(" + getWatermarkField() + ">=" + String.valueOf(watermarkValue.get()).split("\\|\\|")[0] + ")";
    }
    // With filter "(objectClass=person)" and field modifyTimestamp, the result is
    // "(&(objectClass=person)(modifyTimestamp>=S))".
    String searchFilter =
        StringUtils.isBlank(filter) ? dateFilter : "(&" + filter + dateFilter + ")";
    if (attributes == null) {
      attributes = new ArrayList<>();
    }
    // Adds the current field name, which can differ from the one added in doStart once Active
    // Directory was detected.
    if (!attributes.contains(getWatermarkField())) {
      attributes.add(getWatermarkField());
    }
    try {
      SearchOperationParameters searchOperationParameters =
          new SearchOperationParameters.SearchOperationsParametersBuilder(baseDn, searchFilter, attributes, scope)
              .setTimeout(0).setMaxResults(0L).setReturnObject(Boolean.FALSE)
              .setReturnAttributes(Boolean.FALSE).setPageSize(0).setStructuralObjectClass(structuralObjectClass).build();
      List<Map<String, Object>> searchResults = ldapServiceImpl.search(searchOperationParameters);
      // Sort key combines the watermark value and the DN of each entry
      searchResults.forEach((result) -> result.put(SORT_KEY, result.get(getWatermarkField()) + "||" + result.get(DISTINGUISHED_NAME)));
      // Compares as strings: same-width timestamps sort chronologically, and the DN breaks ties so
      // equal timestamps get distinct, ordered watermarks.
      searchResults.sort(Comparator.comparing((o) -> String.valueOf(o.get(SORT_KEY))));
      searchResults.forEach((result) -> {
        // Removing the key keeps the helper value out of the emitted entry while reusing it as
        // that item's watermark.
        String watermark = String.valueOf(result.remove(SORT_KEY));
        pollContext.accept((item) -> item.setResult(toResult(result)).setWatermark(watermark));
      });
    } catch (LDAPException e) {
      // Any search failure surfaces as an UNKNOWN module error, which ends the poll.
      throw new ModuleException(LDAPErrorType.UNKNOWN, e);
    }
  }

  /**
   * Rejected items are ignored; nothing is released or recorded for them.
   */
  @Override
  public void onRejectedItem(Result<Map<String, Object>, Serializable> result, SourceCallbackContext callbackContext) {

  }

  /**
   * Must return the attribute that holds the timestamp; its value feeds the filter, the sort key
   * and the watermark.
   */
  protected abstract String getWatermarkField();

  /**
   * Wraps the entry map as output with no attributes; subclasses may override it to shape items.
   */
  protected Result<Map<String, Object>, Serializable> toResult(Map<String, Object> entity) {
    return Result.<Map<String, Object>, Serializable>builder().output(entity).build();
  }
}
