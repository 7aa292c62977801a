package org.mule.extension;

import org.mule.extension.api.GraphQLFunctions;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Export;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * GraphQL Router Extension
 */
@Xml(prefix = "graphql-router")
@Extension(name = "GraphQL Router")
@Configurations(GraphQLConfig.class)
@Export(resources = {"GraphQL.dwl"}, classes = GraphQLFunctions.class)
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
public class GraphQLExtension {
}
