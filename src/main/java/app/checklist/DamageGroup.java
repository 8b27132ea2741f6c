/*
 * Models a named group of damage items within a category and converts it to and from JSON.
 * fromJson needs a non-null uid, fills the optional name and inline translation, and builds the
 * item list through DamageItem.fromJson, forwarding numericValuesDescending. toJson writes the
 * same keys back.
 */
package app.checklist;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DamageGroup {
    public String name;
    public String translationInline;
    public String uid;
    public ArrayList<DamageItem> items;

    private DamageGroup() {}

    public static DamageGroup fromJson(JSONObject json, boolean numericValuesDescending) {
        // A missing or null uid gives a null group, which DamageCategory.fromJson then skips.
        DamageGroup group = (json.has("uid") && json.isNull("uid") == false ? new DamageGroup() : null);
        try {
            if (group != null) {
                group.name = (json.has("name") && json.isNull("name") == false ? json.getString("name") : null);
                // Defaults to an empty string, while a missing name stays null.
                group.translationInline = (json.has("translation_inline") && json.isNull("translation_inline") == false ? json.getString("translation_inline") : "");
                group.uid = json.getString("uid");
                // items: a missing or null field leaves the list empty, so toJson can iterate it
                group.items = new ArrayList<>();
                if (json.has("items") && json.isNull("items") == false) {
                    // Throws when "items" is not an array, which rejects the group.
                    JSONArray items = json.getJSONArray("items");
                    for (int itemIndex = 0 ; itemIndex < items.length() ; itemIndex++) {
                        DamageItem item = DamageItem.fromJson(items.getJSONObject(itemIndex), numericValuesDescending);
                        if (item != null) {
                            // Items that DamageItem.fromJson rejects are dropped silently. Five
                            // entries with one lacking a name give four items.
                            group.items.add(item);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // The error is logged and the group discarded, but parsing of the enclosing category
            // continues.
            group = null;
            Log.e(DamageGroup.class.getName(), "Unable to parse group: " + e, e);
        }
        return group;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            for (DamageItem item : this.items) {
                items.put(item.toJson());
            }
            json.put("items", items);
            json.put("name", this.name);
            json.put("translation_inline", this.translationInline);
            json.put("uid", this.uid);
        } catch (JSONException e) {
            json = null;
            Log.e(DamageGroup.class.getName(), "Unable to encode group: " + e, e);
        }
        return json;
    }
}
