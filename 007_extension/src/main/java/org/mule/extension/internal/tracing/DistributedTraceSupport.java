package org.mule.extension.internal.tracing;

import java.util.Optional;

import org.mule.extension.internal.model.GraphQLPostRequest;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.sdk.api.runtime.source.DistributedTraceContextManager;
import org.mule.sdk.compatibility.api.utils.ForwardCompatibilityHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper que enriquece el span de tracing distribuido con atributos GraphQL-specific.
 *
 * <p>Obtiene el gestor de contexto via
 * {@code ForwardCompatibilityHelper.getDistributedTraceContextManager(correlationInfo)}.
 * Este helper agrega el nombre del span y atributos adicionales como
 * {@code operationName}.
 *
 * <p>Resiliente: cualquier fallo se loguea a debug y se ignora — el flujo principal
 * no se interrumpe.
 */
public final class DistributedTraceSupport {

  private static final Logger LOGGER = LoggerFactory.getLogger(DistributedTraceSupport.class);

  private DistributedTraceSupport() {
    // utility class
  }

  /**
   * Renombra el span de la operacion y agrega atributos GraphQL-specific.
   *
   * @param forwardCompatibilityHelper helper opcional del SPI; puede estar ausente
   * @param correlationInfo correlacion de la peticion actual
   * @param request peticion GraphQL parseada (puede ser null)
   */
  public static void enrichRouterSpan(Optional<ForwardCompatibilityHelper> forwardCompatibilityHelper,
                                      CorrelationInfo correlationInfo,
                                      GraphQLPostRequest request) {
    // Without the helper there is no trace context manager to reach, so the span is left
    // untouched.
    if (!forwardCompatibilityHelper.isPresent()) {
      return;
    }
    try {
      DistributedTraceContextManager traceContextManager =
          forwardCompatibilityHelper.get().getDistributedTraceContextManager(correlationInfo);
      // A null manager means there is no current span to rename or tag.
      if (traceContextManager == null) {
        return;
      }
      String operationName = request != null ? request.getOperationName() : null;
      // A null or empty operation name falls back to the bare name; "GetUser" gives
      // "apikit-graphql:route GetUser".
      String spanName = (operationName != null && !operationName.isEmpty())
          ? "apikit-graphql:route " + operationName
          : "apikit-graphql:route";
      traceContextManager.setCurrentSpanName(spanName);
      if (operationName != null && !operationName.isEmpty()) {
        traceContextManager.addCurrentSpanAttribute("apikit-graphql.operation_name", operationName);
      }
      // Only the query length is recorded, as a string: a 42-character query gives "42".
      if (request != null && request.getQuery() != null) {
        traceContextManager.addCurrentSpanAttribute("apikit-graphql.query_length",
            String.valueOf(request.getQuery().length()));
      }
    } catch (Exception e) {
      // Any failure is swallowed so tracing never interrupts request routing; only the message is
      // logged.
      LOGGER.debug("APIKit GraphQL span enrichment failed for route: {}", e.getMessage());
    }
  }
}
