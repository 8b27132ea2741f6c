package app.checklist;

import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single position of a damage report.
 */
public class DamagePosition {
    /**
     * The item.
     */
    public DamageReportItem item;

    /**
     * The price.
     */
    public double price;

    /**
     * Encodes the data as JSON object.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            // A null item removes the key rather than writing JSON null.
            result.put("item", this.item != null ? this.item.toJson()
                                                 : null);
            // Price as a two-decimal Locale.US string, e.g. 9.5 becomes "9.50".
            result.put("price", String.format(Locale.US, "%.02f", this.price));
        } catch (JSONException e) {
            Log.e(DamagePosition.class.getName(),
                  "Unable to encode information: " + e.toString(),
                  e);

            return null;
        }

        return result;
    }
}
