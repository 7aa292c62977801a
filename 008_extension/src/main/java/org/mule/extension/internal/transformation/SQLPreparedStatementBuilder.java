/*
 * Hands out sequential named placeholders for SQL values and keeps each value under its name
 * without the leading colon; lookups and replacements take the colon-prefixed placeholder and
 * strip its first character.
 */
package org.mule.extension.internal.transformation;

import java.util.HashMap;
import java.util.Map;

public class SQLPreparedStatementBuilder {

    private Integer parameterCounter = 0;
    private final Map<String, Object> parameters = new HashMap<>();

    /**
     * Every call adds a new key, even for a repeated value, so the third call returns
     * ":parameter3".
     */
    public String getParameterKey(Object parameterValue) {
        parameterCounter++;
        String paramKey = "parameter" + parameterCounter;
        parameters.put(paramKey, parameterValue);
        return ":" + paramKey;
    }

    public Object getParameterValue(String parameterName) {
        return parameters.get(parameterName.substring(1));
    }

    public void replaceParameterValue(String parameterName, String parameterValue) {

        String key = parameterName.substring(1);

        // Unknown names are ignored rather than added.
        if(!parameters.containsKey(key)) {
            return;
        }

        parameters.put(key, parameterValue);
    }

    public Map<String, Object> getParameters() {
        // Returns the live map, so callers' changes affect this builder.
        return parameters;
    }

}
