package org.mule.extension.internal.transformation;

import java.util.function.Supplier;

/**
 * A fragment of SQL produced when visiting an OData expression. Besides its SQL text, a fragment may carry predicate forms
 * (match-true and match-false) or a boolean literal value, so a parent expression can compose the final SQL according to the
 * fragment it received.
 */
final class SqlFragment {

  static final String NOT = "NOT ";

  /**
   * A Supplier lets a boolean literal defer binding its parameter until the SQL text is needed.
   */
  private final Supplier<String> sql;
  private final String whenTrue;
  private final String whenFalse;
  private final Boolean booleanLiteral;
  private final boolean exact;

  private SqlFragment(Supplier<String> sql, String whenTrue, String whenFalse, Boolean booleanLiteral, boolean exact) {
    this.sql = sql;
    this.whenTrue = whenTrue;
    this.whenFalse = whenFalse;
    this.booleanLiteral = booleanLiteral;
    this.exact = exact;
  }

  /** An opaque static value fragment (a column, or a precomposed expression) with no predicate forms. */
  static SqlFragment value(String sql) {
    return new SqlFragment(() -> sql, null, null, null, false);
  }

  /**
   * A boolean predicate: {@code whenTrue} is the match-true form and {@code whenFalse} its negation.
   */
  static SqlFragment predicate(String sql, String whenTrue, String whenFalse) {
    return new SqlFragment(() -> sql, whenTrue, whenFalse, null, false);
  }

  /**
   * A predicate flagged as exact, see {@link #isExact()}.
   */
  static SqlFragment exactPredicate(String sql, String whenTrue, String whenFalse) {
    return new SqlFragment(() -> sql, whenTrue, whenFalse, null, true);
  }

  /**
   * A boolean literal whose SQL text is supplied by {@code binder}. The binder is only called when {@link #sql()} is
   * materialised, and at most once (memoised).
   */
  static SqlFragment booleanLiteral(boolean value, Supplier<String> binder) {
    Supplier<String> memo = new Supplier<String>() {
      private String key;

      @Override
      public String get() {
        // Memoisation tests for null, so a binder that returns null is called again on the next
        // sql().
        if (key == null) {
          key = binder.get();
        }
        return key;
      }
    };
    return new SqlFragment(memo, null, null, value, false);
  }

  /** The SQL text of this fragment. */
  String sql() {
    return sql.get();
  }

  boolean isPredicate() {
    // A fragment counts as a predicate only when whenTrue is non-null, whatever factory created
    // it.
    return whenTrue != null;
  }

  /** True when the fragment was created as an exact predicate. */
  boolean isExact() {
    return exact;
  }

  boolean isBooleanLiteral() {
    return booleanLiteral != null;
  }

  boolean booleanLiteralValue() {
    // Unboxing throws NullPointerException unless isBooleanLiteral() is true.
    return booleanLiteral;
  }

  /** The match-true form of a predicate. Only meaningful when {@link #isPredicate()}. */
  String whenTrue() {
    return whenTrue;
  }

  /** The match-false form of a predicate. Only meaningful when {@link #isPredicate()}. */
  String whenFalse() {
    return whenFalse;
  }

  /**
   * The predicate form of this fragment. A predicate is returned as-is; any other fragment becomes a predicate whose match-true
   * form is its SQL text and whose match-false form is {@code NOT (text)}.
   */
  SqlFragment asPredicate() {
    if (isPredicate()) {
      return this;
    }
    String text = sql();
    // For example, the value "Active" becomes whenTrue "Active" and whenFalse "NOT (Active)". The
    // result is never exact.
    return predicate(text, text, "NOT (" + text + ")");
  }

  /** TRUE only when the condition does not evaluate to TRUE (so FALSE and NULL both count). */
  static String notTrue(String condition) {
    // Plain NOT leaves a NULL condition NULL, so such rows are dropped. Here a NULL condition
    // falls to ELSE 1, giving 1 = 1, which is TRUE.
    return "(CASE WHEN " + condition + " THEN 0 ELSE 1 END = 1)";
  }
}
