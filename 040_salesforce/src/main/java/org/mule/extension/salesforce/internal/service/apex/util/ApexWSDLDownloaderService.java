/*
 * Downloads the WSDL of one Apex class and stores it as a local file. downloadWSDLForApexClass
 * builds the WSDL address from the service endpoint and class name, then sends a GET with the
 * session id as the sid cookie through a new HttpClientService. It passes the response stream to
 * saveWSDLFile, which writes it into the temporary directory as the class name plus .wsdl and
 * returns that file's URI.
 */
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

import org.mule.extension.salesforce.internal.connection.HttpClientService;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApexWSDLDownloaderService {

    private static final String WSDL_URL_TEMPLATE = "%s/services/wsdl/class/%s";
    private static final String SESSION_COOKIE_NAME = "sid";
    private static final String APEX_DIR_TEMPLATE = "file:///%s%s.wsdl";

    private static final Logger logger = LoggerFactory.getLogger(ApexWSDLDownloaderService.class);

    public URI downloadWSDLForApexClass(String serviceEndpoint, String apexClassName, String sessionId, String tempDir,
										String proxyHost, Integer proxyPort, String proxyUsername, String proxyPassword,
						                Integer connectionTimeout, Integer readTimeout) throws SalesforceException {
        Map<String,String> headers = new HashMap<>();
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        headers.put("Accept-Encoding", "gzip, deflate, sdch");
        headers.put("Accept-Language", "en-US,en;q=0.8,ro;q=0.6");
		
		Map<String,String> cookies = new HashMap<>();
        cookies.put(SESSION_COOKIE_NAME, sessionId);
        
        try
		{
			HttpClientService httpClientService = new HttpClientService(proxyHost, proxyPort, proxyUsername, proxyPassword,
																		connectionTimeout, readTimeout);
			
			// For example, an endpoint base X and class Orders request
			// X/services/wsdl/class/Orders.
			InputStream responseStream = httpClientService.sendGet(String.format(WSDL_URL_TEMPLATE, serviceEndpoint, apexClassName), headers, cookies);
            return saveWSDLFile(responseStream, tempDir, apexClassName);
        } 
        catch ( IOException e)
        {
            // Only I/O failures are wrapped here; a SalesforceException from saveWSDLFile passes
            // through unchanged.
            logger.error("Failed retrieving response stream", e);
            
            throw new SalesforceException("Unknown error occurred while trying to download wsdl file", e);
        }
    }

    private URI saveWSDLFile (InputStream inputStream, String tempDir, String apexClassName) throws SalesforceException {
        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;
        tempDir = (tempDir.endsWith("/") || tempDir.endsWith("\\")) ? tempDir: tempDir + File.separator;
        try
        {
            // The reader is made first, so the finally block closes the response stream on every path.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8));
        	// The path is quoted, so a directory or class name with a space gives a valid URI.
        	URI absoluteUri = new URI("file", String.format(APEX_DIR_TEMPLATE, tempDir.replace("\\", "/"), apexClassName).substring("file:".length()), null);
            // The URI passes everything after the file: prefix as its scheme-specific part, here
            // ///C:/tmp/Orders.wsdl.
            File wsdlFile = new File(absoluteUri);
            // FileOutputStream truncates an existing file of the same name, so a repeated download
            // replaces the earlier WSDL.
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(wsdlFile), Charsets.UTF_8));
            String line;
            // Copied line by line, so line endings become the platform separator and the file
            // always ends with one.
            while ((line = bufferedReader.readLine()) != null){
                bufferedWriter.write(line);
                bufferedWriter.newLine();
            }
            // The writer is still open here; the finally block closes it, flushing the remaining
            // buffer, before the caller gets the URI.
            return absoluteUri;
        }
        catch (MalformedURLException e)
        {
            // MalformedURLException is a subclass of IOException, so its clause must come before
            // the IOException clause to compile.
            logger.error("Failed accessing wsdl file", e);
            
        	throw new SalesforceException("Failed accessing wsdl file", e);
        }
        catch (IOException e1)
        {
            logger.error("Failed reading wsdl file", e1);
            
        	throw new SalesforceException("Failed reading wsdl file", e1);
		}
		catch (URISyntaxException e)
		{
			logger.error("Failed accessing wsdl file", e);
			
			throw new SalesforceException("Failed accessing wsdl file", e);
		}
        finally {
            // Close failures are only logged and change neither the returned URI nor an exception
            // already being thrown.
            if(bufferedReader != null)
			{
                try 
                {
                    bufferedReader.close();
                } 
                catch (IOException e1)
				{
                	logger.error("Failed closing reader", e1);
				}
            }
            if(bufferedWriter != null)
			{
                try
				{
                    bufferedWriter.close();
                }
                catch (IOException e1)
				{
                	logger.error("Failed closing writer", e1);
				}
            }
        }
    }
}
