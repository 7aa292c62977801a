package org.mule.wsdl.parser.locator;

import java.io.InputStream;

/** Stand-in for the maker's WSDL parser: fetches the WSDL or an imported document by its location. */
@FunctionalInterface
public interface ResourceLocator {

  InputStream getResource(String location);
}
