/*
 * Parses a checklist received as JSON into an object graph: vehicle, damage types, damage markers
 * for each vehicle side, damage categories, report classes and texts. It also encodes the
 * checklist back to JSON. fromJson first reads flat fields through JsonFields, then nested
 * structures through each type's own fromJson. It links every marker to its damage type by id and
 * looks up the branch in the bases list held by the CheckinClient singleton, so that list must be
 * loaded before parsing. toJson embeds the whole branch instead of its id, skips some parsed
 * settings, and adds fields fromJson never reads, such as signatures, declarations, notes, the
 * damage report and one marker string per photo.
 */
package app.checklist;

import android.util.Base64;
import android.util.Log;

import app.checklist.api.CheckinClient;
import app.json.JsonFields;
import app.net.WebsiteConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Checklist {
    public enum ChecklistPhase {
        NONE,
        CHECKIN,
        CHECKOUT,
    }
    /**
     * toOperationType builds these values from the "checkout_operation" text. toJson writes them
     * back as their lowercased names, which for every value toOperationType returns is the same
     * text it accepts, so they round-trip. NONE means no operation and is left out on output.
     */
    public enum OperationType {
        NONE,
        RENTAL,
        REPARATION,
        MAINTENANCE,
        REFUELLING,
        TRANSFER,
        CLEANING,
        CHECKIN,
        CRV,
        DISPOSAL,
    }
    /**
     * Resolved in fromJson from "base_id" by searching the CheckinClient bases list, so it is the
     * same instance held in that list, not a copy.
     */
    public BranchAddress                 base                     ;
    public ArrayList<DamageCategory>     categories               ;
    public Date                          checkinDate              ;
    public Date                          checkoutDate             ;
    public OperationType                 checkoutOperation        ;
    public String                        contractEmail            ;
    public String                        contractName             ;
    public String                        contractNo               ;
    public DamageReport                  damageReport             ;
    public ArrayList<DamageReportClass>  damageReportClasses      ;
    public String                        damageReportTerms        ;
    public String                        damageReportTermsTranslation;
    /**
     * Each side has a marker list plus a count. The count is set only in fromJson, to the number
     * of markers parsed for that side, and toJson does not write it.
     */
    public ArrayList<DamageMarker>       backItems                ;
    public int                           backCount                ;
    public ArrayList<DamageMarker>       frontItems               ;
    public int                           frontCount               ;
    public ArrayList<DamageMarker>       leftItems                ;
    public int                           leftCount                ;
    public ArrayList<DamageMarker>       rightItems               ;
    public int                           rightCount               ;
    public ArrayList<DamageMarker>       topItems                 ;
    public int                           topCount                 ;
    /**
     * Keyed by the uid of each DamageType. fromJson uses it to attach a type to every marker
     * through the marker's damageSheetItemTypeId.
     */
    public HashMap<String, DamageType>   damageItemTypes          ;
    /**
     * Not read by fromJson, so it stays null until assigned. toJson then leaves the "declarations"
     * key out.
     */
    public ArrayList<Boolean>            declarations             ;
    public String                        driverName               ;
    public String                        email                    ;
    public double                        imageQuality             ;
    public Date                          lastModified             ;
    public int                           maxImageCount            ;
    public double                        maxImageSize             ;
    public boolean                       numericValuesDescending  ;
    public String                        operationNo              ;
    public ChecklistPhase                phase                    ;
    /**
     * Both collections are created with the object. fromJson can add photo names and toJson can
     * iterate photos without null checks.
     */
    public HashMap<String, String>       photoNames               = new HashMap<String, String>();
    public ArrayList<String>             photos                   = new ArrayList<String>();
    public String                        notes                    ;
    public boolean                       requestPinToClose        ;
    /**
     * The three signatures are raw bytes and are only written by toJson, as Base64 text.
     */
    public byte[]                        signature                ;
    public byte[]                        signatureBaseManager     ;
    public byte[]                        signatureDriver          ;
    public String                        textPrivacy              ;
    public String                        textPrivacyTranslation   ;
    public String                        textTerms                ;
    public String                        textTermsTranslation     ;
    public Vehicle                       vehicle                  ;

    /**
     * Private, so instances come only from fromJson.
     */
    private Checklist() {}

    /**
     * Create a checklist from a JSON object.
     * @param json Checklist in JSON format.
     * @return Checklist, or NULL if it could not be parsed or is incomplete.
     */
    public static Checklist fromJson(JSONObject json) {
        // If a required field throws partway through, the fields already set are discarded
        // together with this object, because the catch replaces it with null.
        Checklist checklist = new Checklist();
        try {
            // getStringOrEmpty never returns null, which toOperationType needs because it calls
            // compareTo on its argument.
            checklist.checkoutOperation = toOperationType(JsonFields.getStringOrEmpty(json, "checkout_operation"));
            checklist.contractEmail = JsonFields.getStringOrNull(json, "contract_email");
            checklist.contractName = JsonFields.getStringOrNull(json, "contract_name");
            checklist.contractNo = JsonFields.getStringOrNull(json, "contract_no");
            checklist.driverName = JsonFields.getStringOrNull(json, "driver_name");
            checklist.email = JsonFields.getStringOrNull(json, "email");
            checklist.operationNo = JsonFields.getStringOrNull(json, "operation_no");
            // getDouble and getInt return 0 for a missing, null, empty or unparsable value, so
            // these settings never abort the parse.
            checklist.imageQuality = JsonFields.getDouble(json, "image_quality");
            checklist.maxImageCount = JsonFields.getInt(json, "max_image_no");
            checklist.maxImageSize = JsonFields.getDouble(json, "max_image_size");
            // This flag must be read before the categories below, because it is passed down to
            // each DamageItem to choose its default value.
            checklist.numericValuesDescending = JsonFields.getBoolean(json, "numeric_values_descending", false);
            checklist.requestPinToClose = JsonFields.getBoolean(json, "request_pin_to_close", false);
            checklist.textPrivacy = JsonFields.getStringOrEmpty(json, "text_privacy");
            checklist.textPrivacyTranslation = JsonFields.getStringOrEmpty(json, "text_privacy_translation");
            checklist.textTerms = JsonFields.getStringOrEmpty(json, "text_terms");
            checklist.textTermsTranslation = JsonFields.getStringOrEmpty(json, "text_terms_translation");

            // read vehicle
            checklist.vehicle = Vehicle.fromJson(json.getJSONObject("vehicle"));

            // read damage item types
            JSONArray damageSheetItemTypes = json.getJSONArray("damage_sheet_item_types");
            // The "damage_sheet_item_types" array read above is required, since getJSONArray
            // throws without it. Types that fromJson rejects are skipped, and when two types share
            // a uid the later one replaces the earlier.
            checklist.damageItemTypes = new HashMap<>();
            for (int itemTypeIndex = 0; itemTypeIndex < damageSheetItemTypes.length(); itemTypeIndex++) {
                DamageType type = DamageType.fromJson(damageSheetItemTypes.getJSONObject(itemTypeIndex));
                if (type != null) {
                    checklist.damageItemTypes.put(type.uid, type);
                }
            }

            // read damage items
            checklist.backItems  = new ArrayList<>();
            // All five side lists are created before the optional block below. A checklist without
            // "damage_sheet_items" still has empty, non-null lists and zero counts.
            checklist.frontItems = new ArrayList<>();
            checklist.leftItems  = new ArrayList<>();
            checklist.rightItems = new ArrayList<>();
            checklist.topItems   = new ArrayList<>();
            // damage items are grouped by vehicle side
            if (json.has("damage_sheet_items") && json.isNull("damage_sheet_items") == false  && json.get("damage_sheet_items") instanceof JSONObject) {
                // Reached only when the field is a JSON object. An array or null value leaves
                // every side empty.
                JSONObject categories = json.getJSONObject("damage_sheet_items");
                Iterator<String> it = categories.keys();
                while (it.hasNext()) {
                    String category = it.next();
                    // Keys are matched exactly and case-sensitively. Any other key, for example
                    // "Back" or "bottom", leaves markers null and its contents are ignored.
                    ArrayList<DamageMarker> markers = null;
                    if (category.compareTo("back") == 0) {
                        markers = checklist.backItems;
                    } else if (category.compareTo("front") == 0) {
                        markers = checklist.frontItems;
                    } else if (category.compareTo("left") == 0) {
                        markers = checklist.leftItems;
                    } else if (category.compareTo("right") == 0) {
                        markers = checklist.rightItems;
                    } else if (category.compareTo("top") == 0) {
                        markers = checklist.topItems;
                    }
                    if (markers != null) {
                        // Throws if a side's value is not an array, which rejects the whole
                        // checklist.
                        JSONArray items = categories.getJSONArray(category);
                        // read item markers of category
                        for (int markerIndex = 0 ; markerIndex < items.length() ; markerIndex++) {
                            DamageMarker damageMarker = DamageMarker.fromJson(items.getJSONObject(markerIndex));
                            if (damageMarker != null) {
                                // A marker whose type id is not in damageItemTypes gets a null
                                // damageType but is still kept.
                                damageMarker.damageType = checklist.damageItemTypes.get(damageMarker.damageSheetItemTypeId);
                                // Every marker read here is flagged as already existing, which
                                // separates it from markers that did not come from this JSON.
                                damageMarker.existedAlready = true;
                                markers.add(damageMarker);
                            }
                        }
                        // The count covers only the markers that were accepted. Four entries with
                        // one rejected by DamageMarker.fromJson give a count of 3.
                        if (category.compareTo("back") == 0) {
                            checklist.backCount = markers.size();
                        } else if (category.compareTo("front") == 0) {
                            checklist.frontCount = markers.size();
                        } else if (category.compareTo("left") == 0) {
                            checklist.leftCount = markers.size();
                        } else if (category.compareTo("right") == 0) {
                            checklist.rightCount = markers.size();
                        } else if (category.compareTo("top") == 0) {
                            checklist.topCount = markers.size();
                        }
                    }
                }
            }

            // read location
            String baseIdToFind = JsonFields.getStringOrEmpty(json, "base_id");
            // Linear search by uid in which the first match wins. If no branch matches, base stays
            // null and the completeness check below rejects the checklist.
            for (BranchAddress ba : CheckinClient.getInstance().bases) {
                if (ba.uid.compareTo(baseIdToFind) == 0) {
                    checklist.base = ba;
                    break;
                }
            }

            // read damage item categories
            JSONArray categories = json.getJSONArray("categories");
            // The "categories" array read above is required. Categories that
            // DamageCategory.fromJson rejects are dropped, and if all are dropped the empty list
            // rejects the checklist below.
            checklist.categories = new ArrayList<>();
            for (int categoryIndex = 0 ; categoryIndex < categories.length() ; categoryIndex++) {
                DamageCategory cat = DamageCategory.fromJson(categories.getJSONObject(categoryIndex), checklist.numericValuesDescending);
                if (cat != null) {
                    checklist.categories.add(cat);
                }
            }

            // read dates
            checklist.checkoutDate = JsonFields.getDate(json, "checkout_date");
            checklist.checkinDate = JsonFields.getDate(json, "checkin_date");

            // read damage report classes
            if (json.has("damage_report_classes") && json.isNull("damage_report_classes") == false && json.get("damage_report_classes") instanceof JSONArray) {
                JSONArray jsonClasses = json.getJSONArray("damage_report_classes");
                // The list is created only inside this block. damageReportClasses therefore stays
                // null when the field is missing or not an array, which toJson checks before
                // encoding it.
                checklist.damageReportClasses = new ArrayList<>();
                for (int i = 0 ; i < jsonClasses.length() ; i++) {
                    DamageReportClass cls = DamageReportClass.fromJson(jsonClasses.getJSONObject(i));
                    if (cls != null) {
                        checklist.damageReportClasses.add(cls);
                    }
                }
            }
            // Both terms texts default to an empty string, never null.
            checklist.damageReportTerms = JsonFields.getStringOrEmpty(json, "damage_report_terms");
            checklist.damageReportTermsTranslation = JsonFields.getStringOrEmpty(json, "damage_report_terms_translation");

            // read the flag image URL of each translation key
            if (json.has("photo_names") && json.isNull("photo_names") == false && json.get("photo_names") instanceof JSONObject) {
                JSONObject photoNames = json.getJSONObject("photo_names");
                Iterator<String> it = photoNames.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Adds to the map created at field initialization, replacing any entry with
                    // the same key.
                    checklist.photoNames.put(key, photoNames.getString(key));
                }
            }

        } catch (JSONException e) {
            // Any JSONException, from a required field or a malformed nested value, turns the
            // whole result into null.
            checklist = null;
            Log.e(Checklist.class.getName(), "Unable to parse checklist: " + e, e);
        }
        // Even a parse without exceptions is rejected when a part needed later is absent. For
        // example, a "categories" array whose two entries both lack a uid yields an empty list and
        // a null checklist. The same happens when no type was accepted, when the vehicle failed to
        // parse, or when base_id matched no branch.
        if (checklist != null && (checklist.vehicle == null || checklist.categories == null || checklist.categories.isEmpty() || checklist.base == null || checklist.damageItemTypes == null || checklist.damageItemTypes.isEmpty())) {
            checklist = null;
        }
        return checklist;
    }

    /**
     * Convert text of "checkout_operation" into enumeration value.
     * @param value String value for operation type.
     * @return Operation type as enumeration value.
     */
    public static OperationType toOperationType(String value) {
        // Unmatched text yields NONE. Matching is exact and case-sensitive, so "Rental" gives
        // NONE. value must not be null.
        OperationType opType = OperationType.NONE;
        if (value.compareTo("checkin") == 0) {
            opType = OperationType.CHECKIN;
        } else if (value.compareTo("cleaning") == 0) {
            opType = OperationType.CLEANING;
        } else if (value.compareTo("disposal") == 0) {
            opType = OperationType.DISPOSAL;
        } else if (value.compareTo("maintenance") == 0) {
            opType = OperationType.MAINTENANCE;
        } else if (value.compareTo("refuelling") == 0) {
            opType = OperationType.REFUELLING;
        } else if (value.compareTo("rental") == 0) {
            opType = OperationType.RENTAL;
        } else if (value.compareTo("reparation") == 0) {
            opType = OperationType.REPARATION;
        } else if (value.compareTo("transfer") == 0) {
            opType = OperationType.TRANSFER;
        }
        return opType;
    }

    /**
     * Convert the checklist to a JSON object.
     * @return Checklist as JSON object, or NULL in case of error. See Android log output.
     */
    public JSONObject toJson() {
        // Requires non-null categories, damageItemTypes and side lists, because they are iterated
        // without checks. fromJson sets all of them on every checklist it returns.
        JSONObject json = new JSONObject();
        try {
            JSONArray categories = new JSONArray();
            for (DamageCategory category : this.categories) {
                categories.put(category.toJson());
            }
            JSONArray itemTypes = new JSONArray();
            // Types come out in HashMap iteration order, not in the order they were read.
            for (DamageType type : this.damageItemTypes.values()) {
                itemTypes.put(type.toJson());
            }
            JSONObject markers = new JSONObject();
            // Names and lists correspond by index, so a side added to one array must be added to
            // the other at the same position.
            String []categoryNames = { "back", "front", "left", "right", "top" };
            ArrayList<ArrayList<DamageMarker>> markerCategories = new ArrayList<>(Arrays.asList(this.backItems, this.frontItems, this.leftItems, this.rightItems, this.topItems));
            for (int i = 0 ; i < markerCategories.size() ; i++) {
                JSONArray markerList = new JSONArray();
                for (DamageMarker marker : markerCategories.get(i)) {
                    markerList.put(marker.toJson());
                }
                // Every side is written as an array, even an empty one, so all five keys are
                // always present.
                markers.put(categoryNames[i], markerList);
            }
            JSONArray photos = new JSONArray();
            // Only the number of paths reaches the output. Three photo paths give three identical
            // entries.
            for (String path : this.photos) {
                // one placeholder per photo
                photos.put("__$_PHOTO_$__");
            }
            JSONArray damageClasses = null;
            if (this.damageReportClasses != null) {
                damageClasses = new JSONArray();
                for (DamageReportClass group : this.damageReportClasses) {
                    damageClasses.put(group.toJson());
                }
            }
            JSONArray decl = null;
            if (this.declarations != null) {
                decl = new JSONArray();
                for (Boolean b : this.declarations) {
                    decl.put(b);
                }
            }
            // Android's JSONObject removes a key when it is put with a null value. Absent optional
            // parts, such as base, dates, operation, report, signatures and null strings, are
            // therefore left out rather than written as JSON null.
            json.put("base"                    , this.base != null ? this.base.toJson() : null);
            json.put("categories"              , categories);
            // Dates use the same WebsiteConnector.dateFormat that JsonFields.getDate parses with,
            // so they read back unchanged.
            json.put("checkin_date"            , this.checkinDate != null ? WebsiteConnector.dateFormat.format(this.checkinDate) : null);
            json.put("checkout_date"           , this.checkoutDate != null ? WebsiteConnector.dateFormat.format(this.checkoutDate) : null);
            // Locale.ROOT keeps the lowercasing independent of the device locale. For example,
            // REFUELLING becomes "refuelling", which toOperationType maps back to the same value.
            json.put("checkout_operation"      , this.checkoutOperation != null && this.checkoutOperation != OperationType.NONE ? this.checkoutOperation.toString().toLowerCase(Locale.ROOT) : null);
            json.put("contract_email"          , this.contractEmail);
            json.put("contract_name"           , this.contractName);
            json.put("contract_no"             , this.contractNo);
            json.put("damage_report"           , this.damageReport != null ? this.damageReport.toJson() : null);
            json.put("damage_report_classes"   , damageClasses);
            json.put("damage_sheet_items"      , markers);
            json.put("damage_sheet_item_types" , itemTypes);
            json.put("declarations"            , decl);
            json.put("email"                   , this.email);
            json.put("notes"                   , this.notes);
            json.put("request_pin_to_close"    , this.requestPinToClose);
            // Base64.DEFAULT inserts line breaks into the encoded text. Each signature is encoded
            // independently of the others.
            json.put("signature"               , this.signature != null ? Base64.encodeToString(this.signature, Base64.DEFAULT) : null);
            json.put("signature_base_manager"  , this.signatureBaseManager != null ? Base64.encodeToString(this.signatureBaseManager, Base64.DEFAULT) : null);
            json.put("signature_driver"        , this.signatureDriver != null ? Base64.encodeToString(this.signatureDriver, Base64.DEFAULT) : null);
            json.put("text_privacy"            , this.textPrivacy);
            json.put("text_privacy_translation", this.textPrivacyTranslation);
            json.put("text_terms"              , this.textTerms);
            json.put("text_terms_translation"  , this.textTermsTranslation);
            json.put("vehicle"                 , this.vehicle != null ? this.vehicle.toJson() : null);
            json.put("photos"                  , photos);
        } catch (JSONException e) {
            // Returns null on failure, so callers must check the result before sending or storing
            // it.
            json = null;
            Log.e(Checklist.class.getName(), "Unable to encode checklist: " + e, e);
        }
        return json;
    }
}
