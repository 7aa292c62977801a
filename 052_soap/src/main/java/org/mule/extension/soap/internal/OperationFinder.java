/*
 * Maps a request's SOAP action to the QName of the matching WSDL operation's body part and caches
 * each result. For SOAP 1.1 the action comes from the SOAPAction header, and for SOAP 1.2 from the
 * action parameter of the Content-Type; surrounding quotes are removed. A blank or absent action
 * yields null rather than a fault.
 */
package org.mule.extension.soap.internal;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.mule.extension.soap.api.exception.ClientFaultException;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.wsdl.parser.model.PortModel;
import org.mule.wsdl.parser.model.message.MessagePart;
import org.mule.wsdl.parser.model.operation.OperationModel;
import org.mule.wsdl.parser.model.version.SoapVersion;

class OperationFinder {

  private final SoapVersion soapVersion;
  /**
   * Keyed by the sanitized action. ConcurrentHashMap.computeIfAbsent records nothing when the
   * mapping function returns null or throws, so blank actions and unknown-action faults are worked
   * out again on every call.
   */
  private final Map<Optional<String>, QName> soapActionOperationMap = new ConcurrentHashMap<>();
  private final PortModel model;

  OperationFinder(PortModel model, SoapVersion soapVersion) {
    this.soapVersion = soapVersion;
    this.model = model;
  }

  public QName getOperationElement(String contentType, String soapActionHeader) {
    return soapActionOperationMap.computeIfAbsent(getSoapAction(contentType, soapActionHeader),
                                                  soapAction -> findOperationElement(soapAction.orElse(null)));
  }

  private QName findOperationElement(String soapAction) {
    OperationModel operationModel = findOperationForRequest(soapAction);
    if (operationModel == null) {
      return null;
    }
    MessagePart bodyPart = BodyPartFinder.getBodyPart(operationModel, soapAction);
    return BodyPartFinder.getQName(bodyPart);
  }

  private OperationModel findOperationForRequest(String soapAction) {
    // A blank action names no operation, so null is returned instead of a fault.
    if (StringUtils.isBlank(soapAction)) {
      return null;
    }
    return model.getOperations().stream()
        .filter(operation -> soapAction.equals(operation.getSoapAction())).findFirst()
        .orElseThrow(() -> new ClientFaultException(String.format("The given SOAPAction %s does not match an operation.",
                                                                  soapAction)));
  }

  private Optional<String> getSoapAction(String contentType, String soapActionHeader) {
    String soapAction = null;
    if (soapVersion == SoapVersion.SOAP11) {
      if (soapActionHeader == null) {
        throw new ClientFaultException("Missing SOAPAction header.");
      }
      soapAction = soapActionHeader;
    } else if (soapVersion == SoapVersion.SOAP12) {
      int actionIndex;
      // The index must be above zero, so a Content-Type that starts with action= is ignored. For
      // example, application/soap+xml;action="urn:Add";charset=utf-8 gives "urn:Add" with its
      // quotes, cut at the next semicolon; 7 is the length of action=.
      if ((actionIndex = contentType.indexOf("action=")) > 0) {
        int endIndex = contentType.indexOf(';', actionIndex);
        soapAction = endIndex == -1 ? contentType.substring(actionIndex + 7) : contentType.substring(actionIndex + 7, endIndex);
      }
    }
    return sanitizeSoapAction(soapAction);
  }

  private Optional<String> sanitizeSoapAction(String soapAction) {
    // Null gives Optional.empty(), and an empty string stays Optional.of(""). Quotes are stripped
    // only when the value has at least two characters and starts and ends with a quote, so a value
    // of two quotes becomes empty.
    final int length = soapAction == null ? -1 : soapAction.length();
    if (soapAction == null || length == 0) {
      return Optional.ofNullable(soapAction);
    }
    if (length > 1 && ((soapAction.charAt(0) == '"') && soapAction.charAt(length - 1) == '"')) {
      soapAction = soapAction.substring(1, length - 1);
    }
    return Optional.of(soapAction);
  }
}
