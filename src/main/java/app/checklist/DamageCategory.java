/*
 * Models a damage category holding groups of damage items, read from and written to JSON. fromJson
 * rejects objects without a non-null uid and parses "last_modified" with the shared
 * WebsiteConnector date format. It passes numericValuesDescending down through DamageGroup to each
 * DamageItem. toJson writes the groups and names back but not lastModified.
 */
package app.checklist;

import android.util.Log;

import app.net.WebsiteConnector;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DamageCategory {
    public String imageUrl;
    public Date lastModified;
    public String name;
    public String translationInline;
    public String uid;
    public ArrayList<DamageGroup> groups;

    private DamageCategory() {}

    /**
     * Builds a category with only a name and an empty group list. uid, imageUrl and lastModified
     * stay null, and toJson then leaves out the null ones.
     */
    public DamageCategory(String nameOfCategory) {
        this.name = nameOfCategory;
        this.groups = new ArrayList<>();
    }

    public static DamageCategory fromJson(JSONObject json, boolean numericValuesDescending) {
        // Without a non-null uid the result is null, and the block below is skipped.
        DamageCategory category = (json.has("uid") && json.isNull("uid") == false ? new DamageCategory() : null);
        try {
            if (category != null) {
                category.imageUrl = (json.has("image_url") && json.isNull("image_url") == false ? json.getString("image_url") : null);
                // A malformed date throws ParseException and rejects the whole category, unlike
                // JsonFields.getDate, which ignores such errors.
                category.lastModified = (json.has("last_modified") && json.isNull("last_modified") == false ? WebsiteConnector.dateFormat.parse(json.getString("last_modified")) : null);
                category.name = (json.has("name") && json.isNull("name") == false ? json.getString("name") : null);
                // Defaults to an empty string, while a missing name or image URL stays null.
                category.translationInline = (json.has("translation_inline") && json.isNull("translation_inline") == false ? json.getString("translation_inline") : "");
                category.uid = json.getString("uid");
                // groups: a missing or null field leaves the list empty, so toJson can iterate it
                category.groups = new ArrayList<>();
                if (json.has("groups") && json.isNull("groups") == false) {
                    // A "groups" value that is not an array throws and rejects the category.
                    // Groups rejected one by one are dropped, so the list can be shorter than the
                    // array.
                    JSONArray groups = json.getJSONArray("groups");
                    for (int groupIndex = 0; groupIndex < groups.length(); groupIndex++) {
                        DamageGroup group = DamageGroup.fromJson(groups.getJSONObject(groupIndex), numericValuesDescending);
                        if (group != null) {
                            category.groups.add(group);
                        }
                    }
                }
            }
        } catch (JSONException | ParseException e) {
            category = null;
            Log.e(DamageCategory.class.getName(), "Unable to parse category: " + e, e);
        }
        return category;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray groups = new JSONArray();
            for (DamageGroup group : this.groups) {
                groups.put(group.toJson());
            }
            json.put("groups", groups);
            json.put("image_url", this.imageUrl);
            json.put("name", this.name);
            json.put("translation_inline", this.translationInline);
            json.put("uid", this.uid);
        } catch (JSONException e) {
            json = null;
            Log.e(DamageCategory.class.getName(), "Unable to encode category: " + e, e);
        }
        return json;
    }

    @Override
    public String toString() {
        // Returns the name, which is null when the JSON had none.
        return this.name;
    }
}
