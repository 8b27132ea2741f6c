/*
 * Reads and writes a vehicle as JSON. fromJson needs license_plate and uid, reads model with
 * getString and vin with JsonFields.getStringOrNull, and hands any nested vehicle_type to
 * VehicleType.fromJson. toJson writes the same keys and nests the vehicle type's own JSON.
 */
package app.checklist;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonFields;

/**
 * A vehicle.
 */
public class Vehicle {
    /**
     * The private constructor leaves fromJson as the only way to create instances.
     */
    private Vehicle() {

    }

    /**
     * The license plate.
     */
    public String licensePlate;

    /**
     * The model.
     */
    public String model;

    /**
     * The VIN.
     */
    public String vin;

    /**
     * The linked vehicle type.
     */
    public VehicleType vehicleType;

    /**
     * The UID.
     */
    public String uid;


    /**
     * Reads vehicle data from a JSON object.
     *
     * @param jsonObj The JSON value to read.
     *
     * @return The deserialized value as object or null on error.
     */
    public static Vehicle fromJson(JSONObject jsonObj) {
        Vehicle result = null;

        try {
            if (jsonObj.has("license_plate") && !jsonObj.isNull("license_plate")) {
                if (jsonObj.has("uid") && !jsonObj.isNull("uid")) {
                    result = new Vehicle();

                    result.licensePlate = jsonObj.getString("license_plate");
                    // model has no presence check, so a missing model throws here and the whole
                    // vehicle becomes null.
                    result.model = jsonObj.getString("model");
                    result.vin = JsonFields.getStringOrNull(jsonObj, "vin");
                    result.uid = jsonObj.getString("uid");

                    if (jsonObj.has("vehicle_type") && !jsonObj.isNull("vehicle_type")) {
                        JSONObject jsonVehicleType = jsonObj.getJSONObject("vehicle_type");

                        // VehicleType.fromJson returns null when the nested object has no uid, so
                        // vehicleType can stay null.
                        result.vehicleType = VehicleType.fromJson(jsonVehicleType);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(Vehicle.class.getName(),
                  "Unable to parse data: " + e,
                  e);

            // Any parse failure discards the vehicle, including one that was partly filled.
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
            result.put("license_plate", this.licensePlate);
            result.put("model", this.model);
            result.put("uid", this.uid);
            // Putting null removes the key from the JSONObject, so an absent vehicle type is
            // omitted from the output.
            result.put("vehicle_type", this.vehicleType != null ? this.vehicleType.toJson()
                                                                : null);
            result.put("vin", this.vin);
        } catch (JSONException e) {
            Log.e(Vehicle.class.getName(),
                  "Unable to encode data: " + e,
                  e);

            // Encoding errors return null instead of a partial object.
            result = null;
        }

        return result;
    }
}
