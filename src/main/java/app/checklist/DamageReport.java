package app.checklist;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Damage report for a checklist.
 */
public class DamageReport {
    /**
     * Items of the damage report.
     */
    public ArrayList<DamagePosition> positions = new ArrayList<DamagePosition>();

    /**
     * The discount.
     */
    public double discount;

    /**
     * Are there any other damages?
     */
    public boolean otherDamages;

    /**
     * Raw signature.
     */
    public byte[] signature;

    /**
     * Total sum of all subtotals.
     */
    public double subtotals;

    /**
     * The terms.
     */
    public String terms;

    /**
     * The translated terms.
     */
    public String termsTranslation;

    /**
     * The totals.
     */
    public double totals;

    /**
     * The amount for VAT.
     */
    public double vat;

    /**
     * Writes the data into a JSON object.
     *
     * @return The JSON object.
     */
    public JSONObject toJson() {
        // Returns null rather than a partial object if any key fails to encode.
        JSONObject result = new JSONObject();

        try {
            JSONArray jsonPositions = new JSONArray();
            for (DamagePosition pos : this.positions) {
                jsonPositions.put(pos.toJson());
            }

            // Money values are sent as strings with two decimals in Locale.US, so 1234.5 becomes
            // "1234.50" even on devices that use a decimal comma.
            result.put("discount", String.format(Locale.US, "%.02f", this.discount));
            // Sent as 1 or 0, not as a JSON boolean.
            result.put("other_damages", this.otherDamages ? 1 : 0);
            result.put("positions", jsonPositions);
            // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline. A null
            // signature, like null terms below, removes the key instead of writing JSON null.
            result.put("signature", this.signature != null ? Base64.encodeToString(this.signature, Base64.DEFAULT) : null);
            result.put("subtotals", String.format(Locale.US, "%.02f", this.subtotals));
            result.put("terms", this.terms);
            result.put("terms_translation", this.termsTranslation);
            result.put("totals", String.format(Locale.US, "%.02f", this.totals));
            result.put("vat", String.format(Locale.US, "%.02f", this.vat));
        } catch (JSONException e) {
            Log.e(DamageReport.class.getName(),
                    "Unable to encode damage report: " + e,
                    e);

            return null;
        }

        return result;
    }
}
