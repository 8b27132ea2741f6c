/*
 * Gathers the fields of a contact form as strings and encodes them as a JSON object with
 * snake_case keys; null fields are left out.
 */
package app.checklist;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactRequest {
    public String city;
    public String company;
    public String email;
    public String name;
    public String numberOfBoats;
    public String phone;
    public String text;
    public String website;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("city", this.city);
            json.put("company", this.company);
            json.put("email", this.email);
            json.put("name", this.name);
            json.put("number_of_boats", this.numberOfBoats);
            json.put("phone", this.phone);
            json.put("text", this.text);
            json.put("website", this.website);
        } catch (JSONException e) {
            // Unlike the other encoders, the object is still returned after a failure, with
            // whatever keys were put before it, so the result is never null.
            Log.e(ContactRequest.class.getName(), "Unable to convert contact request to json: " + e, e);
        }
        return json;
    }
}
