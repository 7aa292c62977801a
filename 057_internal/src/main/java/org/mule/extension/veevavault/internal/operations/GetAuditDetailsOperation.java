package org.mule.extension.veevavault.internal.operations;

import java.io.InputStream;

import javax.inject.Inject;

import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.metadata.AuditDetailsOutputResolver;
import org.mule.extension.veevavault.internal.metadata.AuditDetailsTypeKeysResolver;
import org.mule.extension.veevavault.internal.pagination.GetAuditDetailsPagingProvider;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * This class is a container for operations, every public method in this class will be taken as an extension operation.
 */
public class GetAuditDetailsOperation {

  /**
   * Injected by the Mule runtime and passed to the paging provider, which uses it for expression
   * evaluation while paging.
   */
  @Inject
  ExpressionManager expressionManager;

  /**
   * Retrieve audit details for the selected audit type.
   * 
   * @param auditType String select audit type from list of audit types
   * @param startDate optional ,Specify a start date to retrieve audit information.This date cannot be more than 30 days ago. Dates
   *        must be YYYY-MM-DDTHH:MM:SSZ format.Dates and times are in UTC. If time is not specified, it will default to midnight
   *        (T00:00:00Z) on the specified date.
   * @param endDate optional ,Specify a end date to retrieve audit information.This date cannot be more than 30 days ago. Dates must
   *        be YYYY-MM-DDTHH:MM:SSZ format.Dates and times are in UTC. If time is not specified, it will default to midnight
   *        (T00:00:00Z) on the specified date.
   * @param fetchSize integer to provide limit or number of records per page
   * @param batchSize integer to provide number of pages per batch
   */
  @MediaType(value = "*/*", strict = false)
  @OutputResolver(output = AuditDetailsOutputResolver.class)
  @DisplayName("Get Audit Details")
  public PagingProvider<VeevaVaultConnection, Result<InputStream, Void>> getAuditDetails(@Summary("Provide audit type to retrieve details") @DisplayName("Audit Type") @MetadataKeyId(AuditDetailsTypeKeysResolver.class) String auditType,
      @Summary("Optional, Specify a start date to retrieve audit information.This date cannot be more than 30 days ago. Dates must be YYYY-MM-DDTHH:MM:SSZ format.Dates and times are in UTC. If time is not specified, it will default to midnight (T00:00:00Z) on the specified date.") @DisplayName("Start Date") @Example("#['YYYY-MM-DDTHH:MM:SSZ']") @Optional String startDate,
      @Summary("Optional, Specify a end date to retrieve audit information.This date cannot be more than 30 days ago. Dates must be YYYY-MM-DDTHH:MM:SSZ format.Dates and times are in UTC. If time is not specified, it will default to midnight (T00:00:00Z) on the specified date.") @DisplayName("End Date") @Example("#['YYYY-MM-DDTHH:MM:SSZ']") @Optional String endDate,
      @Summary("Provide number of limit or records per page. Default is 1000") @DisplayName("Fetch Size") @Optional(
          defaultValue = "1000") int fetchSize,
      @Summary("Provide number of pages per batch. Default is 10") @DisplayName("Batch Size") @Optional(
          defaultValue = "10") int batchSize) {

    // A new provider is created for each call and no request is made here; pages are fetched as
    // the flow consumes them. startDate and endDate are passed as given, null when omitted, with
    // no format or range check in this class. fetchSize is records per page (default 1000) and
    // batchSize is pages per batch (default 10).
    return new GetAuditDetailsPagingProvider(auditType, startDate, endDate, fetchSize, batchSize, expressionManager);
  }
}
