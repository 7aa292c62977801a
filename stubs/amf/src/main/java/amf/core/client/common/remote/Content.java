package amf.core.client.common.remote;

/** Stand-in for the model library's fetched resource: its text and where it came from. */
public class Content {

  public final String stream;
  public final String url;

  public Content(String stream, String url) {
    this.stream = stream;
    this.url = url;
  }

  public String stream() {
    return stream;
  }

  public String url() {
    return url;
  }

  @Override
  public String toString() {
    return stream;
  }
}
