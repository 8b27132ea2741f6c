package app.checklist;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonFields;
import app.net.WebsiteConnector;

/**
 * A vehicle type.
 */
public class VehicleType {
    /**
     * Private so instances come only from fromJson.
     */
    private VehicleType() {

    }

    /**
     * The name / title.
     */
    public String name;

    /**
     * The last modification date.
     */
    public Date lastModified;

    /**
     * The UID.
     */
    public String uid;

    /**
     * The URL of the back image.
     */
    public String backImageUrl;

    /**
     * The URL of the front image.
     */
    public String frontImageUrl;

    /**
     * The URL of the left image.
     */
    public String leftImageUrl;

    /**
     * The URL of the right image.
     */
    public String rightImageUrl;

    /**
     * The URL of the top image.
     */
    public String topImageUrl;

    /**
     * Reads vehicle type data from a JSON object.
     *
     * @param jsonObj The JSON value to read.
     *
     * @return The deserialized value as object or null if there is no UID.
     */
    public static VehicleType fromJson(JSONObject jsonObj) {
        // Nothing here throws a checked exception. The only rejection is a missing or null uid,
        // which returns null; every other field is optional.
        VehicleType result = null;

        if (jsonObj.has("uid") && !jsonObj.isNull("uid")) {
            result = new VehicleType();

            result.backImageUrl = JsonFields.getStringOrNull(jsonObj, "back_image_url");
            result.frontImageUrl = JsonFields.getStringOrNull(jsonObj, "front_image_url");
            result.leftImageUrl = JsonFields.getStringOrNull(jsonObj, "left_image_url");
            result.lastModified = JsonFields.getDate(jsonObj, "last_modified");
            result.name = JsonFields.getStringOrNull(jsonObj, "name");
            result.rightImageUrl = JsonFields.getStringOrNull(jsonObj, "right_image_url");
            result.topImageUrl = JsonFields.getStringOrNull(jsonObj, "top_image_url");
            result.uid = JsonFields.getStringOrNull(jsonObj, "uid");
        }

        return result;
    }

    /**
     * Encodes the data as JSON object.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("back_image_url", this.backImageUrl);
            result.put("front_image_url", this.frontImageUrl);
            result.put("left_image_url", this.leftImageUrl);
            // Formatted with the same WebsiteConnector.dateFormat that DamageType parses with. A
            // null date drops the key, as do the other null fields.
            result.put("last_modified", this.lastModified != null ? WebsiteConnector.dateFormat.format(this.lastModified)
                                                                  : null);
            result.put("name", this.name);
            result.put("right_image_url", this.rightImageUrl);
            result.put("top_image_url", this.topImageUrl);
            result.put("uid", this.uid);
        } catch (JSONException e) {
            Log.e(VehicleType.class.getName(),
                  "Unable to encode data: " + e,
                  e);

            result = null;
        }

        return result;
    }
}
