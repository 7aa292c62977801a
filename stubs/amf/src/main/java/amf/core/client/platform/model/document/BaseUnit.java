package amf.core.client.platform.model.document;

/** Stand-in for the model library's parsed unit. */
public class BaseUnit {

  private final String location;

  public BaseUnit(String location) {
    this.location = location;
  }

  public String location() {
    return location;
  }
}
