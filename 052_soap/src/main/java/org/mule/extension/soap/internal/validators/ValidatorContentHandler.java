/*
 * Checks the element structure of a SOAP message as SAX events arrive, using a stack of element
 * validators consumed one at a time. The top validator sees each start element and is popped once
 * it returns true. If any validator is still left when the document ends, an expected element
 * never appeared.
 */
package org.mule.extension.soap.internal.validators;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import javax.xml.namespace.QName;

import org.mule.extension.soap.api.exception.ClientFaultException;
import org.mule.extension.soap.internal.util.XmlUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ValidatorContentHandler extends DefaultHandler {

    private Deque<ElementValidator> startElementsValidators = new ArrayDeque<>();
    private QName operationElement;

    public ValidatorContentHandler(QName operationElement, Boolean isSoap11, Boolean envelopeOnly,
                                   Set<QName> possibleBodyParts) {
        this.operationElement = operationElement;
        // Pushed in reverse so the envelope check sits on top, then Body, then the operation; in
        // envelope-only mode only the envelope check is used.
        if (!envelopeOnly) {
            ElementValidator operationValidator = operationElement == null
                    ? new AnyOperationValidator(possibleBodyParts)
                    : new OperationValidator(operationElement);
            startElementsValidators.push(operationValidator);
            startElementsValidators.push(new BodyValidator());
        }
        startElementsValidators.push(new EnvelopeValidator(isSoap11));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        ElementValidator currentStartElementValidator =
            startElementsValidators.size() == 0 ? null : startElementsValidators.peek();

        // The envelope check returns true for the first element unless it throws, and the Body
        // check stays on the stack until a Body element arrives, so Header content is skipped. The
        // operation check then runs on the first element after Body, and once the stack is empty,
        // later elements go unchecked.
        if (currentStartElementValidator != null && currentStartElementValidator.validate(uri, localName, qName)) {
            startElementsValidators.pop();
        }
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endDocument() {
        if (!startElementsValidators.isEmpty()) {
            String expecting = operationElement != null
                    ? String.format(" expecting: '%s'",
                    XmlUtils.qNameString(operationElement.getNamespaceURI(), operationElement.getLocalPart()))
                    : "";
            throw new ClientFaultException(
                    String.format("Schema validation error on message from client: uncompleted content model." + "%s", expecting));
        }
    }
}
