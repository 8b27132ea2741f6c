package app.checklist;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonFields;

/**
 * A damage report class: a group of damage report items.
 */
public class DamageReportClass {

    /**
     * The items.
     */
    public ArrayList<DamageReportItem> items;

    /**
     * Does that group has empty items?
     * Empty items are filtered by deserializer.
     */
    public boolean hasEmptyItems;

    /**
     * The name / title.
     */
    public String name;

    /**
     * The UID.
     */
    public String uid;

    /**
     * Reads data from a JSON object.
     *
     * @param jsonData The JSON value to read.
     *
     * @return The deserialized value as object or null on error.
     */
    public static DamageReportClass fromJson(JSONObject jsonData) {
        // A group without name or uid is never returned; it is rejected at the end even when its
        // items parsed.
        DamageReportClass result = new DamageReportClass();
        result.items = new ArrayList<DamageReportItem>();
        result.name = JsonFields.getStringOrEmpty(jsonData, "name");
        result.uid = JsonFields.getStringOrEmpty(jsonData, "uid");

        try {
            // A missing, null or non-array "items" leaves the list empty without error.
            if (jsonData.has("items")) {
                if (!jsonData.isNull("items") && jsonData.get("items") instanceof JSONArray) {
                    JSONArray items = jsonData.getJSONArray("items");
                    for (int i = 0; i < items.length(); ++i) {
                        // A non-object element throws, which discards the whole group.
                        DamageReportItem currentItem = DamageReportItem.fromJson(items.getJSONObject(i));

                        // Items whose five listed costs are all zero are dropped and only recorded
                        // via hasEmptyItems. costUnspecified is not part of this check.
                        if ((0.0 == currentItem.costHeavyDent) &&
                            (0.0 == currentItem.costHeavyScratch) &&
                            (0.0 == currentItem.costLightDent) &&
                            (0.0 == currentItem.costLightScratch) &&
                            (0.0 == currentItem.costReplacement)) {
                            result.hasEmptyItems = true;

                            continue;
                        }

                        result.items.add(currentItem);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(DamageReportClass.class.getName(),
                  "Unable to parse information: " + e.toString(),
                  e);

            result = null;
        }

        if (null != result) {
            // Checked after parsing, so an empty name or uid rejects the group whatever its items
            // hold.
            if (result.name.isEmpty() || result.uid.isEmpty()) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Encodes the data as JSON object.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            JSONArray itemsArray = new JSONArray();
            // Only kept items are written; dropped zero-cost items and hasEmptyItems are not part
            // of the output.
            for (DamageReportItem i: this.items) {
                itemsArray.put(i.toJson());
            }

            result.put("items", itemsArray);
            result.put("name", this.name);
            result.put("uid", this.uid);
        } catch (JSONException e) {
            Log.e(DamageReportClass.class.getName(),
                  "Unable to encode information: " + e.toString(),
                  e);

            return null;
        }

        return result;
    }
}
