package amf.apicontract.client.platform;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import amf.apicontract.internal.AsyncApi2Parser;
import amf.core.client.platform.AMFParseResult;
import amf.core.client.platform.AMFResult;
import amf.core.client.platform.model.document.BaseUnit;
import amf.core.client.platform.model.document.Document;
import amf.core.client.platform.model.domain.Shape;

/** Stand-in for the model library's unit client: parses a spec, transforms and renders a unit. */
public class AMFBaseUnitClient {

  private final AMFConfiguration configuration;

  AMFBaseUnitClient(AMFConfiguration configuration) {
    this.configuration = configuration;
  }

  /** Parses the spec at the given location on the configuration's executor, through its resource loaders. */
  public CompletableFuture<AMFParseResult> parse(String url) {
    return CompletableFuture.supplyAsync(() -> new AsyncApi2Parser(configuration.resourceLoaders()).parse(url),
                                         configuration.executionEnvironment().executor());
  }

  /** The model is built resolved already, so every pipeline hands the unit on as it is. */
  public AMFResult transform(BaseUnit unit, String pipelineId) {
    return new AMFResult(unit, List.of());
  }

  /** A document that encodes a shape is rendered as that shape's schema text. */
  public String render(BaseUnit unit, String mediaType) {
    Object encoded = unit instanceof Document ? ((Document) unit).encodes() : null;
    if (!(encoded instanceof Shape)) {
      throw new IllegalArgumentException("Only documents of a shape are rendered by this stand-in");
    }
    try {
      return new ObjectMapper().writeValueAsString(((Shape) encoded).jsonSchema());
    } catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }
}
