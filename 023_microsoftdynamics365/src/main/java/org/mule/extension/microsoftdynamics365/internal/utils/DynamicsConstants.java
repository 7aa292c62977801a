/*
 * String constants shared across the connector: OAuth token-request form fields and response keys,
 * HTTP header names and values, OData response keys, keys naming parts of a response, and name
 * fragments used when reading metadata.
 */
package org.mule.extension.microsoftdynamics365.internal.utils;

public class DynamicsConstants {

    /**
     * Name of the JVM system property that selects the TLS protocol versions used for HTTPS
     * connections.
     */
    public static final String HTTP_PROTOCOLS_SYSTEM_PROPERTY_KEY = "https.protocols";

    public static final String APPLICATION_X_FORM = "application/x-www-form-urlencoded;charset=UTF-8";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";

    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String RESOURCE = "resource";
    public static final String TOKEN_TYPE = "token_type";
    public static final String EXPIRES_IN = "expires_in";

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String GRANT_TYPE = "grant_type";
    public static final String ERROR = "error";

    public static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * Ends in a space so the token can be appended directly, as getDefaultHeaders does.
     */
    public static final String BEARER = "Bearer ";
    public static final String PREFER_HEADER_KEY = "Prefer";
    /**
     * Not a full header value on its own: a page size is appended, giving for example
     * odata.maxpagesize=100.
     */
    public static final String PREFER_HEADER_VALUE = "odata.maxpagesize=";

    public static final String VALUE_KEY = "value";
    /**
     * OData key that holds the URL of the next page of results; it is absent on the last page.
     */
    public static final String NEXT_LINK_KEY = "@odata.nextLink";

    public static final String ACCEPT_HEADER = "Accept";

    public static final String RESPONSE_HEADERS = "headers";
    public static final String RESPONSE_MESSAGE = "responseMsg";
    public static final String RESPONSE_CODE = "responseCode";
    public static final String RESPONSE_BODY = "body";

    /**
     * Prefix of OData primitive type names such as Edm.String, as distinct from mscrm. types.
     */
    public static final String SIMPLE_TYPE_PREFIX = "Edm.";
    public static final String METADATA = "$metadata";
    public static final String LIST = "List";
    public static final String ENTITY = "entity";
    public static final String ID = "id";
}
