/*
 * Static helpers for JSON parsing through one shared Jackson ObjectMapper, URL-to-URI conversion,
 * building the Web API base endpoint, default bearer headers, stream reading and UUID parsing.
 * Failures are rethrown as DynamicsException with a message from ExceptionMessages and the
 * original cause attached.
 */
package org.mule.extension.microsoftdynamics365.internal.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.mule.extension.microsoftdynamics365.internal.service.exception.DynamicsException;
import org.mule.runtime.core.api.util.IOUtils;

public class DynamicsUtils {

    /**
     * Appended when the configured endpoint has no api/data segment.
     */
    private static final String VERSION = "api/data/v8.2/";
    private static final String DATA = "api/data";
    private static final String SLASH = "/";

    /**
     * One mapper serves every call; Jackson's ObjectMapper handles concurrent reads once
     * configured, and it is never reconfigured here.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    public static <T> T getMappedObject(InputStream inputStream, Class<T> response) throws DynamicsException {
        try {
            return objectMapper.readValue(inputStream, response);
        } catch (Exception e) {
            throw new DynamicsException(String
                    .format(ExceptionMessages.ERROR_TRYING_TO_CONVERT_INPUT_STREAM, response.getName()), e);
        }
    }

    public static <T> T getMappedObject(String json, Class<T> response) throws DynamicsException {
        try {
            return objectMapper.readValue(json, response);
        } catch (Exception e) {
            // The message includes the full JSON text, which can be long for large responses.
            throw new DynamicsException(String
                    .format(ExceptionMessages.ERROR_TRYING_TO_CONVERT_JSON, json, response.getName()), e);
        }
    }

    public static URI getURI(String stringURI) throws DynamicsException {
        try {
            URL url = new URL(stringURI);
            // The multi-argument URI constructor percent-encodes illegal characters, such as
            // spaces in the path or query. The fragment is not carried over.
            return new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);
        } catch (Exception e) {
            throw new DynamicsException(String.format(ExceptionMessages.FAILED_TO_PARSE_INPUT, stringURI), e);
        }
    }

    /**
     * An endpoint that already contains api/data is kept, with only a trailing slash added;
     * otherwise the versioned path is appended. For example, "host" and "host/" both give
     * "host/api/data/v8.2/", and "host/api/data/v9.0" gives "host/api/data/v9.0/".
     */
    public static String buildApiEndpoint(String endpoint) {
        if (endpoint.contains(DATA)) {
            return addSlash(endpoint);
        }

        if (endpoint.endsWith(SLASH)) {
            return endpoint + VERSION;
        }

        return endpoint + SLASH + VERSION;
    }

    private static String addSlash(String endpoint) {
        if (endpoint.endsWith(SLASH)) {
            return endpoint;
        }
        return endpoint + SLASH;
    }

    public static Map<String, String> getDefaultHeaders(String oAuth2AccessToken) {
        Map<String, String> defaultHeaders = new LinkedHashMap<>();
        // A null token yields an empty map, not an Authorization header.
        if (oAuth2AccessToken != null) {
            defaultHeaders.put(DynamicsConstants.AUTHORIZATION_HEADER, DynamicsConstants.BEARER + oAuth2AccessToken);
        }
        return defaultHeaders;
    }

    public static String getStringFromInputStream(InputStream stream) throws DynamicsException {
        // Reads the whole stream as UTF-8 text.
        return IOUtils.toString(stream, "UTF-8");
    }

    public static UUID getUUID(String uuid) throws DynamicsException {
        try {
            // UUID.fromString rejects malformed text, and the error becomes a DynamicsException
            // asking for a valid entity id.
            return UUID.fromString(uuid);
        } catch (Exception e) {
            throw new DynamicsException("Please provide a valid " + DynamicsConstants.ENTITY + " " + DynamicsConstants.ID, e);
        }
    }
}
