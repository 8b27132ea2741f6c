package app.checklist;

import org.json.JSONObject;

import app.json.JsonFields;

/**
 * A work order.
 */
public class WorkOrder {
    /**
     * The base ID.
     */
    public String baseId;

    /**
     * The email address of the client.
     */
    public String clientEmail;

    /**
     * The name of the client.
     */
    public String clientName;

    /**
     * The contract number.
     */
    public String contractNo;

    /**
     * The name of the driver.
     */
    public String driverName;

    /**
     * The license plate.
     */
    public String licensePlate;

    /**
     * The operation.
     */
    public Checklist.OperationType operation;

    /**
     * The operation number.
     */
    public String operationNo;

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
    public static WorkOrder fromJson(JSONObject jsonData) {
        // Always returns an object. Nothing here throws or checks for required keys, so even an
        // empty JSON object yields a work order.
        WorkOrder result = new WorkOrder();
        result.uid = JsonFields.getStringOrEmpty(jsonData, "uid");
        result.baseId = JsonFields.getStringOrEmpty(jsonData, "base_id");
        result.clientEmail = JsonFields.getStringOrEmpty(jsonData, "client_email");
        result.clientName = JsonFields.getStringOrEmpty(jsonData, "client_name");
        result.contractNo = JsonFields.getStringOrEmpty(jsonData, "contract_no");
        result.driverName = JsonFields.getStringOrEmpty(jsonData, "driver_name");
        // The only field not kept as a string; its text is converted by Checklist.toOperationType.
        result.operation = Checklist.toOperationType(JsonFields.getStringOrEmpty(jsonData, "operation"));
        result.operationNo = JsonFields.getStringOrEmpty(jsonData, "operation_no");
        result.licensePlate = JsonFields.getStringOrEmpty(jsonData, "license_plate");

        return result;
    }
}
