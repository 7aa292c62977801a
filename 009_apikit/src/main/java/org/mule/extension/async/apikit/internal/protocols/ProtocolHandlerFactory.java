/*
 * Creates a new ProtocolHandler for a given protocol, one concrete class per enum constant; a
 * fresh instance is returned on each call, so handler maps are not shared between calls.
 */
package org.mule.extension.async.apikit.internal.protocols;

import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;
import org.mule.extension.async.apikit.internal.protocols.amq.AnypointMQProtocolHandler;
import org.mule.extension.async.apikit.internal.protocols.kafka.KafkaProtocolHandler;
import org.mule.extension.async.apikit.internal.protocols.salesforcepubsub.SalesforcePubSubProtocolHandler;
import org.mule.extension.async.apikit.internal.protocols.solace.SolaceProtocolHandler;

public class ProtocolHandlerFactory {

  /**
   * Covers all four Protocol values; the default branch throws and would be reached only if a
   * constant were added without a case here.
   */
  public ProtocolHandler<?, ?> buildProtocolHandler(ProtocolHandler.Protocol protocol) {
    switch (protocol) {
      case KAFKA:
        return new KafkaProtocolHandler();
      case ANYPOINTMQ:
        return new AnypointMQProtocolHandler();
      case SOLACE:
        return new SolaceProtocolHandler();
      case SALESFORCEPUBSUB:
        return new SalesforcePubSubProtocolHandler();
      default:
        throw new AsyncApiModuleException("Protocol '{}' not yet supported", protocol.name());
      }
  }

}
