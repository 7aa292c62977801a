/*
 * Runs a subset of SOQL in memory over Org's records. There is no GROUP BY, no aggregate other
 * than COUNT(), no semi-join, no TYPEOF and no date literal other than TODAY.
 */
package sfserver;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;

/**
 * Stand-in for the SOQL engine, a subset: SELECT fields (relationship paths, child sub-queries, COUNT()) FROM one type WHERE
 * comparisons (=, !=, <, <=, >, >=, LIKE, IN, NOT IN) joined by AND, OR, NOT and parentheses, ORDER BY, LIMIT and OFFSET,
 * evaluated over the organization's records.
 */
public class Soql {

  private static final Pattern TOKEN = Pattern.compile("\\s*(?:(?<str>'(?:\\\\.|[^'\\\\])*')"
      + "|(?<date>\\d{4}-\\d{2}-\\d{2}(?:T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|[+-]\\d{2}:?\\d{2}))?)"
      + "|(?<num>-?\\d+(?:\\.\\d+)?)|(?<id>[A-Za-z_][A-Za-z0-9_.]*)|(?<op>!=|<>|<=|>=|=|<|>|\\(|\\)|,))");

  /** A parsed query. */
  public static class Query {
    public String type;
    public final List<String> fields = new ArrayList<>();
    public final Map<String, Query> subqueries = new LinkedHashMap<>();
    public boolean count;
    public Predicate<Map<String, String>> where = record -> true;
    public final List<String[]> orderBy = new ArrayList<>();
    public Integer limit;
    public int offset;
  }

  private static final String SUB = "__SUB__";
  private static final Pattern SUBQUERY = Pattern.compile("\\(\\s*(?i:SELECT)\\b[^()]*(?:\\([^()]*\\)[^()]*)*\\)");

  private final Org org;
  private List<String> tokens;
  private int pos;

  public Soql(Org org) {
    this.org = org;
  }

  // --- parsing

  public Query parse(String soql) {
    tokens = new ArrayList<>();
    Matcher matcher = TOKEN.matcher(soql);
    int at = 0;
    while (at < soql.length()) {
      if (soql.substring(at).isBlank()) {
        break;
      }
      if (!matcher.find(at) || matcher.start() != at) {
        throw Fault.malformedQuery("unexpected token at: '" + soql.substring(at).trim() + "'");
      }
      tokens.add(matcher.group().trim());
      at = matcher.end();
    }
    pos = 0;
    Query query = query(null);
    if (pos < tokens.size()) {
      throw Fault.malformedQuery("unexpected token: '" + tokens.get(pos) + "'");
    }
    return query;
  }

  private Query query(Schema.TypeDef parent) {
    expect("SELECT");
    Query query = new Query();
    List<String> fields = new ArrayList<>();
    do {
      // The argument inside COUNT( ) is skipped, so COUNT(Id) acts like COUNT(). Real SOQL returns
      // an aggregate for COUNT(field) and allows COUNT() only as the sole item of the select list,
      // which is not enforced here.
      if (peek("COUNT")) {
        next();
        expect("(");
        if (!peek(")")) {
          next();
        }
        expect(")");
        query.count = true;
      } else {
        fields.add(identifier());
      }
    } while (accept(","));
    expect("FROM");
    String from = identifier();
    Schema.TypeDef type;
    if (parent != null) {
      String[] child = parent.children.get(from);
      if (child == null) {
        throw Fault.invalidField(from, parent.name);
      }
      type = org.schema.get(child[0]);
    } else {
      type = org.schema.get(from);
    }
    if (type == null) {
      throw Fault.invalidType(from);
    }
    query.type = type.name;
    String alias = !atKeyword() && more() && !peek(")") ? identifier() : null;
    for (String field : fields) {
      if (field.equals(SUB)) {
        query.fields.add(field);
        continue;
      }
      String path = alias != null && field.toLowerCase(Locale.ROOT).startsWith(alias.toLowerCase(Locale.ROOT) + ".")
          ? field.substring(alias.length() + 1) : field;
      resolve(type, path);
      query.fields.add(path);
    }
    if (accept("WHERE")) {
      Schema.TypeDef whereType = type;
      query.where = or(whereType);
    }
    if (accept("ORDER")) {
      expect("BY");
      do {
        String field = identifier();
        resolve(type, field);
        String direction = accept("DESC") ? "DESC" : (accept("ASC") ? "ASC" : "ASC");
        // NULLS FIRST and NULLS LAST are read and dropped. Sorting always puts nulls first
        // ascending and last descending, which is SOQL's default, but an explicit choice is
        // ignored.
        if (accept("NULLS")) {
          next();
        }
        query.orderBy.add(new String[] {field, direction});
      } while (accept(","));
    }
    if (accept("LIMIT")) {
      query.limit = Integer.valueOf(next());
    }
    if (accept("OFFSET")) {
      query.offset = Integer.parseInt(next());
    }
    // FOR VIEW, FOR REFERENCE and FOR UPDATE are consumed without effect, so FOR UPDATE takes no
    // record lock here.
    if (accept("FOR")) {
      next();
    }
    return query;
  }

  private Predicate<Map<String, String>> or(Schema.TypeDef type) {
    Predicate<Map<String, String>> left = and(type);
    while (accept("OR")) {
      left = left.or(and(type));
    }
    return left;
  }

  private Predicate<Map<String, String>> and(Schema.TypeDef type) {
    Predicate<Map<String, String>> left = not(type);
    while (accept("AND")) {
      left = left.and(not(type));
    }
    return left;
  }

  private Predicate<Map<String, String>> not(Schema.TypeDef type) {
    if (accept("NOT")) {
      return not(type).negate();
    }
    if (accept("(")) {
      Predicate<Map<String, String>> inner = or(type);
      expect(")");
      return inner;
    }
    String path = identifier();
    Schema.FieldDef field = resolve(type, path);
    if (accept("IN")) {
      List<String> values = list(field);
      return record -> values.stream().anyMatch(v -> compare(field, value(type, record, path), v) == 0);
    }
    if (accept("NOT")) {
      expect("IN");
      List<String> values = list(field);
      return record -> values.stream().noneMatch(v -> compare(field, value(type, record, path), v) == 0);
    }
    if (accept("LIKE")) {
      String pattern = literal(field);
      // literal has already stripped backslash escapes, so an escaped \% or \_ still acts as a
      // wildcard. In SOQL an escaped one matches the character itself.
      Pattern regex = Pattern.compile(Pattern.quote(pattern).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                                      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      return record -> {
        String value = value(type, record, path);
        return value != null && regex.matcher(value).matches();
      };
    }
    String operator = next();
    String literal = literal(field);
    switch (operator) {
      case "=":
        return record -> compare(field, value(type, record, path), literal) == 0;
      case "!=":
      case "<>":
        return record -> compare(field, value(type, record, path), literal) != 0;
      case "<":
        return record -> ordered(field, value(type, record, path), literal) < 0;
      case "<=":
        return record -> ordered(field, value(type, record, path), literal) <= 0;
      case ">":
        return record -> ordered(field, value(type, record, path), literal) > 0;
      case ">=":
        return record -> ordered(field, value(type, record, path), literal) >= 0;
      default:
        throw Fault.malformedQuery("unexpected token: '" + operator + "'");
    }
  }

  private List<String> list(Schema.FieldDef field) {
    expect("(");
    List<String> values = new ArrayList<>();
    do {
      values.add(literal(field));
    } while (accept(","));
    expect(")");
    return values;
  }

  /** A literal as the field stores its values; null for null. */
  private String literal(Schema.FieldDef field) {
    String token = next();
    if (token.startsWith("'")) {
      return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
    }
    if (token.equalsIgnoreCase("null")) {
      return null;
    }
    if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
      return token.toLowerCase(Locale.ROOT);
    }
    // TODAY is the only date literal accepted. Others such as YESTERDAY or LAST_N_DAYS:n end in a
    // malformed-query fault, while real SOQL supports them.
    if (token.equalsIgnoreCase("TODAY")) {
      return LocalDate.now().toString();
    }
    if (token.matches("\\d{4}-\\d{2}-\\d{2}T.*")) {
      return Org.DATETIME.format(OffsetDateTime.parse(token.replaceAll("([+-]\\d{2})(\\d{2})$", "$1:$2")).toInstant());
    }
    if (token.matches("-?\\d.*|\\d{4}-\\d{2}-\\d{2}")) {
      return token;
    }
    throw Fault.malformedQuery("unexpected token: '" + token + "'");
  }

  /** The field a path ends at, following relationships ("Account.Owner.Email"); a fault when one is unknown. */
  public Schema.FieldDef resolve(Schema.TypeDef type, String path) {
    String[] parts = path.split("\\.");
    Schema.TypeDef current = type;
    for (int i = 0; i < parts.length - 1; i++) {
      Schema.FieldDef relationship = current.relationship(parts[i]);
      if (relationship == null) {
        throw Fault.invalidField(path, type.name);
      }
      current = org.schema.get(relationship.referenceTo);
    }
    Schema.FieldDef field = current.field(parts[parts.length - 1]);
    if (field == null) {
      throw Fault.invalidField(path, type.name);
    }
    return field;
  }

  /** The value at a path of a record. */
  public String value(Schema.TypeDef type, Map<String, String> record, String path) {
    String[] parts = path.split("\\.");
    Schema.TypeDef current = type;
    Map<String, String> at = record;
    for (int i = 0; i < parts.length - 1 && at != null; i++) {
      Schema.FieldDef relationship = current.relationship(parts[i]);
      at = org.find(at.get(relationship.name));
      current = org.schema.get(relationship.referenceTo);
    }
    return at == null ? null : at.get(current.field(parts[parts.length - 1]).name);
  }

  static boolean numeric(Schema.FieldDef field) {
    return List.of("int", "double", "currency", "percent").contains(field.type);
  }

  private static int compare(Schema.FieldDef field, String value, String literal) {
    if (value == null || literal == null) {
      return value == null && literal == null ? 0 : 1;
    }
    if (numeric(field)) {
      return Double.compare(Double.parseDouble(value), Double.parseDouble(literal));
    }
    return value.equalsIgnoreCase(literal) ? 0 : value.compareToIgnoreCase(literal);
  }

  private static int ordered(Schema.FieldDef field, String value, String literal) {
    if (value == null || literal == null) {
      return Integer.MIN_VALUE / 2;
    }
    return compare(field, value, literal);
  }

  // --- tokens

  private boolean more() {
    return pos < tokens.size();
  }

  private boolean atKeyword() {
    // WITH and GROUP only stop an alias from being read; no clause for them follows. So a query
    // using WITH or GROUP BY fails on an unexpected token, unlike real SOQL.
    return more() && List.of("WHERE", "ORDER", "LIMIT", "OFFSET", "FOR", "WITH", "GROUP")
        .contains(tokens.get(pos).toUpperCase(Locale.ROOT));
  }

  private boolean peek(String token) {
    return more() && tokens.get(pos).equalsIgnoreCase(token);
  }

  private boolean accept(String token) {
    if (peek(token)) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(String token) {
    if (!accept(token)) {
      throw Fault.malformedQuery("expected '" + token + "' but found '" + (more() ? tokens.get(pos) : "end of query") + "'");
    }
  }

  private String next() {
    if (!more()) {
      throw Fault.malformedQuery("unexpected end of query");
    }
    return tokens.get(pos++);
  }

  private String identifier() {
    String token = next();
    if (!token.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
      throw Fault.malformedQuery("unexpected token: '" + token + "'");
    }
    return token;
  }

  // --- running

  /** The records that the query selects, as sObjects; deleted ones only when asked for. */
  public List<SObject> run(String soql, boolean includeDeleted) {
    Query query = parseWithSubqueries(soql);
    return run(query, null, null, includeDeleted);
  }

  /** Parses a query whose sub-queries name child relationships of its type. */
  public Query parseWithSubqueries(String soql) {
    // Every parenthesized SELECT anywhere in the text is taken as a child sub-query. So a
    // semi-join such as Id IN (SELECT ...) in WHERE fails to parse instead of filtering as in
    // SOQL.
    Query query = parse(SUBQUERY.matcher(soql).replaceAll(SUB));
    Schema.TypeDef type = org.schema.get(query.type);
    query.fields.removeIf(field -> field.equals(SUB));
    Matcher sub = SUBQUERY.matcher(soql);
    while (sub.find()) {
      String inner = sub.group().substring(1, sub.group().length() - 1);
      Matcher from = Pattern.compile("(?i)\\bFROM\\s+([A-Za-z_][A-Za-z0-9_]*)").matcher(inner);
      if (!from.find()) {
        throw Fault.malformedQuery("sub-query without FROM: " + inner);
      }
      String relationship = from.group(1);
      Map.Entry<String, String[]> child = type.children.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(relationship))
          .findFirst().orElseThrow(() -> Fault.invalidField(relationship, type.name));
      Query subquery = parse(inner.substring(0, from.start(1)) + child.getValue()[0] + inner.substring(from.end(1)));
      query.subqueries.put(child.getKey(), subquery);
    }
    return query;
  }

  public int count(Query query, boolean includeDeleted) {
    return select(query, null, null, includeDeleted).size();
  }

  private List<Map<String, String>> select(Query query, String parentField, String parentId, boolean includeDeleted) {
    Schema.TypeDef type = org.schema.get(query.type);
    List<Map<String, String>> selected = new ArrayList<>();
    for (Map<String, String> record : org.all(query.type)) {
      if (!includeDeleted && "true".equals(record.get("IsDeleted"))) {
        continue;
      }
      if (parentField != null && !parentId.equals(record.get(parentField))) {
        continue;
      }
      if (query.where.test(record)) {
        selected.add(record);
      }
    }
    if (!query.orderBy.isEmpty()) {
      Comparator<Map<String, String>> order = null;
      for (String[] by : query.orderBy) {
        Schema.FieldDef field = resolve(type, by[0]);
        Comparator<Map<String, String>> one = (a, b) -> {
          String x = value(type, a, by[0]);
          String y = value(type, b, by[0]);
          if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
          }
          return compare(field, x, y);
        };
        if ("DESC".equals(by[1])) {
          one = one.reversed();
        }
        order = order == null ? one : order.thenComparing(one);
      }
      selected.sort(order);
    }
    int from = Math.min(query.offset, selected.size());
    int to = query.limit == null ? selected.size() : Math.min(selected.size(), from + query.limit);
    return new ArrayList<>(selected.subList(from, to));
  }

  private List<SObject> run(Query query, String parentField, String parentId, boolean includeDeleted) {
    Schema.TypeDef type = org.schema.get(query.type);
    List<SObject> result = new ArrayList<>();
    for (Map<String, String> record : select(query, parentField, parentId, includeDeleted)) {
      result.add(toSObject(type, record, query));
    }
    return result;
  }

  private SObject toSObject(Schema.TypeDef type, Map<String, String> record, Query query) {
    SObject sObject = new SObject(type.name);
    Map<String, SObject> related = new LinkedHashMap<>();
    Map<String, Boolean> nullRelated = new LinkedHashMap<>();
    for (String path : query.fields) {
      int dot = path.indexOf('.');
      if (dot < 0) {
        Schema.FieldDef field = type.field(path);
        if (field.name.equals("Id")) {
          sObject.setId(record.get("Id"));
        }
        sObject.setField(field.name, record.get(field.name));
      } else {
        Schema.FieldDef relationship = type.relationship(path.substring(0, dot));
        Map<String, String> target = org.find(record.get(relationship.name));
        if (target == null) {
          nullRelated.put(relationship.relationshipName, true);
          continue;
        }
        Query nested = new Query();
        nested.fields.add(path.substring(dot + 1));
        SObject part = toSObject(org.schema.get(relationship.referenceTo), target, nested);
        SObject into = related.computeIfAbsent(relationship.relationshipName, r -> new SObject(relationship.referenceTo));
        part.getChildren().forEachRemaining(child -> {
          if (!"type".equals(child.getName().getLocalPart())) {
            into.setField(child.getName().getLocalPart(), child.getValue() != null ? child.getValue() : child);
          }
        });
      }
    }
    nullRelated.keySet().forEach(name -> {
      if (!related.containsKey(name)) {
        sObject.setField(name, null);
      }
    });
    related.forEach(sObject::setField);
    query.subqueries.forEach((relationship, subquery) -> {
      String[] child = type.children.get(relationship);
      List<SObject> children = run(subquery, child[1], record.get("Id"), false);
      if (children.isEmpty()) {
        sObject.setField(relationship, null);
      } else {
        // Each child list is returned whole with done set to true. The real API can page a large
        // child set, returning done false with a query locator.
        QueryResult nested = new NestedQueryResult();
        nested.setDone(true);
        nested.setSize(children.size());
        nested.setRecords(children.toArray(new SObject[0]));
        sObject.setField(relationship, nested);
      }
    });
    return sObject;
  }

  /** A sub-query's result inside a record, written with its type (xsi:type QueryResult) as the API does. */
  static class NestedQueryResult extends QueryResult implements com.sforce.ws.bind.XmlTypeInfoProvider {

    @Override
    public com.sforce.ws.bind.TypeInfo getTypeInfo(String namespace, String name, com.sforce.ws.bind.TypeMapper typeMapper) {
      return new com.sforce.ws.bind.TypeInfo(namespace, name, "urn:partner.soap.sforce.com", "QueryResult", 0, 1, true);
    }
  }
}
