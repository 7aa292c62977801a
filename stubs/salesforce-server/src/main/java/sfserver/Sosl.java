package sfserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sforce.soap.partner.SearchRecord;
import com.sforce.soap.partner.SearchResult;
import com.sforce.soap.partner.sobject.SObject;

/**
 * Stand-in for the SOSL engine, a subset: FIND {term} [IN ... FIELDS] [RETURNING Type[(fields [WHERE ...] [ORDER BY ...]
 * [LIMIT n])], ...] [LIMIT n]. A record matches when one of its text fields contains the term ("*" matches any text); each
 * returned type is read with the SOQL engine.
 */
public class Sosl {

  private static final Pattern SEARCH = Pattern.compile(
      "(?is)\\s*FIND\\s+(\\{(?:\\\\.|[^}\\\\])*\\}|'(?:\\\\.|[^'\\\\])*')\\s*(?:IN\\s+\\w+\\s+FIELDS\\s*)?"
          + "(?:RETURNING\\s+(.*?))?\\s*(?:LIMIT\\s+(\\d+))?\\s*");
  private static final Pattern ENTITY = Pattern.compile("\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*(?:\\(([^()]*(?:\\([^()]*\\)[^()]*)*)\\))?\\s*(?:,|$)");

  private final Org org;

  public Sosl(Org org) {
    this.org = org;
  }

  public SearchResult search(String sosl) {
    Matcher search = SEARCH.matcher(sosl);
    if (!search.matches()) {
      throw Fault.malformedSearch("unexpected search: " + sosl);
    }
    String term = search.group(1);
    term = term.substring(1, term.length() - 1).replaceAll("\\\\(.)", "$1").trim();
    if (term.replace("*", "").length() < 2 && !term.equals("*")) {
      throw Fault.malformedSearch("search term must be longer than one character: " + term);
    }
    Pattern match = Pattern.compile(Pattern.quote(term.toLowerCase(Locale.ROOT)).replace("*", "\\E.*\\Q"));
    int limit = search.group(3) == null ? Integer.MAX_VALUE : Integer.parseInt(search.group(3));

    List<String[]> entities = new ArrayList<>();
    if (search.group(2) != null) {
      Matcher entity = ENTITY.matcher(search.group(2));
      int at = 0;
      while (at < search.group(2).length()) {
        if (!entity.find(at) || entity.start() != at) {
          throw Fault.malformedSearch("unexpected RETURNING clause: " + search.group(2));
        }
        entities.add(new String[] {entity.group(1), entity.group(2)});
        at = entity.end();
      }
    } else {
      for (Schema.TypeDef type : org.schema.all()) {
        if (!type.event && !type.name.equals("User")) {
          entities.add(new String[] {type.name, null});
        }
      }
    }

    List<SearchRecord> found = new ArrayList<>();
    Soql soql = new Soql(org);
    for (String[] entity : entities) {
      Schema.TypeDef type = org.schema.get(entity[0]);
      if (type == null) {
        throw Fault.invalidType(entity[0]);
      }
      String spec = entity[1] == null || entity[1].isBlank() ? "Id" : entity[1];
      Matcher clauses = Pattern.compile("(?i)\\s(WHERE|ORDER|LIMIT)\\s").matcher(" " + spec + " ");
      String fields = clauses.find() ? spec.substring(0, Math.max(0, clauses.start() - 1)).trim() : spec.trim();
      String rest = spec.substring(fields.length());
      List<SObject> records = soql.run("SELECT " + fields + ", Id FROM " + type.name + " " + rest, false);
      for (SObject record : records) {
        Map<String, String> stored = org.find(record.getId() != null ? record.getId() : (String) record.getField("Id"));
        if (matches(type, stored, match) && found.size() < limit) {
          if (!fields.matches("(?i).*\\bId\\b.*")) {
            record.removeField("Id");
          }
          SearchRecord searchRecord = new SearchRecord();
          searchRecord.setRecord(record);
          found.add(searchRecord);
        }
      }
    }
    SearchResult result = new SearchResult();
    result.setQueryId("SOSL-" + Integer.toHexString(sosl.hashCode()));
    result.setSearchRecords(found.toArray(new SearchRecord[0]));
    return result;
  }

  private boolean matches(Schema.TypeDef type, Map<String, String> record, Pattern match) {
    for (Schema.FieldDef field : type.fields.values()) {
      String value = record.get(field.name);
      if (value != null && PartnerEndpoint.text(field)
          && match.matcher(value.toLowerCase(Locale.ROOT)).find()) {
        return true;
      }
    }
    return false;
  }
}
