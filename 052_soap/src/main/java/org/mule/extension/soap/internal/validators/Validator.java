/*
 * Compiles caller-supplied schemas together with bundled SOAP, XOP and MIME schemas into one
 * Schema and validates incoming SOAP messages against it. The create factory builds a schema
 * factory whose resolver serves imports from the same schema map, compiles the schema and wraps a
 * single reusable javax Validator. Each validate call streams the request through that validator
 * into a fresh ValidatorContentHandler, which checks the envelope, body and operation structure.
 * Failures are mapped to SOAP faults.
 */
package org.mule.extension.soap.internal.validators;

import static javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD;
import static javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA;
import static javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.mule.extension.soap.api.exception.ClientFaultException;
import org.mule.extension.soap.api.exception.ServerFaultException;
import org.mule.extension.soap.api.exception.SoapFaultException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.core.api.util.xmlsecurity.XMLSecureFactories;
import org.mule.wsdl.parser.model.version.SoapVersion;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class Validator {

    private static final String MULE_EXTERNAL_ENTITIES_PROPERTY = "mule.xml.expandExternalEntities";
    /**
     * Pairs of classpath location and namespace; only the location is read when the schema is
     * built.
     */
    private static final String[][] DEFAULT_SCHEMA_NAMES = {
            {"xsds/xop.xsd", "http://www.w3.org/2004/08/xop/include"},
            {"xsds/xml.xsd", "http://www.w3.org/XML/1998/namespace"},
            {"xsds/swaref.xsd", "http://ws-i.org/profiles/basic/1.1/xsd"},
            {"xsds/xmime200505.xsd", "http://www.w3.org/2005/05/xmlmime"},
            {"xsds/xmime200411.xsd", "http://www.w3.org/2004/11/xmlmime"},
            {"xsds/soapEnvelope12.xsd", "http://www.w3.org/2003/05/soap-envelope"},
            {"xsds/soapEncoding12.xsd", "http://www.w3.org/2003/05/soap-encoding"},
            {"xsds/soapEnvelope.xsd", "http://schemas.xmlsoap.org/soap/envelope/"},
            {"xsds/soapEncoding.xsd", "http://schemas.xmlsoap.org/soap/encoding/"}
    };

    private final Boolean isSoap11;
    private final Boolean envelopeOnly;
    /**
     * A single instance serves every call, which is why validate is synchronized:
     * javax.xml.validation.Validator is not thread-safe.
     */
    private final javax.xml.validation.Validator validator;
    private final Set<QName> possibleBodyParts;

    public static Validator create(SoapVersion soapVersion, Map<String, String> schemas, boolean envelopeOnly,
                                   Set<QName> possibleBodyParts) {
        SchemaFactory schemaFactory = createSchemaFactory(schemas);
        Schema schema = createSchema(schemas, schemaFactory);
        final boolean isSoap11 = SoapVersion.SOAP11.equals(soapVersion);
        return new Validator(schema, isSoap11, envelopeOnly, possibleBodyParts);
    }

    private Validator(Schema schema, boolean isSoap11, boolean envelopeOnly,
                      Set<QName> possibleBodyParts) {
        this.isSoap11 = isSoap11;
        this.envelopeOnly = envelopeOnly;
        this.validator = schema.newValidator();
        this.possibleBodyParts = possibleBodyParts;
    }

    /**
     * Schema violations surface as SAXException and become client faults carrying the parser
     * message, while read failures become server faults. A null operation name lets any of the
     * possible body parts appear under Body.
     */
    public synchronized void validate(InputStream request, final QName operationElementName) throws SoapFaultException {
        try {
            ContentHandler contentHandler =
                    new ValidatorContentHandler(operationElementName, isSoap11, envelopeOnly, possibleBodyParts);
            validator.validate(new SAXSource(new InputSource(request)), new SAXResult(contentHandler));
        } catch (SAXException e) {
            throw new ClientFaultException(e.getMessage());
        } catch (IOException e) {
            throw new ServerFaultException(e.getMessage());
        }
    }

    private static SchemaFactory createSchemaFactory(Map<String, String> schemas) {
        SchemaFactory schemaFactory = XMLSecureFactories.createDefault().getSchemaFactory(W3C_XML_SCHEMA_NS_URI);
        schemaFactory.setResourceResolver(new ResourceResolver(schemas));
        try {
            // Boolean.getBoolean reads the JVM system property and is false when it is unset; an
            // empty access list blocks all external DTD access, while external schema access is
            // set to all protocols.
            final boolean externalEntities = Boolean.getBoolean(MULE_EXTERNAL_ENTITIES_PROPERTY);
            schemaFactory.setProperty(ACCESS_EXTERNAL_DTD, externalEntities ? "all" : "");
            schemaFactory.setProperty(ACCESS_EXTERNAL_SCHEMA, "all");
        } catch (SAXNotRecognizedException | SAXNotSupportedException ignore) {
            // the factory is used as is when it doesn't support these properties
        }
        return schemaFactory;
    }

    private static Schema createSchema(Map<String, String> schemas, SchemaFactory schemaFactory) {
        try {
            // Built-in schemas are loaded from the classpath without a systemId, while each
            // supplied schema keeps its map key as systemId, which serves as the base for its
            // relative imports.
            Stream<StreamSource> builtInSchemas = Arrays.stream(DEFAULT_SCHEMA_NAMES).map(
                    schema -> {
                        InputStream stream = Validator.class.getClassLoader().getResourceAsStream(schema[0]);
                        return new StreamSource(stream);
                    });
            Stream<StreamSource> streamSourceStream = schemas.entrySet().stream()
                    .map(entry -> new StreamSource(new StringReader(entry.getValue()), entry.getKey()));
            // Supplied schemas come before the built-in ones in the source array, and any load or
            // compile failure is rethrown as MuleRuntimeException.
            return schemaFactory
                    .newSchema(Stream.concat(streamSourceStream, builtInSchemas).toArray(Source[]::new));
        } catch (Exception e) {
            throw new MuleRuntimeException(e);
        }
    }
}
