package org.mulesoft.apb.client.platform;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.mulesoft.apb.project.client.platform.environment.DependencyFetcher;

import com.fasterxml.jackson.databind.ObjectMapper;

import amf.apicontract.internal.AsyncApi2Parser;
import amf.core.client.platform.AMFParseResult;
import amf.core.client.platform.resource.ResourceLoader;
import amf.core.client.platform.validation.AMFValidationReport;
import amf.core.client.platform.validation.AMFValidationResult;

/**
 * Stand-in for the project builder's client: the project's main file is the "main" of its exchange.json, else the one
 * YAML or JSON file at its top that declares "asyncapi".
 */
public class APBClient {

  private final File directory;
  private final List<ResourceLoader> loaders;
  private final DependencyFetcher fetcher;

  APBClient(File directory, List<ResourceLoader> loaders, DependencyFetcher fetcher) {
    this.directory = directory;
    this.loaders = loaders;
    this.fetcher = fetcher;
  }

  public CompletableFuture<AMFValidationReport> report() {
    return CompletableFuture.supplyAsync(() -> {
      List<AMFValidationResult> findings = new ArrayList<>();
      if (main() == null) {
        findings.add(new AMFValidationResult("No main file in project " + directory, directory.getPath()));
      }
      return new AMFValidationReport(findings);
    });
  }

  public CompletableFuture<AMFParseResult> compile() {
    return CompletableFuture.supplyAsync(() -> new AsyncApi2Parser(loaders).parse(new File(directory, main()).getPath()));
  }

  private String main() {
    try {
      File descriptor = new File(directory, "exchange.json");
      if (descriptor.isFile()) {
        Object main = new ObjectMapper().readValue(descriptor, Map.class).get("main");
        if (main != null) {
          return main.toString();
        }
      }
      File[] files = directory.listFiles((d, name) -> name.matches(".*\\.(ya?ml|json)") && !name.equals("exchange.json"));
      for (File file : files == null ? new File[0] : files) {
        if (Files.readString(file.toPath(), StandardCharsets.UTF_8).contains("asyncapi")) {
          return file.getName();
        }
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }
}
