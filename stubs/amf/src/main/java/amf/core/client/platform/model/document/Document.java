package amf.core.client.platform.model.document;

/** Stand-in for the model library's document: a unit that encodes one API. */
public class Document extends BaseUnit {

  private final Object encodes;

  public Document(String location, Object encodes) {
    super(location);
    this.encodes = encodes;
  }

  public Object encodes() {
    return encodes;
  }
}
