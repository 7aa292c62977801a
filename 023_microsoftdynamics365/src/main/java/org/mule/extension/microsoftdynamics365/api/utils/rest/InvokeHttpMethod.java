/*
 * Enumerates five HTTP methods, GET through DELETE, as constants.
 */
package org.mule.extension.microsoftdynamics365.api.utils.rest;

public enum InvokeHttpMethod {
  GET, POST, PUT, PATCH, DELETE;
}
