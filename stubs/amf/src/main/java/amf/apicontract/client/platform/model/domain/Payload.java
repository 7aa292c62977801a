package amf.apicontract.client.platform.model.domain;

import amf.core.client.platform.model.StrField;
import amf.core.client.platform.model.domain.Shape;

/** Stand-in for the model library's payload: a media type and a schema. */
public class Payload {

  private final StrField mediaType;
  private final Shape schema;

  public Payload(String mediaType, Shape schema) {
    this.mediaType = new StrField(mediaType);
    this.schema = schema;
  }

  public StrField mediaType() {
    return mediaType;
  }

  public Shape schema() {
    return schema;
  }
}
