/*
 * Translates the type definitions of a GraphQL schema registry into Mule metadata types, keyed by
 * GraphQL type name. A pre-order traversal visits every type definition. Each visit fetches or
 * creates a builder in knownTypes, which starts out holding the predefined scalar builders. Object
 * and input-object visits publish their builder as the traversal accumulate, so the field visits
 * that follow add fields to it. Field types are resolved by builderFor, which also caches list and
 * non-null wrappers under their printed form, such as "[Int!]". translateTypes builds every
 * builder only after the traversal ends, so fields added late are still included.
 */
package org.mule.extension.internal.datasense;

import graphql.language.EnumTypeDefinition;
import graphql.language.EnumValueDefinition;
import graphql.language.FieldDefinition;
import graphql.language.InputObjectTypeDefinition;
import graphql.language.InputValueDefinition;
import graphql.language.InterfaceTypeDefinition;
import graphql.language.ListType;
import graphql.language.Node;
import graphql.language.NodeTraverser;
import graphql.language.NodeVisitorStub;
import graphql.language.NonNullType;
import graphql.language.ObjectTypeDefinition;
import graphql.language.ScalarTypeDefinition;
import graphql.language.Type;
import graphql.language.TypeDefinition;
import graphql.language.TypeName;
import graphql.language.UnionTypeDefinition;
import graphql.schema.idl.TypeDefinitionRegistry;
import graphql.util.TraversalControl;
import graphql.util.TraverserContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.metadata.api.annotation.EnumAnnotation;
import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.annotation.TypeIdAnnotation;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectFieldTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.StringTypeBuilder;
import org.mule.metadata.api.builder.TypeBuilder;
import org.mule.metadata.api.builder.UnionTypeBuilder;
import org.mule.metadata.api.builder.WithAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.api.model.impl.DefaultObjectType;

public class GraphQLTypeTranslator extends NodeVisitorStub {

  /**
   * Builders keyed by GraphQL type string: definition names plus printed wrapper forms like
   * "[Foo]" or "Foo!". Every entry becomes one metadata type in the result of translateTypes.
   */
  private final Map<String, TypeBuilder<?>> knownTypes;
  private final BaseTypeBuilder builder;
  private final TypeDefinitionRegistry registry;
  /**
   * Predefined scalar builders, each tagged with a TypeIdAnnotation of its name. They are kept
   * apart from knownTypes so that scalarTypeFromName matches only these names and never schema
   * types.
   */
  private final Map<String, TypeBuilder<?>> scalars;

  public GraphQLTypeTranslator(TypeDefinitionRegistry registry) {
    this.registry = registry;
    // A single JSON-format base builder creates all scalar, array, union and object builders.
    this.builder = new BaseTypeBuilder(MetadataFormat.JSON);
    // ScalarsHelper rejects a repeated name. PositiveFloat's lower bound Double.MIN_VALUE is the
    // smallest positive double, so 0 falls outside the range while 0.0001 is inside; NegativeFloat
    // mirrors this with -Double.MIN_VALUE.
    this.scalars = ScalarsHelper.create()
        .put("Int", builder.numberType().integer())
        .put("Float", builder.numberType())
        .put("Boolean", builder.booleanType())
        .put("String", builder.stringType()).put("ID", builder.stringType())
        .put("Byte", builder.numberType().integer().range(Byte.MIN_VALUE, Byte.MAX_VALUE))
        .put("Short", builder.numberType().integer().range(Short.MIN_VALUE, Short.MAX_VALUE))
        .put("Long", builder.numberType().integer().range(Long.MIN_VALUE, Long.MAX_VALUE))
        .put("Char", builder.stringType().length(1))
        .put("Date", builder.dateType())
        .put("DateTime", builder.dateTimeType())
        .put("Time", builder.timeType())
        .put("LocalTime", builder.localTimeType())
        .put("PositiveFloat", builder.numberType().range(Double.MIN_VALUE, Double.POSITIVE_INFINITY))
        .put("NonNegativeFloat", builder.numberType().range(0, Double.POSITIVE_INFINITY))
        .put("NegativeFloat", builder.numberType().range(Double.NEGATIVE_INFINITY, -Double.MIN_VALUE))
        .put("NonPositiveFloat", builder.numberType().range(Double.NEGATIVE_INFINITY, 0))
        .put("PositiveInt", builder.numberType().integer().range(1, Integer.MAX_VALUE))
        .put("NonNegativeInt", builder.numberType().integer().range(0, Integer.MAX_VALUE))
        .put("NegativeInt", builder.numberType().integer().range(Integer.MIN_VALUE, -1))
        .put("NonPositiveInt", builder.numberType().integer().range(Integer.MIN_VALUE, 0))
        .put("BigDecimal", builder.numberType())
        .put("BigInteger", builder.numberType().integer())
        .put("JSON", builder.anyType())
        .put("Object", builder.anyType()).get();
    // The scalars are copied rather than shared, so schema types and wrappers added to knownTypes
    // leave the scalars map unchanged.
    this.knownTypes = new HashMap<>(scalars);
  }

  /**
   * Each call uses a fresh translator, so no builders carry over between registries. The result
   * holds every predefined scalar, even ones the schema never uses. It also holds one wrapper key,
   * such as "[Book!]", for each reference form met in fields.
   */
  public static Map<String, MetadataType> translateTypes(TypeDefinitionRegistry registry) {
    final GraphQLTypeTranslator graphQLTypeTranslator = new GraphQLTypeTranslator(registry);
    graphQLTypeTranslator.doTraversal();
    final Map<String, MetadataType> types = new HashMap<>();
    // Builders are built only here, after the whole traversal, so object builders already hold
    // every field.
    for (Map.Entry<String, TypeBuilder<?>> entry : graphQLTypeTranslator.knownTypes.entrySet()) {
      types.put(entry.getKey(), entry.getValue().build());
    }
    return types;
  }

  private void doTraversal() {
    final NodeTraverser nodeTraverser = new NodeTraverser();
    // Pre-order traversal means a definition is visited before its field or input-value children,
    // which is what lets the children find the parent builder as the accumulate.
    final List<TypeDefinition> types = registry.getTypes(TypeDefinition.class);
    nodeTraverser.preOrder(this, types);
  }

  /**
   * Called from getTypeBuilder for scalar definitions. A schema-declared scalar whose name matches
   * a predefined one, e.g. DateTime, reuses that predefined builder.
   */
  private TypeBuilder<?> scalarTypeFromName(String name) {
    final TypeBuilder<?> primitive = scalars.get(name);
    if (primitive == null) {
      // Unknown custom scalars are treated as strings
      return builder.stringType().id(name);
    }
    return primitive;
  }

  @Override
  public TraversalControl visitScalarTypeDefinition(ScalarTypeDefinition node, TraverserContext<Node> context) {
    // Registers the scalar's builder. ABORT skips the children, because a scalar has no fields to
    // add.
    context.setAccumulate(getTypeBuilder(node));
    return TraversalControl.ABORT;
  }

  @Override
  public TraversalControl visitEnumTypeDefinition(EnumTypeDefinition node, TraverserContext<Node> context) {
    // getTypeBuilder creates enum builders as string types, so an enum becomes a string limited by
    // an EnumAnnotation of its value names in declaration order. For example, enum Color {RED
    // GREEN} becomes a string enum of RED, GREEN.
    final StringTypeBuilder type = (StringTypeBuilder) getTypeBuilder(node);
    final String[] values = node.getEnumValueDefinitions().stream()
        .map(EnumValueDefinition::getName).toArray(String[]::new);
    type.with(new EnumAnnotation(values));
    return TraversalControl.ABORT;
  }

  @Override
  public TraversalControl visitUnionTypeDefinition(UnionTypeDefinition node, TraverserContext<Node> context) {
    final UnionTypeBuilder union = (UnionTypeBuilder) getTypeBuilder(node);
    // Each member name must resolve in the registry, or an IllegalStateException is thrown. The
    // cast relies on union members being object types, as GraphQL requires.
    node.getMemberTypes().stream()
        .map(type -> registry.getType(type)
            .orElseThrow(() -> new IllegalStateException("Type " + type + " wasn't found on the schema")))
        .map(ObjectTypeDefinition.class::cast)
        .map(type -> (TypeBuilder<MetadataType>) () -> extendWithTypename(type))
        .forEach(union::of);
    return TraversalControl.ABORT;
  }

  @Override
  public TraversalControl visitInterfaceTypeDefinition(InterfaceTypeDefinition node, TraverserContext<Node> context) {
    // An interface becomes a union of its implementing object types, each tagged with __typename
    // in the same way as union members.
    final List<ObjectTypeDefinition> implementations = registry.getImplementationsOf(node);
    // This check must match getTypeBuilder's choice. With no implementations, getTypeBuilder makes
    // a nothing type, which the UnionTypeBuilder cast would not accept.
    if (!implementations.isEmpty()) {
      final UnionTypeBuilder union = (UnionTypeBuilder) getTypeBuilder(node);
      implementations.stream()
          .map(type -> (TypeBuilder<MetadataType>) () -> extendWithTypename(type))
          .forEach(union::of);
    } // else, an interface can't be instantiated
    return TraversalControl.ABORT;
  }

  @Override
  public TraversalControl visitInputObjectTypeDefinition(InputObjectTypeDefinition node, TraverserContext<Node> context) {
    // Publishes the input-object builder as the accumulate and continues, so each
    // InputValueDefinition child adds one field to it.
    context.setAccumulate(getTypeBuilder(node));
    return TraversalControl.CONTINUE;
  }

  @Override
  public TraversalControl visitInputValueDefinition(InputValueDefinition node, TraverserContext<Node> context) {
    // Only an outermost non-null marks the field required. For example, b: [Int!] is optional
    // while b: [Int]! is required.
    final boolean isRequired = node.getType() instanceof NonNullType;
    ((ObjectTypeBuilder) context.getCurrentAccumulate()).addField()
        .key(node.getName()).value(builderFor(node.getType())).required(isRequired);
    // The value's type reference has already been resolved through builderFor, so its children
    // need no visit.
    return TraversalControl.ABORT;
  }

  @Override
  public TraversalControl visitObjectTypeDefinition(ObjectTypeDefinition node, TraverserContext<Node> context) {
    // Uses the same pattern as input objects: the FieldDefinition children add fields to the
    // accumulated object builder.
    context.setAccumulate(getTypeBuilder(node));
    return TraversalControl.CONTINUE;
  }

  @Override
  public TraversalControl visitFieldDefinition(FieldDefinition node, TraverserContext<Node> context) {
    final boolean isRequired = node.getType() instanceof NonNullType;
    ((ObjectTypeBuilder) context.getCurrentAccumulate()).addField()
        .key(node.getName()).value(builderFor(node.getType())).required(isRequired);
    // ABORT also keeps the field's argument InputValueDefinitions from being visited. Otherwise
    // they would be added as extra fields of the enclosing object.
    return TraversalControl.ABORT;
  }

  /**
   * Trace for [Int!]: the string is not cached and the type is a ListType, so it recurses on Int!.
   * Int! is not cached and is a NonNullType, so it recurses on Int, which is a known scalar. Int!
   * is then cached as the Int builder, and [Int!] as a new array of it.
   */
  private TypeBuilder<?> builderFor(Type<?> type) {
    final String name = stringForType(type);
    TypeBuilder<?> result = knownTypes.get(name);
    if (result != null) {
      return result;
    }
    // Named types are cached under their own name by getTypeBuilder, so nothing is put here. A
    // name missing from the registry throws.
    if (type instanceof TypeName) {
      TypeDefinition definition = registry.getType(type)
          .orElseThrow(() -> new IllegalStateException("Type " + name + " not found on GraphQL configuration."));
      return getTypeBuilder(definition);
    }
    final TypeBuilder<?> parent;
    if (type instanceof ListType) {
      final TypeBuilder<?> valueType = builderFor(((ListType) type).getType());
      parent = builder.arrayType().of(valueType);
    } else if (type instanceof NonNullType) {
      // Non-null adds no metadata of its own: Foo! maps to the same builder as Foo, and nullness
      // shows up only as the field's required flag.
      parent = builderFor(((NonNullType) type).getType());
    } else {
      throw new IllegalStateException("Type reference " + name + " is not TypeName, List nor Non-null type!");
    }
    // Caching the wrapper makes repeated references share one builder, and it puts the wrapper
    // form into the output of translateTypes.
    knownTypes.put(name, parent);
    return parent;
  }

  /**
   * Creates one builder per definition name and returns that same instance on later calls, whether
   * the type is first reached by the traversal or by a field reference. This sharing is what lets
   * fields added during a later visit appear through earlier references.
   */
  private TypeBuilder<?> getTypeBuilder(TypeDefinition<?> definition) {
    final String name = definition.getName();
    return knownTypes.computeIfAbsent(stringForType(definition), k -> {
      if (definition instanceof ScalarTypeDefinition) {
        return scalarTypeFromName(definition.getName());
      } else if (definition instanceof EnumTypeDefinition) {
        return builder.stringType().id(name);
      } else if (definition instanceof UnionTypeDefinition) {
        return builder.unionType().id(name);
      } else if (definition instanceof InterfaceTypeDefinition) {
        // An interface with no implementing object types becomes a nothing type, since no object
        // can carry it.
        if (registry.getImplementationsOf((InterfaceTypeDefinition) definition).isEmpty()) {
          return builder.nothingType().id(name);
        } else {
          return builder.unionType().id(name);
        }
      } else if (definition instanceof InputObjectTypeDefinition) {
        // Input objects and output objects get the same kind of object builder, with both id and
        // label set to the GraphQL name.
        return builder.objectType().id(name).label(name);
      } else if (definition instanceof ObjectTypeDefinition) {
        return builder.objectType().id(name).label(name);
      } else {
        throw new IllegalStateException("Type definition for " + name
                                            + " is not Scalar, Enum, Union, Interface, Input object nor Object!");
      }
    });
  }

  /**
   * Prints a type reference in SDL form; for example, NonNull(List(NonNull(Book))) becomes
   * "[Book!]!". These strings are the knownTypes keys for wrappers.
   */
  public static String stringForType(Type<?> type) {
    if (type instanceof TypeName) {
      return ((TypeName) type).getName();
    } else if (type instanceof ListType) {
      return '[' + stringForType(((ListType) type).getType()) + ']';
    } else if (type instanceof NonNullType) {
      return stringForType(((NonNullType) type).getType()) + '!';
    } else {
      throw new IllegalStateException("Type reference " + type.toString()
                                          + " is not TypeName, List nor Non-null type!");
    }
  }

  /**
   * Definitions are keyed by bare name, which matches the key that a TypeName reference prints to.
   */
  public static String stringForType(TypeDefinition<?> type) {
    return type.getName();
  }

  /**
   * A small fluent builder for the scalar table. It stamps each builder with its TypeIdAnnotation
   * and rejects repeated names.
   */
  private static class ScalarsHelper {

    HashMap<String, TypeBuilder<?>> map = new HashMap<>();

    static ScalarsHelper create() {
      return new ScalarsHelper();
    }

    <T extends TypeBuilder<?> & WithAnnotation<T>> ScalarsHelper put(String name, T value) {
      // A repeated name fails at once with an IllegalArgumentException, instead of replacing an
      // earlier scalar.
      if (map.containsKey(name)) {
        throw new IllegalArgumentException("The key was already defined");
      }
      // with() comes from WithAnnotation, hence the intersection bound on T. The value returned by
      // with() is what gets stored.
      map.put(name, value.with(new TypeIdAnnotation(name)));
      return this;
    }

    Map<String, TypeBuilder<?>> get() {
      return map;
    }
  }

  /**
   * Builds the object type and returns a copy with an extra __typename field, so union and
   * interface members can be told apart. The object type registered under its own name in
   * knownTypes gets no such field.
   */
  private MetadataType extendWithTypename(ObjectTypeDefinition type) {
    final String name = type.getName();
    final TypeBuilder<?> typeBuilder = getTypeBuilder(type);
    final ObjectType metadataType = (ObjectType) typeBuilder.build();
    final boolean ordered = metadataType.isOrdered();
    final MetadataType restrictionType = metadataType.getOpenRestriction().orElse(null);
    final MetadataFormat format = metadataType.getMetadataFormat();
    final Map<Class<? extends TypeAnnotation>, TypeAnnotation> annotations = new HashMap<>();
    // DefaultObjectType takes annotations as a map keyed by class, so an annotation of a repeated
    // class replaces the earlier one.
    metadataType.getAnnotations().forEach(annotation -> annotations.put(annotation.getClass(), annotation));
    // Add __typename
    final ArrayList<ObjectFieldType> fields = new ArrayList<>(metadataType.getFields());
    final ObjectFieldTypeBuilder typenameFieldBuilder = new ObjectFieldTypeBuilder(format);
    // __typename is a string enum whose single value is the type name, e.g. Book. Its id is that
    // name wrapped in double quotes, which is distinct from the object's own id, Book.
    typenameFieldBuilder.key("__typename").value().stringType()
        .enumOf(name).id('"' + name + '"');
    fields.add(typenameFieldBuilder.build());
    // Fields, ordering, open restriction, format and annotations are all copied, so the appended
    // field is the only difference from the built object type.
    return new DefaultObjectType(fields, ordered, restrictionType, format, annotations);
  }

}
