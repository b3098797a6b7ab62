/*
 * Wraps org.json reads and writes so that malformed input or a missing or mistyped key does not
 * throw to the caller: the helpers catch the exception, print its stack trace and return a
 * fallback instead. Fallbacks are an empty JSONObject, JSONArray or list, an empty string, false,
 * or -1 for numbers (0 in getIntDefZero), so a missing value looks the same as a stored fallback.
 * The list helpers build on getArray and getObject, so a key holding one object reads as a
 * one-element array. Most key lookups also log the key under the tag myLogs.
 */
package com.fenvorio.driver2v.helpers;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class JsonParser {
    /**
     * Parses data as a JSON object; if parsing fails, the result is an empty object rather than
     * null.
     */
    public static JSONObject createObject(String data) {
        JSONObject jObject = new JSONObject();
        try {
            jObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject;
    }

    /**
     * Converts XML text to a JSON object through org.json's XML class, falling back to an empty
     * object when conversion throws.
     */
    public static JSONObject createObjectFromXml(String data) {
        JSONObject jObject = new JSONObject();
        try {
            return XML.toJSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject;
    }

    /**
     * Deep copy made by serialising and reparsing, so nested objects and arrays in the copy are
     * not shared with obj and can be changed on their own.
     */
    public static JSONObject cloneJsonObject(JSONObject obj) {
        JSONObject newObj = new JSONObject();
        try {
            newObj = new JSONObject(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newObj;
    }

    public static JSONArray createJsonArray(String json) {
        JSONArray array = new JSONArray();
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Parses a top-level JSON array text. An element that is not an object becomes an empty object
     * via getObject, so the list keeps the array's length. If the text itself cannot be parsed,
     * the error is logged under the tag Info and an empty list is returned.
     */
    public static ArrayList<JSONObject> getJsonObjectsList(String jsonResponse) {
        try {
            JSONArray arrayObj = new JSONArray(jsonResponse);
            ArrayList<JSONObject> arr = new ArrayList<>(arrayObj.length());
            for (int i = 0; i < arrayObj.length(); i++) {
                arr.add(JsonParser.getObject(arrayObj, i));
            }
            return arr;
        } catch (JSONException e) {
            Log.e("Info", "error = " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Because getArray wraps a lone object, {"a": {"id": 1}} and {"a": [{"id": 1}]} both give a
     * one-element list for key a; a missing key gives an empty list.
     */
    public static ArrayList<JSONObject> getJsonObjectsList(JSONObject obj, String key) {
        JSONArray arrayObj = JsonParser.getArray(obj, key);
        ArrayList<JSONObject> arr = new ArrayList<>(arrayObj.length());
        for (int i = 0; i < arrayObj.length(); i++) {
            arr.add(JsonParser.getObject(arrayObj, i));
        }
        return arr;
    }

    /**
     * Elements that getString rejects are skipped, so the returned list can be shorter than the
     * array.
     */
    public static ArrayList<String> getStringList(JSONObject jObject, String key) {
        JSONArray list = JsonParser.getArray(jObject, key);
        ArrayList<String> arr = new ArrayList<>(list.length());
        for (int i = 0; i < list.length(); i++) {
            try {
                arr.add(list.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr;
    }

    /**
     * Reads the array at index i of jarray, with the same one-object wrapping as getArray, then
     * collects its strings the same way as the keyed overload.
     */
    public static ArrayList<String> getStringList(JSONArray jarray, int i) {
        JSONArray list = JsonParser.getArray(jarray, i);
        ArrayList<String> arr = new ArrayList<>(list.length());
        for (int j = 0; j < list.length(); j++) {
            try {
                arr.add(list.getString(j));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr;
    }

    /**
     * True only when the key exists and its string form is neither empty nor the literal text
     * null, so a JSON null or an empty string counts as absent. Example: {"a": ""} gives false and
     * {"a": "x"} gives true.
     */
    public static boolean hasKey(JSONObject jObject, String key) {
        if (jObject.has(key)) {
            String str = JsonParser.getString(jObject, key);
            if (str.length() > 0 && !str.contentEquals("null")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deep copy by serialise and reparse, the array counterpart of cloneJsonObject.
     */
    public static JSONArray cloneJsonArray(JSONArray arr) {
        JSONArray newArr = new JSONArray();
        try {
            newArr = new JSONArray(arr.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newArr;
    }

    /**
     * Returns an empty object, not null, when the key is missing or holds no object, so chained
     * reads on the result fall through to their own fallbacks.
     */
    public static JSONObject getObject(JSONObject obj, String key) {
        JSONObject value = new JSONObject();
        try {
            value = obj.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return value;
    }

    /**
     * Same empty-object fallback for an index that is out of range or holds no object.
     */
    public static JSONObject getObject(JSONArray arr, int i) {
        JSONObject obj = new JSONObject();
        try {
            obj = arr.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * When the key does not hold an array, a second try wraps the value in a new one-element array
     * if it is an object; otherwise the empty array is returned. Example: {"a": {"x": 1}} gives
     * [{"x": 1}], while {"a": 5} or a missing key gives [].
     */
    public static JSONArray getArray(JSONObject obj, String key) {
        JSONArray arr = new JSONArray();
        try {
            arr = obj.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                arr.put(obj.getJSONObject(key));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return arr;
    }

    /**
     * Index counterpart of the keyed getArray, with the same one-object wrapping.
     */
    public static JSONArray getArray(JSONArray outer, int i) {
        JSONArray arr = new JSONArray();
        try {
            arr = outer.getJSONArray(i);
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                arr.put(outer.getJSONObject(i));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return arr;
    }

    /**
     * Catches every exception, not only JSONException, and returns an empty string on any failure.
     */
    public static String getString(JSONObject obj, String key) {
        String str = "";
        try {
            str = obj.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return str;
    }

    /**
     * -1 doubles as the not-found value, so a stored -1 cannot be told apart from a missing key;
     * getIntDefZero uses 0 instead.
     */
    public static int getInt(JSONObject obj, String key) {
        int value = -1;
        try {
            value = obj.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return value;
    }

    /**
     * obj.put changes obj itself and returns it, so the normal result is the same object; if put
     * throws, a new empty object is returned instead of obj.
     */
    public static JSONObject setInt(JSONObject obj, String key, int value) {
        JSONObject result = new JSONObject();
        try {
            result = obj.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return result;
    }

    public static int getIntDefZero(JSONObject obj, String key) {
        int value = 0;
        try {
            value = obj.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return value;
    }

    /**
     * If the value is not a boolean, this falls back to getInt and treats exactly 1 as true, so 1
     * gives true, while 0, any other number or a missing key (getInt's -1) gives false.
     */
    public static boolean getBoolean(JSONObject obj, String key) {
        boolean value = false;
        try {
            value = obj.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
            value = getInt(obj, key) == 1;
        }
        return value;
    }

    /**
     * Returns a boxed Long defaulting to -1; only JSONException is caught here, unlike getString
     * and getInt.
     */
    public static Long getLong(JSONObject obj, String key) {
        Long value = -1L;
        try {
            value = obj.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return value;
    }

    /**
     * Defaults to -1 when the key is missing or not numeric.
     */
    public static double getDouble(JSONObject obj, String key) {
        double value = -1;
        try {
            value = obj.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return value;
    }

    /**
     * Read as a double and narrowed to float, which can lose precision for values with many
     * significant digits; -1 on failure.
     */
    public static float getFloat(JSONObject obj, String key) {
        float value = -1;
        try {
            value = (float) obj.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return value;
    }
}
