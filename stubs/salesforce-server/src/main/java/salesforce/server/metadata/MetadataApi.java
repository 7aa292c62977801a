/*
 * Imitates the Metadata SOAP API of one org, with components kept only in memory in maps by type
 * name and full name. handle reads the SOAP envelope, checks the session with the given predicate,
 * loads the call into its WSC request bean and answers it, all under the object's lock. Deploy and
 * retrieve record a job in jobs, run on one background thread, and change that job's result under
 * the same lock, so checkDeployStatus and checkRetrieveStatus see either the old state or the new
 * one. Those checks return a copy of the result, not the job itself.
 */
package salesforce.server.metadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import com.sforce.soap.metadata.ApexClass;
import com.sforce.soap.metadata.ApexCodeUnitStatus;
import com.sforce.soap.metadata.AsyncRequestState;
import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.CheckDeployStatusResponse_element;
import com.sforce.soap.metadata.CheckDeployStatus_element;
import com.sforce.soap.metadata.CheckRetrieveStatusResponse_element;
import com.sforce.soap.metadata.CheckRetrieveStatus_element;
import com.sforce.soap.metadata.CreateMetadataResponse_element;
import com.sforce.soap.metadata.CreateMetadata_element;
import com.sforce.soap.metadata.DeleteMetadataResponse_element;
import com.sforce.soap.metadata.DeleteMetadata_element;
import com.sforce.soap.metadata.DeleteResult;
import com.sforce.soap.metadata.DeployDetails;
import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.DeployResponse_element;
import com.sforce.soap.metadata.DeployResult;
import com.sforce.soap.metadata.DeployStatus;
import com.sforce.soap.metadata.Deploy_element;
import com.sforce.soap.metadata.DescribeMetadataObject;
import com.sforce.soap.metadata.DescribeMetadataResponse_element;
import com.sforce.soap.metadata.DescribeMetadata_element;
import com.sforce.soap.metadata.DescribeMetadataResult;
import com.sforce.soap.metadata.Error;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.ListMetadataResponse_element;
import com.sforce.soap.metadata.ListMetadata_element;
import com.sforce.soap.metadata.ManageableState;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataWithContent;
import com.sforce.soap.metadata.PackageTypeMembers;
import com.sforce.soap.metadata.ReadMetadataResponse_element;
import com.sforce.soap.metadata.ReadMetadata_element;
import com.sforce.soap.metadata.ReadResult;
import com.sforce.soap.metadata.RenameMetadataResponse_element;
import com.sforce.soap.metadata.RenameMetadata_element;
import com.sforce.soap.metadata.RetrieveMessage;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.soap.metadata.RetrieveResponse_element;
import com.sforce.soap.metadata.RetrieveResult;
import com.sforce.soap.metadata.RetrieveStatus;
import com.sforce.soap.metadata.Retrieve_element;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.soap.metadata.StatusCode;
import com.sforce.soap.metadata.UpdateMetadataResponse_element;
import com.sforce.soap.metadata.UpdateMetadata_element;
import com.sforce.soap.metadata.UpsertMetadataResponse_element;
import com.sforce.soap.metadata.UpsertMetadata_element;
import com.sforce.soap.metadata.UpsertResult;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Salesforce Metadata SOAP API ({@code /services/Soap/m/{version}}): components kept in memory by type
 * and full name, CRUD calls, list and describe, and deploy and retrieve of zip files as jobs that run in the background
 * and are polled with checkDeployStatus / checkRetrieveStatus. Requests and answers are read and written with the WSC
 * beans of the metadata API.
 */
public final class MetadataApi implements HttpHandler {

  public static final String NS = "http://soap.sforce.com/2006/04/metadata";
  private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
  private static final String USER_ID = "005000000000001AAA";
  private static final String USER_NAME = "Stand-in User";

  /** The types this org describes and that deploy and retrieve know the files of: xmlName, directory, suffix, metaFile. */
  private static final String[][] TYPES = {
      {"ApexClass", "classes", "cls", "true"},
      {"ApexTrigger", "triggers", "trigger", "true"},
      {"ApexPage", "pages", "page", "true"},
      {"ApexComponent", "components", "component", "true"},
      {"StaticResource", "staticresources", "resource", "true"},
      {"CustomObject", "objects", "object", "false"},
      {"CustomLabels", "labels", "labels", "false"},
      {"CustomTab", "tabs", "tab", "false"},
      {"Layout", "layouts", "layout", "false"},
      {"Profile", "profiles", "profile", "false"},
      {"PermissionSet", "permissionsets", "permissionset", "false"},
      {"RemoteSiteSetting", "remoteSiteSettings", "remoteSite", "false"},
      {"Flow", "flows", "flow", "false"},
      {"ExternalDataSource", "dataSources", "dataSource", "false"}};

  private final Predicate<String> sessions;
  private final TypeMapper mapper = new TypeMapper();
  private final Map<String, Map<String, Component>> components = new LinkedHashMap<>();
  private final Map<String, Object> jobs = new LinkedHashMap<>();
  private final AtomicInteger ids = new AtomicInteger();
  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "metadata-jobs");
    thread.setDaemon(true);
    return thread;
  });

  private static final class Component {

    final String id;
    final Calendar created = Calendar.getInstance();
    Calendar modified = Calendar.getInstance();
    Metadata value;

    Component(String id, Metadata value) {
      this.id = id;
      this.value = value;
    }
  }

  private static final class Fault extends Exception {

    final String code;

    Fault(String code, String message) {
      super(code + ": " + message);
      this.code = code;
    }
  }

  /** The Metadata API of an org whose sessions the predicate accepts; the org holds the given Apex class sources. */
  public MetadataApi(Predicate<String> sessions, Map<String, String> apexClasses) {
    this.sessions = sessions;
    apexClasses.forEach((name, source) -> {
      ApexClass apexClass = new ApexClass();
      apexClass.setFullName(name);
      // Each seeded class gets API version 48.0 and Active status, whatever the source says.
      apexClass.setApiVersion(48.0);
      apexClass.setStatus(ApexCodeUnitStatus.Active);
      apexClass.setContent(source.getBytes(StandardCharsets.UTF_8));
      store(apexClass);
    });
  }

  /** Serves this API under {@code /services/Soap/m/} of the server. */
  public void register(HttpServer server) {
    server.createContext("/services/Soap/m/", this);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    byte[] answer;
    int status = 200;
    try (InputStream body = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
        ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
      answer = envelope(call(body));
    } catch (Fault fault) {
      status = 500;
      answer = faultEnvelope(fault.code, fault.getMessage());
    } catch (Exception e) {
      status = 500;
      answer = faultEnvelope("UNKNOWN_EXCEPTION", "UNKNOWN_EXCEPTION: " + e);
    }
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    exchange.sendResponseHeaders(status, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }

  /** Reads the envelope: the session of the SessionHeader, then the call in the body, which is answered. */
  private Map.Entry<String, XMLizable> call(InputStream body) throws Exception {
    XmlInputStream in = new XmlInputStream();
    in.setInput(body, "UTF-8");
    in.nextTag();
    in.nextTag();
    String sessionId = null;
    if ("Header".equals(in.getName())) {
      String element = null;
      for (int depth = 1; depth > 0;) {
        int event = in.next();
        if (event == XmlInputStream.START_TAG) {
          depth++;
          element = in.getName();
        } else if (event == XmlInputStream.END_TAG) {
          depth--;
        } else if (event == XmlInputStream.TEXT && "sessionId".equals(element) && !in.getText().isBlank()) {
          sessionId = in.getText().trim();
        }
      }
      in.nextTag();
    }
    // Any session the predicate accepts is valid here, and the session is not checked again once
    // the call has been accepted.
    if (sessionId == null || !sessions.test(sessionId)) {
      throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
    }
    in.peekTag();
    String operation = in.getName();
    XMLizable request = (XMLizable) Class.forName("com.sforce.soap.metadata." + Character.toUpperCase(operation.charAt(0))
        + operation.substring(1) + "_element").getConstructor().newInstance();
    request.load(in, mapper);
    synchronized (this) {
      return Map.entry(operation + "Response", answer(request));
    }
  }

  private XMLizable answer(XMLizable request) throws Fault {
    if (request instanceof DescribeMetadata_element) {
      DescribeMetadataResponse_element response = new DescribeMetadataResponse_element();
      response.setResult(describe());
      return response;
    }
    if (request instanceof ListMetadata_element) {
      ListMetadataResponse_element response = new ListMetadataResponse_element();
      List<FileProperties> result = new ArrayList<>();
      for (ListMetadataQuery query : ((ListMetadata_element) request).getQueries()) {
        entityClass(query.getType());
        for (Component component : components.getOrDefault(query.getType(), Map.of()).values()) {
          result.add(fileProperties(component));
        }
      }
      response.setResult(result.toArray(new FileProperties[0]));
      return response;
    }
    if (request instanceof ReadMetadata_element) {
      ReadMetadata_element read = (ReadMetadata_element) request;
      entityClass(read.getType());
      List<Metadata> records = new ArrayList<>();
      for (String fullName : read.getFullNames()) {
        Component component = components.getOrDefault(read.getType(), Map.of()).get(fullName);
        if (component != null) {
          records.add(component.value);
        }
      }
      ReadResult result = new ReadResult();
      result.setRecords(records.toArray(new Metadata[0]));
      ReadMetadataResponse_element response = new ReadMetadataResponse_element();
      response.setResult(result);
      return response;
    }
    if (request instanceof CreateMetadata_element) {
      CreateMetadataResponse_element response = new CreateMetadataResponse_element();
      response.setResult(save(((CreateMetadata_element) request).getMetadata(), true, false));
      return response;
    }
    if (request instanceof UpdateMetadata_element) {
      UpdateMetadataResponse_element response = new UpdateMetadataResponse_element();
      response.setResult(save(((UpdateMetadata_element) request).getMetadata(), false, true));
      return response;
    }
    if (request instanceof UpsertMetadata_element) {
      List<UpsertResult> results = new ArrayList<>();
      for (Metadata metadata : ((UpsertMetadata_element) request).getMetadata()) {
        UpsertResult result = new UpsertResult();
        result.setFullName(metadata.getFullName());
        result.setCreated(metadata.getFullName() != null && find(metadata) == null);
        result.setErrors(errors(metadata, true, true));
        result.setSuccess(result.getErrors().length == 0);
        if (result.getSuccess()) {
          store(metadata);
        }
        results.add(result);
      }
      UpsertMetadataResponse_element response = new UpsertMetadataResponse_element();
      response.setResult(results.toArray(new UpsertResult[0]));
      return response;
    }
    if (request instanceof DeleteMetadata_element) {
      DeleteMetadata_element delete = (DeleteMetadata_element) request;
      entityClass(delete.getType());
      List<DeleteResult> results = new ArrayList<>();
      for (String fullName : delete.getFullNames()) {
        DeleteResult result = new DeleteResult();
        result.setFullName(fullName);
        Component removed = components.getOrDefault(delete.getType(), new LinkedHashMap<>()).remove(fullName);
        result.setErrors(removed == null ? new Error[] {notFound(delete.getType(), fullName)} : new Error[0]);
        result.setSuccess(removed != null);
        results.add(result);
      }
      DeleteMetadataResponse_element response = new DeleteMetadataResponse_element();
      response.setResult(results.toArray(new DeleteResult[0]));
      return response;
    }
    if (request instanceof RenameMetadata_element) {
      RenameMetadata_element rename = (RenameMetadata_element) request;
      entityClass(rename.getType());
      Map<String, Component> ofType = components.computeIfAbsent(rename.getType(), type -> new LinkedHashMap<>());
      SaveResult result = new SaveResult();
      result.setFullName(rename.getNewFullName());
      if (!ofType.containsKey(rename.getOldFullName())) {
        result.setErrors(new Error[] {notFound(rename.getType(), rename.getOldFullName())});
      } else if (ofType.containsKey(rename.getNewFullName())) {
        result.setErrors(new Error[] {duplicate(rename.getType(), rename.getNewFullName())});
      } else {
        Component component = ofType.remove(rename.getOldFullName());
        component.value.setFullName(rename.getNewFullName());
        component.modified = Calendar.getInstance();
        ofType.put(rename.getNewFullName(), component);
        result.setErrors(new Error[0]);
      }
      result.setSuccess(result.getErrors().length == 0);
      RenameMetadataResponse_element response = new RenameMetadataResponse_element();
      response.setResult(result);
      return response;
    }
    if (request instanceof Deploy_element) {
      Deploy_element deploy = (Deploy_element) request;
      String id = newId("0Af");
      DeployResult result = new DeployResult();
      result.setId(id);
      result.setStatus(DeployStatus.Pending);
      result.setCreatedDate(Calendar.getInstance());
      result.setCheckOnly(deploy.getDeployOptions().getCheckOnly());
      result.setRollbackOnError(deploy.getDeployOptions().getRollbackOnError());
      result.setIgnoreWarnings(deploy.getDeployOptions().getIgnoreWarnings());
      jobs.put(id, result);
      // Only checkOnly, rollbackOnError and ignoreWarnings are copied from the deploy options.
      // Test options such as testLevel and runTests are ignored and no tests run, unlike the real
      // API, which can run Apex tests during a deploy.
      worker.submit(() -> runDeploy(result, deploy.getZipFile()));
      DeployResponse_element response = new DeployResponse_element();
      response.setResult(asyncResult(id));
      return response;
    }
    if (request instanceof CheckDeployStatus_element) {
      CheckDeployStatus_element check = (CheckDeployStatus_element) request;
      if (!(jobs.get(check.getAsyncProcessId()) instanceof DeployResult)) {
        throw new Fault("INVALID_ID_FIELD", "Invalid deploy id " + check.getAsyncProcessId());
      }
      DeployResult job = (DeployResult) jobs.get(check.getAsyncProcessId());
      DeployResult result = copy(job, new DeployResult());
      if (!check.getIncludeDetails()) {
        result.setDetails(null);
      }
      CheckDeployStatusResponse_element response = new CheckDeployStatusResponse_element();
      response.setResult(result);
      return response;
    }
    if (request instanceof Retrieve_element) {
      RetrieveRequest retrieve = ((Retrieve_element) request).getRetrieveRequest();
      String id = newId("09S");
      RetrieveResult result = new RetrieveResult();
      result.setId(id);
      result.setStatus(RetrieveStatus.Pending);
      jobs.put(id, result);
      worker.submit(() -> runRetrieve(result, retrieve));
      RetrieveResponse_element response = new RetrieveResponse_element();
      response.setResult(asyncResult(id));
      return response;
    }
    if (request instanceof CheckRetrieveStatus_element) {
      CheckRetrieveStatus_element check = (CheckRetrieveStatus_element) request;
      if (!(jobs.get(check.getAsyncProcessId()) instanceof RetrieveResult)) {
        throw new Fault("INVALID_ID_FIELD", "Invalid retrieve id " + check.getAsyncProcessId());
      }
      RetrieveResult result = copy((RetrieveResult) jobs.get(check.getAsyncProcessId()), new RetrieveResult());
      if (!check.getIncludeZip()) {
        result.setZipFile(null);
      }
      CheckRetrieveStatusResponse_element response = new CheckRetrieveStatusResponse_element();
      response.setResult(result);
      return response;
    }
    throw new Fault("INVALID_OPERATION", "Operation not supported by this org: " + request.getClass().getSimpleName());
  }

  private DescribeMetadataResult describe() {
    List<DescribeMetadataObject> objects = new ArrayList<>();
    // Every org describes only these fourteen types, each with inFolder false and no child types.
    // The real API describes many more types and lists child types, such as CustomField under
    // CustomObject.
    for (String[] type : TYPES) {
      DescribeMetadataObject object = new DescribeMetadataObject();
      object.setXmlName(type[0]);
      object.setDirectoryName(type[1]);
      object.setSuffix(type[2]);
      object.setMetaFile(Boolean.parseBoolean(type[3]));
      object.setInFolder(false);
      object.setChildXmlNames(new String[0]);
      objects.add(object);
    }
    DescribeMetadataResult result = new DescribeMetadataResult();
    result.setMetadataObjects(objects.toArray(new DescribeMetadataObject[0]));
    result.setOrganizationNamespace("");
    result.setPartialSaveAllowed(true);
    result.setTestRequired(false);
    return result;
  }

  /** Creates (when absent) or updates (when present) each component, as the flags allow. */
  private SaveResult[] save(Metadata[] metadata, boolean create, boolean update) {
    List<SaveResult> results = new ArrayList<>();
    for (Metadata value : metadata) {
      SaveResult result = new SaveResult();
      result.setFullName(value.getFullName());
      result.setErrors(errors(value, create, update));
      result.setSuccess(result.getErrors().length == 0);
      if (result.getSuccess()) {
        store(value);
      }
      results.add(result);
    }
    return results.toArray(new SaveResult[0]);
  }

  private Error[] errors(Metadata value, boolean create, boolean update) {
    String type = value.getClass().getSimpleName();
    if (value.getFullName() == null || value.getFullName().isBlank()) {
      return new Error[] {error(StatusCode.REQUIRED_FIELD_MISSING, "Required field is missing: fullName", "fullName")};
    }
    boolean present = find(value) != null;
    if (present && !update) {
      return new Error[] {duplicate(type, value.getFullName())};
    }
    if (!present && !create) {
      return new Error[] {notFound(type, value.getFullName())};
    }
    return new Error[0];
  }

  private Component find(Metadata value) {
    return components.getOrDefault(value.getClass().getSimpleName(), Map.of()).get(value.getFullName());
  }

  private void store(Metadata value) {
    Map<String, Component> ofType = components.computeIfAbsent(value.getClass().getSimpleName(), t -> new LinkedHashMap<>());
    Component component = ofType.get(value.getFullName());
    if (component == null) {
      // Every new component gets an id with the prefix 01p, whatever its type, while the real API
      // uses a different id prefix for each type. Ids come from one counter shared with deploy and
      // retrieve jobs, so none repeats within one instance.
      ofType.put(value.getFullName(), new Component(newId("01p"), value));
    } else {
      component.value = value;
      component.modified = Calendar.getInstance();
    }
  }

  private static Error notFound(String type, String fullName) {
    return error(StatusCode.INVALID_CROSS_REFERENCE_KEY, "In field: fullName - no " + type + " named " + fullName + " found",
                 "fullName");
  }

  private static Error duplicate(String type, String fullName) {
    return error(StatusCode.DUPLICATE_VALUE, "There is already a " + type + " named " + fullName, "fullName");
  }

  private static Error error(StatusCode code, String message, String field) {
    Error error = new Error();
    error.setStatusCode(code);
    error.setMessage(message);
    error.setFields(new String[] {field});
    return error;
  }

  /** The bean class of a metadata type; an unknown type name is a fault, as the API gives. */
  private static Class<? extends Metadata> entityClass(String type) throws Fault {
    try {
      Class<?> type1 = Class.forName("com.sforce.soap.metadata." + type);
      if (Metadata.class.isAssignableFrom(type1)) {
        return type1.asSubclass(Metadata.class);
      }
    } catch (ClassNotFoundException | NullPointerException e) {
      // unknown below
    }
    throw new Fault("INVALID_TYPE", "Unknown type name '" + type + "' specified");
  }

  private FileProperties fileProperties(Component component) {
    String type = component.value.getClass().getSimpleName();
    String[] known = typeRow(type);
    FileProperties properties = new FileProperties();
    properties.setType(type);
    properties.setFullName(component.value.getFullName());
    properties.setId(component.id);
    properties.setFileName(known == null ? type + "/" + component.value.getFullName()
        : known[1] + "/" + component.value.getFullName() + "." + known[2]);
    // The creator and last modifier are always the same fixed user, and every component is
    // unmanaged with no namespace.
    properties.setCreatedById(USER_ID);
    properties.setCreatedByName(USER_NAME);
    properties.setCreatedDate(component.created);
    properties.setLastModifiedById(USER_ID);
    properties.setLastModifiedByName(USER_NAME);
    properties.setLastModifiedDate(component.modified);
    properties.setManageableState(ManageableState.unmanaged);
    properties.setNamespacePrefix("");
    return properties;
  }

  private static String[] typeRow(String type) {
    for (String[] row : TYPES) {
      if (row[0].equals(type) || row[1].equals(type)) {
        return row;
      }
    }
    return null;
  }

  private String newId(String prefix) {
    return String.format("%s000000%06dAAA", prefix, ids.incrementAndGet());
  }

  private static AsyncResult asyncResult(String id) {
    AsyncResult result = new AsyncResult();
    result.setId(id);
    result.setDone(false);
    result.setState(AsyncRequestState.Queued);
    return result;
  }

  /**
   * Deploys the components of the zip that its package.xml names (a name or *): each file of a known type's directory
   * becomes a component; with rollbackOnError a failure keeps all of them out.
   */
  private void runDeploy(DeployResult result, byte[] zip) {
    synchronized (this) {
      result.setStatus(DeployStatus.InProgress);
      result.setStartDate(Calendar.getInstance());
    }
    List<DeployMessage> successes = new ArrayList<>();
    List<DeployMessage> failures = new ArrayList<>();
    List<Metadata> deployed = new ArrayList<>();
    try {
      // Only package.xml and files under a known type's directory are read. A
      // destructiveChanges.xml in the zip is ignored, so nothing is deleted, whereas the real API
      // deletes the components such a file names.
      Map<String, byte[]> files = unzip(zip);
      String manifestPath = files.keySet().stream().filter(p -> p.equals("package.xml") || p.endsWith("/package.xml"))
          .findFirst().orElse(null);
      if (manifestPath == null) {
        failures.add(message("package.xml", "package.xml", null, "No package.xml found"));
      } else {
        String root = manifestPath.substring(0, manifestPath.length() - "package.xml".length());
        com.sforce.soap.metadata.Package manifest =
            (com.sforce.soap.metadata.Package) parse(com.sforce.soap.metadata.Package.class, files.get(manifestPath));
        for (PackageTypeMembers members : manifest.getTypes()) {
          String[] type = typeRow(members.getName());
          Set<String> wanted = new LinkedHashSet<>(List.of(members.getMembers()));
          Set<String> found = new LinkedHashSet<>();
          for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String prefix = type == null ? null : root + type[1] + "/";
            if (prefix == null || !file.getKey().startsWith(prefix) || !file.getKey().endsWith("." + type[2])) {
              continue;
            }
            String fullName = file.getKey().substring(prefix.length(), file.getKey().length() - type[2].length() - 1);
            if (!wanted.contains("*") && !wanted.contains(fullName)) {
              continue;
            }
            found.add(fullName);
            String fileName = file.getKey().substring(root.length());
            try {
              // The file is only parsed, and an Apex class is stored as text without being
              // compiled. The real API compiles Apex on deploy and reports compile errors as
              // component failures. A class or other content type with no -meta.xml file still
              // deploys here, as an empty bean with only its name and content.
              Metadata value = toComponent(type, fullName, file.getValue(), files.get(file.getKey() + "-meta.xml"));
              DeployMessage success = message(fileName, fullName, type[0], null);
              synchronized (this) {
                // created and changed are decided when the file is read, against the components
                // stored at that moment. A later file with the same name in the same zip is
                // therefore also marked created.
                success.setCreated(find(value) == null);
                success.setChanged(!success.getCreated());
              }
              successes.add(success);
              deployed.add(value);
            } catch (Exception e) {
              failures.add(message(fileName, fullName, type[0], "Unable to read " + fileName + ": " + e.getMessage()));
            }
          }
          wanted.removeAll(found);
          wanted.remove("*");
          for (String missing : wanted) {
            failures.add(message("package.xml", missing, members.getName(), "An object '" + missing + "' of type "
                + members.getName() + " was named in package.xml, but was not found in zipped directory"));
          }
        }
      }
    } catch (Exception e) {
      failures.add(message("package.xml", "package.xml", null, "Unable to read the zip file: " + e.getMessage()));
    }
    synchronized (this) {
      boolean success = failures.isEmpty();
      if (!result.getCheckOnly() && (success || !result.getRollbackOnError())) {
        deployed.forEach(this::store);
      }
      DeployDetails details = new DeployDetails();
      details.setComponentSuccesses(successes.toArray(new DeployMessage[0]));
      details.setComponentFailures(failures.toArray(new DeployMessage[0]));
      result.setDetails(details);
      result.setNumberComponentsTotal(successes.size() + failures.size());
      result.setNumberComponentsDeployed(successes.size());
      result.setNumberComponentErrors(failures.size());
      result.setSuccess(success);
      result.setStatus(success ? DeployStatus.Succeeded : successes.isEmpty() || result.getRollbackOnError()
          ? DeployStatus.Failed : DeployStatus.SucceededPartial);
      result.setCompletedDate(Calendar.getInstance());
      result.setDone(true);
    }
  }

  private static DeployMessage message(String fileName, String fullName, String type, String problem) {
    DeployMessage message = new DeployMessage();
    message.setFileName(fileName);
    message.setFullName(fullName);
    message.setComponentType(type);
    message.setSuccess(problem == null);
    message.setProblem(problem);
    message.setCreatedDate(Calendar.getInstance());
    return message;
  }

  /** A component from its file: the file's XML, or for a type with a -meta.xml file, that XML plus the file as content. */
  private Metadata toComponent(String[] type, String fullName, byte[] file, byte[] metaFile) throws Exception {
    Class<? extends Metadata> entityClass = entityClass(type[0]);
    boolean withContent = Boolean.parseBoolean(type[3]);
    Metadata value = withContent && metaFile == null ? entityClass.getConstructor().newInstance()
        : (Metadata) parse(entityClass, withContent ? metaFile : file);
    value.setFullName(fullName);
    if (withContent) {
      ((MetadataWithContent) value).setContent(file);
    }
    return value;
  }

  /** Builds a zip with package.xml and the files of the components the request asks for. */
  private void runRetrieve(RetrieveResult result, RetrieveRequest request) {
    synchronized (this) {
      result.setStatus(RetrieveStatus.InProgress);
    }
    List<RetrieveMessage> messages = new ArrayList<>();
    Map<String, List<Component>> selected = new LinkedHashMap<>();
    try {
      synchronized (this) {
        if (request.getUnpackaged() != null) {
          for (PackageTypeMembers members : request.getUnpackaged().getTypes()) {
            Map<String, Component> ofType = components.getOrDefault(members.getName(), Map.of());
            for (String member : members.getMembers()) {
              if (member.equals("*")) {
                selected.computeIfAbsent(members.getName(), t -> new ArrayList<>()).addAll(ofType.values());
              } else if (ofType.containsKey(member)) {
                selected.computeIfAbsent(members.getName(), t -> new ArrayList<>()).add(ofType.get(member));
              } else {
                messages.add(retrieveMessage("package.xml", "Entity of type '" + members.getName() + "' named '" + member
                    + "' cannot be found"));
              }
            }
          }
        }
        for (String path : request.getSpecificFiles()) {
          String[] type = typeRow(path.contains("/") ? path.substring(0, path.indexOf('/')) : "");
          String name = path.substring(path.indexOf('/') + 1).replaceAll("\\.[^.]*$", "");
          Component component = type == null ? null : components.getOrDefault(type[0], Map.of()).get(name);
          if (component == null) {
            messages.add(retrieveMessage(path, "Specified file " + path + " cannot be found"));
          } else {
            selected.computeIfAbsent(type[0], t -> new ArrayList<>()).add(component);
          }
        }
        // Named packages are never found here: each one only adds a message and contributes no
        // files. The real API retrieves the components of a package given by name.
        for (String packageName : request.getPackageNames()) {
          messages.add(retrieveMessage(packageName, "No package named '" + packageName + "' found"));
        }
      }
      // Without singlePackage, all files go under unpackaged/, so package.xml is written as
      // unpackaged/package.xml.
      String root = request.getSinglePackage() ? "" : "unpackaged/";
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      List<FileProperties> properties = new ArrayList<>();
      try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
        StringBuilder manifest = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Package xmlns=\"" + NS + "\">\n");
        for (Map.Entry<String, List<Component>> entry : selected.entrySet()) {
          manifest.append("    <types>\n");
          for (Component component : entry.getValue()) {
            manifest.append("        <members>").append(component.value.getFullName()).append("</members>\n");
            FileProperties fileProperties = fileProperties(component);
            properties.add(fileProperties);
            writeFiles(zip, root + fileProperties.getFileName(), component.value);
          }
          manifest.append("        <name>").append(entry.getKey()).append("</name>\n    </types>\n");
        }
        manifest.append("    <version>").append(request.getApiVersion()).append("</version>\n</Package>\n");
        entry(zip, root + "package.xml", manifest.toString().getBytes(StandardCharsets.UTF_8));
      }
      synchronized (this) {
        result.setZipFile(bytes.toByteArray());
        result.setFileProperties(properties.toArray(new FileProperties[0]));
        result.setMessages(messages.toArray(new RetrieveMessage[0]));
        result.setStatus(RetrieveStatus.Succeeded);
        result.setSuccess(true);
        result.setDone(true);
      }
    } catch (Exception e) {
      synchronized (this) {
        result.setStatus(RetrieveStatus.Failed);
        result.setErrorStatusCode(StatusCode.UNKNOWN_EXCEPTION);
        result.setErrorMessage(e.toString());
        result.setSuccess(false);
        result.setDone(true);
      }
    }
  }

  private static RetrieveMessage retrieveMessage(String fileName, String problem) {
    RetrieveMessage message = new RetrieveMessage();
    message.setFileName(fileName);
    message.setProblem(problem);
    return message;
  }

  private void writeFiles(ZipOutputStream zip, String path, Metadata value) throws IOException {
    if (value instanceof MetadataWithContent && typeRow(value.getClass().getSimpleName()) != null
        && Boolean.parseBoolean(typeRow(value.getClass().getSimpleName())[3])) {
      byte[] content = ((MetadataWithContent) value).getContent();
      entry(zip, path, content == null ? new byte[0] : content);
      entry(zip, path + "-meta.xml", toXml(value).replaceAll("<content>[^<]*</content>", "").getBytes(StandardCharsets.UTF_8));
    } else {
      entry(zip, path, toXml(value).getBytes(StandardCharsets.UTF_8));
    }
  }

  /** A file of the zip, stored uncompressed, so that the files of a retrieved zip can be read in it. */
  private static void entry(ZipOutputStream zip, String path, byte[] content) throws IOException {
    ZipEntry entry = new ZipEntry(path);
    CRC32 crc = new CRC32();
    crc.update(content);
    entry.setMethod(ZipEntry.STORED);
    entry.setSize(content.length);
    entry.setCompressedSize(content.length);
    entry.setCrc(crc.getValue());
    zip.putNextEntry(entry);
    zip.write(content);
  }

  /** A component as the XML of its file: its own element in the metadata namespace. */
  private String toXml(Metadata value) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    XmlOutputStream out = new XmlOutputStream(bytes, true);
    out.setPrefix("", NS);
    out.setPrefix("xsi", XSI);
    out.startDocument();
    value.write(new QName(NS, value.getClass().getSimpleName()), out, mapper);
    out.endDocument();
    out.close();
    return bytes.toString(StandardCharsets.UTF_8);
  }

  private XMLizable parse(Class<?> beanClass, byte[] xml) throws Exception {
    XmlInputStream in = new XmlInputStream();
    in.setInput(new ByteArrayInputStream(xml), "UTF-8");
    in.peekTag();
    XMLizable bean = (XMLizable) beanClass.getConstructor().newInstance();
    bean.load(in, mapper);
    return bean;
  }

  private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
    Map<String, byte[]> files = new LinkedHashMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        if (!entry.isDirectory()) {
          files.put(entry.getName(), in.readAllBytes());
        }
      }
    }
    if (files.isEmpty()) {
      throw new IOException("the zip file holds no files");
    }
    return files;
  }

  /** A copy of a job's current state, taken through its XML form so that later changes of the job don't show in it. */
  private <T extends XMLizable> T copy(T job, T copy) throws Fault {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      XmlOutputStream out = new XmlOutputStream(bytes, false);
      out.setPrefix("m", NS);
      out.setPrefix("xsi", XSI);
      out.startDocument();
      job.write(new QName(NS, "result"), out, mapper);
      out.endDocument();
      out.close();
      XmlInputStream in = new XmlInputStream();
      in.setInput(new ByteArrayInputStream(bytes.toByteArray()), "UTF-8");
      in.peekTag();
      copy.load(in, mapper);
      return copy;
    } catch (Exception e) {
      throw new Fault("UNKNOWN_EXCEPTION", e.toString());
    }
  }

  private byte[] envelope(Map.Entry<String, XMLizable> response) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    XmlOutputStream out = new XmlOutputStream(bytes, false);
    out.setPrefix("soapenv", SOAP_NS);
    out.setPrefix("", NS);
    out.setPrefix("xsi", XSI);
    out.startDocument();
    out.writeStartTag(SOAP_NS, "Envelope");
    out.writeStartTag(SOAP_NS, "Body");
    response.getValue().write(new QName(NS, response.getKey()), out, mapper);
    out.writeEndTag(SOAP_NS, "Body");
    out.writeEndTag(SOAP_NS, "Envelope");
    out.endDocument();
    out.close();
    return bytes.toByteArray();
  }

  private static byte[] faultEnvelope(String code, String message) {
    String escaped = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\" xmlns:sf=\"" + NS
        + "\"><soapenv:Body><soapenv:Fault><faultcode>sf:" + code + "</faultcode><faultstring>" + escaped
        + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
  }
}
