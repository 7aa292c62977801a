package amf.core.internal.remote;

/** Stand-in for the model library's specification ids; this stand-in reads AsyncAPI 2.x. */
public final class Spec {

  public static final Spec ASYNC20 = new Spec("ASYNC 2.0");

  private final String id;

  private Spec(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  @Override
  public String toString() {
    return id;
  }
}
