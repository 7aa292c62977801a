package org.mule.extension.salesforce.internal.service.apex.util;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.modules.salesforce.HttpClientService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads an Apex class WSDL through the HTTP client and stores it as a file under the given
 * temp directory.
 */
public class ApexWSDLDownloaderService {

    private static final String WSDL_URL_TEMPLATE = "%s/services/wsdl/class/%s";
    private static final String SESSION_COOKIE_NAME = "sid";
    private static final String APEX_DIR_TEMPLATE = "file:///%s%s.wsdl";
    private static final Logger logger = LoggerFactory.getLogger(ApexWSDLDownloaderService.class);

    /**
     * Download wsdl file for a given Class
     *
     * @param serviceEndpoint  Endpoint URL
     * @param apexClassName    Name of Apex Class
     * @param sessionId        Sid value
     * @param tempDir          Temp dir path
     * @param proxyHost        Proxy host
     * @param proxyPort        Proxy port
     * @param proxyUsername    Proxy user name
     * @param proxyPassword    Proxy password
     * @param connectionTimeout Http connection timeout in milliseconds
     * @param readTimeout      Http read timeout in milliseconds
     * @return Path to local wsdl file
     * @throws SalesforceException Thrown when failing to access file
     */
    public URI downloadWSDLForApexClass(final String serviceEndpoint, final String apexClassName, final String sessionId, final String tempDir,
                                        final String proxyHost, final Integer proxyPort, final String proxyUsername,
                                        final String proxyPassword, final Integer connectionTimeout, final Integer readTimeout) throws SalesforceException {

        // Fixed request headers are sent with every download.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        headers.put("Accept-Encoding", "gzip, deflate, sdch");
        headers.put("Accept-Language", "en-US,en;q=0.8,ro;q=0.6");

        Map<String, String> cookies = new HashMap<>();
        // The session id is sent as the "sid" cookie, not as a header.
        cookies.put(SESSION_COOKIE_NAME, sessionId);

        try {
            HttpClientService httpClientService = new HttpClientService(proxyHost, proxyPort, proxyUsername, proxyPassword, connectionTimeout, readTimeout);
            // The URL is "<endpoint>/services/wsdl/class/<class name>".
            InputStream responseStream = httpClientService.sendGet(String.format(WSDL_URL_TEMPLATE, serviceEndpoint, apexClassName), headers, cookies);
            return saveWSDLFile(responseStream, tempDir, apexClassName);
        } catch (IOException e) {
            logger.error("Failed retrieving response stream", e);
            throw new SalesforceException("Unknown error occurred while trying to download wsdl file", e);
        }
    }

    /**
     * Save wsdl file to Local file system
     *
     * @param inputStream   InputStream containing WSDL file contents
     * @param tempDir       Temp dir path
     * @param apexClassName Name of Apex Class
     * @return URI object containing file location
     * @throws SalesforceException Thrown when failing to access file
     */
    private URI saveWSDLFile(final InputStream inputStream, final String tempDir, final String apexClassName) throws SalesforceException
    {

        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;

        // A separator is added only when the path ends with neither slash style, so the file name
        // is never glued onto the directory name.
        String baseDir = tempDir.endsWith("/") || tempDir.endsWith("\\") ? tempDir : tempDir + File.separator;

        try {

            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8));

            java.net.URI absoluteUri = new java.net.URI("file", String.format(APEX_DIR_TEMPLATE, baseDir.replace("\\", "/"), apexClassName).substring("file:".length()), null);
            File wsdlFile = new File(absoluteUri);
            // Both sides use UTF-8. An existing file with the same name is overwritten.
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(wsdlFile), Charsets.UTF_8));

            // The content is copied line by line, and each line ending is rewritten with the
            // platform newline.
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                bufferedWriter.write(line);
                bufferedWriter.newLine();
            }

            return absoluteUri;

        } catch (MalformedURLException e) {
            logger.error("Failed accessing wsdl file", e);
            throw new SalesforceException("Failed accessing wsdl file", e);
        } catch (IOException e) {
            logger.error("Failed reading wsdl file", e);
            throw new SalesforceException("Failed reading wsdl file", e);
        } catch (URISyntaxException e) {
            logger.error("Failed accessing wsdl file", e);
            throw new SalesforceException("Failed accessing wsdl file", e);
        } finally {
            // Each stream is closed separately so that a failure closing one does not skip the
            // other. Closing the reader also closes the response stream.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    logger.error("Failed closing reader", e);
                }
            }
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    logger.error("Failed closing writer", e);
                }
            }
        }
    }

}
