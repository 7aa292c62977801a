package org.mule.extension.salesforce.internal.service.util;

import org.apache.commons.lang.StringUtils;

/**
 * Column delimiters supported for CSV job requests.
 */
public enum CSVColumnDelimiter {

  /**
   * Each constant holds the exact single character used to split result lines.
   */
  BACKQUOTE("`"), CARET("^"), COMMA(","), PIPE("|"), SEMICOLON(";"), TAB("\t");

  private String character;

  CSVColumnDelimiter(String character) {
    this.character = character;
  }

  /**
   * Using a specified string, return the matching CSVColumnDelimiter, or COMMA when none matches.
   */
  public static CSVColumnDelimiter fromString(String delimiterToMatch) {
    for (CSVColumnDelimiter columnDelimiter : CSVColumnDelimiter.values()) {
      // StringUtils.equals is null-safe, so a null input just falls through to COMMA.
      if (StringUtils.equals(columnDelimiter.getCharacter(), delimiterToMatch)) {
        return columnDelimiter;
      }
    }

    return CSVColumnDelimiter.COMMA;
  }

  public String getCharacter() {
    return character;
  }
}
