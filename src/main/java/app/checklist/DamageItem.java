/*
 * Describes one checkable damage item: its value limits, current and checkout values, notes,
 * prices, options and translations, read from and written to JSON. fromJson requires "is_numeric",
 * "name" and "uid". It gives every other field a default when that field is missing or null,
 * chooses a starting value from the limits when none is given, and splits the translation text
 * into a sorted key-to-text map. toJson writes the fields back, joining options into one
 * comma-separated string, and writes neither translationMap nor isEnabled.
 */
package app.checklist;

import android.util.Log;

import app.json.JsonFields;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DamageItem {
    public String   checkoutNotes        ;
    public int      checkoutValue        ;
    public String   checkinNotes         ;
    public String   damageReportClassId  ;
    public String   hint                 ;
    public boolean  isEnabled            ; // (not encoded in JSON)
    public boolean  isNumeric            ;
    public int      minValue             ;
    public int      maxValue             ;
    public String   name                 ;
    /**
     * Split from a comma-separated string without trimming, so "a, b" gives "a" and " b".
     */
    public String[] options              ;
    public String   translation          ;
    public String   translationInline    ;
    public String   uid                  ;
    public int      unitPrice            ;
    public double   unitPriceVatPercent  ;
    public int      value                ;
    /**
     * Sorted by key because it is a TreeMap. It is null when the translation text has no usable
     * line.
     */
    public TreeMap<String, String> translationMap;

    private DamageItem() {}

    public static DamageItem fromJson(JSONObject json, boolean numericValuesDescending) {
        try {
            // When any required field is missing or null, the method falls through to return null
            // without logging.
            if (json.has("is_numeric") && json.isNull("is_numeric") == false && json.has("name") && json.isNull("name") == false && json.has("uid") && json.isNull("uid") == false) {
                DamageItem item = new DamageItem();
                item.checkoutNotes        = (json.has("checkout_notes"       ) && json.isNull("checkout_notes"       ) == false ? json.getString("checkout_notes") : null);
                // Missing numeric fields default to 0, apart from maxValue and value.
                item.checkoutValue        = (json.has("checkout_value"       ) && json.isNull("checkout_value"       ) == false ? json.getInt("checkout_value") : 0);
                item.checkinNotes         = (json.has("checkin_notes"        ) && json.isNull("checkin_notes"        ) == false ? json.getString("checkin_notes") : null);
                item.damageReportClassId  = JsonFields.getStringOrNull(json, "damage_report_class_id");
                item.hint                 = (json.has("hint"                 ) && json.isNull("hint"                 ) == false ? json.getString("hint") : null);
                item.minValue             = (json.has("min_value"            ) && json.isNull("min_value"            ) == false ? json.getInt("min_value") : 0);
                // Integer.MAX_VALUE stands for "no maximum given", and the default for value below
                // tests for exactly this number.
                item.maxValue             = (json.has("max_value"            ) && json.isNull("max_value"            ) == false ? json.getInt("max_value") : Integer.MAX_VALUE);
                item.name                 = (json.has("name"                 ) && json.isNull("name"                 ) == false ? json.getString("name") : null);
                item.translation          = (json.has("translation"          ) && json.isNull("translation"          ) == false ? json.getString("translation") : null);
                item.translationInline    = (json.has("translation_inline"   ) && json.isNull("translation_inline"   ) == false ? json.getString("translation_inline") : "");
                item.uid                  = json.getString("uid");
                item.unitPrice            = (json.has("unit_price"           ) && json.isNull("unit_price"           ) == false ? json.getInt("unit_price") : 0);
                item.unitPriceVatPercent  = (json.has("unit_price_vat_percent") && json.isNull("unit_price_vat_percent") == false ? json.getDouble("unit_price_vat_percent") : 0.0);
                // With no "value", descending mode starts at the maximum if one was given,
                // otherwise at the minimum, and ascending mode starts at the minimum. For min 0
                // and max 10, descending gives 10 and ascending 0. For descending with no max, it
                // gives min. An explicit max_value of 2147483647 counts as no maximum.
                item.value                = (json.has("value"                ) && json.isNull("value"                ) == false ? json.getInt("value") : (numericValuesDescending ? (item.maxValue != Integer.MAX_VALUE ? item.maxValue : item.minValue) : item.minValue));
                // An empty "options" string counts as no options, so options stays null rather
                // than holding one empty entry.
                String options            = (json.has("options"              ) && json.isNull("options"              ) == false && json.getString("options").isEmpty() == false ? json.getString("options") : null);
                if (options != null) {
                    // String.split drops trailing empty strings, so "a,b," gives two options,
                    // while "a,,b" keeps an empty middle entry.
                    item.options = options.split(",");
                }
                // "is_numeric" may be stored as boolean or as integer
                try {
                    // getBoolean accepts a boolean or the text "true" or "false". An integer makes
                    // it throw, and the fallback maps 0 to false and any other number, such as 1,
                    // to true. A value such as "yes" fails both, and the outer catch rejects the
                    // item.
                    item.isNumeric = json.getBoolean("is_numeric");
                } catch (JSONException e2) {
                    item.isNumeric = (json.getInt("is_numeric") != 0);
                }
                // expand translation
                if (item.translation != null && item.translation.length() > 0 && item.translation.indexOf(":") != -1) {
                    item.translationMap = new TreeMap<>();
                    String[] lines = item.translation.split("\n");
                    for (String line : lines) {
                        // Splits at the first colon only, so the text after it may contain colons.
                        // For example, "de: A:B" gives key "de" and value "A:B".
                        int position = line.indexOf(":");
                        if (position != -1) {
                            String key = line.substring(0, position).trim();
                            String value = line.substring(position + 1).trim();
                            // Lines without a colon, or with an empty key or value after trimming,
                            // such as ":x", are skipped.
                            if (key.isEmpty() == false && value.isEmpty() == false) {
                                item.translationMap.put(key, value);
                            }
                        }
                    }
                    // An empty map is replaced with null, so a non-null translationMap always has
                    // at least one entry.
                    if (item.translationMap.size() == 0) {
                        item.translationMap = null;
                    }
                }
                return item;
            }
        } catch (JSONException e) {
            // Logs the error and falls through to return null, so the enclosing group drops this
            // item.
            Log.e(DamageItem.class.getName(), "Unable to parse item: " + e, e);
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            String options = null;
            // A null or empty options array leaves options null, and the key is then left out.
            if (this.options != null && this.options.length > 0) {
                options = "";
                for (int optionIndex = 0 ; optionIndex < this.options.length ; optionIndex++) {
                    if (optionIndex > 0) {
                        options = options + ",";
                    }
                    // Options are joined without escaping. An option that itself contains a comma
                    // splits into two when read back.
                    options = options + this.options[optionIndex];
                }
            }
            json.put("checkout_notes"         , this.checkoutNotes);
            json.put("checkout_value"         , this.checkoutValue);
            json.put("checkin_notes"          , this.checkinNotes);
            json.put("damage_report_class_id" , this.damageReportClassId);
            json.put("hint"                   , this.hint);
            // Always written as a boolean, which fromJson reads directly.
            json.put("is_numeric"             , this.isNumeric);
            json.put("min_value"              , this.minValue);
            // A maxValue of Integer.MAX_VALUE is written as that number, and fromJson treats it as
            // "no maximum" again.
            json.put("max_value"              , this.maxValue);
            json.put("name"                   , this.name);
            json.put("options"                , options);
            json.put("uid"                    , this.uid);
            json.put("translation"            , this.translation);
            json.put("translation_inline"     , this.translationInline);
            json.put("unit_price"             , this.unitPrice);
            json.put("unit_price_vat_percent" , this.unitPriceVatPercent);
            json.put("value"                  , this.value);
        } catch (JSONException e) {
            json = null;
            Log.e(DamageItem.class.getName(), "Unable to encode item: " + e, e);
        }
        return json;
    }
}
