package org.mule.extension.soap.internal;

import static java.lang.String.format;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.mule.extension.soap.api.exception.ClientFaultException;
import org.mule.wsdl.parser.model.PortModel;
import org.mule.wsdl.parser.model.message.MessagePart;
import org.mule.wsdl.parser.model.operation.OperationModel;

/**
 * For the given {@link PortModel}, will find the possible operation body parts.
 */
public class BodyPartFinder {

  /**
   * Gets all the possible Body parts for the given {@link PortModel}.
   *
   * @param port The service port.
   * @return All the possible body parts.
   */
  public static Set<QName> getPossibleBodyParts(PortModel port) {
    // Operations whose input has no part that is neither header nor attachment are skipped. Equal
    // QNames from different operations collapse into one set entry.
    return port.getOperations().stream()
        .map(BodyPartFinder::getPossibleBodyPart)
        .filter(Optional::isPresent)
        .map(MessagePart -> getQName(MessagePart.get()))
        .collect(Collectors.toSet());
  }

  /**
   * Gets the Body part for the given {@link OperationModel}
   *
   * @param operation The service operation.
   * @param soapAction The soap action passed as a parameter in the request.
   * @return The body part for the given operation.
   */
  public static MessagePart getBodyPart(OperationModel operation, String soapAction) {
    // The first part that is neither attachment nor header wins. Unlike getPossibleBodyPart,
    // finding none is a client fault that names the SOAPAction.
    List<MessagePart> parts = operation.getInputType().getMessage().getParts();
    for (MessagePart possibleBodyPart : parts) {
      if (!(possibleBodyPart.isAttachment() || possibleBodyPart.isHeader())) {
        return possibleBodyPart;
      }
    }
    throw new ClientFaultException(format("No body part found for the given SOAPAction %s", soapAction));
  }


  /**
   * The QName that identifies the body part for the given MessagePart.
   *
   * @param bodyPart The body part.
   * @return The QName.
   */
  public static QName getQName(MessagePart bodyPart) {
    // The type name wins over the element name when both are set; the result is null when neither
    // is.
    return bodyPart.getTypeName() != null ? bodyPart.getTypeName() : bodyPart.getElementName();
  }

  /**
   * Only the first body part counts; any later body parts are ignored.
   */
  private static Optional<MessagePart> getPossibleBodyPart(OperationModel operationModel) {
    List<MessagePart> parts = operationModel.getInputType().getMessage().getParts();
    return parts.stream().filter(part -> !(part.isHeader() || part.isAttachment())).findFirst();
  }
}
