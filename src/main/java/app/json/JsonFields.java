/*
 * Reads single fields from a JSONObject leniently. Each getter returns a default instead of
 * throwing when the field is missing, JSON null, of the wrong type or unparsable: the caller's
 * default for getBoolean, null, 0 or an empty string. The numeric getters also treat an empty
 * string as missing, and getBoolean also accepts integers. getDate parses text with the shared
 * WebsiteConnector date format.
 */
package app.json;

import java.text.ParseException;
import java.util.Date;

import app.net.WebsiteConnector;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFields {
    public static boolean getBoolean(JSONObject json, String field, boolean defValue) {
        boolean value = defValue;
        try {
            // The first attempt accepts a boolean or the text "true" or "false". On failure the
            // catch retries as an integer, so 0 gives false and 5 gives true. Anything else keeps
            // defValue.
            if (json.has(field) && json.isNull(field) == false) {
                value = json.getBoolean(field);
            }
        } catch (JSONException e) {
            // the field may be stored as integer instead of boolean
            try {
                if (json.has(field) && json.isNull(field) == false) {
                    int intValue = json.getInt(field);
                    value = (intValue != 0);
                }
            } catch (JSONException e2) {
            }
        }
        return value;
    }

    public static Date getDate(JSONObject json, String field) {
        Date value = null;
        try {
            String dateString = null;
            // Only string values are parsed. A numeric date field gives null.
            if (json.has(field) && json.isNull(field) == false && json.get(field) instanceof String) {
                dateString = json.getString(field);
            }
            if (dateString != null && dateString.length() > 0) {
                value = WebsiteConnector.dateFormat.parse(dateString);
            }
        } catch (JSONException | ParseException e) {
            // ignore
        }
        return value;
    }

    public static double getDouble(JSONObject json, String field) {
        double value = 0;
        try {
            // An empty string would make getDouble throw, so it is treated as missing and gives 0.
            // "12.5" is converted to 12.5, while "abc" throws and also gives 0.
            if (json != null && json.has(field) && json.isNull(field) == false && (json.get(field) instanceof String == false || json.getString(field).isEmpty() == false)) {
                value = json.getDouble(field);
            }
        } catch (JSONException e) {
            // ignore
        }
        return value;
    }

    public static float getFloat(JSONObject json, String field) {
        float value = 0;
        try {
            if (json != null && json.has(field) && json.isNull(field) == false && (json.get(field) instanceof String == false || json.getString(field).isEmpty() == false)) {
                // The value is read as a double and narrowed to float, which can lose precision.
                value = (float) json.getDouble(field);
            }
        } catch (JSONException e) {
            // ignore
        }
        return value;
    }

    public static int getInt(JSONObject json, String field) {
        int value = 0;
        try {
            if (json != null && json.has(field) && json.isNull(field) == false && (json.get(field) instanceof String == false || json.getString(field).isEmpty() == false)) {
                // A fractional number such as 3.9 or "3.9" is truncated to 3 by getInt, and
                // unparsable text gives 0.
                value = json.getInt(field);
            }
        } catch (JSONException e) {
            // ignore
        }
        return value;
    }

    public static String getStringOrNull(JSONObject json, String field) {
        String value = null;
        try {
            if (json != null && json.has(field) && json.isNull(field) == false) {
                // getString converts non-string values to text, so 42 becomes "42".
                value = json.getString(field);
            }
        } catch (JSONException e) {
            // ignore
        }
        return value;
    }
    public static String getStringOrEmpty(JSONObject json, String field) {
        String value = null;
        try {
            if (json != null && json.has(field) && json.isNull(field) == false) {
                value = json.getString(field);
            }
            if (value != null) {
                return value;
            }
        } catch (JSONException e) {
            // ignore
        }
        // Reached for a missing field, a null value or an exception, so this method never returns
        // null.
        return "";
    }
}
