package qflex;

import static org.junit.jupiter.api.Assertions.*;

import com.valrino.mule.charts.QueueDepthActivityBarChart;
import com.valrino.mule.charts.QueueDepthActivityChart;
import com.valrino.software.qflex.mule.analytics.injection.FileInjector;
import com.valrino.software.qflex.mule.analytics.injection.Injection;
import com.valrino.software.qflex.mule.analytics.injection.InjectionResponse;
import com.valrino.software.qflex.mule.analytics.injection.InjectionService;
import com.valrino.software.qflex.mule.analytics.injection.Parameters;
import com.valrino.software.qflex.mule.analytics.injection.SnippetBySelectorInjector;
import com.valrino.software.qflex.mule.analytics.injection.YamlInjector;
import com.valrino.software.qflex.mule.policies.jwt.JwtException;
import com.valrino.software.qflex.mule.policies.jwt.JwtGenerator;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import qflex.example.QflexExample;

class QflexTest {

  @TempDir
  Path tmp;

  @Test
  void chartsRenderDecodableJpegs() throws Exception {
    var line = ImageIO.read(new ByteArrayInputStream(QueueDepthActivityChart.toChart(QflexExample.sampleStats(), "depth", 500, 300)));
    var bar = ImageIO.read(new ByteArrayInputStream(QueueDepthActivityBarChart.toChart(QflexExample.sampleStats(), "activity", 400, 200)));
    assertEquals(500, line.getWidth());
    assertEquals(200, bar.getHeight());
  }

  @Test
  void injectionChangesTheJarAndRestoreBringsItBack() throws Exception {
    Path jar = QflexExample.sampleApplication(tmp);
    Map<String, String> before = QflexExample.entries(Files.readAllBytes(jar));
    Path work = Files.createDirectories(tmp.resolve("work"));

    assertNull(InjectionService.make(jar.toString(), work.toString(), QflexExample.sampleInjections(tmp)).error);
    Map<String, String> injected = QflexExample.entries(Files.readAllBytes(jar));
    assertEquals("Injected banner\n", injected.get("banner.txt"));
    assertEquals("{\"perMinute\":100}", injected.get("policies/rate/limit.json"));
    assertEquals("# database\ndb.host=db.internal\ndb.pool=10\n", injected.get("app.properties"));
    assertTrue(injected.get("repository/lib/lib.jar!/settings.json").contains("\"enabled\" : true"));
    assertTrue(injected.get("config.yaml").contains("\"port\": \"9090\""));
    assertTrue(injected.get("demo.xml").contains("<tracing enabled=\"true\"/>\n    <logger message=\"hi\"/>\n    <audit/>"));
    assertTrue(injected.containsKey(".recovery/changes.json"));

    assertNull(InjectionService.restore(jar.toString(), work.toString()).error);
    assertEquals(before, QflexExample.entries(Files.readAllBytes(jar)));
  }

  @Test
  void failedInjectionReportsAndLeavesTheJarAlone() throws Exception {
    Path jar = QflexExample.sampleApplication(tmp);
    byte[] original = Files.readAllBytes(jar);
    Files.write(tmp.resolve("other.xml"), "x".getBytes());
    Injection addOverExisting = new Injection(List.of(new FileInjector(Map.of("sourcePath", tmp.resolve("other.xml").toString(),
        "evaluate", false, "targetPath", "demo.xml", "injectionMode", "add"))));

    InjectionResponse response = InjectionService.make(jar.toString(), Files.createDirectories(tmp.resolve("w")).toString(), List.of(addOverExisting));

    assertEquals("Target already exists", response.error);
    assertArrayEquals(original, Files.readAllBytes(jar));
    assertNull(InjectionService.make(jar.toString(), tmp.toString(), List.of()));
  }

  @Test
  void replaceOfAMissingFileAddsIt() throws Exception {
    Path jar = QflexExample.sampleApplication(tmp);
    Files.write(tmp.resolve("notes.txt"), "notes".getBytes());
    Injection replace = new Injection(List.of(new FileInjector(Map.of("sourcePath", tmp.resolve("notes.txt").toString(),
        "evaluate", false, "targetPath", "notes.txt", "injectionMode", "replace"))));

    assertNull(InjectionService.make(jar.toString(), Files.createDirectories(tmp.resolve("w")).toString(), List.of(replace)).error);
    assertEquals("notes", QflexExample.entries(Files.readAllBytes(jar)).get("notes.txt"));
  }

  @Test
  void selectorInjectionFindsTheWholeElementOfThatName() throws Exception {
    Files.writeString(tmp.resolve("flows.xml"), "<mule><flow name=\"start\"><flow-ref name=\"main\"/></flow>"
        + "<flow name=\"main\"><flow-ref name=\"start\"/><choice><when><choice><otherwise/></choice></when></choice></flow></mule>");
    Files.writeString(tmp.resolve("audit.xml"), "<audit/>");
    new SnippetBySelectorInjector(Map.of("targetPath", "flows.xml", "evaluate", false, "sourcePath", tmp.resolve("audit.xml").toString(),
        "injectionMode", "insert-after", "selector", "flow[name='main'] > choice")).make(tmp, null);
    assertEquals("<mule><flow name=\"start\"><flow-ref name=\"main\"/></flow><flow name=\"main\"><flow-ref name=\"start\"/>"
        + "<choice><when><choice><otherwise/></choice></when></choice><audit/></flow></mule>", Files.readString(tmp.resolve("flows.xml")));
  }

  @Test
  void yamlInjectionChangesListItemsAtTheirIndex() throws Exception {
    Files.writeString(tmp.resolve("config.yaml"), "hosts:\n- a\n- b\n- a\nservers:\n- port: '80'\n");
    new YamlInjector(Map.of("targetPath", "config.yaml", "updates", List.of(Map.of("path", "hosts.[1]", "value", "c")),
        "upserts", List.of(Map.of("path", "servers.[0].tls.enabled", "value", "true")), "removals", List.of("hosts.[2]"))).make(tmp, null);
    assertEquals(Map.of("hosts", List.of("a", "c"), "servers", List.of(Map.of("port", "80", "tls", Map.of("enabled", "true")))),
        new org.yaml.snakeyaml.Yaml().load(Files.readString(tmp.resolve("config.yaml"))));
  }

  @Test
  void parametersResolveChainedAndNestedReferences() {
    Map<String, Object> parameters = QflexExample.sampleParameters();
    Parameters.evaluate(parameters);
    assertEquals("https://api.prod.local:8443/v1", parameters.get("url"));
    assertEquals(Map.of("path", "endpoint", "value", "https://api.prod.local:8443/v1"), ((List<?>) parameters.get("updates")).get(0));
  }

  @Test
  void hmacJwsVerifies() throws Exception {
    String token = JwtGenerator.build("{\"alg\":\"HS384\"}", "{\"sub\":\"a\"}", "HS384", "k".repeat(48));
    String[] parts = token.split("\\.");
    Mac mac = Mac.getInstance("HmacSHA384");
    mac.init(new SecretKeySpec("k".repeat(48).getBytes(), "HmacSHA384"));
    assertEquals("{\"alg\":\"HS384\"}", new String(Base64.getUrlDecoder().decode(parts[0])));
    assertArrayEquals(mac.doFinal((parts[0] + "." + parts[1]).getBytes()), Base64.getUrlDecoder().decode(parts[2]));
  }

  @Test
  void rsaJwsVerifiesWithThePublicKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----";
    for (String[] alg : new String[][] {{"RS256", "SHA256withRSA"}, {"PS256", null}}) {
      String[] parts = JwtGenerator.build("{\"alg\":\"" + alg[0] + "\"}", "{}", alg[0], pem).split("\\.");
      Signature verifier = Signature.getInstance(alg[1] != null ? alg[1] : "RSASSA-PSS");
      if (alg[1] == null)
        verifier.setParameter(new java.security.spec.PSSParameterSpec("SHA-256", "MGF1", java.security.spec.MGF1ParameterSpec.SHA256, 32, 1));
      verifier.initVerify(pair.getPublic());
      verifier.update((parts[0] + "." + parts[1]).getBytes());
      assertTrue(verifier.verify(Base64.getUrlDecoder().decode(parts[2])), alg[0]);
    }
  }

  @Test
  void ecJwsVerifiesWithThePublicKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    KeyPair pair = generator.generateKeyPair();
    String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----";
    String[] parts = JwtGenerator.build("{\"alg\":\"ES256\"}", "{}", "ES256", pem).split("\\.");
    Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
    verifier.initVerify(pair.getPublic());
    verifier.update((parts[0] + "." + parts[1]).getBytes());
    assertTrue(verifier.verify(Base64.getUrlDecoder().decode(parts[2])));
  }

  @Test
  void jwsNeedsAlgorithmAndKey() {
    assertEquals("A signature algorithm must be specified to validate JWT signature.",
        assertThrows(JwtException.class, () -> JwtGenerator.build("{}", "{}", "", "key")).getMessage());
    assertEquals("A signature key must be specified to validate JWT signature.",
        assertThrows(JwtException.class, () -> JwtGenerator.build("{}", "{}", "HS256", null)).getMessage());
  }
}
