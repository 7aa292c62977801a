/*
 * Fetches the WSDL of a named Apex class over the given connection and writes it to a temporary
 * directory. The session id is sent as the "sid" cookie. The response is gunzipped when its
 * content-encoding header says gzip, and it is then copied line by line into "<class>.wsdl". The
 * URI of that file is returned.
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
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

public class ApexWSDLDownloaderService {

  private static final String WSDL_URL_TEMPLATE = "%s/services/wsdl/class/%s";
  private static final String SESSION_COOKIE_NAME = "sid";
  private static final String APEX_DIR_TEMPLATE = "file:///%s%s.wsdl";
  /**
   * The header name is looked up in this lowercase form, and the value must equal "gzip" exactly
   * for the response to be decompressed.
   */
  public static final String CONTENT_ENCODING = "content-encoding";
  public static final String GZIP = "gzip";

  private ForceWSCConnection connection;

  public ApexWSDLDownloaderService(ForceWSCConnection connection) {
    this.connection = connection;
  }

  public URI downloadWSDLForApexClass(String serviceEndpoint, String apexClassName, String sessionId, String tempDir)
      throws ModuleException, IOException {

    Map<String, String> headers = new HashMap<>();
    headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
    headers.put("Accept-Encoding", "gzip, deflate, sdch");
    headers.put("Accept-Language", "en-US,en;q=0.8,ro;q=0.6");

    Map<String, String> cookies = new HashMap<>();
    cookies.put(SESSION_COOKIE_NAME, sessionId);

    // The URL is the service endpoint followed by "/services/wsdl/class/" and the class name.
    HttpResponse httpResponse = connection.send(String.format(WSDL_URL_TEMPLATE, serviceEndpoint, apexClassName),
                                                HttpConstants.Method.GET, null, headers, cookies,
                                                new ReadTimeoutParams(0, TimeUnit.SECONDS));

    Object contentEncodingHeader = httpResponse.getHeaders().get(CONTENT_ENCODING);

    InputStream responseStream;

    if (contentEncodingHeader != null && contentEncodingHeader.equals(GZIP)) {
      responseStream = new GZIPInputStream(httpResponse.getEntity().getContent());
    } else {
      // Without gzip, a response with no entity yields a null stream.
      responseStream = Optional.ofNullable(httpResponse.getEntity()).map(HttpEntity::getContent).orElse(null);
    }
    return saveWSDLFile(responseStream, tempDir, apexClassName);
  }

  private URI saveWSDLFile(final InputStream inputStream, final String tempDir, final String apexClassName)
      throws ModuleException {

    String baseDir = tempDir.endsWith("/") || tempDir.endsWith("\\") ? tempDir : tempDir + File.separator;
    URI absoluteUri = null;
    try {
      // The "file:" prefix is stripped so the rest can be passed as the scheme-specific part. The
      // multi-argument URI constructor then quotes characters such as spaces, which the
      // single-string constructor would reject.
      absoluteUri = new URI("file", String.format(APEX_DIR_TEMPLATE, baseDir.replace("\\", "/"), apexClassName).substring("file:".length()), null);
    } catch (URISyntaxException e) {
      // The response stream is closed here because the copy below, which would otherwise close it,
      // never runs.
      IOUtils.closeQuietly(inputStream);
      throw new ModuleException("Failed accessing/reading WSDL file", SalesforceErrorType.INVALID_INPUT, e);
    }
    File wsdlFile = new File(absoluteUri);

    try {
      // Both streams are closed by try-with-resources. Lines are rewritten with the platform line
      // separator, so the original line endings are not kept.
      try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8))) {
        try (BufferedWriter bufferedWriter =
            new BufferedWriter(new OutputStreamWriter(new FileOutputStream(wsdlFile), Charsets.UTF_8))) {
          String line;
          while ((line = bufferedReader.readLine()) != null) {
            bufferedWriter.write(line);
            bufferedWriter.newLine();
          }
        }
      }
    } catch (IOException e) {
      // Read and write failures are reported as INVALID_INPUT, with the cause attached.
      throw new ModuleException("Failed accessing/reading WSDL file", SalesforceErrorType.INVALID_INPUT, e);
    }
    return absoluteUri;
  }
}
