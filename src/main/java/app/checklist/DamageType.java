package app.checklist;

import android.graphics.Bitmap;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.WebsiteConnector;

/**
 * A damage marker type.
 */
public class DamageType {
    /**
     * The URL of the main image.
     */
    public String imageUrl;

    /**
     * The URL of the explanation image.
     */
    public String exImageUrl;

    /**
     * The last modification date.
     */
    public Date lastModified;

    /**
     * The main image.
     */
    public Bitmap image;

    /**
     * The explanation image.
     */
    public Bitmap exImage;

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
    public static DamageType fromJson(JSONObject jsonData) {
        // Null unless uid, image_url, ex_image_url, last_modified and name are all present and not
        // null; missing keys return null without logging.
        DamageType result = null;

        try {
            if (jsonData.has("uid") && !jsonData.isNull("uid")) {
                if (jsonData.has("image_url") && !jsonData.isNull("image_url")) {
                    if (jsonData.has("ex_image_url") && !jsonData.isNull("ex_image_url")) {
                        if (jsonData.has("last_modified") && !jsonData.isNull("last_modified")) {
                            if (jsonData.has("name") && !jsonData.isNull("name")) {
                                result = new DamageType();
                            }
                        }
                    }
                }
            }

            if (null != result) {
                result.imageUrl = jsonData.getString("image_url");
                result.exImageUrl = jsonData.getString("ex_image_url");

                // Parsed with the shared WebsiteConnector.dateFormat. Text it cannot parse throws
                // ParseException, and the whole type is discarded.
                result.lastModified = WebsiteConnector.dateFormat.parse(jsonData.getString("last_modified"));

                result.name = jsonData.getString("name");
                result.uid = jsonData.getString("uid");
            }
        } catch (JSONException | ParseException e) {
            Log.e(DamageType.class.getName(),
                  "Unable to parse damage sheet item type: " + e,
                  e);

            result = null;
        }

        return result;
    }

    /**
     * Encodes the data as JSON object.
     */
    public JSONObject toJson() {
        // Writes only the URLs, name and uid; lastModified and the two bitmaps are not encoded.
        // Null fields drop their keys.
        JSONObject result = new JSONObject();

        try {
            result.put("image_url", this.imageUrl);
            result.put("ex_image_url", this.exImageUrl);
            result.put("name", this.name);
            result.put("uid", this.uid);
        } catch (JSONException e) {
            Log.e(DamageType.class.getName(),
                  "Unable to encode damage sheet item type: " + e,
                  e);
        }

        return result;
    }
}
