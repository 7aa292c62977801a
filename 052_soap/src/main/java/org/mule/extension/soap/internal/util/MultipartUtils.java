/*
 * Extracts the SOAP envelope from a multipart body. isMultipart tests the content type.
 * getMultiPartBody reads the whole stream as ISO-8859-1 text, splits it on the boundary taken from
 * the content type, and returns the chosen part's body as a new stream. ISO-8859-1 maps each byte
 * to one char and back, so binary content survives the round trip through a String.
 */
package org.mule.extension.soap.internal.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.mule.extension.soap.api.exception.ClientFaultException;

/**
 * Reads the SOAP part out of a multipart/related request (SOAP with attachments, MTOM).
 */
public class MultipartUtils {

  public static boolean isMultipart(String contentType) {
    // The test is a case-insensitive substring match, so Multipart/Related qualifies, and a null
    // content type gives false.
    return contentType != null && contentType.toLowerCase().contains("multipart/");
  }

  /**
   * The root part's body: the part whose Content-ID is the content type's start parameter, else the first part.
   */
  public static InputStream getMultiPartBody(String contentType, InputStream multipart) {
    String boundary = parameter(contentType, "boundary");
    if (boundary == null) {
      throw new ClientFaultException("Multipart request without boundary in Content-Type " + contentType);
    }
    String start = parameter(contentType, "start");
    String content;
    try {
      content = new String(multipart.readAllBytes(), StandardCharsets.ISO_8859_1);
    } catch (IOException e) {
      throw new ClientFaultException("Error reading multipart request: " + e.getMessage());
    }
    // The split matches the delimiter at the start of input or after CRLF, which leaves the
    // preamble at index 0 for the loop to skip. For example, boundary b turns "--b CRLF H CRLF
    // CRLF X CRLF --b--" into an empty preamble, the part "CRLF H CRLF CRLF X", and a closing
    // piece "--".
    String[] parts = content.split("(\r\n|^)--" + java.util.regex.Pattern.quote(boundary));
    for (int index = 1; index < parts.length; index++) {
      String part = parts[index];
      // The piece after the closing delimiter starts with two dashes, which ends the scan.
      if (part.startsWith("--")) {
        break;
      }
      // Headers end at the first blank line (CRLF CRLF), and a part without one is skipped. In the
      // example above the body is X.
      int bodyStart = part.indexOf("\r\n\r\n");
      if (bodyStart < 0) {
        continue;
      }
      String headers = part.substring(0, bodyStart);
      // Without a start parameter the first part that has headers wins. Otherwise the part's
      // Content-ID must match the start value, compared in lower case, and (?s) lets the match
      // span several header lines.
      if (start == null || headers.toLowerCase().matches("(?s).*content-id:\\s*" + java.util.regex.Pattern.quote(start.toLowerCase()) + ".*")) {
        return new ByteArrayInputStream(part.substring(bodyStart + 4).getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    throw new ClientFaultException("No SOAP part found in the multipart request.");
  }

  /**
   * Splits on every semicolon and returns the first parameter whose name matches
   * case-insensitively. One leading and one trailing double quote are stripped from the value.
   * Returns null when the parameter is absent.
   */
  private static String parameter(String contentType, String name) {
    for (String parameter : contentType.split(";")) {
      String[] pair = parameter.trim().split("=", 2);
      if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(name)) {
        return pair[1].trim().replaceAll("^\"|\"$", "");
      }
    }
    return null;
  }
}
