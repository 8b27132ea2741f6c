/*
 * Holds one branch location (address, locality, name, uid) and converts it to and from a JSON
 * object with those same four keys. fromJson accepts an object only when all four keys are
 * present. toJson writes them back, so its output parses again as long as no field is null.
 */
package app.checklist;

import android.util.Log;

import app.json.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

public class BranchAddress {
    public String address;
    public String locality;
    public String name;
    public String uid;

    public static BranchAddress fromJson(JSONObject json) {
        // Returns null unless all four keys exist. A key that is present with a JSON null value
        // still passes this check, and getStringOrEmpty then stores an empty string for it, so no
        // field of a parsed branch is null.
        BranchAddress value = (json.has("address") && json.has("locality") && json.has("name") && json.has("uid") ? new BranchAddress() : null);
        if (value != null) {
            value.address  = JsonFields.getStringOrEmpty(json, "address" );
            value.locality = JsonFields.getStringOrEmpty(json, "locality");
            value.name     = JsonFields.getStringOrEmpty(json, "name"    );
            value.uid      = JsonFields.getStringOrEmpty(json, "uid"     );
        }
        return value;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("address" , this.address );
            json.put("locality", this.locality);
            json.put("name"    , this.name    );
            json.put("uid"     , this.uid     );
        } catch (JSONException e) {
            // Returns null on failure instead of a partly filled object, so callers must check the
            // result.
            json = null;
            Log.e(BranchAddress.class.getName(), "Unable to encode data: " + e.toString(), e);
        }
        return json;
    }
}
