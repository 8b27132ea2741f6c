/*
 * Exercises the damage report on a check-in. DamageReportActivity imports priced shortfalls from
 * the last check-out into report sections and lets entries be edited, added and removed through
 * dialogs. DamageReportSummaryActivity prices the report, takes a signature and uploads it. Each
 * test signs in, gets a checklist from Session, adjusts items or report entries directly, then
 * builds the activity so it reads them on setup. The static helpers find items by uid, render a
 * section as "uid=cost" strings, force the list to lay out and answer the newest dialog.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.checklist.Checklist;
import app.checklist.DamageCategory;
import app.checklist.DamageGroup;
import app.checklist.DamageReportClass;
import app.checklist.DamageItem;
import app.checklist.DamageReportItem;
import app.checklist.api.CheckinClient;

import net.melronex.charterchecklist.Gateway;
import net.melronex.charterchecklist.R;
import net.melronex.charterchecklist.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class DamageReportJobsTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Used for resource strings and as the context of the upload.
        ctx = RuntimeEnvironment.getApplication();
        Session.signIn();
    }

    static DamageItem item(Checklist cl, String uid) {
        for (DamageCategory c : cl.categories)
            for (DamageGroup g : c.groups)
                for (DamageItem i : g.items)
                    if (i.uid.equals(uid)) return i;
        // A missing uid fails the test at once, unlike report(), which returns null so a removed
        // entry can be asserted.
        throw new AssertionError(uid);
    }

    static DamageReportItem report(Checklist cl, String uid) {
        // Compared as uid.equals(i.uid) so entries without a uid, like those the tests add, do not
        // throw.
        for (DamageReportClass g : cl.damageReportClasses)
            for (DamageReportItem i : g.items)
                if (uid.equals(i.uid)) return i;
        return null;
    }

    static List<String> uids(DamageReportClass g) {
        List<String> out = new ArrayList<>();
        // Each entry becomes uid=cost, so one string comparison checks order, membership and
        // imported cost together.
        for (DamageReportItem i : g.items) out.add(i.uid + "=" + i.costUnspecified);
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Activity a, int position, int id) {
        idle();
        RecyclerView list = a.findViewById(R.id.checklist_itemsList);
        // Measuring and laying out at a fixed 1000×2000 px makes the RecyclerView bind holders for
        // the asked positions; otherwise the lookup can give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at (1, 1), 10 ms apart, make a plain tap at the view's top-left corner.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Types text into the latest dialog's field and presses its positive button. */
    private static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With null the dialog is confirmed as it stands, as for pickers and confirmations.
        if (text != null)
            ((EditText) shadowOf(d).getView().findViewById(R.id.checklist_item_number)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View withText(View v, String text) {
        // contentEquals compares the CharSequence, so styled text matches too; the search is depth
        // first and returns the first match.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** A check-out of ST-101 with 6 fenders, the dinghy and 8 life jackets, then its check-in. */
    private Checklist checkInAfterCheckout() throws Exception {
        Checklist out = Session.checkOut("ST-101", Checklist.OperationType.RENTAL, "WO-1001", "C-2024-0815");
        item(out, "I-102").value = 6;
        item(out, "I-104").value = 1;
        item(out, "I-105").value = 8;
        String[] done = new String[1];
        // Joining error and result into a string gives a non-null value even when both are null,
        // so the wait ends on any reply.
        CheckinClient.getInstance().uploadChecklist(ctx, out, (e, p) -> {}, (e, r) -> done[0] = e + "/" + r);
        Gateway.until(() -> done[0] != null);
        // The check-in after this upload carries the check-out values as checkoutValue.
        return Session.checkIn("ST-101", "WO-1001");
    }

    /**
     * Job 19: check-in differences from the last check-out are imported; intensity picker, cost and
     * label edits, insert and delete work on the sections; next past the last section opens the summary.
     */
    @Test
    public void damageReportImportsEditsAndOpensSummary() throws Exception {
        Checklist cl = checkInAfterCheckout();
        assertEquals(6, item(cl, "I-102").checkoutValue);
        // Fenders drop from 6 to 4, a shortfall of 2 at 35.00, hence II-102 at 70.0; the dinghy,
        // on at check-out, imports II-104 at 1800.0; life jackets stay at 8 and import nothing.
        item(cl, "I-102").value = 4;
        item(cl, "I-105").value = 8;
        DamageReportActivity a = Robolectric.buildActivity(DamageReportActivity.class).setup().get();
        // Imported entries are appended after the section's own two entries.
        assertEquals("[DRI-4=0.0, DRI-5=0.0, II-102=70.0, II-104=1800.0]", uids(cl.damageReportClasses.get(1)).toString());

        // Hull: Bow's intensity picker (No damage, the four priced intensities).
        tap(row(a, 0, R.id.damage_report_button));
        NumberPicker picker = (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Max 4 means five choices, No damage at 0 plus four priced intensities, and index 2 is
        // HeavyScratch.
        assertEquals(4, picker.getMaxValue());
        picker.setValue(2);
        answer(null);
        assertEquals(DamageReportItem.DamageIntensity.HeavyScratch, report(cl, "DRI-1").intensity);
        assertEquals(ctx.getString(R.string.damageReport_item_heavyScratch),
                ((TextView) row(a, 0, R.id.damage_report_button)).getText().toString());

        withText(a.findViewById(R.id.checklist_itemsList), ctx.getString(R.string.checklist_ui_next)).performClick();
        idle();
        // The second section's rows are DRI-4, DRI-5, II-102, II-104, so row 2 is the fender
        // import.
        tap(row(a, 2, R.id.damage_report_button));
        // A comma is accepted as decimal separator: "12,5" becomes 12.5.
        answer("12,5");
        assertEquals(12.5, report(cl, "II-102").costUnspecified, 0);
        // Tapping the title instead of the button edits the entry's name.
        tap(row(a, 2, R.id.checklist_titleHolder));
        answer("Fender pair");
        assertEquals("Fender pair", report(cl, "II-102").name);

        withText(a.getWindow().getDecorView(), ctx.getString(R.string.checklist_ui_reportInsert)).performClick();
        idle();
        // Insert asks first for the name, then for the cost; the new entry is appended to the
        // current section and takes its class id.
        answer("Cover torn");
        answer("40");
        DamageReportItem added = cl.damageReportClasses.get(1).items.get(4);
        assertEquals("Cover torn", added.name);
        assertEquals(40.0, added.costUnspecified, 0);
        assertEquals("DRC-EQ", added.damageReportClassId);

        tap(row(a, 3, R.id.damage_report_button));
        // An empty cost leads to a second dialog whose confirmation deletes the entry, leaving
        // four.
        answer("");
        answer(null);
        assertNull(report(cl, "II-104"));
        assertEquals(4, cl.damageReportClasses.get(1).items.size());

        // Next in the last section opens the summary.
        withText(a.findViewById(R.id.checklist_itemsList), ctx.getString(R.string.checklist_ui_next)).performClick();
        idle();
        assertEquals(DamageReportSummaryActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sections: an unnamed separator first opens on the first named section; Back from there leaves the screen. */
    @Test
    public void unnamedFirstSection() throws Exception {
        Checklist cl = Session.checkIn("ST-101", null);
        DamageReportClass separator = new DamageReportClass();
        separator.name = "";
        separator.uid = "DRC-SEP";
        separator.items = new ArrayList<>();
        separator.hasEmptyItems = true;
        // An empty-named section put first must be skipped on opening, so row 0 shows Bow from the
        // first named section.
        cl.damageReportClasses.add(0, separator);
        DamageReportActivity a = Robolectric.buildActivity(DamageReportActivity.class).setup().get();
        assertEquals("Bow", ((TextView) row(a, 0, R.id.checklist_title)).getText().toString());
        // The first named section is the first shown, so back has nowhere to go and finishes.
        a.onBackClick(null);
        assertTrue(a.isFinishing());
    }

    /** Cost editors: a cost that is no number adds or changes nothing. */
    @Test
    public void costEditorsIgnoreNoNumber() throws Exception {
        Checklist cl = Session.checkIn("ST-101", null);
        DamageReportActivity a = Robolectric.buildActivity(DamageReportActivity.class).setup().get();
        View insert = withText(a.getWindow().getDecorView(), ctx.getString(R.string.checklist_ui_reportInsert));
        insert.performClick();
        idle();
        answer("Cover torn");
        // "." is not a number, so nothing is added and the section keeps its two entries.
        answer(".");
        assertEquals(2, cl.damageReportClasses.get(0).items.size());
        insert.performClick();
        idle();
        answer("Cover torn");
        answer("40");
        tap(row(a, 2, R.id.damage_report_button));
        // "1.2.3" fails to parse, so the cost stays 40.
        answer("1.2.3");
        assertEquals(40.0, cl.damageReportClasses.get(0).items.get(2).costUnspecified, 0);
    }

    /**
     * DamageReportActivity's import rule: only priced items with a damage report class import; numeric
     * ones when fewer are present than at check-out (difference × unit price / 100), plain switches
     * set at check-out and off now (quantity 1); option items never; reopening rebuilds the imports.
     */
    @Test
    public void importRule() throws Exception {
        Checklist cl = Session.checkIn("ST-101", null);
        item(cl, "I-102").checkoutValue = 5;                    // numeric, 5 → 3: 2 × 35.00
        item(cl, "I-102").value = 3;
        item(cl, "I-105").checkoutValue = 2;                    // numeric, more present: none
        item(cl, "I-105").value = 5;
        item(cl, "I-104").checkoutValue = 1;                    // switch, on → off: 1800.00
        DamageItem anchor = item(cl, "I-101");                  // switch, still on: none
        anchor.unitPrice = 1000;
        anchor.damageReportClassId = "DRC-HULL";
        anchor.checkoutValue = 1;
        anchor.value = 1;
        DamageItem sail = item(cl, "I-103");                    // options: none
        sail.unitPrice = 1000;
        sail.damageReportClassId = "DRC-HULL";
        sail.checkoutValue = 1;
        DamageItem extinguisher = item(cl, "I-106");            // no damage report class: none
        extinguisher.unitPrice = 1000;
        extinguisher.checkoutValue = 1;
        item(cl, "I-107").damageReportClassId = "DRC-HULL";     // no unit price: none
        item(cl, "I-107").checkoutValue = 9;

        // Each build runs the import again on setup.
        Robolectric.buildActivity(DamageReportActivity.class).setup();
        assertEquals("[DRI-1=0.0, DRI-2=0.0]", uids(cl.damageReportClasses.get(0)).toString());
        // Only fenders, 2 × 35.00 = 70.0, and the dinghy at 1800.0 import; the anchor, sail, life
        // jackets, extinguisher and I-107 add nothing.
        assertEquals("[DRI-4=0.0, DRI-5=0.0, II-102=70.0, II-104=1800.0]", uids(cl.damageReportClasses.get(1)).toString());

        item(cl, "I-102").value = 4;
        item(cl, "I-104").value = 1;
        // With fenders now 5 → 4 and the dinghy on again, reopening rebuilds the imports: II-102
        // becomes 1 × 35.00 and II-104 is gone rather than kept from the first run.
        Robolectric.buildActivity(DamageReportActivity.class).setup();
        assertEquals("[DRI-4=0.0, DRI-5=0.0, II-102=35.0]", uids(cl.damageReportClasses.get(1)).toString());
    }

    /**
     * Job 20: on a check-in (ST-202, reservation with penalties) whose report
     * has damaged items, the summary lists them with the total, the terms open in TextActivity, the
     * unsigned submit is refused, and the signed one uploads checklist.damage_report to the gateway,
     * shows the penalties and ends in ConfirmationActivity.
     */
    @Test
    public void summaryListsTotalsAndUploadsDamageReport() throws Exception {
        Checklist cl = Session.checkIn("ST-202", "WO-1002");
        // HeavyScratch on DRI-1 and Replacement on DRI-5 are priced, NoDamage on DRI-2 is left
        // out: two rows, 250 + 1800 = 2050.
        report(cl, "DRI-1").intensity = DamageReportItem.DamageIntensity.HeavyScratch;
        report(cl, "DRI-2").intensity = DamageReportItem.DamageIntensity.NoDamage;
        report(cl, "DRI-5").intensity = DamageReportItem.DamageIntensity.Replacement;
        DamageReportSummaryActivity s = Robolectric.buildActivity(DamageReportSummaryActivity.class).setup().get();

        LinearLayout rows = s.findViewById(R.id.summary_positions);
        assertEquals(2, rows.getChildCount());
        assertEquals("Bow", ((TextView) rows.getChildAt(0).findViewById(R.id.summary_positionName)).getText().toString());
        assertEquals(ctx.getString(R.string.damageReport_item_replacement),
                ((TextView) rows.getChildAt(1).findViewById(R.id.summary_positionIntensity)).getText().toString());
        assertEquals("€ 1800.00", ((TextView) rows.getChildAt(1).findViewById(R.id.summary_positionPrice)).getText().toString());
        assertEquals("€ 2050.00", ((TextView) s.findViewById(R.id.summary_total)).getText().toString());

        s.findViewById(R.id.summary_terms).performClick();
        Intent terms = shadowOf(s).getNextStartedActivity();
        TextActivity t = Robolectric.buildActivity(TextActivity.class, terms).setup().get();
        assertEquals(ctx.getString(R.string.screens_summary_terms), ((TextView) t.findViewById(R.id.title)).getText().toString());
        // The terms button passes its title and text to TextActivity through the intent it starts.
        assertTrue(((TextView) t.findViewById(R.id.text)).getText().toString().contains("The client accepts the damages listed"));

        s.findViewById(R.id.summary_submit).performClick();
        assertEquals(ctx.getString(R.string.signatures_fillForm),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused submit leaves damageReport unset.
        assertNull(cl.damageReport);
        s.findViewById(R.id.summary_signatureHolder).performClick();
        Intent sign = shadowOf(s).getNextStartedActivityForResult().intent;
        // The signature comes back as a byte array in the "data" extra of the result.
        shadowOf(s).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("data", new byte[] {1, 2, 3}));
        s.findViewById(R.id.summary_submit).performClick();

        String penalties = ctx.getString(R.string.dialog_penalties, 155.5);
        // The signed submit uploads to the gateway, and the penalties dialog appears only once
        // that answers.
        Gateway.until(() -> penalties.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 30);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        SubmissionJobsTest.started(s, ConfirmationActivity.class);

        // The uploaded report is read back from the gateway's admin state: two positions, prices
        // and totals as two-decimal strings, no VAT, the signature, the checklist's terms and a
        // check-in mail.
        JSONObject state = Gateway.admin("/admin/state").getJSONObject("result");
        JSONObject dr = state.getJSONObject("latest").getJSONObject("V-2").getJSONObject("checklist").getJSONObject("damage_report");
        JSONArray positions = dr.getJSONArray("positions");
        assertEquals(2, positions.length());
        assertEquals("DRI-1", positions.getJSONObject(0).getJSONObject("item").getString("uid"));
        assertEquals("heavy_scratch", positions.getJSONObject(0).getJSONObject("item").getString("intensity"));
        assertEquals("250.00", positions.getJSONObject(0).getString("price"));
        assertEquals("replacement", positions.getJSONObject(1).getJSONObject("item").getString("intensity"));
        assertEquals("2050.00", dr.getString("subtotals"));
        assertEquals("2050.00", dr.getString("totals"));
        assertEquals("0.00", dr.getString("vat"));
        assertEquals("AQID", dr.getString("signature").trim());
        assertEquals(cl.damageReportTerms, dr.getString("terms"));
        assertEquals("checkin", state.getJSONArray("mails").getJSONObject(0).getString("phase"));
    }

    /**
     * The summary's positions and total: a set intensity other than NoDamage is priced at its cost; an
     * item without intensity prices at its single cost when above 0 (no intensity shown); anything
     * else is left out.
     */
    @Test
    public void summaryPositionRule() throws Exception {
        Checklist cl = Session.checkIn("ST-101", null);
        report(cl, "DRI-1").intensity = DamageReportItem.DamageIntensity.LightDent;   // 400
        report(cl, "DRI-2").intensity = DamageReportItem.DamageIntensity.NoDamage;    // left out
        report(cl, "DRI-4").costUnspecified = 99;                                // intensity-priced, none set: left out
        DamageReportItem free = new DamageReportItem();                                    // single cost 12.5
        free.name = "Cushion";
        free.costUnspecified = 12.5;
        DamageReportItem zero = new DamageReportItem();                                    // single cost 0: left out
        zero.name = "Nothing";
        cl.damageReportClasses.get(1).items.add(free);
        cl.damageReportClasses.get(1).items.add(zero);
        // Only DRI-1 at 400 and Cushion at 12.5 qualify, so two rows and a total of 412.50.
        DamageReportSummaryActivity s = Robolectric.buildActivity(DamageReportSummaryActivity.class).setup().get();

        LinearLayout rows = s.findViewById(R.id.summary_positions);
        assertEquals(2, rows.getChildCount());
        assertEquals("€ 400.00", ((TextView) rows.getChildAt(0).findViewById(R.id.summary_positionPrice)).getText().toString());
        assertEquals("Cushion", ((TextView) rows.getChildAt(1).findViewById(R.id.summary_positionName)).getText().toString());
        // An entry priced by its single cost has no intensity, so the intensity view is hidden.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.summary_positionIntensity).getVisibility());
        assertEquals("€ 412.50", ((TextView) s.findViewById(R.id.summary_total)).getText().toString());
    }
}
