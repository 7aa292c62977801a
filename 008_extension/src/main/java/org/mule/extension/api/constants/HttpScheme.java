/*
 * Lists the two schemes, HTTP and HTTPS, that ODataHttpAttributes records for a request.
 */
package org.mule.extension.api.constants;

public enum HttpScheme {
  HTTP, HTTPS
}
