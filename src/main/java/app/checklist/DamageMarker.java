/*
 * Converts a damage marker to and from a JSON object. fromJson builds a marker only when uid,
 * damage_sheet_item_type_id, pos_x and pos_y are all present and non-null, and fills the optional
 * fields with defaults. toJson writes the same keys back. Neither method reads or writes
 * damageType.
 */
package app.checklist;

import android.graphics.PointF;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Damage marker.
 */
public class DamageMarker {
    /**
     * A description.
     */
    public String description;

    /**
     * Was the damage existing already.
     */
    public boolean existedAlready;

    /**
     * The position.
     */
    public PointF position;

    /**
     * The linked type.
     */
    public DamageType damageType;

    /**
     * The linked item type ID.
     */
    public String damageSheetItemTypeId;

    /**
     * The scale / zoom.
     */
    public float scale;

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
    public static DamageMarker fromJson(JSONObject jsonData) {
        DamageMarker result = null;

        try {
            // The nested checks leave result null when any required key is missing, so the caller
            // gets null without an exception being thrown.
            if (jsonData.has("uid") && !jsonData.isNull("uid")) {
                if (jsonData.has("damage_sheet_item_type_id") && !jsonData.isNull("damage_sheet_item_type_id")) {
                    if (jsonData.has("pos_x") && !jsonData.isNull("pos_x")) {
                        if (jsonData.has("pos_y") && !jsonData.isNull("pos_y")) {
                            result = new DamageMarker();
                        }
                    }
                }
            }

            if (null != result) {
                // The JSON doubles are narrowed to float for the PointF.
                result.position = new PointF((jsonData.has("pos_x") && !jsonData.isNull("pos_x")) ?
                                             ((float)jsonData.getDouble("pos_x")) : 0.0f,
                                             (jsonData.has("pos_y") && !jsonData.isNull("pos_y")) ?
                                             ((float)jsonData.getDouble("pos_y")) : 0.0f);

                result.scale = (jsonData.has("scale") && !jsonData.isNull("scale")) ? ((float)jsonData.getDouble("scale")) : 1.0f;
                // A missing scale and an explicit zero both end up as 1.0f, so a stored "scale": 0
                // reads back as 1.0.
                if (result.scale == 0.0f) {
                    result.scale = 1.0f;
                }

                result.description = (jsonData.has("description") && !jsonData.isNull("description")) ? jsonData.getString("description") : "";
                // A missing or null existed_already yields false; a value getBoolean cannot read
                // throws, and the marker is discarded.
                result.existedAlready = jsonData.has("existed_already") && !jsonData.isNull("existed_already") && jsonData.getBoolean("existed_already");
                result.damageSheetItemTypeId = jsonData.getString("damage_sheet_item_type_id");
                result.uid = jsonData.getString("uid");
            }
        } catch (JSONException e) {
            Log.e(DamageMarker.class.getName(),
                  "Unable to parse damage sheet item: " + e,
                  e);

            // A marker that was partly filled before the exception is dropped, so callers never
            // see a half-read object.
            result = null;
        }

        return result;
    }

    /**
     * Encodes the data as JSON object.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("damage_sheet_item_type_id", this.damageSheetItemTypeId);
            result.put("existed_already", this.existedAlready);
            // position must be set before calling; a null position throws a NullPointerException,
            // which this catch block does not handle.
            result.put("pos_x", this.position.x);
            result.put("pos_y", this.position.y);
            result.put("scale", this.scale);
            result.put("description", this.description);
            result.put("uid", this.uid);
        } catch (JSONException e) {
            // On an encoding error the partly filled object is still returned rather than null.
            Log.e(DamageMarker.class.getName(),
                  "Unable to encode damage sheet item: " + e,
                  e);
        }

        return result;
    }
}
