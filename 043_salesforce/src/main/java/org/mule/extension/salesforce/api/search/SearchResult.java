/*
 * Models a search response as nested serializable beans. The result holds a query id and a list of
 * SearchRecords, each record pairs a value map with a SearchSnippet, and each snippet holds text
 * and a list of NameValuePairs. Every level has plain getters and setters, so lists and nested
 * objects stay null until they are set.
 */
package org.mule.extension.salesforce.api.search;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The records that a SOSL search found.
 */
public class SearchResult implements Serializable {

  private String queryId;
  /**
   * Kept as the list object passed to setSearchRecords, so a caller that later changes that list
   * changes this result too.
   */
  private List<SearchRecord> searchRecords;

  public String getQueryId() {
    return queryId;
  }

  public void setQueryId(String queryId) {
    this.queryId = queryId;
  }

  public List<SearchRecord> getSearchRecords() {
    return searchRecords;
  }

  public void setSearchRecords(List<SearchRecord> searchRecords) {
    this.searchRecords = searchRecords;
  }

  /**
   * One record found, with the snippet of text that matched.
   */
  public static class SearchRecord implements Serializable {

    /**
     * Values are typed Object, so serializing a whole result works only when every value placed in
     * this map is itself serializable.
     */
    private Map<String, Object> record;
    private SearchSnippet snippet;

    public Map<String, Object> getRecord() {
      return record;
    }

    public void setRecord(Map<String, Object> record) {
      this.record = record;
    }

    public SearchSnippet getSnippet() {
      return snippet;
    }

    public void setSnippet(SearchSnippet snippet) {
      this.snippet = snippet;
    }

    /**
     * The text around the match and the fields that matched whole.
     */
    public static class SearchSnippet implements Serializable {

      private String text;
      /**
       * Names and values here are both Strings, unlike the Object values of the record map.
       */
      private List<NameValuePair> wholeFields;

      public String getText() {
        return text;
      }

      public void setText(String text) {
        this.text = text;
      }

      public List<NameValuePair> getWholeFields() {
        return wholeFields;
      }

      public void setWholeFields(List<NameValuePair> wholeFields) {
        this.wholeFields = wholeFields;
      }

      /**
       * A field name and its value.
       */
      public static class NameValuePair implements Serializable {

        private String name;
        private String value;

        public String getName() {
          return name;
        }

        public void setName(String name) {
          this.name = name;
        }

        public String getValue() {
          return value;
        }

        public void setValue(String value) {
          this.value = value;
        }
      }
    }
  }
}
