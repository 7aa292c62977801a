/*
 * Validates one SOAP request against a parsed WSDL port in three steps. First the Content-Type is
 * checked for the port's SOAP version. Then the SOAP action is resolved to the QName of the
 * operation's body element, and the body is validated against the WSDL schemas for that element,
 * after being taken out of a multipart request when needed. The constructor builds every helper
 * once from the Wsdl, so validate only reads final state.
 */
package org.mule.extension.soap.internal;

import java.io.InputStream;
import java.util.Objects;

import javax.xml.namespace.QName;

import org.mule.extension.soap.internal.util.MultipartUtils;
import org.mule.extension.soap.internal.validators.ContentTypeValidator;
import org.mule.extension.soap.internal.validators.Validator;
import org.mule.wsdl.parser.model.PortModel;
import org.mule.wsdl.parser.model.SoapBinding;
import org.mule.wsdl.parser.model.version.SoapVersion;

public class FullWsdlValidator implements WsdlValidator {

  private final OperationFinder operationFinder;
  private final SoapVersion soapVersion;
  private final ContentTypeValidator contentTypeValidator;
  private final Validator requestPayloadValidator;
  private final String serviceAddress;
  private final String wsdlFile;

  public FullWsdlValidator(Wsdl wsdl) {
    final PortModel portModel = wsdl.getPortModel();
    // The port must have a binding and that binding must be a SoapBinding, otherwise construction
    // fails.
    this.soapVersion = ((SoapBinding) Objects.requireNonNull(portModel.getBinding())).getVersion();
    this.operationFinder = new OperationFinder(portModel, soapVersion);
    this.requestPayloadValidator =
        Validator.create(soapVersion, wsdl.getSchemas(), false, BodyPartFinder.getPossibleBodyParts(portModel));
    this.contentTypeValidator = new ContentTypeValidator(true, soapVersion);
    this.serviceAddress = portModel.getAddress();
    this.wsdlFile = wsdl.getLocalFilePath();
  }

  @Override
  public void validate(InputStream request, String soapAction, String mimeType) {
    // Runs first, so a wrong media type is rejected before any action lookup or body reading.
    contentTypeValidator.validate(mimeType);
    // Find the body element of the requested operation
    QName operation = operationFinder.getOperationElement(mimeType, soapAction);
    // Get body part from multipart request
    InputStream bodyInputStream = getBodyPart(mimeType, request);
    requestPayloadValidator.validate(bodyInputStream, operation);
  }

  private InputStream getBodyPart(String mimeType, InputStream inputStream) {
    return MultipartUtils.isMultipart(mimeType) ? MultipartUtils.getMultiPartBody(mimeType, inputStream) : inputStream;
  }
}
