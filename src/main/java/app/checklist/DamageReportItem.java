package app.checklist;

import android.util.Log;

import app.json.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A damage report item.
 */
public class DamageReportItem {

    /**
     * All intensities.
     */
    public enum DamageIntensity {
        /**
         * No damage.
         */
        NoDamage,

        /**
         * Light scratch.
         */
        LightScratch,

        /**
         * Heavy scratch.
         */
        HeavyScratch,

        /**
         * Light dent.
         */
        LightDent,

        /**
         * Heavy dent.
         */
        HeavyDent,

        /**
         * Replacement.
         */
        Replacement,
    }

    /**
     * Cost for a heavy dent.
     */
    public double costHeavyDent;

    /**
     * Cost for a heavy scratch.
     */
    public double costHeavyScratch;

    /**
     * Cost for a light dent.
     */
    public double costLightDent;

    /**
     * Cost for a light scratch.
     */
    public double costLightScratch;

    /**
     * Cost for a replacement.
     */
    public double costReplacement;

    /**
     * Cost for an unspecified damage.
     */
    public double costUnspecified;

    /**
     * The ID of the linked damage report category.
     */
    public String damageReportCategoryId;

    /**
     * The ID of the linked damage report class.
     */
    public String damageReportClassId;

    /**
     * The intensity.
     */
    public DamageIntensity intensity;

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
     * @return The deserialized value.
     */
    public static DamageReportItem fromJson(JSONObject jsonData) {
        // Reads only the five costs, the two IDs, name and uid. costUnspecified and intensity keep
        // their defaults of 0.0 and null.
        DamageReportItem result = new DamageReportItem();

        result.costHeavyDent = JsonFields.getDouble(jsonData, "costs_heavy_dent");
        result.costHeavyScratch = JsonFields.getDouble(jsonData, "costs_heavy_scratch");
        result.costLightDent = JsonFields.getDouble(jsonData, "costs_light_dent");
        result.costLightScratch = JsonFields.getDouble(jsonData, "costs_light_scratch");
        result.costReplacement = JsonFields.getDouble(jsonData, "costs_replacement");

        result.damageReportCategoryId = JsonFields.getStringOrEmpty(jsonData, "damage_report_category_id");
        result.damageReportClassId = JsonFields.getStringOrEmpty(jsonData, "damage_report_class_id");

        result.name = JsonFields.getStringOrEmpty(jsonData, "name");
        result.uid = JsonFields.getStringOrEmpty(jsonData, "uid");

        return result;
    }

    /**
     * Encodes the data as JSON object.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        // Stays null when intensity is unset, and put with a null value then removes the
        // "intensity" key instead of writing JSON null.
        String intensity = null;
        if (null != this.intensity) {
            switch (this.intensity) {
                // The wire names differ from the enum names; NoDamage is sent as "none".
                case NoDamage: intensity = "none"; break;
                case HeavyDent: intensity = "heavy_dent"; break;
                case HeavyScratch: intensity = "heavy_scratch"; break;
                case LightDent: intensity = "light_dent"; break;
                case LightScratch: intensity = "light_scratch"; break;
                case Replacement: intensity = "replacement"; break;
            }
        }

        // put rejects NaN and infinite doubles with a JSONException.
        try {
            result.put("costs_heavy_dent", this.costHeavyDent);
            result.put("costs_heavy_scratch", this.costHeavyScratch);
            result.put("costs_light_dent", this.costLightDent);
            result.put("costs_light_scratch", this.costLightScratch);
            result.put("costs_replacement", this.costReplacement);
            result.put("damage_report_category_id", this.damageReportCategoryId);
            result.put("damage_report_class_id", this.damageReportClassId);
            result.put("intensity", intensity);
            result.put("name", this.name);
            result.put("uid", this.uid);
        } catch (JSONException e) {
            // On failure the object is still returned, holding only the keys put before the
            // failing one.
            Log.e(DamageReportItem.class.getName(),
                  "Unable to encode damage report item: " + e,
                  e);
        }

        return result;
    }
}
