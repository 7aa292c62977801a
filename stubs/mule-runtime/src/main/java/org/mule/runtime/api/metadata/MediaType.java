package org.mule.runtime.api.metadata;

import java.nio.charset.Charset;
import java.util.Optional;

/** Stand-in: a MIME type with an optional charset. */
public final class MediaType {

  public static final MediaType ANY = new MediaType("*", "*", null);
  public static final MediaType TEXT = new MediaType("text", "plain", null);
  public static final MediaType BINARY = new MediaType("application", "octet-stream", null);
  public static final MediaType APPLICATION_JSON = new MediaType("application", "json", null);
  public static final MediaType APPLICATION_XML = new MediaType("application", "xml", null);
  public static final MediaType APPLICATION_JAVA = new MediaType("application", "java", null);
  public static final MediaType JSON = APPLICATION_JSON;
  public static final MediaType XML = APPLICATION_XML;
  public static final MediaType HTML = new MediaType("text", "html", null);

  private final String primaryType;
  private final String subType;
  private final Charset charset;

  private MediaType(String primaryType, String subType, Charset charset) {
    this.primaryType = primaryType;
    this.subType = subType;
    this.charset = charset;
  }

  public static MediaType create(String primaryType, String subType) {
    return new MediaType(primaryType, subType, null);
  }

  public static MediaType create(String primaryType, String subType, Charset charset) {
    return new MediaType(primaryType, subType, charset);
  }

  /**
   * Only the charset parameter is kept in this stub, so any other parameter such as a multipart
   * boundary is dropped when parsing, unlike Mule's MediaType, which keeps all parameters of the
   * parsed string.
   */
  public static MediaType parse(String mediaType) {
    String[] parts = mediaType.split(";");
    String[] type = parts[0].trim().split("/", 2);
    Charset charset = null;
    for (int i = 1; i < parts.length; i++) {
      String[] param = parts[i].trim().split("=", 2);
      if (param.length == 2 && param[0].trim().equalsIgnoreCase("charset")) {
        charset = Charset.forName(param[1].trim().replace("\"", ""));
      }
    }
    return new MediaType(type[0], type.length > 1 ? type[1] : "*", charset);
  }

  public String getPrimaryType() {
    return primaryType;
  }

  public String getSubType() {
    return subType;
  }

  public Optional<Charset> getCharset() {
    return Optional.ofNullable(charset);
  }

  public MediaType withCharset(Charset charset) {
    return new MediaType(primaryType, subType, charset);
  }

  public boolean matches(MediaType other) {
    return primaryType.equals(other.primaryType) && subType.equals(other.subType);
  }

  public String toRfcString() {
    return toString();
  }

  @Override
  public String toString() {
    return primaryType + "/" + subType + (charset == null ? "" : "; charset=" + charset.name());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MediaType && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}
