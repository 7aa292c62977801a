package org.mule.extension.veevavault.internal.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* Util class that provides different data conversions
*/
public class DataUtilities {

	/**
	 * Copies every entry into a new String-valued map. Every value must be a String or null,
	 * otherwise the cast throws ClassCastException.
	 */
	public Map<String, String> toHashMap(Map<String, Object> inputParameters) {
		HashMap<String, String> input = new HashMap<String, String>(); 
		for (Map.Entry<String, Object> entry : inputParameters.entrySet()) { 
		    String key = entry.getKey(); 
		    String value = (String) entry.getValue();
		    input.put(key, value);
		}
		return input;
	}
	
	/**
	 * Parses a JSON object into a flat String map. Nested objects and arrays become their JSON
	 * text, numbers and booleans their string form, and a null value becomes an empty string.
	 */
	public Map<String,String> toHashMap(String jsonMetadata) {
		Map<String, String> input = new HashMap<String, String>(); 
		JSONObject jsonData = new JSONObject(jsonMetadata);
		Iterator<String> metadataKeys = jsonData.keys();
		while(metadataKeys.hasNext()) {
		    String key = metadataKeys.next();
		    String value = jsonData.optString(key);
		    input.put(key, value);
		}
		return input;
	}
	
	/**
	 * Puts elements whose sortByField is true first and the rest after, each group ordered by
	 * "name". Example: [{name:"b",f:true},{name:"a"},{name:"c",f:true}] sorted by "f" gives b, c,
	 * a. Every element must be a JSON object.
	 */
	public JSONArray sortMetadataByKey(JSONArray fields, String sortByField) {
		JSONArray metadataSort = new JSONArray();
		List<JSONObject> jsonArrayAsList_T = new ArrayList<JSONObject>();
		List<JSONObject> jsonArrayAsList_F = new ArrayList<JSONObject>();
		for (int i = 0; i < fields.length(); i++) {
			// A missing or non-boolean field counts as false, so such elements go to the second
			// group.
			if (fields.optJSONObject(i).optBoolean(sortByField)) {
				jsonArrayAsList_T.add(fields.optJSONObject(i));
			} else {
				jsonArrayAsList_F.add(fields.optJSONObject(i));
			}
		}
		
		// sort each list
		orderMetadataByKey(jsonArrayAsList_T, "name");
		orderMetadataByKey(jsonArrayAsList_F, "name");
		
		// concatenate both list THEN return as JSONArray
		for (JSONObject obj : jsonArrayAsList_F) {
			jsonArrayAsList_T.add(obj);
		}
		jsonArrayAsList_F = null;
		for (JSONObject obj : jsonArrayAsList_T) {
			metadataSort.put(obj);
		}
		return metadataSort;
	}
	
	/**
	 * The comparison is case-sensitive, so "Z" sorts before "a", and a missing field compares as
	 * an empty string and sorts first.
	 */
	private void orderMetadataByKey(List<JSONObject> jsonArrayAsList, final String orderByField) {
		Collections.sort(jsonArrayAsList, new Comparator<JSONObject>() {
			public int compare(JSONObject jsonObjectA, JSONObject jsonObjectB) {
				int compare = 0;
				String valueA = jsonObjectA.optString(orderByField);
				String valueB = jsonObjectB.optString(orderByField);
				compare = valueA.compareTo(valueB);
				return compare;
			}
		});
	}
	
	/**
	 * Validate String data is empty or not
	 * @param string data of type String
	 * @return boolean <i> true </i> - when String data is empty <i> false </i> - when String data is not empty
	 */
	public boolean isEmpty(String string){
		// Whitespace-only strings count as empty, as does null.
		return string == null || string.trim().isEmpty();
	}
	
	/**
	 * Validate Object data is empty or not
	 * @param obj data of type Object
	 * @return boolean <i> true </i> - when Object data is empty <i> false </i> - when Object data is not empty
	 */
	public boolean isEmpty(Object obj){
		// Judged by toString(), so only null or an object whose text form is blank counts as
		// empty.
		return obj == null || obj.toString().trim().isEmpty();
	}
   
}
