/*
 * Builds a component tree from a configuration's XML and runs on it every validation that
 * ServiceLoader finds. Each element is named by its raw tag, with its prefix as the namespace, and
 * its attributes without a prefix become its parameters. The tree is walked depth first, and each
 * validation's applicability is tested on the path from the top-level component down to the
 * current one.
 */
package host;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.ast.api.validation.Validation;
import org.mule.runtime.ast.api.validation.ValidationResultItem;
import org.mule.runtime.ast.api.validation.ValidationsProvider;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The host's reading and checking of an application's configuration: an XML file becomes a tree of components (the
 * prefix of an element is its namespace, its attributes are its parameters), and every validation that the
 * extensions on the class path offer (ServiceLoader of {@link ValidationsProvider}) runs on each element it applies to.
 */
public final class Ast {

  private Ast() {}

  /** Checks an application's configuration file: prints each finding, or that there is none. */
  public static void main(String[] args) throws Exception {
    List<ValidationResultItem> found = validate(parse(java.nio.file.Files.readString(java.nio.file.Path.of(args[0]))));
    found.forEach(System.out::println);
    System.out.println(found.isEmpty() ? "valid" : found.size() + " finding(s)");
  }

  public static ArtifactAst parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(false);
    Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
        .getDocumentElement();
    List<ComponentAst> top = children(root);
    return top::stream;
  }

  public static List<ValidationResultItem> validate(ArtifactAst artifact) {
    List<Validation> validations = new ArrayList<>();
    ServiceLoader.load(ValidationsProvider.class).forEach(provider -> validations.addAll(provider.get()));
    List<ValidationResultItem> found = new ArrayList<>();
    artifact.topLevelComponentsStream().forEach(component -> visit(new ArrayList<>(List.of(component)), artifact,
                                                                    validations, found));
    return found;
  }

  private static void visit(List<ComponentAst> path, ArtifactAst artifact, List<Validation> validations,
                            List<ValidationResultItem> found) {
    ComponentAst current = path.get(path.size() - 1);
    for (Validation validation : validations) {
      if (validation.applicable().test(path)) {
        validation.validate(current, artifact).ifPresent(found::add);
      }
    }
    current.directChildrenStream().forEach(child -> {
      path.add(child);
      visit(path, artifact, validations, found);
      path.remove(path.size() - 1);
    });
  }

  private static List<ComponentAst> children(Element element) {
    List<ComponentAst> children = new ArrayList<>();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        children.add(component((Element) node));
      }
    }
    return children;
  }

  private static ComponentAst component(Element element) {
    ComponentIdentifier identifier = ComponentIdentifier.buildFromStringRepresentation(element.getTagName());
    List<ComponentParameterAst> parameters = new ArrayList<>();
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      String name = attributes.item(i).getNodeName();
      String value = attributes.item(i).getNodeValue();
      if (!name.startsWith("xmlns") && !name.contains(":")) {
        // A parameter's model here gives only its name, with no type or default from an extension
        // model.
        ParameterModel model = () -> name;
        parameters.add(new ComponentParameterAst() {

          public ParameterModel getModel() {
            return model;
          }

          public String getRawValue() {
            return value;
          }
        });
      }
    }
    List<ComponentAst> children = children(element);
    return new ComponentAst() {

      public ComponentIdentifier getIdentifier() {
        return identifier;
      }

      public Collection<ComponentParameterAst> getParameters() {
        return parameters;
      }

      public Stream<ComponentAst> directChildrenStream() {
        return children.stream();
      }

      public String toString() {
        return identifier.toString();
      }
    };
  }
}
