package org.mule.extension.test.internal;

import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;

/**
 * This is the main class of an extension, is the entry point from which configurations, connection providers, operations
 * and sources are going to be declared.
 */
@Xml(prefix = "connection-test")
@Extension(name = "connection-test")
@Operations(ConnectionTestOperations.class)
public class ConnectionTestModule {

}
