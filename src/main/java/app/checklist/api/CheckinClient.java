/*
 * Talks to one remote gateway for a vehicle checklist app, sending every request as a POST of form
 * parameters to gateway.php and keeping the results as public fields on a single shared instance.
 * The usual order is: authenticate creates or loads the device id (udid) and identifies the app;
 * register and its polling confirm the device; auth checks a manager password and loads vehicles;
 * checkIn or checkOut load a checklist and a session token. uploadChecklist then writes the
 * checklist with its photos inlined as Base64 into a private file, opens a submission and sends
 * the file in chunks, and emailChecklist can follow with the returned submission id. Each request
 * hands its outcome to a ResultCallback from a response handler, and most handlers set authError
 * from the server's auth_error flag when a request fails.
 */
package app.checklist.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import app.checklist.BranchAddress;
import app.checklist.Checklist;
import app.checklist.ContactRequest;
import app.checklist.DamageType;
import app.checklist.Vehicle;
import app.checklist.WorkOrder;
import app.image.ImageLoader;
import app.json.JsonFields;
import app.net.WebsiteConnector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import net.melronex.charterchecklist.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ImageLoader, whose inherited loadScaledBitmap shrinks the damage type icons after
 * check-in or check-out; all session state lives in the public fields of the instance returned by
 * getInstance.
 */
public class CheckinClient extends ImageLoader {



    /**
     * Handlers pass a user-facing error message in err (null when the request went through) and
     * the outcome in val, which is null or false on most failure paths.
     */
    public interface ResultCallback<T> {
        void onResult(String err, T val);
    }


    /**
     * udid is read or created in authenticate and is sent by most requests, so authenticate has to
     * run first; password is only assigned by a successful auth, check-in or check-out.
     */
    public String udid, password;
    /**
     * Taken from the check-in or check-out answer and sent as "token" by the submission, chunk
     * upload and email requests.
     */
    public String sessionToken;
    public Checklist.OperationType operationType;
    public ArrayList<Vehicle> vehicles;
    public ArrayList<BranchAddress> bases;
    /**
     * Copied from the manager's perm_app_auto_reset flag on auth; false when the flag is missing.
     */
    public boolean autoReset = false;
    public String managerUid, managerName;
    public String lastPlate;
    public boolean plateInsertion;
    /**
     * Set from the "auth_error" flag of a failed response, false when there is no response body;
     * authenticate resets it to false before its request.
     */
    public boolean authError = false;
    public Checklist checklist;
    public String appName, appImageUrl, userUid;
    public Date lastModified;

    /**
     * Static, so it holds for the whole process; authenticate sets it to true only when the
     * running package name equals one fixed package name.
     */
    public static boolean isDefaultApp;


    private static CheckinClient instance = null;
    /**
     * Creates the instance on the first call and sets the shared WebsiteConnector readTimeout to
     * 60000 at that moment, so the timeout only changes once this client has been asked for.
     */
    public static CheckinClient getInstance() {
        if (CheckinClient.instance == null) {
            CheckinClient.instance = new CheckinClient();
            WebsiteConnector.getInstance().readTimeout = 60000;
        }
        return CheckinClient.instance;
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private CheckinClient() {}


    // Base manager password authentication
    public void auth(Context context, String password, ResultCallback<Boolean> complete) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "auth");
        params.put("udid", udid);
        params.put("password", password);
        // The attempted password travels in the lambda so onAuthResponse can store it only after
        // the answer parsed.
        WebsiteConnector.getInstance().request(context, WebsiteConnector.HttpMethod.POST,
            "gateway.php", params,
            (err, r) -> onAuthResponse(password, complete, context, err, r));
    }
    @SuppressWarnings("unused")
    private void onAuthResponse(String pwd, ResultCallback<Boolean> complete, Context context,
        String err, JSONObject response) {
        // Success needs both no error and a body; a body with an error still goes to the else
        // branch so its auth_error flag can be read.
        if(err == null && response != null) {
            try {
                JSONObject result = response.getJSONObject("result");
                // A missing result or base_manager throws JSONException here, before any field is
                // assigned, so a malformed answer leaves the previous manager, password and
                // vehicles untouched.
                managerUid = JsonFields.getStringOrNull(result.getJSONObject("base_manager"),
                    "uid");
                managerName = JsonFields.getStringOrNull(result.getJSONObject("base_manager"),
                    "name");
                password = pwd;
                autoReset = JsonFields.getBoolean(result.getJSONObject("base_manager"),
                    "perm_app_auto_reset", false);
                // Reset first so vehicles is null whenever the answer has no "vehicle" array
                // (absent, JSON null or another type), and an empty list only when the array is
                // empty; entries that Vehicle.fromJson turns into null are skipped.
                vehicles = null;
                if (result.has("vehicle") && !result.isNull("vehicle")
                        && result.get("vehicle") instanceof JSONArray) {
                    vehicles = new ArrayList<>();
                    JSONArray items = result.getJSONArray("vehicle");
                    for(int i=0; i < items.length(); i++) {
                        Vehicle v = Vehicle.fromJson(items.getJSONObject(i));
                        if(v != null)
                            vehicles.add(v);
                    }
                }
                complete.onResult(null, true);
            } catch(JSONException e) {
                Log.e(CheckinClient.class.getName(), "Unable to parse auth response: " + e, e);
                complete.onResult(context.getString(R.string.connector_requestError), false);
            }
        } else {
            // On failure the callback still gets the connector's error, which may be null if only
            // the body was missing.
            authError = response != null &&
                    JsonFields.getBoolean(response, "auth_error", false);
            complete.onResult(err, false);
        }
    }


    // operation
    public void fetchOperation(Context context, String licensePlate, ResultCallback<WorkOrder> complete) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "operation");
        params.put("udid", udid);
        params.put("license_plate", licensePlate);
        WebsiteConnector.getInstance().request(context, WebsiteConnector.HttpMethod.POST,
            "gateway.php", params,
            (err, r) -> onOperationResponse(complete, context, err, r));
    }
    private void onOperationResponse(ResultCallback<WorkOrder> complete, Context context,
            String err, JSONObject response) {
        if(err == null && response != null) {
            try {
                // A missing result key throws JSONException; NullPointerException is caught too,
                // and both report the generic request error with a null order.
                WorkOrder order = WorkOrder.fromJson(response.getJSONObject("result"));
                complete.onResult(null, order);
            } catch(JSONException | NullPointerException e) {
                Log.e(CheckinClient.class.getName(), "Unable to parse auth response: " + e, e);
                complete.onResult(context.getString(R.string.connector_requestError), null);
            }
        } else {
            authError =
                response != null && JsonFields.getBoolean(response, "auth_error", false);
            complete.onResult(err, null);
        }
    }


    // Fetch bases
    public void fetchBases(Context context, ResultCallback<Boolean> complete) {
        // The request carries only the udid parameter; its answer is handled by onBasesResponse.
        HashMap<String, String> params = new HashMap<>();
        params.put("udid", udid);
        WebsiteConnector.getInstance().request(context, WebsiteConnector.HttpMethod.POST,
            "gateway.php", params,
            (err, r) -> onBasesResponse(complete, context, err, r));
    }
    private void onBasesResponse(ResultCallback<Boolean> complete, Context context,
            String err, JSONObject response) {
        if(err == null && response != null) {
            try {
                JSONObject result = response.getJSONObject("result");
                // After a parsed result bases is never null: a missing "bases" key gives an empty
                // list; entries that BranchAddress.fromJson rejects are dropped.
                if(result.has("bases")) {
                    JSONArray a = result.getJSONArray("bases");
                    bases = new ArrayList<>();
                    for (int i = 0; i < a.length(); i++) {
                        BranchAddress x = BranchAddress.fromJson(a.getJSONObject(i));
                        if (x != null)
                            bases.add(x);
                    }
                } else {
                    bases = new ArrayList<>();
                }
                complete.onResult(null, true);
            } catch(JSONException e) {
                // Here the auth_error flag is read when parsing fails, not when the request fails;
                // the error branch below leaves authError unchanged.
                authError = JsonFields.getBoolean(response, "auth_error", false);
                Log.e(CheckinClient.class.getName(), "Unable to parse auth response: " + e, e);
                complete.onResult(context.getString(R.string.connector_requestError), false);
            }
        } else {
            complete.onResult(err, false);
        }
    }


    /**
     * Decodes the image in two passes: the first only reads its size, the second decodes pixels
     * with a power-of-two inSampleSize chosen from the target width. A width of 0 means the
     * default display's width. Returns null when the size cannot be read or an IOException occurs.
     */
    public Bitmap loadBitmap(Context context, Uri imageUri, int width) {
        Bitmap bm = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream bounds = context.getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(bounds, null, options);
            bounds.close();

            // A zero size from the bounds pass means the stream was not a decodable image, so no
            // pixel decode is tried.
            if (options.outHeight > 0 && options.outWidth > 0) {
                int inSampleSize = 1;
                if (width == 0) {
                    WindowManager wm =
                        (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                    Point size = new Point();
                    wm.getDefaultDisplay().getSize(size);
                    width = size.x;
                }
                // For portrait or square images the target width is scaled by the aspect ratio: a
                // 3000x4000 image with width 1080 gets 3000/4000*1080 = 810.
                if (options.outWidth <= options.outHeight)
                    width = (int) ((float) options.outWidth / options.outHeight * width);
                // Halves until half the width would no longer exceed the target. Example:
                // 4000x3000 with target 1080 halves once to 2000 (1000 is not above 1080), giving
                // inSampleSize 2 and a bitmap about 2000 pixels wide; the 810 target above also
                // ends at 2.
                while (options.outWidth / 2 > width) {
                    options.outHeight /= 2;
                    options.outWidth /= 2;
                    inSampleSize *= 2;
                }
                options.inDither = false;
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = inSampleSize;
                options.inScaled = false;

                // The bounds pass consumed and closed the first stream, so the content is opened
                // again for the real decode.
                InputStream pixels = context.getContentResolver().openInputStream(imageUri);
                bm = BitmapFactory.decodeStream(pixels, null, options);
                pixels.close();
            } else {
                Log.w(CheckinClient.class.getName(), context.getString(
                    R.string.connector_fileDownloadError, "No bitmap dimensions"));
            }
        } catch (IOException e) {
            Log.w(CheckinClient.class.getName(), "Unable to load image: " + e);
        }
        return bm;
    }


    // register
    public void register(Context context, ResultCallback<String> complete,
            ResultCallback<Boolean> registrationComplete) {
        // complete receives the device number as soon as registration is accepted;
        // registrationComplete is called later, once polling confirms the device or gives up.
        requestRegister(context, complete, registrationComplete, 0);
    }
    @SuppressWarnings("unused")
    private void requestRegister(Context context, ResultCallback<String> complete,
            ResultCallback<Boolean> registrationComplete, int retries) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "register");
        params.put("model", Build.MODEL);
        params.put("udid", udid);
        WebsiteConnector.getInstance().request(context, WebsiteConnector.HttpMethod.POST,
            "gateway.php", params,
            (err, r) -> onRegisterResponse(complete, context, registrationComplete,
                retries, err, r));
    }
    @SuppressWarnings("unused")
    private void onRegisterResponse(ResultCallback<String> complete, Context context,
            ResultCallback<Boolean> registrationComplete, int retries, String err,
            JSONObject response) {
        // The result key is required here, unlike the other handlers; a response without it counts
        // as a failed request and is retried.
        if(err == null && response != null && response.has("result")) {
            try {
                JSONObject result = response.getJSONObject("result");
                if (result.has("user_device")) {
                    JSONObject dev = result.getJSONObject("user_device");
                    // The server uid is parsed as an integer and zero-padded to four digits, so
                    // "7" becomes "0007" while "12345" stays as is.
                    String uid = String.format(Locale.getDefault(),"%04d",
                        Integer.parseInt(JsonFields.getStringOrNull(dev, "uid")));
                    complete.onResult(null, uid);
                    // Polling starts with counter 0 right after complete has been given the
                    // number.
                    pollRegisterCheck(context, uid, 0, registrationComplete);
                    return;
                } else {
                    complete.onResult(context.getString(R.string.connector_requestError), null);
                    return;
                }
            } catch(JSONException e) {
                Log.e(CheckinClient.class.getName(), "Unable to parse result: " + e, e);
            }
        } else {
            // Retries follow failures until retries exceeds 10, so the request is sent up to 12
            // times, each retry after a 2000 ms sleep that blocks the thread running this handler.
            if(retries > 10) {
                complete.onResult(err, null);
                return;
            }

            try {
                Thread.sleep(2000);
                requestRegister(context, complete, registrationComplete, retries + 1);
                return;
            } catch(InterruptedException e) { /* Ignored */ }
        }
        // Reached when the result failed to parse or the sleep was interrupted.
        complete.onResult(context.getString(R.string.connector_requestError), null);
    }


    // Register poll: register check
    @SuppressWarnings("unused")
    private void pollRegisterCheck(Context context, String uid, int delay,
            ResultCallback<Boolean> registrationComplete) {
        // delay counts attempts, not time: checks 0 to 29 run, each after a 2000 ms sleep, so
        // about a minute of polling before registrationComplete gets the expiry message with
        // false.
        if(delay < 30) {
            try {
                Thread.sleep(2000);

                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "register_check");
                params.put("udid", udid);
                params.put("uid", uid);
                WebsiteConnector.getInstance().request(context, WebsiteConnector.HttpMethod.POST,
                        "gateway.php", params,
                        (err, r) -> onRegisterCheckResponse(registrationComplete, context, uid, delay,
                                err, r));
                return;
            } catch(InterruptedException e) {
                // An interrupted sleep ends polling with the generic error and a null value rather
                // than false.
                registrationComplete.onResult(context.getString(R.string.connector_requestError), null);
                return;
            }
        }
        registrationComplete.onResult(context.getString(R.string.dialog_deviceRegisterExpired),
            false);
    }
    private void onRegisterCheckResponse(ResultCallback<Boolean> complete, Context context,
            String uid, int delay, String err, JSONObject response) {
        if(err == null && response != null && response.has("result")) {
            try {
                JSONObject result = response.getJSONObject("result");
                // The device counts as confirmed only when user_device is present and not JSON
                // null; otherwise the next check is scheduled.
                if (result.has("user_device") && !result.isNull("user_device"))
                    complete.onResult(null, true);
                else
                    pollRegisterCheck(context, uid, delay + 1, complete);
                return;
            } catch(JSONException e) {
                Log.e(CheckinClient.class.getName(), "Unable to parse result: " + e, e);
            }
        }

        // Failed requests and parse errors also use up one of the 30 checks.
        pollRegisterCheck(context, uid, delay + 1, complete);
    }


    // check-in
    public void checkIn(Context context, String password, String licensePlate,
            Checklist.OperationType operationType, String operationUid, boolean isWholeVehicle,
            BranchAddress base, String clientReservationUid, ResultCallback<Boolean> complete) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "checkin");
        params.put("udid", udid);
        params.put("password", password);
        params.put("license_plate", licensePlate);
        // The operation is the enum's toString() lower-cased with Locale.ROOT.
        params.put("operation", operationType.toString().toLowerCase(Locale.ROOT));
        // base must not be null; its uid identifies the branch.
        params.put("base_id", base.uid);
        // The timestamp is the device clock at request time, formatted with the connector's shared
        // dateFormat.
        params.put("date", WebsiteConnector.dateFormat.format(new Date()));
        params.put("vehicle_present", isWholeVehicle ? "1" : "0");
        if(clientReservationUid != null)
            params.put("client_reservation_id", clientReservationUid);
        WebsiteConnector.getInstance().request(context, WebsiteConnector.HttpMethod.POST,
            "gateway.php", params,
            (err, r) -> onCheckInResponse(context, operationType, operationUid, password,
                complete, err, r));
    }
    /**
     * The operationUid given to checkIn is stored in lastPlate.
     */
    @SuppressWarnings("unused")
    private void onCheckInResponse(Context context, Checklist.OperationType operationType,
            String operationUid, String pwd, ResultCallback<Boolean> complete, String err,
            JSONObject response) {
        if(err == null && response != null) {
            // Cleared before parsing so a failed parse leaves checklist null and the phase below
            // is not set.
            checklist = null;
            try {
                JSONObject result = response.getJSONObject("result");
                // Both the checklist and the session token must be present; missing either gives
                // the parse error and keeps the old session token.
                if(!result.has("checklist") || !result.has("session_token")) {
                    Log.e(CheckinClient.class.getName(), "Unable to parse checklist.");
                    err = context.getString(R.string.checklist_parseError);
                } else {
                    checklist = Checklist.fromJson(result.getJSONObject("checklist"));
                    if(checklist == null)
                        err = context.getString(R.string.checklist_parseError);
                    else {
                        // Icons are scaled to 30 density-independent pixels: at a density of 2.0
                        // that is 60 pixels. Whatever fetchContent returns is passed to
                        // loadScaledBitmap, and a null result leaves that image unset.
                        float dpScale = context.getResources().getDisplayMetrics().density;
                        for (DamageType dt : checklist.damageItemTypes.values()) {
                            String src = WebsiteConnector.getInstance().fetchContent(context,
                                dt.imageUrl, dt.lastModified);
                            if (src != null)
                                dt.image = getInstance().loadScaledBitmap(context, src,
                                    (int) (30 * dpScale));
                            src = WebsiteConnector.getInstance().fetchContent(context,
                                dt.exImageUrl, dt.lastModified);
                            if (src != null)
                                dt.exImage = getInstance().loadScaledBitmap(context, src,
                                    (int) (30 * dpScale));
                        }
                        // A fresh, empty photo list for the capture that follows;
                        // saveChecklistJson later inlines these photos in order.
                        checklist.photos = new ArrayList<>();
                        this.operationType = operationType;
                        lastPlate = operationUid;
                        sessionToken = JsonFields.getStringOrNull(result, "session_token");
                    }
                }
            } catch(JSONException e) {
                Log.e(CheckinClient.class.getName(), "Unable to parse checklist: " + e, e);
                err = context.getString(R.string.checklist_parseError) + "\n" + e.toString();
            }
            if(checklist != null) {
                // The phase decides later which submission command submitChecklistFile sends.
                checklist.phase = Checklist.ChecklistPhase.CHECKIN;
                password = pwd;
            }
        } else {
            authError =
                response != null && JsonFields.getBoolean(response, "auth_error", false);
        }
        // The boolean is simply whether an error message was set, so the error path returns false
        // and success true.
        complete.onResult(err, err == null);
    }


    // check-out
    @SuppressWarnings("unused")
    public void checkOut(Context context, String password, String licensePlate,
            Checklist.OperationType operationType, String operationUid, BranchAddress base,
            String contractNo, String clientName, String clientEmail, String clientReservationUid,
            ResultCallback<Boolean> complete) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "checkout");
        params.put("udid", udid);
        params.put("password", password);
        params.put("license_plate", licensePlate);
        // Same lower-cased operation name as check-in; vehicle_present is always "1" here.
        params.put("operation", operationType.toString().toLowerCase(Locale.ROOT));
        params.put("base_id", base.uid);
        params.put("date", WebsiteConnector.dateFormat.format(new Date()));
        params.put("vehicle_present", "1");
        if(clientReservationUid != null)
            params.put("client_reservation_id", clientReservationUid);
        // Contract fields are sent only for RENTAL and CRV.
        if(operationType == Checklist.OperationType.RENTAL
                || operationType == Checklist.OperationType.CRV) {
            params.put("contract_no", contractNo);
            params.put("contract_name", clientName);
            params.put("contract_email", clientEmail);
        }
        WebsiteConnector.getInstance().request(context, WebsiteConnector.HttpMethod.POST,
            "gateway.php", params,
            (err, r) -> onCheckOutResponse(context, operationType, operationUid, password,
                complete, err, r));
    }
    /**
     * Mirrors onCheckInResponse step for step, except that the phase becomes CHECKOUT, which later
     * selects checkout_submission.
     */
    @SuppressWarnings("unused")
    private void onCheckOutResponse(Context context, Checklist.OperationType operationType,
            String operationUid, String pwd, ResultCallback<Boolean> complete, String err,
            JSONObject response) {
        if(err == null && response != null) {
            checklist = null;
            try {
                JSONObject result = response.getJSONObject("result");
                if(!result.has("checklist") || !result.has("session_token")) {
                    Log.e(CheckinClient.class.getName(), "Unable to parse checklist.");
                    err = context.getString(R.string.checklist_parseError);
                } else {
                    checklist = Checklist.fromJson(result.getJSONObject("checklist"));
                    if(checklist == null)
                        err = context.getString(R.string.checklist_parseError);
                    else {
                        float dpScale = context.getResources().getDisplayMetrics().density;
                        for (DamageType dt : checklist.damageItemTypes.values()) {
                            String src = WebsiteConnector.getInstance().fetchContent(context,
                                dt.imageUrl, dt.lastModified);
                            if (src != null)
                                dt.image = getInstance().loadScaledBitmap(context, src,
                                    (int) (30 * dpScale));
                            src = WebsiteConnector.getInstance().fetchContent(context,
                                dt.exImageUrl, dt.lastModified);
                            if (src != null)
                                dt.exImage = getInstance().loadScaledBitmap(context, src,
                                    (int) (30 * dpScale));
                        }
                        checklist.photos = new ArrayList<>();
                        this.operationType = operationType;
                        lastPlate = operationUid;
                        sessionToken = JsonFields.getStringOrNull(result, "session_token");
                    }
                }
            } catch(JSONException e) {
                Log.e(CheckinClient.class.getName(), "Unable to parse checklist: " + e, e);
                err = context.getString(R.string.checklist_parseError) + "\n" + e.toString();
            }
            if(checklist != null) {
                checklist.phase = Checklist.ChecklistPhase.CHECKOUT;
                password = pwd;
            }
        } else {
            authError =
                response != null && JsonFields.getBoolean(response, "auth_error", false);
        }
        complete.onResult(err, err == null);
    }


    // Writes the checklist JSON, replacing each photo placeholder with the Base64 photo data
    public void saveChecklistJson(Context context, Checklist checklist, ResultCallback<String> complete) {
        // Runs on a new thread, so complete is called from that thread, not from the caller's.
        new Thread(() -> {
            try (FileOutputStream fos = context.openFileOutput("checklist.json", Context.MODE_PRIVATE)) {

                // Each photo placeholder in the serialized JSON is replaced, in order of
                // appearance, by the photo at the same position in checklist.photos.
                String json = checklist.toJson().toString();
                int i = 0, photoPos = 0;
                while(i < json.length()) {
                    int val = json.indexOf("__$_PHOTO_$__", i);
                    if(val != -1) {
                        fos.write(json.substring(i, val).getBytes());
                        // More placeholders than photos: the extra ones are written as the literal
                        // null.
                        if(photoPos < checklist.photos.size()) {
                            try (InputStream is = context.getContentResolver().openInputStream(Uri.parse(
                                    checklist.photos.get(photoPos++)))) {
                                // 12288 is a multiple of three, so each full buffer encodes to
                                // exactly 16384 Base64 characters without padding.
                                byte[] raw = new byte[12288];
                                int num = 0;
                                while((num = is.read(raw)) > 0)
                                    fos.write(Base64.encodeToString(raw, 0, num, Base64.NO_WRAP).getBytes());
                            }
                        } else {
                            fos.write("null".getBytes());
                        }
                        // Continues the search right after the placeholder so its text never
                        // reaches the file.
                        i = val + "__$_PHOTO_$__".length();
                    } else {
                        fos.write(json.substring(i).getBytes());
                        i = json.length();
                    }
                }
                fos.close();

                // Delete the photo files
                for(String f : checklist.photos)
                    context.deleteFile(f.substring(f.lastIndexOf("/") + 1));

                // The callback gets the private file name, not a path; submitChecklistFile
                // resolves it with getFileStreamPath.
                complete.onResult(null, "checklist.json");
            } catch(IOException e) {
                Log.e(CheckinClient.class.getName(), "Unable to store checklist: " + e, e);
                complete.onResult(e.getLocalizedMessage(), null);
            }
        }).start();
    }


    // submission
    public void uploadChecklist(Context context, Checklist checklist,
            ResultCallback<Double> uploadComplete, ResultCallback<Pair<String, Double>> complete) {
        // Progress is reported as 0.0 before saving starts; later values are fractions of the file
        // sent, and complete finally gets the submission id with the summed penalty.
        uploadComplete.onResult(null, 0.0);
        saveChecklistJson(context, checklist, (err, file) ->
            submitChecklistFile(context, checklist, uploadComplete, complete, err, file));
    }
    private void submitChecklistFile(Context context, Checklist checklist, ResultCallback uploadComplete,
            ResultCallback<Pair<String, Double>> complete, String err, String file) {
        // A failed save hands on no file name, only its error.
        File fileObj = file != null ? context.getFileStreamPath(file) : null;
        if(fileObj != null) {
            // Initiate submission
            HashMap<String, String> params = new HashMap<>();
            // Any phase other than CHECKIN sends checkout_submission.
            params.put("cmd", checklist.phase == Checklist.ChecklistPhase.CHECKIN ? "checkin_submission" : "checkout_submission");
            params.put("checklist_size", String.valueOf(fileObj.length()));
            params.put("udid", udid);
            // Needs the session token of a prior check-in or check-out and a checklist with a
            // non-null vehicle.
            params.put("token", sessionToken);
            params.put("vehicle_id", checklist.vehicle.uid);
            WebsiteConnector.getInstance().request(context, WebsiteConnector.HttpMethod.POST,
                "gateway.php", params,
                (e, r) -> onSubmitResponse(context, file, checklist, fileObj, uploadComplete,
                    complete, err, e, r));
        } else {
            complete.onResult(err != null ? err : context.getString(R.string.submission_notFound), null);
        }
    }
    /**
     * err is the save error from saveChecklistJson, error is the submission request's error; only
     * error is reported here.
     */
    @SuppressWarnings({"unused", "UnusedAssignment"})
    private void onSubmitResponse(Context context, String file, Checklist checklist, File fileObj,
            ResultCallback onProgress, ResultCallback<Pair<String, Double>> complete,
            String err, String error, JSONObject response) {
        try {
            JSONObject result = null;
            if(error == null && response != null) {
                if (response.has("result") && !response.isNull("result"))
                    result = response.getJSONObject("result");
            }
            // Without a submission_id no chunk is sent and complete gets the request's error, or
            // the generic one, with a null value.
            String submissionUid = (result != null) ? result.getString("submission_id") : null;
            if (submissionUid != null) {
                // Reads the file from its start with a fresh stream; its length is the total the
                // chunk loop counts toward, with a retry counter of 0.
                uploadChunk(context, context.openFileInput(file), checklist, file, submissionUid, 0,
                    fileObj.length(), 0, onProgress, complete);
            } else {
                complete.onResult(error != null ? error : context.getString(R.string.connector_requestError), null);
            }
        } catch(JSONException |FileNotFoundException e) {
            Log.e(CheckinClient.class.getName(), "Unable to parse submission response: " + e, e);
            complete.onResult(context.getString(R.string.connector_requestError), null);
        }
    }

    // upload chunk
    private void uploadChunk(Context context, InputStream stream, Checklist checklist, String file,
            String submissionUid, long pos, long len, int retries, ResultCallback<Double> onProgress,
            ResultCallback<Pair<String, Double>> complete) {
        // Chunks are 76800 bytes. Example for a 200000-byte file: chunks start at 0 and 76800; at
        // 153600, 153600 + 76800 reaches past 200000, so the last chunk is 46400 bytes with done
        // set.
        int cLen = 76800;
        boolean done = false;
        // The chunk that reaches or would run past len is shortened to the remaining bytes and
        // flagged done.
        if(pos + 76800 >= len) {
            done = true;
            cLen = (int)(len - pos);
        }
        try {
            byte[] buffer = new byte[cLen];
            // A single read may return fewer bytes than cLen; numRead is what gets encoded and
            // what onChunkResponse adds to pos.
            int numRead = stream.read(buffer);

            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "checklist_upload");
            params.put("udid", udid);
            params.put("submission_id", submissionUid);
            params.put("token", sessionToken);
            params.put("data", Base64.encodeToString(buffer, 0, numRead, Base64.NO_WRAP));
            params.put("done", done ? "1" : "0");
            // offset tells the server where this chunk starts in the file.
            params.put("offset", String.valueOf(pos));
            params.put("no_email", "1");
            WebsiteConnector.getInstance().request(context, WebsiteConnector.HttpMethod.POST,
                "gateway.php", params,
                (err, r) -> onChunkResponse(pos, numRead, len, onProgress, context, stream,
                    checklist, file, submissionUid, complete, retries, err, r));
        } catch(IOException e) {
            // Read errors retry the same chunk up to four times, one second apart; after that the
            // stream is closed and complete gets the generic error.
            if(retries < 4) {
                try {
                    Thread.sleep(1000);
                    uploadChunk(context, stream, checklist, file, submissionUid, pos, len,
                        retries + 1, onProgress, complete);
                    return;
                } catch (InterruptedException ie) {
                    Log.e(CheckinClient.class.getName(), "Unable to sleep: " + ie.toString(), ie);
                    uploadChunk(context, stream, checklist, file, submissionUid, pos, len,
                        retries + 1, onProgress, complete);
                    return;
                }
            }
            try {
                stream.close();
            } catch(IOException ie) {
                Log.e(CheckinClient.class.getName(), "Unable to close stream: " + ie, ie);
            }
            Log.e(CheckinClient.class.getName(), "Unable to submit checklist chunk " + cLen + "@"
                + pos + "/" + len + ": " + e, e);
            complete.onResult(context.getString(R.string.connector_requestError), null);
        }
    }
    @SuppressWarnings("unused")
    private void onChunkResponse(long pos, int numRead, long len, ResultCallback<Double> onProgress,
            Context context, InputStream stream, Checklist checklist, String file,
            String submissionUid, ResultCallback<Pair<String, Double>> complete, int retries,
            String err, JSONObject response) {
        // On success pos advances by the bytes actually sent, not by the planned chunk length.
        if(err == null && response != null) {
            pos += numRead;
            if(pos < len) {
                // Progress is the sent fraction, for example 76800 / 200000 = 0.384 after the
                // first chunk.
                onProgress.onResult(null, ((double) pos) / len);
                // Reset after every accepted chunk, so the limit of four applies to consecutive
                // failures only.
                retries = 0;
            } else {
                JSONObject result = null;
                double penalty = 0;
                try {
                    if (response.has("result") && !response.isNull("result")
                            && response.get("result") instanceof JSONObject)
                        result = response.getJSONObject("result");

                    // The penalty is the sum of the "amount" of every object in
                    // client_reservation_penalty; other entries, a missing array or a missing
                    // result give 0.
                    if (result != null && result.has("client_reservation_penalty") &&
                            !result.isNull("client_reservation_penalty") && result.get(
                            "client_reservation_penalty") instanceof JSONArray) {
                        JSONArray a = result.getJSONArray("client_reservation_penalty");
                        for (int i = 0; i < a.length(); i++) {
                            JSONObject penaltyResult = !a.isNull(i) && a.get(i) instanceof JSONObject ?
                                a.getJSONObject(i) : null;
                            if (penaltyResult != null)
                                penalty += JsonFields.getFloat(penaltyResult, "amount");
                        }
                    }

                    // The uploaded file is deleted before complete is told the submission id and
                    // penalty.
                    context.deleteFile(file);
                    complete.onResult(null, new Pair<>(submissionUid, penalty));
                    stream.close();
                } catch (IOException | JSONException e) {
                    Log.e(CheckinClient.class.getName(), "Unable to close stream: " + e, e);
                }
                return;
            }
        } else {
            boolean unauthorized = response != null &&
                JsonFields.getBoolean(response, "auth_error", false);
            authError = unauthorized;
            // An auth error stops at once; other failures retry until retries reaches 4, so one
            // chunk is sent at most five times in a row.
            if (unauthorized || retries >= 4) {
                try {
                    stream.close();
                } catch (IOException ie) {
                    Log.e(CheckinClient.class.getName(), "Unable to close stream: " + ie, ie);
                }
                complete.onResult(err, null);
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                Log.e(CheckinClient.class.getName(), "Unable to sleep: " + ie.toString(), ie);
            }
            retries++;
            // The refused chunk was already read from the stream: reopen the file at pos so the
            // retry sends the same bytes.
            try {
                stream.close();
                stream = context.openFileInput(file);
                stream.skip(pos);
            } catch (IOException e) {
                Log.e(CheckinClient.class.getName(), "Unable to reopen checklist: " + e, e);
                complete.onResult(context.getString(R.string.connector_requestError), null);
                return;
            }
        }
        // Sends the next chunk after a success, or the same chunk again from the reopened stream
        // after a failure.
        uploadChunk(context, stream, checklist, file, submissionUid, pos, len, retries,
            onProgress, complete);
    }


    /**
     * Needs the submission id that uploadChecklist delivers and the current session token.
     */
    public void emailChecklist(Context context, String submissionUid,
            ResultCallback<Boolean> complete) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "checklist_email");
        params.put("udid", udid);
        params.put("submission_id", submissionUid);
        params.put("token", sessionToken);
        WebsiteConnector.getInstance().request(context, WebsiteConnector.HttpMethod.POST,
            "gateway.php", params,
            (err, r) -> onEmailResponse(complete, err, r));
    }
    private void onEmailResponse(ResultCallback<Boolean> complete, String err, JSONObject response) {
        // true unless an error was reported or no body came back; in that case authError is also
        // updated.
        Boolean r = Boolean.TRUE;
        if(err != null || response == null) {
            r = Boolean.FALSE;
            authError =
                response != null && JsonFields.getBoolean(response, "auth_error", false);
        }
        complete.onResult(err, r);
    }


    public void sendContactRequest(Context context, ContactRequest request,
            ResultCallback<Boolean> complete) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "contact_request");
        params.put("request", request.toJson().toString());

        // Both version strings stay null if the package cannot be found, and app_version is then
        // put into the map as null.
        String versionName = null, appVersion = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
            versionName = pInfo.versionName;
            appVersion = versionName + " (" + pInfo.versionCode + ")";
        } catch(PackageManager.NameNotFoundException e) { /* Ignored */ }

        params.put("app", context.getString(R.string.app_name));
        params.put("app_version", appVersion);
        params.put("device", Build.DEVICE);
        params.put("model", Build.MODEL);
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("version", Build.VERSION.RELEASE);
        WebsiteConnector.getInstance().request(context, WebsiteConnector.HttpMethod.POST,
            "gateway.php", params,
            (e, r) -> complete.onResult(e, e == null));
    }


    public void authenticate(Context context, String appIdentifier, ResultCallback<Boolean> complete) {
        // compareTo equal to 0 means the package names are identical.
        isDefaultApp = context.getPackageName().compareTo(
            "net.melronex.charterchecklist") == 0;

        // The UDID is generated once with a random UUID and saved with apply, so later launches
        // reuse the same device id.
        SharedPreferences prefs = context.getSharedPreferences("Model", Context.MODE_PRIVATE);
        authError = false;
        udid = prefs.getString("UDID", null);
        if(udid == null) {
            udid = UUID.randomUUID().toString();
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putString("UDID", udid);
            prefsEdit.apply();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "auth");
        params.put("identifier", appIdentifier);
        params.put("udid", udid);
        // Clears the connector's user id before the request; it is set again on success, or from
        // the result when the server reports an auth error with a user_uid.
        WebsiteConnector.getInstance().setUuid(null);
        WebsiteConnector.getInstance().request(context, WebsiteConnector.HttpMethod.POST,
            "gateway.php", params,
            (err, r) -> onIdentifierAuthResponse(context, complete, err, r));
    }


    private void onIdentifierAuthResponse(Context context, ResultCallback complete, String err,
            JSONObject r) {
        if(err == null && r != null) {
            try {
                JSONObject result = r.getJSONObject("result");
                // user_uid is required; without it the JSONException path reports the generic
                // error.
                userUid = result.getString("user_uid");
                WebsiteConnector.getInstance().setUuid(userUid);
                // When "user" is missing, plateInsertion, appName, appImageUrl and lastModified
                // keep their earlier values.
                if(result.has("user")) {
                    JSONObject user = result.getJSONObject("user");
                    plateInsertion = JsonFields.getBoolean(user, "app_plate_insertion", false);
                    appName = !user.isNull("appname") ? user.getString("appname") : null;
                    appImageUrl = !user.isNull("app_image_url") ? user.getString("app_image_url") :
                        null;
                    // last_modified uses the connector's dateFormat; text it cannot parse raises
                    // ParseException and fails the whole authentication.
                    lastModified = !user.isNull("last_modified") ? WebsiteConnector.dateFormat.
                        parse(user.getString("last_modified")) : null;
                }
                // Empty or missing names fall back to the app's own name, and empty image URLs
                // become null, so callers only test appImageUrl for null.
                if (appName == null || appName.isEmpty())
                    appName = context.getString(R.string.app_name);
                if (appImageUrl == null || appImageUrl.isEmpty())
                    appImageUrl = null;
                complete.onResult(null, true);
            } catch(JSONException | ParseException e) {
                Log.e(CheckinClient.class.getName(), "Unable to parse auth response: " + e, e);
                complete.onResult(context.getString(R.string.connector_requestError), false);
            }
        } else {
            boolean unauthorized =
                r != null && JsonFields.getBoolean(r, "auth_error", false);
            authError = unauthorized;
            try {
                    // An error body may still carry a result with user_uid; it is applied only
                    // when auth_error is set, and parse errors here are just logged.
                    JSONObject result = r != null && r.has("result") && r.
                        getJSONObject("result") != null ?
                            r.getJSONObject("result") : null;
                    if(unauthorized && result != null && result.has("user_uid"))
                        WebsiteConnector.getInstance().setUuid(JsonFields.getStringOrNull(result,
                            "user_uid"));
            } catch(JSONException e) {
                Log.e(CheckinClient.class.getName(), "Unable to parse auth response: " + e, e);
            }
            complete.onResult(err, false);
        }
    }
}
