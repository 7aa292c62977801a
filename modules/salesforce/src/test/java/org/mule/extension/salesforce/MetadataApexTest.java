/*
 * Drives the connector's Metadata API and Apex operations by name through one shared Runner
 * against a SalesforceServer. The runner's url points at that server, and its apexClassNames
 * property is set to Calculator, the class the Apex tests call. Custom objects are passed as JSON
 * text built by objects() and read back through read(). Deploy packages are zipped from the
 * examples/deploy folder by deployRequest(), and retrieved zips are unpacked by unzip(). Because
 * all tests share the server, each test works on custom objects under its own full names. The
 * later tests check the error types and per-component failures the operations report.
 */
package org.mule.extension.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.api.metadata.DeployMetadataRequest;
import org.mule.extension.salesforce.api.metadata.DescribeMetadataResult;
import org.mule.extension.salesforce.api.metadata.FileProperties;
import org.mule.extension.salesforce.api.metadata.MetadataResult;
import org.mule.extension.salesforce.api.metadata.UpsertMetadataResult;
import org.mule.extension.salesforce.internal.extension.SalesforceExtension;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.extension.api.exception.ModuleException;

import host.Runner;
import sfserver.SalesforceServer;

/** The Metadata API and Apex jobs of the connector, run through the runner against the stand-in server. */
class MetadataApexTest {

  /**
   * The JSON for one CustomObject: full name, label, and a plural label formed by adding s to the
   * label, so Invoice gives Invoices.
   */
  private static final String OBJECT = "{\"fullName\":\"%s\",\"label\":\"%s\",\"pluralLabel\":\"%ss\"}";

  private static SalesforceServer server;
  private static Runner runner;

  @BeforeAll
  static void start() throws Exception {
    server = SalesforceServer.start(0);
    Properties properties = Runner.load(Path.of("example.properties"));
    properties.setProperty("url", server.baseUrl() + "/services/Soap/u/48.0");
    // The only property that differs from the other test classes. Calculator is the class the Apex
    // calls use and the DataSense test expects among the keys.
    properties.setProperty("apexClassNames", "Calculator");
    runner = new Runner(SalesforceExtension.class, properties);
  }

  @AfterAll
  static void stop() {
    runner.close();
    server.close();
  }

  private static Object call(String operation, Map<String, ?> parameters) throws Exception {
    return runner.detach(runner.call(operation, parameters));
  }

  private static String errorType(Exception e) {
    return ((ModuleException) e).getType().toString();
  }

  /**
   * Each argument has the form fullName=label. The label is split out twice, to fill both label
   * and pluralLabel, and the objects are joined into a JSON array. For example, "Ledger__c=Book"
   * gives fullName Ledger__c, label Book and pluralLabel Books. An argument without = fails with
   * ArrayIndexOutOfBoundsException.
   */
  private static String objects(String... fullNameAndLabel) {
    return Stream.of(fullNameAndLabel).map(pair -> String.format(OBJECT, pair.split("=")[0], pair.split("=")[1],
                                                                 pair.split("=")[1]))
        .collect(Collectors.joining(",", "[", "]"));
  }

  /**
   * Reads one component by type and full name. The tests treat an empty list as absent and use
   * get(0) as the component's field map.
   */
  private static List<Map<String, Object>> read(String type, String fullName) throws Exception {
    return (List<Map<String, Object>>) call("readMetadata", Map.of("type", type, "fullNames", List.of(fullName)));
  }

  /** The files of a zip, by path. */
  private static Map<String, String> unzip(InputStream zip) throws Exception {
    Map<String, String> files = new LinkedHashMap<>();
    // Each entry is read to its end and decoded as UTF-8. The LinkedHashMap keeps entry order, and
    // a repeated entry name keeps the last content.
    try (ZipInputStream in = new ZipInputStream(zip)) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        files.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return files;
  }

  /** The example deploy package (modules/salesforce/examples/deploy) as a zip, with package.xml replaced when given. */
  private static DeployMetadataRequest deployRequest(String manifest) throws Exception {
    // Resolved against the working directory, like example.properties. Entry names are paths
    // relative to this root, so package.xml sits at the zip root.
    Path root = Path.of("examples/deploy");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The try closes both the zip and the Files.walk stream. Closing the zip writes its central
    // directory before the bytes are taken below.
    try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
      // The iterator method reference lets the filtered stream drive a plain for loop, so the
      // IOException from the zip writes needs no lambda wrapper.
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        String name = root.relativize(file).toString();
        zip.putNextEntry(new ZipEntry(name));
        // With a manifest given, only package.xml's content is swapped and every other file is
        // copied as is; with null, the folder's own package.xml is kept.
        zip.write(manifest != null && name.equals("package.xml") ? manifest.getBytes(StandardCharsets.UTF_8)
            : Files.readAllBytes(file));
      }
    }
    DeployMetadataRequest request = new DeployMetadataRequest();
    request.setStream(new ByteArrayInputStream(bytes.toByteArray()));
    // Set so that a failed deploy leaves nothing behind, which failedDeployRollsBack checks.
    request.setRollbackOnError(true);
    return request;
  }

  // --- one test per job

  @Test
  void describeMetadata() throws Exception {
    // The metadata types must include ApexClass with directory classes.
    DescribeMetadataResult result = (DescribeMetadataResult) call("describeMetadata", Map.of());
    assertTrue(result.getMetadataObjects().stream()
        .anyMatch(type -> type.getXmlName().equals("ApexClass") && type.getDirectoryName().equals("classes")));
  }

  @Test
  void listMetadata() throws Exception {
    // Picks the Calculator entry among the ApexClass listings and checks its file path: the
    // classes directory, then the name with .cls.
    List<FileProperties> classes = (List<FileProperties>) call("listMetadata", Map.of("type", "ApexClass"));
    assertEquals("classes/Calculator.cls", classes.stream().filter(c -> c.getFullName().equals("Calculator"))
        .findFirst().orElseThrow().getFileName());
  }

  @Test
  void createThenReadMetadata() throws Exception {
    List<MetadataResult> created = (List<MetadataResult>) call("createMetadata",
        Map.of("type", "CustomObject", "objects", objects("Invoice__c=Invoice")));
    assertTrue(created.get(0).isSuccess());
    assertEquals("Invoice", read("CustomObject", "Invoice__c").get(0).get("label"));
  }

  @Test
  void updateMetadata() throws Exception {
    // Created first so the update has something to change; the update keeps the full name
    // Parcel__c and gives it a new label.
    call("createMetadata", Map.of("type", "CustomObject", "objects", objects("Parcel__c=Parcel")));
    List<MetadataResult> updated = (List<MetadataResult>) call("updateMetadata",
        Map.of("type", "CustomObject", "objects", objects("Parcel__c=Package")));
    assertTrue(updated.get(0).isSuccess());
    assertEquals("Package", read("CustomObject", "Parcel__c").get(0).get("label"));
  }

  @Test
  void upsertMetadata() throws Exception {
    call("createMetadata", Map.of("type", "CustomObject", "objects", objects("Ledger__c=Ledger")));
    // Upserts one existing name and one new one. The results keep the input order, and isCreated
    // is false for the existing Ledger__c and true for Journal__c.
    List<UpsertMetadataResult> upserted = (List<UpsertMetadataResult>) call("upsertMetadata",
        Map.of("type", "CustomObject", "objects", objects("Ledger__c=Book", "Journal__c=Journal")));
    assertEquals(List.of("Ledger__c", "Journal__c"),
                 upserted.stream().map(MetadataResult::getFullName).collect(Collectors.toList()));
    assertEquals(List.of(false, true), upserted.stream().map(UpsertMetadataResult::isCreated).collect(Collectors.toList()));
    assertEquals("Book", read("CustomObject", "Ledger__c").get(0).get("label"));
  }

  @Test
  void renameMetadata() throws Exception {
    call("createMetadata", Map.of("type", "CustomObject", "objects", objects("Draft__c=Draft")));
    // After the rename, the old name reads as empty and the new name still carries the label
    // Draft, so the component moves with its fields.
    MetadataResult renamed = (MetadataResult) call("renameMetadata",
        Map.of("type", "CustomObject", "oldFullName", "Draft__c", "newFullName", "Final__c"));
    assertTrue(renamed.isSuccess());
    assertTrue(read("CustomObject", "Draft__c").isEmpty());
    assertEquals("Draft", read("CustomObject", "Final__c").get(0).get("label"));
  }

  @Test
  void deleteMetadata() throws Exception {
    call("createMetadata", Map.of("type", "CustomObject", "objects", objects("Temp__c=Temp")));
    List<MetadataResult> deleted = (List<MetadataResult>) call("deleteMetadata",
        Map.of("type", "CustomObject", "fullNames", List.of("Temp__c")));
    assertTrue(deleted.get(0).isSuccess());
    assertTrue(read("CustomObject", "Temp__c").isEmpty());
  }

  @Test
  void deployThenRetrieveMetadata() throws Exception {
    // Deploys the example folder unchanged; the Shipment__c object read next comes from that
    // folder.
    call("deployMetadata", Map.of("deployMetadataRequest", deployRequest(null)));
    assertEquals("Shipment", read("CustomObject", "Shipment__c").get(0).get("label"));

    // Retrieving one file yields a zip stream holding that file and a package.xml whose members
    // list Greeting.
    Map<String, String> files = unzip((InputStream) call("retrieveMetadata",
        Map.of("specificFiles", List.of("classes/Greeting.cls"))));
    assertTrue(files.get("classes/Greeting.cls").contains("return 'Hello, ' + name;"));
    assertTrue(files.get("package.xml").contains("<members>Greeting</members>"));
  }

  @Test
  void invokeApexRestMethod() throws Exception {
    // The REST call posts a map asking Calculator to multiply 6 by 7. The number comes back as a
    // Double, hence the comparison with 42.0.
    Map<String, Object> answer = (Map<String, Object>) call("invokeApexRestMethod", Map.of("className", "Calculator",
        "methodName", "POST", "request", Map.of("operation", "multiply", "a", 6, "b", 7)));
    assertEquals(42.0, answer.get("result"));
  }

  @Test
  void invokeApexSoapMethod() throws Exception {
    // The SOAP body is an add element in the class's namespace. 2.5 + 4 gives 6.5, found in the
    // result element of the response stream.
    String answer = new String(((InputStream) call("invokeApexSoapMethod", Map.of("className", "Calculator",
        "methodName", "add", "input", "<add xmlns=\"http://soap.sforce.com/schemas/class/Calculator\"><a>2.5</a><b>4</b></add>")))
            .readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(answer.contains("<result>6.5</result>"), answer);
  }

  @Test
  void apexDataSense() throws Exception {
    // SOAP keys have two levels, classes with their methods as children. Flattening them gives
    // names such as Calculator.add.
    List<String> soapKeys = runner.keys("invokeApexSoapMethod").stream()
        .flatMap(key -> key.getChilds().stream().map(method -> key.getId() + "." + method.getId()))
        .collect(Collectors.toList());
    assertTrue(soapKeys.containsAll(List.of("Calculator.add", "Calculator.divide")), soapKeys::toString);
    // Types for one class and method: the input type must mention a and the output type must
    // mention result, both checked through toString.
    Map<String, MetadataType> types = runner.types("invokeApexSoapMethod", Map.of("className", "Calculator",
                                                                                   "methodName", "add"));
    assertTrue(types.get("input").toString().contains("a") && types.get("output").toString().contains("result"));
    // The REST keys stop at the class level, and the first of them must be Calculator.
    MetadataKey restKey = runner.keys("invokeApexRestMethod").iterator().next();
    assertEquals("Calculator", restKey.getId());
  }

  // --- the rules and error paths the jobs rest on

  @Test
  void missingComponentsAreReportedInTheResults() throws Exception {
    // Updating, deleting or renaming a missing component does not throw. The failure shows as
    // isSuccess false in the result, with a message naming the type and the full name.
    List<MetadataResult> updated = (List<MetadataResult>) call("updateMetadata",
        Map.of("type", "CustomObject", "objects", objects("Nowhere__c=Nowhere")));
    assertFalse(updated.get(0).isSuccess());
    assertTrue(updated.get(0).getErrors().get(0).getMessage().contains("no CustomObject named Nowhere__c"));
    List<MetadataResult> deleted = (List<MetadataResult>) call("deleteMetadata",
        Map.of("type", "CustomObject", "fullNames", List.of("Nowhere__c")));
    assertFalse(deleted.get(0).isSuccess());
    MetadataResult renamed = (MetadataResult) call("renameMetadata",
        Map.of("type", "CustomObject", "oldFullName", "Nowhere__c", "newFullName", "Somewhere__c"));
    assertFalse(renamed.isSuccess());
  }

  @Test
  void unknownMetadataTypeIsInvalidInput() {
    // An unknown metadata type, unlike a missing component, throws a ModuleException of type
    // INVALID_INPUT, both for listing and for deleting.
    assertEquals("INVALID_INPUT", errorType(assertThrows(ModuleException.class,
        () -> call("listMetadata", Map.of("type", "NoSuchType")))));
    assertEquals("INVALID_INPUT", errorType(assertThrows(ModuleException.class,
        () -> call("deleteMetadata", Map.of("type", "NoSuchType", "fullNames", List.of("X"))))));
  }

  @Test
  void failedDeployRollsBack() throws Exception {
    // The manifest lists Greeting plus a class Absent that the package does not contain, so the
    // deploy fails.
    String manifest = "<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\"><types><members>Greeting</members>"
        + "<members>Absent</members><name>ApexClass</name></types><version>48.0</version></Package>";
    ModuleException error = assertThrows(ModuleException.class,
        () -> call("deployMetadata", Map.of("deployMetadataRequest", deployRequest(manifest))));
    // The failure arrives as a ModuleException with a fixed message. Since rollbackOnError is set,
    // Absent must not exist afterwards.
    assertEquals("The files were not successfully deployed", error.getMessage());
    assertTrue(read("ApexClass", "Absent").isEmpty());
  }

  @Test
  void unknownApexClassIsNotFound() {
    // An unknown class is NOT_FOUND on both the REST path and the SOAP path.
    assertEquals("NOT_FOUND", errorType(assertThrows(ModuleException.class,
        () -> call("invokeApexRestMethod", Map.of("className", "Nope", "methodName", "GET", "request", Map.of())))));
    assertEquals("NOT_FOUND", errorType(assertThrows(ModuleException.class,
        () -> call("invokeApexSoapMethod", Map.of("className", "Nope", "methodName", "add",
            "input", "<add xmlns=\"http://soap.sforce.com/schemas/class/Nope\"><a>1</a><b>2</b></add>")))));
  }

  @Test
  void badApexArgumentsAreInvalidInput() {
    // A non-numeric a on the REST call and a missing b on the SOAP call both map to INVALID_INPUT.
    assertEquals("INVALID_INPUT", errorType(assertThrows(ModuleException.class,
        () -> call("invokeApexRestMethod", Map.of("className", "Calculator", "methodName", "POST",
            "request", Map.of("a", "six", "b", 7))))));
    assertEquals("INVALID_INPUT", errorType(assertThrows(ModuleException.class,
        () -> call("invokeApexSoapMethod", Map.of("className", "Calculator", "methodName", "divide",
            "input", "<divide xmlns=\"http://soap.sforce.com/schemas/class/Calculator\"><a>1</a></divide>")))));
  }
}
