package org.mule.extension.internal.datafetching;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.SelectedField;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.mule.extension.api.datafetching.DataFetcherAttributes;
import org.mule.extension.internal.apikit.SourceExecutionResult;
import org.mule.extension.internal.apikit.SourceExecutor;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * DataFetcher implementation that invokes a mule source through its SourceExecutor.
 */
public class ObjectDataFetcher implements DataFetcher<CompletableFuture<Object>> {

    /**
     * A denormalized name is built as parent name + "/" + type + "." + field. For example, parent
     * "pets" with types Dog and Cat and field "name" gives "pets/Dog.name" and "pets/Cat.name".
     */
    private static final String TYPE_SEPARATOR = "/";
    private static final String FIELD_SELECTOR = ".";

    private final SourceExecutor<InputStream, DataFetcherAttributes, TypedValue<Object>> sourceExecutor;

    public ObjectDataFetcher(SourceExecutor<InputStream, DataFetcherAttributes, TypedValue<Object>> sourceExecutor) {
        this.sourceExecutor = sourceExecutor;
    }

    @Override
    public CompletableFuture<Object> get(DataFetchingEnvironment dataFetchingEnvironment) {
        String alias = dataFetchingEnvironment.getField().getAlias();
        Map<String, Object> arguments = dataFetchingEnvironment.getArguments();
        Object source = dataFetchingEnvironment.getSource();
        final List<SelectedField> selectionSet = dataFetchingEnvironment.getSelectionSet().getFields();
        final Map<String, org.mule.extension.api.datafetching.SelectedField> selectedFields = getSelectedFieldsMap(selectionSet);
        // This is null when the execution put no entry under this key into the GraphQL context.
        final Map<String, Object> context = dataFetchingEnvironment.getGraphQlContext().get("ApikitGraphqlContext");

        // The flow gets only attributes and no payload. Everything it needs travels in
        // DataFetcherAttributes.
        return sourceExecutor.apply(toResult(new DataFetcherAttributes(alias, arguments, source, selectedFields, context)))
                .thenApply(response -> response.getFlowResult().reduce(
                        handleSuccess(response),
                        handleError(response)
                ));
    }

    /**
     * Receives a list of SelectedField that can have some elements whose fullyQualifiedName contains only the name of the field.
     * This operation creates a Map with all the SelectedFields keyed by their denormalized fullyQualifiedNames.
     *
     * @param selectedFields the list of selectedFields
     * @return the Map
     */
    private Map<String, org.mule.extension.api.datafetching.SelectedField> getSelectedFieldsMap(List<SelectedField> selectedFields) {
        final Map<String, org.mule.extension.api.datafetching.SelectedField> selectionMap = new HashMap<>();
        for (SelectedField selectedField: selectedFields) {
            final List<String> denormalizedFullyQualifiedNames = denormalizeNameForSelectedField(selectedField);
            final org.mule.extension.api.datafetching.SelectedField field = new org.mule.extension.api.datafetching.SelectedField(
                    selectedField.getName(),
                    selectedField.getAlias(),
                    selectedField.getArguments()
            );
            // The same field object is stored under every one of its names. A later field that
            // yields the same name replaces the earlier entry.
            denormalizedFullyQualifiedNames.forEach(fullyQualifiedName -> selectionMap.put(fullyQualifiedName, field));
        }

        return selectionMap;
    }

    /**
     * Receives a selectedField and generates all the fullyQualifiedName possible for that selectedField. This methods uses the
     * parent fullyQualifiedName to generate the current one.
     *
     * @param selectedField the selected field
     * @return all the possible fullyQualifiedName
     */
    private List<String> denormalizeNameForSelectedField(SelectedField selectedField) {
        final List<String> objectTypeNames = selectedField.getObjectTypeNames();
        if (objectTypeNames != null && !objectTypeNames.isEmpty()) {
            // With only one possible type, the name graphql-java gives is already unambiguous and
            // is used unchanged.
            if (objectTypeNames.size() == 1) {
                //Here we are in the case where we have a single fullyQualifiedName
                return Arrays.asList(selectedField.getFullyQualifiedName());
            } else {
                // If we are here then we have to prepend the parent Field fullyQualifiedName
                String prefix = "";
                final SelectedField parentField = selectedField.getParentField();
                // A missing parent, or a parent with an empty name, means no prefix is added.
                if (parentField != null && !parentField.getFullyQualifiedName().isEmpty()) {
                    prefix = parentField.getFullyQualifiedName() + TYPE_SEPARATOR;
                }

                final List<String> denormalizedNames = new ArrayList<>();
                for (String objectTypeName: selectedField.getObjectTypeNames()) {
                    denormalizedNames.add(prefix + objectTypeName + FIELD_SELECTOR + selectedField.getName());
                }

                return denormalizedNames;
            }
        }

        // A field with no object type names adds no entries to the map.
        return Collections.emptyList();
    }

    private static Function<Throwable, Object> handleError(SourceExecutionResult<?> response) {
        return error -> {
            response.getCompletionCallback().error(error);
            // The error is rethrown after notifying the callback, so the returned future completes
            // exceptionally and graphql-java records a field error.
            throw new RuntimeException(error);
        };
    }

    private static Function<TypedValue<?>, Object> handleSuccess(SourceExecutionResult<TypedValue<Object>> response) {
        return typedValue -> {
            response.getCompletionCallback().success();
            return typedValue.getValue();
        };
    }

    /**
     * The result carries attributes only, so its output is null.
     */
    private static Result<InputStream, DataFetcherAttributes> toResult(DataFetcherAttributes dataFetcherAttributes) {
        return Result.<InputStream, DataFetcherAttributes>builder()
                .attributes(dataFetcherAttributes)
                .build();
    }
}
