package sfserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sforce.soap.partner.DuplicateResult;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.FindDuplicatesResult;
import com.sforce.soap.partner.MatchRecord;
import com.sforce.soap.partner.MatchResult;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.sobject.SObject;

/**
 * Stand-in for the duplicate rules: an Account matches another of the same name, a Contact or Lead one with the same email,
 * or the same first and last name.
 */
public final class Duplicates {

  private Duplicates() {}

  public static FindDuplicatesResult[] find(Org org, SObject[] sObjects) {
    FindDuplicatesResult[] results = new FindDuplicatesResult[sObjects.length];
    for (int i = 0; i < sObjects.length; i++) {
      Schema.TypeDef type = org.schema.get(sObjects[i].getType());
      if (type == null) {
        throw Fault.invalidType(sObjects[i].getType());
      }
      Map<String, String> probe = new java.util.LinkedHashMap<>();
      for (String field : List.of("Name", "Email", "FirstName", "LastName")) {
        Object value = sObjects[i].getField(field);
        probe.put(field, value == null ? null : value.toString());
      }
      results[i] = result(org, type, probe, null);
    }
    return results;
  }

  public static FindDuplicatesResult[] findByIds(Org org, String[] ids) {
    FindDuplicatesResult[] results = new FindDuplicatesResult[ids.length];
    for (int i = 0; i < ids.length; i++) {
      Map<String, String> record = org.find(ids[i]);
      if (record == null) {
        FindDuplicatesResult result = new FindDuplicatesResult();
        result.setErrors(new Error[] {PartnerEndpoint.error(StatusCode.INVALID_CROSS_REFERENCE_KEY, "invalid cross reference id", "Id")});
        result.setDuplicateResults(new DuplicateResult[0]);
        results[i] = result;
      } else {
        results[i] = result(org, org.schema.get(org.typeOf(record.get("Id"))), record, record.get("Id"));
      }
    }
    return results;
  }

  private static FindDuplicatesResult result(Org org, Schema.TypeDef type, Map<String, String> probe, String self) {
    List<MatchRecord> matches = new ArrayList<>();
    // Only Account, Contact and Lead are checked here, so other types never report duplicates,
    // whereas Salesforce runs whatever duplicate rules are active for a type, custom objects
    // included.
    if (List.of("Account", "Contact", "Lead").contains(type.name)) {
      for (Map<String, String> record : org.all(type.name)) {
        if (!"true".equals(record.get("IsDeleted")) && !record.get("Id").equals(self) && matches(type.name, probe, record)) {
          SObject found = new SObject(type.name);
          found.setId(record.get("Id"));
          found.setField("Id", record.get("Id"));
          for (String field : type.name.equals("Account") ? List.of("Name") : List.of("FirstName", "LastName", "Email")) {
            found.setField(field, record.get(field));
          }
          MatchRecord match = new MatchRecord();
          match.setMatchConfidence(100);
          match.setRecord(found);
          matches.add(match);
        }
      }
    }
    FindDuplicatesResult result = new FindDuplicatesResult();
    result.setSuccess(true);
    result.setErrors(new Error[0]);
    if (matches.isEmpty()) {
      result.setDuplicateResults(new DuplicateResult[0]);
      return result;
    }
    MatchResult matchResult = new MatchResult();
    matchResult.setEntityType(type.name);
    matchResult.setMatchEngine("ExactMatchEngine");
    matchResult.setRule("Standard_" + type.name + "_Match_Rule");
    matchResult.setSize(matches.size());
    matchResult.setSuccess(true);
    matchResult.setErrors(new Error[0]);
    matchResult.setMatchRecords(matches.toArray(new MatchRecord[0]));
    DuplicateResult duplicate = new DuplicateResult();
    duplicate.setDuplicateRule("Standard_" + type.name + "_Duplicate_Rule");
    duplicate.setDuplicateRuleEntityType(type.name);
    duplicate.setAllowSave(true);
    duplicate.setErrorMessage("You're creating a duplicate record.");
    duplicate.setMatchResults(new MatchResult[] {matchResult});
    result.setDuplicateResults(new DuplicateResult[] {duplicate});
    return result;
  }

  private static boolean matches(String type, Map<String, String> probe, Map<String, String> record) {
    if (type.equals("Account")) {
      return same(probe.get("Name"), record.get("Name"));
    }
    return same(probe.get("Email"), record.get("Email"))
        || (same(probe.get("FirstName"), record.get("FirstName")) && same(probe.get("LastName"), record.get("LastName")));
  }

  /**
   * Comparison is exact after trimming and lowercasing, unlike the fuzzy comparisons of
   * Salesforce's standard matching rules.
   */
  private static boolean same(String a, String b) {
    return a != null && b != null && a.trim().toLowerCase(Locale.ROOT).equals(b.trim().toLowerCase(Locale.ROOT));
  }
}
