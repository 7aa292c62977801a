/*
 * Supplies design-time metadata for Apex SOAP operations. Each call extracts the connection and
 * configuration and downloads the WSDLs of the configured Apex class names. It then parses them
 * into a fresh WsdlDatasenseParser and reads keys, input types or output types from it. Nothing is
 * cached between calls, so every key listing and every type lookup repeats the download and the
 * parse. Type lookups address an operation by the composite id class||method and take the type
 * stored under the parameters entry.
 */
package org.mule.extension.salesforce.internal.datasense;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.ApexSoapMetadataKey;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.MetadataUtil;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.WsdlDatasenseParser;
import org.mule.extension.salesforce.internal.service.ApexService;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApexSoapMetadataCategoryResolver implements InputTypeResolver<ApexSoapMetadataKey>, TypeKeysResolver, OutputTypeResolver<ApexSoapMetadataKey> {

    private static final Logger logger = LoggerFactory.getLogger(ApexSoapMetadataCategoryResolver.class);
    /**
     * The entry name under which the parser's input and output maps hold the operation's message
     * type.
     */
    private static final String PARAMETERS = "parameters";
    /**
     * Each resolver call builds its own ApexService from this factory, bound to that call's
     * connection.
     */
    private ServiceFactory serviceFactory = new ServiceFactory();

    @Override
    public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {

        logger.debug("Processing keys for apex soap...");

        final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
        final SalesforceConfiguration configuration = MetadataUtil.extractApexConfiguration(metadataContext);
        final ApexService apexService = serviceFactory.apexService(soapConnection);
        // Only classes listed in the configuration's Apex parameters are fetched. An empty list
        // yields an empty URL list to parse.
        final List<URL> apexWSDLUrls =
                apexService.downloadWSDLFiles(configuration.getApexParameters().getApexClassNames());

        final WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();

        try {
            // Any exception from parsing the downloaded WSDLs is reported as a metadata failure
            // with code UNKNOWN.
            wsdlMetadata.addMetadata(apexWSDLUrls, null);
        } catch (Exception e) {
            throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
        }

        // Null keys from the parser are dropped, and collecting into a set removes duplicates.
        return wsdlMetadata.getMetaDataKeys().stream().filter(Objects::nonNull).collect(Collectors.toSet());

    }

    @Override
    public String getResolverName() {
        // The fully qualified class name serves as the resolver name.
        return ApexSoapMetadataCategoryResolver.class.getName();
    }

    @Override
    public MetadataType getInputMetadata(MetadataContext metadataContext, ApexSoapMetadataKey metadataKey)
            throws MetadataResolvingException, ConnectionException {

        logger.debug("Computing apex soap input metadata for key: {}", metadataKey);

        final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
        final SalesforceConfiguration configuration = MetadataUtil.extractApexConfiguration(metadataContext);

        final ApexService apexService = serviceFactory.apexService(soapConnection);
        final List<URL> apexWSDLUrls =
                apexService.downloadWSDLFiles(configuration.getApexParameters().getApexClassNames());
        final WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();

        try {
            // Generate the methodID that should match the Map in the WsdlMetadata
            final String metadataCompositeKeyId = metadataKey.getClassName() + "||" + metadataKey.getMethodName();
            wsdlMetadata.addMetadata(apexWSDLUrls, null);
            // The cast assumes the parameters entry holds a MetadataType. A missing entry or any
            // other failure inside this try is reported with the same WSDL parse message.
            return (MetadataType) wsdlMetadata.getInputMetaData(metadataCompositeKeyId).get(PARAMETERS);
        } catch (Exception e) {
            throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
        }

    }

    @Override
    public MetadataType getOutputType(MetadataContext metadataContext, ApexSoapMetadataKey metadataKey)
            throws MetadataResolvingException, ConnectionException {

        logger.debug("Computing apex soap output metadata for key: {}", metadataKey);

        final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
        final SalesforceConfiguration configuration = MetadataUtil.extractApexConfiguration(metadataContext);


        final ApexService apexService = serviceFactory.apexService(soapConnection);
        final List<URL> apexWSDLUrls =
                apexService.downloadWSDLFiles(configuration.getApexParameters().getApexClassNames());

        final WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();

        try {
            // Generate the methodID that should match the Map in the WsdlMetadata
            final String metadataCompositeKeyId =  metadataKey.getClassName() + "||" + metadataKey.getMethodName();
            wsdlMetadata.addMetadata(apexWSDLUrls, null);
            // Output types use the same composite id and parameters entry, read from the parser's
            // output map.
            return (MetadataType) wsdlMetadata.getOutputMetaData(metadataCompositeKeyId).get(PARAMETERS);
        } catch (Exception e) {
            throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
        }
    }

    @Override
    public String getCategoryName() {
        // The category name is a fixed string.
        return "ApexSoapMetadataCategory";
    }

}
