/*
 * Gson deserializer that reads a JSON string as a time of day in "HH:mm:ss.SSS" form and returns
 * it as a GregorianCalendar.
 */
package org.mule.extension.salesforce.internal.service.apex.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarDeserializer implements JsonDeserializer<Calendar> {

  @Override
  public GregorianCalendar deserialize(JsonElement json, Type typeOfT,
                                       JsonDeserializationContext context)
      throws JsonParseException {

    String stringDate = json.getAsString();
    Calendar cal = Calendar.getInstance();
    // A new formatter is created for each call. Because the pattern has no date fields, the date
    // part falls back to SimpleDateFormat's default epoch day in the default time zone; for
    // example, "13:45:30.250" parses onto that day.
    SimpleDateFormat sdf = new SimpleDateFormat(getDateTimeFormat());

    try {
      cal.setTime(sdf.parse(stringDate));
    } catch (ParseException e) {
      throw new JsonParseException("Unable to parse: " + stringDate + " with pattern: " + getDateTimeFormat(), e);
    }

    return (GregorianCalendar) cal;
  }

  /**
   * Subclasses can override this to parse a different pattern, and the error message reports
   * whichever pattern was used.
   */
  protected String getDateTimeFormat() {
    return "HH:mm:ss.SSS";
  }

}
