/*
 * Checks the JSON model rules: which input each fromJson accepts or rejects with null, the
 * defaults it fills in, and what toJson writes back. The tests build objects from single-quoted
 * JSON strings. They read the results through public fields and confirm round trips by parsing
 * toJson output again. Checklist parsing depends on the bases stored in the CheckinClient
 * singleton, which the first test sets.
 */
package app.checklist;

import app.checklist.api.CheckinClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric supplies Android classes such as Log and org.json on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    private static JSONObject json(String s) throws Exception {
        // Turns every single quote into a double quote so the fixtures need no escaping; this
        // means data cannot contain an apostrophe.
        return new JSONObject(s.replace('\'', '"'));
    }

    private static JSONObject checklistJson() throws Exception {
        // A minimal valid checklist: base B-1, one vehicle, one damage type T, one category, group
        // and item, and one left marker M1 that refers to T.
        return json("{'base_id':'B-1','vehicle':{'uid':'V','license_plate':'P','model':'M'},"
                + "'damage_sheet_item_types':[{'uid':'T','name':'n','image_url':'u','ex_image_url':'x','last_modified':'2024-03-01 08:00:00'}],"
                + "'categories':[{'uid':'C','groups':[{'uid':'G','items':[{'uid':'I','name':'i','is_numeric':0}]}]}],"
                + "'checkout_operation':'refuelling','damage_sheet_items':{'left':[{'uid':'M1','damage_sheet_item_type_id':'T','pos_x':0.5,'pos_y':0.5}]}}");
    }

    /**
     * Checklist.fromJson's completeness rule (vehicle, a known base, a category, a damage type) and
     * its round trip through toJson; toOperationType's exact, case-sensitive names.
     */
    @Test
    public void checklistCompletenessAndOperationType() throws Exception {
        // Checklist.fromJson only accepts a base_id found in the client's bases, and this value
        // stays in the singleton after the test.
        CheckinClient.getInstance().bases = new ArrayList<>(Arrays.asList(
                BranchAddress.fromJson(json("{'uid':'B-1','name':'n','address':'a','locality':'l'}"))));
        Checklist cl = Checklist.fromJson(checklistJson());
        assertNotNull(cl);
        assertEquals(Checklist.OperationType.REFUELLING, cl.checkoutOperation);
        assertEquals(1, cl.leftCount);
        // Markers read as part of a checklist are marked as existing already, and their type is
        // resolved from damage_sheet_item_type_id.
        assertTrue(cl.leftItems.get(0).existedAlready);
        assertEquals("T", cl.leftItems.get(0).damageType.uid);
        cl.photos.add("file:///x.png");
        JSONObject out = cl.toJson();
        assertEquals("refuelling", out.getString("checkout_operation"));
        // A photo is written as the placeholder token, not as its file URI.
        assertEquals("[\"__$_PHOTO_$__\"]", out.getJSONArray("photos").toString());
        assertEquals("M1", out.getJSONObject("damage_sheet_items").getJSONArray("left").getJSONObject(0).getString("uid"));

        // Each case starts from a fresh fixture and breaks exactly one rule; B-9 is not among the
        // known bases.
        JSONObject j = checklistJson();
        j.put("base_id", "B-9");
        assertNull(Checklist.fromJson(j));
        j = checklistJson();
        j.getJSONArray("categories").getJSONObject(0).remove("uid");
        assertNull(Checklist.fromJson(j));
        j = checklistJson();
        j.getJSONArray("damage_sheet_item_types").getJSONObject(0).remove("name");
        assertNull(Checklist.fromJson(j));
        j = checklistJson();
        j.getJSONObject("vehicle").remove("uid");
        assertNull(Checklist.fromJson(j));
        j = checklistJson();
        j.remove("vehicle");
        assertNull(Checklist.fromJson(j));

        assertEquals(Checklist.OperationType.RENTAL, Checklist.toOperationType("rental"));
        // Names are matched exactly, so "Rental" and "" both fall back to NONE.
        assertEquals(Checklist.OperationType.NONE, Checklist.toOperationType("Rental"));
        assertEquals(Checklist.OperationType.NONE, Checklist.toOperationType(""));
    }

    /** DamageReportClass drops items whose five costs are all 0 (hasEmptyItems), rejects a group without name or uid. */
    @Test
    public void damageGroupFiltersEmptyItems() throws Exception {
        // Item A gives its cost as the string "80", which reads as 80. Item B's costs are all
        // zero, so it is dropped and sets the flag. In item C the empty heavy-dent string reads as
        // 0, but replacement 650 keeps the item. That leaves 2 items.
        DamageReportClass g = DamageReportClass.fromJson(json("{'uid':'D','name':'Hull','items':["
                + "{'uid':'A','name':'a','costs_light_scratch':'80'},{'uid':'B','name':'b','costs_replacement':0},"
                + "{'uid':'C','name':'c','costs_heavy_dent':'','costs_replacement':650}]}"));
        assertEquals(2, g.items.size());
        assertEquals("A", g.items.get(0).uid);
        assertEquals(80, g.items.get(0).costLightScratch, 0);
        assertEquals(650, g.items.get(1).costReplacement, 0);
        assertTrue(g.hasEmptyItems);
        // Null items give an empty list without setting the flag.
        assertFalse(DamageReportClass.fromJson(json("{'uid':'D','name':'Hull','items':null}")).hasEmptyItems);
        assertNull(DamageReportClass.fromJson(json("{'uid':'D','items':[]}")));
        // A number in place of an item object throws inside parsing, so the whole group is null.
        assertNull(DamageReportClass.fromJson(json("{'uid':'D','name':'Hull','items':[1]}")));

        g.items.get(0).intensity = DamageReportItem.DamageIntensity.NoDamage;
        JSONArray items = g.toJson().getJSONArray("items");
        assertEquals("none", items.getJSONObject(0).getString("intensity"));
        // Item C has no intensity, so its key is left out rather than written as null.
        assertFalse(items.getJSONObject(1).has("intensity"));
    }

    /**
     * DamageItem's default value (descending: the maximum if given, else the minimum; ascending: the
     * minimum), is_numeric as boolean or number, required fields, options and the translation map.
     */
    @Test
    public void damageItemDefaultsAndTranslations() throws Exception {
        JSONObject j = json("{'uid':'I','name':'n','is_numeric':1,'min_value':2,'max_value':8,"
                + "'options':'a, b,','translation':'de: Anker \\n it:\\nno colon\\n :x\\nfr:Ancre'}");
        DamageItem up = DamageItem.fromJson(j, false);
        // Ascending, the default value is the minimum, 2.
        assertEquals(2, up.value);
        assertTrue(up.isNumeric);
        // Options split on commas and keep the leading space of " b", while the empty piece after
        // the last comma is dropped.
        assertEquals("[a,  b]", Arrays.toString(up.options));
        // Only lines with a non-empty key and value survive, trimmed. "it:", "no colon" and " :x"
        // are ignored.
        assertEquals("{de=Anker, fr=Ancre}", up.translationMap.toString());
        assertEquals(8, DamageItem.fromJson(j, true).value);
        j.remove("max_value");
        assertEquals(2, DamageItem.fromJson(j, true).value);
        // With no max_value given, the maximum becomes Integer.MAX_VALUE and the descending
        // default falls back to the minimum.
        assertEquals(Integer.MAX_VALUE, DamageItem.fromJson(j, true).maxValue);
        j.put("value", 5);
        // An explicit value overrides both defaults.
        assertEquals(5, DamageItem.fromJson(j, true).value);
        j.put("translation", "plain text");
        // Text without any usable key-value line gives a null map, not an empty one.
        assertNull(DamageItem.fromJson(j, false).translationMap);
        j.put("translation", "de:\nit: ");
        assertNull(DamageItem.fromJson(j, false).translationMap);
        j.put("is_numeric", "maybe");
        // is_numeric must be a boolean or a number, and any other string rejects the item.
        assertNull(DamageItem.fromJson(j, false));
        j.put("is_numeric", false);
        j.remove("uid");
        assertNull(DamageItem.fromJson(j, false));

        j.put("uid", "I");
        // The encoded item reads back with the same options, including " b", the same value 5 and
        // is_numeric false.
        DamageItem back = DamageItem.fromJson(DamageItem.fromJson(j, false).toJson(), false);
        assertEquals("a, b", String.join(",", back.options));
        assertEquals(5, back.value);
        assertFalse(back.isNumeric);
    }

    /**
     * The damage tree encodes again what it parsed: a category without groups and a group without
     * items (missing or null) give empty lists; a marker keeps existed_already.
     */
    @Test
    public void damageTreeAndMarkerRoundTrip() throws Exception {
        // A category without groups still writes an empty groups array.
        assertEquals("[]", DamageCategory.fromJson(json("{'uid':'C'}"), false).toJson().getJSONArray("groups").toString());
        DamageCategory c = DamageCategory.fromJson(json("{'uid':'C','groups':[{'uid':'G'},{'uid':'H','items':null}]}"), false);
        JSONArray groups = c.toJson().getJSONArray("groups");
        assertEquals("[]", groups.getJSONObject(0).getJSONArray("items").toString());
        assertEquals("[]", groups.getJSONObject(1).getJSONArray("items").toString());

        DamageMarker m = DamageMarker.fromJson(json("{'uid':'M','damage_sheet_item_type_id':'T','pos_x':0.5,'pos_y':0.25}"));
        // existed_already defaults to false when absent and survives a round trip once set.
        assertFalse(m.existedAlready);
        m.existedAlready = true;
        assertTrue(DamageMarker.fromJson(m.toJson()).existedAlready);
    }

    /** Vehicle rejects a missing plate, uid or model and a vehicle_type that is no object; DamageType needs all five fields and a parseable date. */
    @Test
    public void vehicleAndDamageTypeRejections() throws Exception {
        JSONObject v = json("{'uid':'V','license_plate':'P','model':'M','vehicle_type':{'uid':'VT','front_image_url':'f'}}");
        assertEquals("f", Vehicle.fromJson(v).vehicleType.frontImageUrl);
        assertNull(Vehicle.fromJson(json("{'uid':'V','model':'M'}")));
        assertNull(Vehicle.fromJson(json("{'license_plate':'P','model':'M'}")));
        assertNull(Vehicle.fromJson(json("{'uid':'V','license_plate':'P'}")));
        // A vehicle_type that is not an object rejects the whole vehicle, while an empty object
        // only leaves vehicleType null.
        assertNull(Vehicle.fromJson(json("{'uid':'V','license_plate':'P','model':'M','vehicle_type':'VT'}")));
        assertNull(Vehicle.fromJson(json("{'uid':'V','license_plate':'P','model':'M','vehicle_type':{}}")).vehicleType);

        JSONObject t = json("{'uid':'T','name':'n','image_url':'u','ex_image_url':'x','last_modified':'2024-03-01 08:00:00'}");
        assertEquals("x", DamageType.fromJson(t).exImageUrl);
        t.put("last_modified", "yesterday");
        // last_modified must parse as a date, and any other text rejects the type.
        assertNull(DamageType.fromJson(t));
        t.put("last_modified", "2024-03-01 08:00:00");
        t.put("image_url", JSONObject.NULL);
        // A JSON null counts as missing for a required field.
        assertNull(DamageType.fromJson(t));
    }
}
