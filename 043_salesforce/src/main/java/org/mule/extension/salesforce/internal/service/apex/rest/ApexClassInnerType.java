/*
 * Classifies an Apex type name string and maps scalar type names to Gson Type objects. Parsing
 * happens once, in the constructor reached through the static parse. The string is first tested
 * for a List<...> or X[] form, and only if that fails for a Map<K,V> form; the constructor records
 * which form matched and extracts the element or value type into genericType. The token methods
 * then compare the full original string against the scalar names, falling back to Object when
 * nothing matches.
 */
package org.mule.extension.salesforce.internal.service.apex.rest;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;

public class ApexClassInnerType {

   private static final String SOBJECT_LIST = "(List)[ ]*(<)([a-zA-Z0-9 <>,_]*)(>)";
   /**
    * The key group excludes commas and angle brackets, so the first comma separates key from
    * value, while the value group may contain nested generics.
    */
   private static final String SOBJECT_MAP = "(Map)[ ]*(<)([a-zA-Z0-9 _]*),([a-zA-Z0-9 <>,_]*)(>)";
   private static final String SOBJECT_ARRAY = "([a-zA-Z0-9 _]*)(\\[[ ]*\\])";
   private static final String DATE_TYPE = "(Date|Datetime|Time)";


   private static final String BOOLEAN = "Boolean";
   private static final String DATETIME = "Datetime";
   private static final String DECIMAL = "Decimal";
   private static final String DOUBLE   = "Double";
   private static final String INTEGER  = "Integer";
   private static final String DATE     = "Date";
   private static final String LONG     = "Long";
   private static final String TIME     = "Time";

   /**
    * Joining the two patterns with | numbers their groups in one sequence. Groups 1 to 4 belong to
    * the List form, with 3 the element type, and groups 5 to 6 to the array form, with 5 the
    * element type; the constructor relies on this numbering.
    */
   private static final Pattern LIST_PATTERN = Pattern.compile(SOBJECT_LIST + "|" + SOBJECT_ARRAY);
   private static final Pattern DATE_PATTERN = Pattern.compile(DATE_TYPE);
   private static final Pattern SOBJECT_MAP_PATTERN = Pattern.compile(SOBJECT_MAP);

    private final String type;
    /**
     * At most one of isList and isMap becomes true, because the map test runs only when the list
     * test fails.
     */
    private boolean isList = false;
    private boolean isMap = false;
    /**
     * Starts as the full type string and is narrowed only when a list, array or map form is
     * recognised.
     */
    private String genericType;


    private ApexClassInnerType(final String type) throws SalesforceException {
        this.type = type;
        this.genericType = type;

        if (type == null) {
            throw new SalesforceException(this.getClass() + " type to be parsed is null!");
        }

        // find searches anywhere in the string rather than requiring a full match, so a List form
        // appearing anywhere, even inside a Map, makes the type a list. List<Account> gives
        // Account from group 3, and Account[] gives Account from group 5. List<List<Integer>>
        // gives List<Integer>, because the greedy inner group keeps everything up to the last
        // closing bracket.
        final Matcher listMatcher = LIST_PATTERN.matcher(type);
        if (listMatcher.find()) {
            isList = true;
            if (listMatcher.group(3) != null) {
                genericType = listMatcher.group(3).trim();
            } else if (listMatcher.group(5) != null) {
                genericType = listMatcher.group(5).trim();
            }
        } else {
            final Matcher mapMatcher = SOBJECT_MAP_PATTERN.matcher(type);
           // Map<String, Account> yields Account from group 4, after trimming the space that
           // follows the comma.
           if (mapMatcher.find()) {
               isMap = true;
               genericType = mapMatcher.group(4).trim();
           }
        }
    }

    public static ApexClassInnerType parse(final String type) throws SalesforceException {
        return new ApexClassInnerType(type);
    }

    public String getGenericType() { return genericType; }

    public boolean isList() {
        return this.isList;
    }

    public boolean isMap() { return this.isMap; }

    /**
     * Case-sensitive search anywhere in the original string, so List<Date> and Datetime both
     * count, while date does not.
     */
    public boolean isDate() {
        Matcher matcher = DATE_PATTERN.matcher(type);
        return matcher.find();
    }

   /**
    * Matches the whole original string case-insensitively. integer gives Integer, Datetime gives
    * GregorianCalendar, Time gives Calendar, Decimal gives Double, and any other string gives
    * Object, generic forms included.
    */
   public Type getTypeToken() {
       Type result = new TypeToken<Object>(){}.getType();

       if (this.type.equalsIgnoreCase(BOOLEAN)) {
           result = new TypeToken<Boolean>(){}.getType();
       } else if (this.type.equalsIgnoreCase(DATE)) {
           result = new TypeToken<Date>(){}.getType();
       } else if (this.type.equalsIgnoreCase(DATETIME)) {
           result = new TypeToken<GregorianCalendar>(){}.getType();
       } else if (this.type.equalsIgnoreCase(DECIMAL)) {
           result = new TypeToken<Double>(){}.getType();
       } else if (this.type.equalsIgnoreCase(DOUBLE)) {
           result = new TypeToken<Double>(){}.getType();
       } else if (this.type.equalsIgnoreCase(INTEGER)) {
           result = new TypeToken<Integer>(){}.getType();
       } else if (this.type.equalsIgnoreCase(LONG)) {
           result = new TypeToken<Long>(){}.getType();
       } else if (this.type.equalsIgnoreCase(TIME)) {
           result = new TypeToken<Calendar>(){}.getType();
       }
        return result;
    }

    /**
     * Same name matching, with the result wrapped as HashMap<String, V>. Unlike getTypeToken,
     * Decimal maps to Object values here, as do unrecognised names. The anonymous TypeToken
     * subclass keeps the generic arguments available at runtime.
     */
    public Type getMapTypeToken() {
        Type result = new TypeToken<HashMap<String, Object>>(){}.getType();

        if (this.type.equalsIgnoreCase(BOOLEAN)) {
            result = new TypeToken<HashMap<String, Boolean>>() {}.getType();
        } else if (this.type.equalsIgnoreCase(DATE)) {
            result = new TypeToken<HashMap<String, Date>>(){}.getType();
        } else if (this.type.equalsIgnoreCase(DATETIME)) {
            result = new TypeToken<HashMap<String, GregorianCalendar>>(){}.getType();
        } else if (this.type.equalsIgnoreCase(DECIMAL)) {
            result = new TypeToken<HashMap<String, Object>>(){}.getType();
        } else if (this.type.equalsIgnoreCase(DOUBLE)) {
            result = new TypeToken<HashMap<String, Double>>(){}.getType();
        } else if (this.type.equalsIgnoreCase(INTEGER)) {
            result = new TypeToken<HashMap<String, Integer>>(){}.getType();
        } else if (this.type.equalsIgnoreCase(LONG)) {
            result = new TypeToken<HashMap<String, Long>>(){}.getType();
        } else if (this.type.equalsIgnoreCase(TIME)) {
            result = new TypeToken<HashMap<String, Calendar>>(){}.getType();
        }

        return result;
    }

    /**
     * List counterpart of getMapTypeToken with the same choices, so Decimal and unrecognised names
     * both give List<Object>.
     */
    public Type getListTypeToken() {
        Type result = new TypeToken<List<Object>>(){}.getType();

        if (this.type.equalsIgnoreCase(BOOLEAN)) {
            result = new TypeToken<List<Boolean>>(){}.getType();
        } else if (this.type.equalsIgnoreCase(DATE)) {
            result = new TypeToken<List<java.util.Date>>(){}.getType();
        } else if (this.type.equalsIgnoreCase(DATETIME)) {
            result = new TypeToken<List<GregorianCalendar>>(){}.getType();
        } else if (this.type.equalsIgnoreCase(DECIMAL)) {
            result = new TypeToken<List<Object>>(){}.getType();
        } else if (this.type.equalsIgnoreCase(DOUBLE)) {
            result = new TypeToken<List<Double>>(){}.getType();
        } else if (this.type.equalsIgnoreCase(INTEGER)) {
            result = new TypeToken<List<Integer>>(){}.getType();
        } else if (this.type.equalsIgnoreCase(LONG)) {
            result = new TypeToken<List<Long>>(){}.getType();
        } else if (this.type.equalsIgnoreCase(TIME)) {
            result = new TypeToken<List<Calendar>>(){}.getType();
        }
        return result;
    }
}
