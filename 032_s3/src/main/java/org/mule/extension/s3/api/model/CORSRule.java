package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class describes the CORS rules configuration and is necessary to
 * configure this service.
 */
public class CORSRule implements Serializable {

    /**
     * Fixed for serialization compatibility. Changing it makes earlier serialized rules
     * unreadable.
     */
    private static final long serialVersionUID = 6653330903388159693L;

    /**
     * The optional, unique identifier for this rule.
     */
    private String id;

    /**
     * The allowed HTTP methods.
     */
    private List<AllowedMethods> allowedMethods = new ArrayList<AllowedMethods>(0);

    /**
     * The allowed origins.
     */
    private List<String> allowedOrigins = new ArrayList<String>(0);

    /**
     * The amount of time this CORS response can be cached.
     */
    private int maxAgeSeconds;

    /**
     * The exposed headers.
     */
    private List<String> exposedHeaders = new ArrayList<String>(0);

    /**
     * The allowed headers.
     */
    private List<String> allowedHeaders = new ArrayList<String>(0);

    /**
     * Gets the optional, unique identifier for this CORS rule.
     *
     * @return The optional, unique identifier for this CORS rule.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the optional, unique identifier for this CORS rule.
     *
     * @param id The optional, unique identifier for this CORS rule.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets the allowed HTTP methods.
     *
     * @param allowedMethods The list of allowed methods.
     */
    public void setAllowedMethods(List<AllowedMethods> allowedMethods) {
        // Each list setter stores the given list itself, so later changes by the caller show
        // through. Passing null replaces the empty default with null.
        this.allowedMethods = allowedMethods;
    }

    /**
     * Gets the allowed HTTP methods.
     *
     * @return The list of allowed methods.
     */
    public List<AllowedMethods> getAllowedMethods() {
        // Returns the live list, so changing it changes this rule. The lists start as empty
        // ArrayLists and are null only if a setter stored null.
        return allowedMethods;
    }

    /**
     * Sets the allowed origins.
     *
     * @param allowedOrigins The list of allowed origins.
     */
    public void setAllowedOrigins(List<String> allowedOrigins) {
        this.allowedOrigins = allowedOrigins;
    }

    /**
     * Gets the allowed origins.
     *
     * @return The list of allowed origins.
     */
    public List<String> getAllowedOrigins() {
        return allowedOrigins;
    }

    /**
     * Gets the amount of time this CORS response can be cached.
     *
     * @return The amount of time this CORS response can be cached.
     */
    public int getMaxAgeSeconds() {
        // Defaults to 0 when never set. There is no range check, so a negative value is kept as
        // given.
        return maxAgeSeconds;
    }

    /**
     * Sets the amount of time this CORS response can be cached.
     *
     * @param maxAgeSeconds The number of seconds this CORS response can be
     *                      cached.
     */
    public void setMaxAgeSeconds(int maxAgeSeconds) {
        this.maxAgeSeconds = maxAgeSeconds;
    }

    /**
     * Sets the list of headers exposed in the CORS response.
     *
     * @param exposedHeaders The list of headers exposed in the CORS response.
     */
    public void setExposedHeaders(List<String> exposedHeaders) {
        this.exposedHeaders = exposedHeaders;
    }

    /**
     * Gets the list of headers exposed in the CORS response.
     *
     * @return The list of headers exposed in the CORS response.
     */
    public List<String> getExposedHeaders() {
        return exposedHeaders;
    }

    /**
     * Sets the list of allowed headers.
     *
     * @param allowedHeaders The list of allowed headers.
     */
    public void setAllowedHeaders(List<String> allowedHeaders) {
        this.allowedHeaders = allowedHeaders;
    }

    /**
     * Gets the list of allowed headers.
     *
     * @return The list of allowed headers.
     */
    public List<String> getAllowedHeaders() {
        return allowedHeaders;
    }
}
