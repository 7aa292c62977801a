package amf.core.client.common.transform;

/** Stand-in for the model library's transformation pipeline names. */
public final class PipelineId {

  private PipelineId() {}

  public static String Editing() {
    return "editing";
  }

  public static String Default() {
    return "default";
  }
}
