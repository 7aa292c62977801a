/*
 * Loads a GraphQL schema from the classpath and serves it, with derived state, to the extension's
 * routing and serialization operations and its data fetcher and data loader sources. Mule calls
 * initialise first, which rejects depth or complexity limits below 1. Then start registers the
 * GraphQL API classifiers, reads the schema named by api, builds a SourceExecutorRegistry around
 * this config and translates the parsed types into a metadata cache. getGraphQL,
 * getNewDataloaderRegistry and getMetadataFor read that state, so they work only between start and
 * stop, because stop sets it all back to null.
 */
package org.mule.extension;

import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;

import graphql.GraphQL;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeDefinitionRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.dataloader.DataLoaderRegistry;
import org.mule.extension.internal.apikit.SourceExecutorRegistry;
import org.mule.extension.internal.datafetching.DataFetcherSource;
import org.mule.extension.internal.dataloading.DataLoaderSource;
import org.mule.extension.internal.datasense.GraphQLTypeTranslator;
import org.mule.extension.internal.routing.RouteOperation;
import org.mule.extension.internal.serialization.SerializeOperation;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactConstants;

@Operations({RouteOperation.class, SerializeOperation.class})
@Sources({DataFetcherSource.class, DataLoaderSource.class})
public class GraphQLConfig implements Initialisable, Disposable, Startable, Stoppable {

    // The defaults are strings because @Optional takes its default as a String, which the runtime
    // converts to the int field.
    private static final String DEFAULT_MAX_QUERY_DEPTH_ALLOWED = "100";
    private static final String DEFAULT_MAX_QUERY_COMPLEXITY_ALLOWED = "100";

    // Classpath resource path of the schema file, resolved in start; expressions are not
    // supported, so it is fixed for the life of the config.
    @Parameter
    @Placement(order = 1)
    @DisplayName("Api definition")
    @Expression(NOT_SUPPORTED)
    private String api;

    @Parameter
    @Placement(order = 2)
    @Expression(NOT_SUPPORTED)
    @Summary("Enables schema introspection")
    private boolean introspectionEnabled = false;

    // initialise rejects any value below 1, so 0 or a negative value stops the config from
    // initialising.
    @Parameter
    @Placement(order = 2, tab = "Security")
    @Optional(defaultValue = DEFAULT_MAX_QUERY_DEPTH_ALLOWED)
    @Expression(NOT_SUPPORTED)
    @Summary("Maximum depth a query is allowed to have. Value must be greater than 1.")
    private int maxQueryDepthAllowed;

    // Checked in initialise the same way as the depth limit: values below 1 are rejected.
    @Parameter
    @Placement(order = 3, tab = "Security")
    @Optional(defaultValue = DEFAULT_MAX_QUERY_COMPLEXITY_ALLOWED)
    @Expression(NOT_SUPPORTED)
    @Summary("Maximum number of data fields a query is allowed to include. Value must be greater than 1.")
    private int maxQueryComplexityAllowed;

    // Created in start and cleared in stop; the GraphQL and data loader getters delegate to it.
    private SourceExecutorRegistry registry;

    private TypeDefinitionRegistry typeDefinitionRegistry;

    // Maps a schema type name to its Mule metadata type, built in start from
    // typeDefinitionRegistry by GraphQLTypeTranslator.
    private Map<String, MetadataType> typeCache;

    public GraphQLConfig() {   }

    @Override
    public void start() throws MuleException {
        // Registers the classifiers before the schema is loaded; reflection failures surface as
        // InitialisationException.
        addGraphQLClassifiers();

        // A null stream means no resource exists at that path, so start fails before any state is
        // built.
        InputStream apiResourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(this.api);

        if (apiResourceAsStream == null) {
            throw new RuntimeException("Could not find api at specified path: " + this.api);
        }

        registry = new SourceExecutorRegistry(this);

        SchemaParser schemaParser = new SchemaParser();
        // Try-with-resources closes the stream whether parsing succeeds or throws; an IOException
        // is rethrown with the path for context.
        try (InputStream schemaStream = apiResourceAsStream) {
            typeDefinitionRegistry = schemaParser.parse(schemaStream);
        } catch (IOException e) {
            throw new RuntimeException("Could not read api at specified path: " + this.api, e);
        }
        // Must run after parsing, since the translation reads the freshly parsed registry.
        typeCache = GraphQLTypeTranslator.translateTypes(typeDefinitionRegistry);
    }

    @Override
    public void stop() {
        // Clearing these lets a later start rebuild everything from the schema.
        registry = null;
        typeDefinitionRegistry = null;
        typeCache = null;
    }

    // Synchronized on this config, so concurrent callers take turns obtaining the GraphQL instance
    // from the registry.
    public synchronized GraphQL getGraphQL() {
        return registry.getGraphQL();
    }

    // Each call asks the registry for a new DataLoaderRegistry built with the given context.
    public DataLoaderRegistry getNewDataloaderRegistry(Map<String, Object> context) {
        return registry.getNewDataLoaderRegistry(context);
    }

    public TypeDefinitionRegistry getTypeDefinitionRegistry() {
        return typeDefinitionRegistry;
    }

    // Unknown type names give an empty Optional instead of null.
    public java.util.Optional<MetadataType> getMetadataFor(String typename) {
        return java.util.Optional.ofNullable(typeCache.get(typename));
    }

    @Override
    public void initialise() throws InitialisationException {
        // For example, 0 fails here while 1 passes.
        if (getMaxQueryDepthAllowed() < 1) {
            throw new InitialisationException(I18nMessageFactory.createStaticMessage("\"Max Query Depth Allowed\" value must be greater than 1"), this);
        }

        if (getMaxQueryComplexityAllowed() < 1) {
            throw new InitialisationException(I18nMessageFactory.createStaticMessage("\"Max Query Complexity Allowed\" value must be greater than 1"), this);
        }
    }

    @Override
    public void dispose() {

    }

    public String getApi() {
        return api;
    }

    public boolean isIntrospectionEnabled() {
        return introspectionEnabled;
    }

    public int getMaxQueryDepthAllowed() {
        return maxQueryDepthAllowed;
    }

    public int getMaxQueryComplexityAllowed() {
        return maxQueryComplexityAllowed;
    }

    public SourceExecutorRegistry getRegistry() {
        return registry;
    }

    // The method is looked up by name at run time, so the code works whether or not the runtime's
    // ArtifactConstants has getApiClassifiers.
    private void addGraphQLClassifiers() throws MuleException {
        // Use ArtifactConstants.getApiClassifiers() when it exists, otherwise fall back to
        // org.mule.runtime.module.artifact.api.descriptor.ArtifactConstants.API_CLASSIFIERS
        try {
            // Throws NoSuchMethodException when the method is absent, which sends control to the
            // field-based fallback.
            Method getApiClassifiers = ArtifactConstants.class.getMethod("getApiClassifiers");
            // A null receiver is passed because the method is static; the returned set must accept
            // additions for the adds below to work.
            Set<String> classifiers = (Set<String>) getApiClassifiers.invoke(null);
            classifiers.add("graphql");
            classifiers.add("light-graphql");
            classifiers.add("graphql-apollo");
            classifiers.add("light-graphql-apollo");
        } catch (NoSuchMethodException e) {
            // Adds the same four classifiers directly to the public set.
            ArtifactConstants.API_CLASSIFIERS.add("graphql");
            ArtifactConstants.API_CLASSIFIERS.add("light-graphql");
            // Apollo Federation APIs
            ArtifactConstants.API_CLASSIFIERS.add("graphql-apollo");
            ArtifactConstants.API_CLASSIFIERS.add("light-graphql-apollo");
        } catch (InvocationTargetException | IllegalAccessException e) {
            // InitialisationException is a MuleException, so it fits start's throws clause.
            throw new InitialisationException(e, this);
        }
    }
}
