package qflex.example;

import com.valrino.mule.charts.QueueDepthActivityBarChart;
import com.valrino.mule.charts.QueueDepthActivityChart;
import com.valrino.software.qflex.mule.analytics.injection.ConfigurationPropertiesInjector;
import com.valrino.software.qflex.mule.analytics.injection.FileInjector;
import com.valrino.software.qflex.mule.analytics.injection.FolderInjector;
import com.valrino.software.qflex.mule.analytics.injection.Injection;
import com.valrino.software.qflex.mule.analytics.injection.InjectionResponse;
import com.valrino.software.qflex.mule.analytics.injection.InjectionService;
import com.valrino.software.qflex.mule.analytics.injection.JsonInjector;
import com.valrino.software.qflex.mule.analytics.injection.Parameters;
import com.valrino.software.qflex.mule.analytics.injection.SnippetByRegexInjector;
import com.valrino.software.qflex.mule.analytics.injection.SnippetBySelectorInjector;
import com.valrino.software.qflex.mule.analytics.injection.YamlInjector;
import com.valrino.software.qflex.mule.policies.jwt.JwtGenerator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Plays the caller of the qflex library: draws both charts, injects into an application jar and
 * restores it, resolves a parameter map and signs JWS tokens, checking each result.
 * Usage: QflexExample [outputFolder]
 */
public class QflexExample {

  public static void main(String[] args) throws Exception {
    Path out = Paths.get(args.length > 0 ? args[0] : "target/qflex-example");
    Files.createDirectories(out);
    charts(out);
    injection(out);
    parameters();
    jws();
  }

  // ---------------------------------------------------------------- charts

  public static List<Map<String, ?>> sampleStats() {
    List<Map<String, ?>> stats = new ArrayList<>();
    for (String destination : new String[] {"orders", "invoices"}) {
      List<Map<String, Object>> messages = new ArrayList<>();
      for (int minute = 0; minute < 6; minute++) {
        Map<String, Object> message = new HashMap<>();
        message.put("date", String.format("2024-05-01T10:%02d:00.000+02:00", minute * 10));
        message.put("value", destination.length() * minute);
        messages.add(message);
      }
      stats.add(Map.of("destination", destination, "messages", messages));
    }
    return stats;
  }

  static void charts(Path out) throws IOException {
    byte[] line = QueueDepthActivityChart.toChart(sampleStats(), "Queue depth", 800, 400);
    byte[] bar = QueueDepthActivityBarChart.toChart(sampleStats(), "Queue activity", 640, 320);
    for (Object[] chart : new Object[][] {{"line-chart.jpg", line}, {"bar-chart.jpg", bar}}) {
      Path file = out.resolve((String) chart[0]);
      Files.write(file, (byte[]) chart[1]);
      BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) chart[1]));
      System.out.println("chart " + file + ": " + ((byte[]) chart[1]).length + " bytes, decodes as JPEG "
          + image.getWidth() + "x" + image.getHeight());
    }
  }

  // ---------------------------------------------------------------- injection

  public static byte[] jar(Map<String, byte[]> entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (JarOutputStream jar = new JarOutputStream(bytes)) {
      java.util.Set<String> folders = new java.util.HashSet<>();
      for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
        // folder entries first, as build tools write them
        for (int slash = entry.getKey().indexOf('/'); slash > 0; slash = entry.getKey().indexOf('/', slash + 1))
          if (folders.add(entry.getKey().substring(0, slash + 1)))
            jar.putNextEntry(new JarEntry(entry.getKey().substring(0, slash + 1)));
        jar.putNextEntry(new JarEntry(entry.getKey()));
        jar.write(entry.getValue());
        jar.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  /** File entries of a jar by name; nested jars are opened too, as "lib.jar!/entry". */
  public static Map<String, String> entries(byte[] jarBytes) throws IOException {
    Map<String, String> entries = new TreeMap<>();
    try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream(jarBytes), false)) {
      for (JarEntry entry; (entry = jar.getNextJarEntry()) != null; ) {
        if (entry.isDirectory())
          continue;
        byte[] content = jar.readAllBytes();
        String entryName = entry.getName();
        if (entryName.endsWith(".jar"))
          entries(content).forEach((name, text) -> entries.put(entryName + "!/" + name, text));
        else
          entries.put(entry.getName(), new String(content, StandardCharsets.UTF_8));
      }
    }
    return entries;
  }

  /** A small application jar with one library inside. */
  public static Path sampleApplication(Path folder) throws IOException {
    Map<String, byte[]> lib = new LinkedHashMap<>();
    lib.put("settings.json", "{\"feature\":{\"enabled\":false}}".getBytes());
    Map<String, byte[]> app = new LinkedHashMap<>();
    app.put("mule-artifact.json", "{\"minMuleVersion\":\"4.4.0\",\"name\":\"demo\"}".getBytes());
    app.put("config.yaml", "http:\n  port: \"8081\"\n".getBytes());
    app.put("app.properties", "# database\ndb.host=localhost\ndb.port=5432\n".getBytes());
    app.put("demo.xml", "<mule>\n  <flow name=\"main\">\n    <logger message=\"hi\"/>\n  </flow>\n</mule>\n".getBytes());
    app.put("repository/lib/lib.jar", jar(lib));
    Path jarPath = folder.resolve("demo-app.jar");
    Files.write(jarPath, jar(app));
    return jarPath;
  }

  /** One injection with every kind of injector; sources are written under folder/sources. */
  public static List<Injection> sampleInjections(Path folder) throws IOException {
    Path sources = folder.resolve("sources");
    Files.createDirectories(sources.resolve("policies/rate"));
    Files.write(sources.resolve("banner.txt"), "Injected banner\n".getBytes());
    Files.write(sources.resolve("policies/rate/limit.json"), "{\"perMinute\":100}".getBytes());
    Files.write(sources.resolve("tracing.xml"), "\n    <tracing enabled=\"true\"/>".getBytes());
    Files.write(sources.resolve("audit.xml"), "\n    <audit/>".getBytes());

    List<com.valrino.software.qflex.mule.analytics.injection.Injector> injectors = new ArrayList<>();
    injectors.add(new FileInjector(Map.of("sourcePath", sources.resolve("banner.txt").toString(),
        "evaluate", false, "targetPath", "banner.txt", "injectionMode", "add")));
    injectors.add(new FolderInjector(Map.of("sourcePath", sources.resolve("policies").toString(),
        "sourceRootPath", sources.toString(), "targetPath", ".", "injectionMode", "add")));
    injectors.add(new JsonInjector(Map.of("targetPath", "mule-artifact.json",
        "updates", List.of(Map.of("path", "minMuleVersion", "value", "4.6.0")),
        "inserts", List.of(Map.of("path", "secureProperties", "value", List.of("db.password"))))));
    injectors.add(new JsonInjector(Map.of("fileIncludePatterns", List.of("settings.json"),
        "libIncludePatterns", List.of("repository/lib/*.jar"),
        "updates", List.of(Map.of("path", "feature.enabled", "value", true)))));
    injectors.add(new YamlInjector(Map.of("targetPath", "config.yaml",
        "upserts", List.of(Map.of("path", "http.port", "value", "9090"), Map.of("path", "tls.enabled", "value", "true")))));
    injectors.add(new ConfigurationPropertiesInjector(Map.of("fileIncludePatterns", List.of("*.properties"),
        "updates", List.of(Map.of("path", "db.host", "value", "db.internal")),
        "inserts", List.of(Map.of("path", "db.pool", "value", "10")),
        "removals", List.of("db.port"))));
    injectors.add(new SnippetByRegexInjector(Map.of("targetPath", "demo.xml", "evaluate", false,
        "sourcePath", sources.resolve("tracing.xml").toString(), "injectionMode", "insert-after",
        "placePatterns", List.of("<flow name=\"main\">"))));
    injectors.add(new SnippetBySelectorInjector(Map.of("targetPath", "demo.xml", "evaluate", false,
        "sourcePath", sources.resolve("audit.xml").toString(), "injectionMode", "insert-after",
        "selector", "flow[name='main'] > ::last")));
    return List.of(new Injection(injectors));
  }

  static void injection(Path out) throws IOException {
    Path jarPath = sampleApplication(out);
    Path work = Files.createDirectories(out.resolve("work"));
    Map<String, String> before = entries(Files.readAllBytes(jarPath));

    InjectionResponse made = InjectionService.make(jarPath.toString(), work.toString(), sampleInjections(out));
    System.out.println("inject " + jarPath + ": error=" + made.error);
    Map<String, String> injected = entries(Files.readAllBytes(jarPath));
    injected.forEach((name, content) -> {
      if (!content.equals(before.get(name)) && !name.startsWith(".recovery/"))
        System.out.println("  " + (before.containsKey(name) ? "changed " : "added   ") + name + ": "
            + content.replaceAll("\\s+", " ").trim());
    });
    System.out.println("  recovery data: " + injected.keySet().stream().filter(n -> n.startsWith(".recovery/")).count() + " files");

    InjectionResponse restored = InjectionService.restore(jarPath.toString(), work.toString());
    Map<String, String> after = entries(Files.readAllBytes(jarPath));
    System.out.println("restore " + jarPath + ": error=" + restored.error + ", " + after.size() + " entries, "
        + (after.equals(before) ? "identical to the original" : "DIFFERENT from the original"));
  }

  // ---------------------------------------------------------------- parameters

  public static Map<String, Object> sampleParameters() {
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("env", "prod");
    parameters.put("host", "api.[=env].local");
    parameters.put("url", "https://[=host]:[=http.port]/v1");
    parameters.put("http", new HashMap<>(Map.of("port", "8443")));
    List<Object> updates = new ArrayList<>();
    updates.add(new HashMap<>(Map.of("path", "endpoint", "value", "[=url]")));
    parameters.put("updates", updates);
    return parameters;
  }

  static void parameters() {
    Map<String, Object> parameters = sampleParameters();
    System.out.println("parameters before: " + new TreeMap<>(parameters));
    Parameters.evaluate(parameters);
    System.out.println("parameters after:  " + new TreeMap<>(parameters));
  }

  // ---------------------------------------------------------------- JWS

  static void jws() throws Exception {
    String header = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
    String payload = "{\"sub\":\"demo\",\"iat\":1700000000}";
    String secret = "a-shared-secret-of-at-least-32-bytes";
    String hmacToken = JwtGenerator.build(header, payload, "HS256", secret);
    String[] parts = hmacToken.split("\\.");
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA256"));
    byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes());
    System.out.println("HS256 JWS: " + hmacToken);
    System.out.println("  signature verifies: " + Base64.getUrlEncoder().withoutPadding().encodeToString(expected).equals(parts[2]));

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();
    String pem = "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keyPair.getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n";
    String rsaToken = JwtGenerator.build("{\"alg\":\"RS256\",\"typ\":\"JWT\"}", payload, "RS256", pem);
    parts = rsaToken.split("\\.");
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(keyPair.getPublic());
    verifier.update((parts[0] + "." + parts[1]).getBytes());
    System.out.println("RS256 JWS: " + rsaToken.substring(0, 60) + "... (" + rsaToken.length() + " chars)");
    System.out.println("  signature verifies with the public key: " + verifier.verify(Base64.getUrlDecoder().decode(parts[2])));
  }
}
