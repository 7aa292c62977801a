/*
 * Runs the three Studio plugin generators in sequence on one context, built from a minimal
 * in-memory extension model and a Maven project rooted in a temporary directory. It then reads
 * what they wrote into the plugin folder under target/classes, named after the XML prefix. The
 * manifest, the plugin.xml and the copied icons are checked from that single folder.
 */
package fragments;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.extension.maven.generator.GenerationContext;
import org.mule.extension.maven.generator.StudioIconsGenerator;
import org.mule.extension.maven.generator.StudioManifestGenerator;
import org.mule.extension.maven.generator.StudioPluginXmlGenerator;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.XmlDslModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.source.SourceModel;

class StudioPluginGeneratorsTest {

  @TempDir
  Path tmp;

  /**
   * An anonymous model that answers name, vendor, category, minimum version, XML DSL and a single
   * operation; the prefix demo shows up in the output path, the symbolic name and plugin.xml.
   */
  static ExtensionModel demo() {
    return new ExtensionModel() {
      public String getName() { return "Demo"; }
      public String getVendor() { return "Acme"; }
      public Category getCategory() { return Category.COMMUNITY; }
      public MuleVersion getMinMuleVersion() { return new MuleVersion("4.6"); }
      public XmlDslModel getXmlDslModel() { return new XmlDslModel("demo", "http://www.example.org/schema/demo", "http://www.example.org/schema/demo/current/demo.xsd"); }
      // The operation model is given as a lambda that returns its name, ping.
      public List<OperationModel> getOperationModels() { return List.of(() -> "ping"); }
      public List<SourceModel> getSourceModels() { return List.of(); }
    };
  }

  @Test
  void generatesManifestPluginXmlAndIconsOfTheStudioPlugin() throws Exception {
    MavenProject project = new MavenProject();
    project.setArtifactId("mule-module-demo");
    project.setVersion("1.2.0-SNAPSHOT");
    project.setFile(tmp.resolve("pom.xml").toFile());
    // Four placeholder icons, one for each theme and size. Their one-byte contents don't matter;
    // only that the files exist to be copied.
    for (String theme : new String[] {"theme.light", "theme.classic"})
      for (String size : new String[] {"small", "large"})
        Files.write(Files.createDirectories(tmp.resolve("icons/" + theme)).resolve("demo-connector-" + size + ".png"), new byte[] {1});
    // An empty dark-theme folder checks that a theme with no icons is still carried over as a
    // directory.
    Files.createDirectories(tmp.resolve("icons/theme.dark"));
    // The display name is supplied as a lambda, and output goes to target inside the temp
    // directory.
    GenerationContext context = new GenerationContext(project, () -> "Demo Connector", demo(), tmp.resolve("target").toFile());

    new StudioManifestGenerator(context).generate();
    new StudioPluginXmlGenerator(context).generate();
    new StudioIconsGenerator(context).generate();

    Path plugin = tmp.resolve("target/classes/demo");
    String manifest = Files.readString(plugin.resolve("META-INF/MANIFEST.MF"));
    // The minimum version 4.6 appears as 4.6.0 in the symbolic name.
    assertTrue(manifest.contains("Bundle-SymbolicName: org.mule.tooling.ui.contribution.demo.4.6.0;singleton:=true\n"), manifest);
    // The SNAPSHOT qualifier is replaced by a twelve-digit one, so only its digit count is
    // matched.
    assertTrue(manifest.matches("(?s).*Bundle-Version: 1\\.2\\.0\\.\\d{12}\n.*"), manifest);
    assertTrue(manifest.contains("Bundle-Vendor: Acme\n"));
    String pluginXml = Files.readString(plugin.resolve("plugin.xml"));
    assertTrue(pluginXml.contains("contributionJar=\"mule-module-demo-1.2.0-SNAPSHOT.jar\""), pluginXml);
    assertTrue(pluginXml.contains("contributionNamespacePrefix=\"demo\""));
    assertTrue(pluginXml.contains("minimumVersion=\"4.6.0\""));
    assertTrue(Files.exists(plugin.resolve("icons/theme.light/demo-connector-large.png")));
    assertTrue(Files.isDirectory(plugin.resolve("icons/theme.dark")));
  }
}
