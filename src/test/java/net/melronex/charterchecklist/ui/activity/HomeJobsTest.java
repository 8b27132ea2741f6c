/*
 * Robolectric tests drive HomeActivity through its check-out and check-in pages, the plate panel
 * with its keypad, the contract and confirmation panels and the vehicle picker, and check both the
 * visible fields and the sessions the gateway recorded. Each test signs in through setUp, starts
 * the activity, then uses ScreenSupport helpers to find views by text or label, answer dialogs and
 * let animations settle. Gateway.until polls for asynchronous gateway answers before anything that
 * depends on them is checked. The private helpers wrap repeated gestures: starting the activity,
 * feeding a plate back from the picker, choosing a NumberPicker value and typing a plate. Two
 * tests change shared static state and restore it in finally blocks so later tests see the
 * defaults.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import app.checklist.Checklist;
import app.checklist.WorkOrder;
import app.checklist.api.CheckinClient;
import app.net.WebsiteConnector;

import net.melronex.charterchecklist.Gateway;
import net.melronex.charterchecklist.R;
import net.melronex.charterchecklist.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static net.melronex.charterchecklist.ui.activity.ScreenSupport.byLabel;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.byText;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.latest;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.message;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.press;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.settle;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.state;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.tapChild;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Set by startHome or by a test that builds the activity itself; every view helper reads from
     * it, so no helper works before one of those has run.
     */
    private HomeActivity home;

    /** Signed in as the intro screens leave it: company code 4711 (plate insertion on), manager 2468. */
    @Before
    public void setUp() throws Exception {
        Session.freshClient(Session.DEVICE);
        Session.companyCode("4711");
        Session.managerPassword("2468");
    }

    /**
     * The bases arrive asynchronously and home_checkoutBase only exists once they have loaded
     * (basesFailureShowsRetry sees null when loading fails), so waiting for it makes later base
     * picks see the full list.
     */
    private void startHome() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Gateway.until(() -> home.findViewById(R.id.home_checkoutBase) != null);
    }

    private View view(int id) {
        return home.findViewById(id);
    }

    /**
     * Climbs two parents from home_checkinBase to reach the container of the check-in page, which
     * holds that page's submit button and its vehicle-not-present toggle.
     */
    private ViewGroup checkinForm() {
        return (ViewGroup) view(R.id.home_checkinBase).getParent().getParent();
    }

    /**
     * Page 0 searches the container of the checkout base holder and page 1 the check-in form, so
     * each page's own label_submit button is pressed rather than whichever one a window-wide
     * search finds.
     */
    private View submit(int page) {
        return byText(page == 0 ? (View) view(R.id.home_checkoutBaseHolder).getParent() : checkinForm(), R.string.label_submit);
    }

    /** onSelectVehicle from holder; the picker's answer (job 10 tests the list itself). */
    private void pickVehicle(View holder, String plate) {
        holder.performClick();
        // The click must have started VehiclesActivity for result with request code 555;
        // receiveResult then delivers the plate under the "vehicle" extra as if the picker had
        // finished, without building the picker's screen.
        ShadowActivity.IntentForResult r = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(555, r.requestCode);
        // started() takes the same launch off the plain started-activity queue, so later
        // peekNextStartedActivity checks see only launches made after the pick, as
        // confirmCancelClosesThePanel relies on.
        assertEquals(VehiclesActivity.class.getName(), started());
        shadowOf(home).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("vehicle", plate));
    }

    /**
     * The holder's click opens an AlertDialog whose custom view is a NumberPicker; value is an
     * index into its list, e.g. 1 picks the second base in basesFillThePicker, and the positive
     * button applies it.
     */
    private void pick(View holder, int value) {
        holder.performClick();
        AlertDialog d = latest();
        ((NumberPicker) shadowOf(d).getView()).setValue(value);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Index 0 gives the rental operation and index 1 maintenance, as the phase and operation
     * fields recorded in checkOut and formRules show.
     */
    private void pickOperation(int index) {
        pick((View) view(R.id.home_checkoutOperation).getParent(), index);
    }

    /**
     * Taps one keypad key per character, found by its label, then the panel's submit, so plates
     * are typed without the dash: "ST303" is looked up and reported back as "ST-303".
     */
    private void lookUp(String plate) {
        View panel = view(R.id.home_plateHolder);
        for (char c : plate.toCharArray()) byLabel(panel, String.valueOf(c)).performClick();
        byText(panel, R.string.label_submit).performClick();
    }

    /**
     * The gateway keeps sessions as an object keyed by id; its values are collected here, and an
     * empty list means no check-out or check-in request arrived, as formRules and
     * resetFormEmptiesTheForm assert.
     */
    private static List<JSONObject> sessions() throws Exception {
        JSONObject s = state().getJSONObject("sessions");
        List<JSONObject> list = new ArrayList<>();
        for (Iterator<String> it = s.keys(); it.hasNext(); ) list.add(s.getJSONObject(it.next()));
        return list;
    }

    /**
     * Returns null when nothing was started, so a test can assert that no screen opened; otherwise
     * it yields the launched class name for comparison.
     */
    private String started() {
        Intent i = shadowOf(home).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Job 6: HomeActivity of a signed-in user loads the bases into the base picker; a pick fills the page's base; plate insertion opens the plate panel. */
    @Test
    public void basesFillThePicker() throws Exception {
        startHome();
        assertEquals(home.getString(R.string.app_name), text(home, R.id.action_bar_title));
        view(R.id.home_checkoutBaseHolder).performClick();
        NumberPicker picker = (NumberPicker) shadowOf(latest()).getView();
        // The picker lists the base names in the order the gateway delivered them, so index 1
        // below selects the second.
        assertArrayEquals(new String[]{"Marina Kastela", "Marina Trogir"}, picker.getDisplayedValues());
        picker.setValue(1);
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Marina Trogir", text(home, R.id.home_checkoutBase));
        assertEquals(View.GONE, view(R.id.home_errorHolder).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.action_bar_plate).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.home_plateHolder).getVisibility());
    }

    /** Job 6, failure: with the gateway unreachable the error panel shows; its retry (onSyncClick) loads the bases once the gateway answers. */
    @Test
    public void basesFailureShowsRetry() throws Exception {
        // Reflection replaces the private baseUrl of the WebsiteConnector singleton so the first
        // base load fails; the original value goes back in finally, before any assertion, so the
        // retry and the other tests reach the gateway again.
        Field baseUrl = WebsiteConnector.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        Object url = baseUrl.get(WebsiteConnector.getInstance());
        baseUrl.set(WebsiteConnector.getInstance(), "http://127.0.0.1:9");
        try {
            // Built directly instead of through startHome, because startHome waits for
            // home_checkoutBase, which never appears while loading fails.
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            Gateway.until(() -> view(R.id.home_errorHolder).getVisibility() == View.VISIBLE);
        } finally {
            baseUrl.set(WebsiteConnector.getInstance(), url);
        }
        assertTrue(latest().isShowing());
        assertNull(view(R.id.home_checkoutBase));
        // Retry hides the error panel at once, before the reload has answered, which is why the
        // bases are waited for afterwards.
        byText(view(R.id.home_errorHolder), R.string.label_retry).performClick();
        assertEquals(View.GONE, view(R.id.home_errorHolder).getVisibility());
        Gateway.until(() -> view(R.id.home_checkoutBase) != null);
        assertEquals(2, CheckinClient.getInstance().bases.size());
    }

    /** Job 7: check-out (plate, RENTAL, contract, base) sends checkout with the contract, shows the confirmation panel; confirm opens ChecklistActivity, and resetForm slides the panel out (INVISIBLE). */
    @Test
    public void checkOut() throws Exception {
        startHome();
        pickVehicle(view(R.id.home_checkoutPlateHolder), "ST-303");
        pickOperation(0);
        View contract = view(R.id.home_contractHolder);
        // Tapping the contract holder opens the contract panel; settle lets its slide-in finish
        // before the visibility is read.
        view(R.id.checklist_contractHolder).performClick();
        settle();
        assertEquals(View.VISIBLE, contract.getVisibility());
        ((EditText) view(R.id.home_contract_no)).setText("C-77");
        ((EditText) view(R.id.home_clientName)).setText("Horvat");
        ((EditText) view(R.id.home_clientEmail)).setText("ivo@example.com");
        // Submitting the panel hides it as INVISIBLE rather than GONE and writes a summary of the
        // form "name <email> (contract number)" into the checkout page.
        byText(contract, R.string.label_submit).performClick();
        settle();
        assertEquals(View.INVISIBLE, contract.getVisibility());
        assertEquals("Horvat <ivo@example.com> (C-77)", text(home, R.id.home_checkoutContract));
        pick(view(R.id.home_checkoutBaseHolder), 0);

        // The submit goes to the gateway, and the confirmation panel only appears once the answer
        // has arrived.
        submit(0).performClick();
        View confirm = view(R.id.home_confirmHolder);
        Gateway.until(() -> confirm.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.checklist_operation_rental), text(home, R.id.checklist_confirmOperation));
        assertEquals("ST-303", text(home, R.id.checklist_confirmVehicle));
        assertEquals("Marina Kastela", text(home, R.id.checklist_confirmBase));
        assertEquals("C-77", text(home, R.id.checklist_confirmContract));
        assertEquals("Anna Berg", text(home, R.id.checklist_confirmBaseManager));
        // One checkout session was recorded, with the base id of the picked base (index 0 gives
        // B-1) and all three contract fields.
        JSONObject s = sessions().get(0);
        assertEquals("checkout", s.getString("phase"));
        assertEquals("rental", s.getString("operation"));
        assertEquals("B-1", s.getString("base_id"));
        assertEquals("C-77", s.getString("contract_no"));
        assertEquals("Horvat", s.getString("contract_name"));
        assertEquals("ivo@example.com", s.getString("contract_email"));

        byText(confirm, R.string.ui_confirm).performClick();
        // peekNextStartedActivity waits without consuming the launch, so started() can still read
        // it on the next line.
        Gateway.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(ChecklistActivity.class.getName(), started());
        // After settle, resetForm has slid the confirmation panel out and cleared the checkout
        // plate.
        settle();
        assertEquals(View.INVISIBLE, confirm.getVisibility());
        assertEquals("", text(home, R.id.home_checkoutPlate));
    }

    /** Job 8: check-in on page 1 (plate, base) sends checkin with the vehicle present, shows the confirmation panel; confirm opens ChecklistActivity. */
    @Test
    public void checkIn() throws Exception {
        startHome();
        view(R.id.home_checkinButton).performClick();
        pickVehicle(view(R.id.home_checkinPlateHolder), "ST-303");
        // The check-in base picker is opened through the parent of home_checkinBase; index 1 is
        // sent as base id B-2.
        pick((View) view(R.id.home_checkinBase).getParent(), 1);
        submit(1).performClick();
        View confirm = view(R.id.home_confirmHolder);
        Gateway.until(() -> confirm.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.checklist_operation_checkin), text(home, R.id.checklist_confirmOperation));
        assertEquals("ST-303", text(home, R.id.checklist_confirmVehicle));
        assertEquals("Marina Trogir", text(home, R.id.checklist_confirmBase));
        // The not-present row stays hidden because the vehicle was chosen on the form, matching
        // vehicle_present true in the session.
        assertEquals(View.GONE, ((View) view(R.id.checklist_confirmVehicleNotPresent).getParent()).getVisibility());
        JSONObject s = sessions().get(0);
        assertEquals("checkin", s.getString("phase"));
        assertEquals("B-2", s.getString("base_id"));
        assertTrue(s.getBoolean("vehicle_present"));

        byText(confirm, R.string.ui_confirm).performClick();
        Gateway.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(ChecklistActivity.class.getName(), started());
    }

    /** Job 8, absent vehicle: looked up on the plate panel (plate picked there), the check-in work order fills page 1; marked not present it goes out with vehicle_present 0 and its reservation, and confirm opens SignatureActivity, as the checklist has a contract. */
    @Test
    public void absentVehicleWithContractOpensSignature() throws Exception {
        startHome();
        // Marking the vehicle not present sends the choice to the plate panel, whose plate text
        // also opens the picker; submitting the panel looks up the check-in work order, which
        // fills page 1.
        byText(checkinForm(), R.string.ui_home_vehicleNotPresent).performClick();
        pickVehicle(view(R.id.home_plateText), "ST-202");
        assertEquals("ST-202", text(home, R.id.home_plateText));
        byText(view(R.id.home_plateHolder), R.string.label_submit).performClick();
        View confirm = view(R.id.home_confirmHolder);
        Gateway.until(() -> confirm.getVisibility() == View.VISIBLE);
        assertEquals("ST-202", text(home, R.id.home_checkinPlate));
        assertEquals("Marina Trogir", text(home, R.id.home_checkinBase));
        assertEquals(View.VISIBLE, ((View) view(R.id.checklist_confirmVehicleNotPresent).getParent()).getVisibility());

        // Confirm opens SignatureActivity instead of ChecklistActivity, and only then is the
        // session read, carrying vehicle_present false and the order's reservation id.
        byText(confirm, R.string.ui_confirm).performClick();
        Gateway.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(SignatureActivity.class.getName(), started());
        JSONObject s = sessions().get(0);
        assertEquals("checkin", s.getString("phase"));
        assertFalse(s.getBoolean("vehicle_present"));
        assertEquals("WO-1002", s.getString("client_reservation_id"));
    }

    /** Job 9: a plate typed on the plate panel's keypad is looked up (cmd=operation); the open rental order fills the checkout page and the confirmation panel; confirm sends the order as reservation and opens ChecklistActivity. */
    @Test
    public void plateLookupFillsTheForm() throws Exception {
        startHome();
        lookUp("ST1009");
        assertEquals("ST1009", text(home, R.id.home_plateText));
        // Two deletes strip "09" from "ST1009" and the "1" key makes "ST101"; the lookup answer
        // shows the plate with its dash and fills operation, contract and base on the checkout
        // page.
        view(R.id.home_plateKeyboardDel).performClick();
        view(R.id.home_plateKeyboardDel).performClick();
        byLabel(view(R.id.home_plateHolder), "1").performClick();
        assertEquals("ST101", text(home, R.id.home_plateText));
        byText(view(R.id.home_plateHolder), R.string.label_submit).performClick();
        View confirm = view(R.id.home_confirmHolder);
        Gateway.until(() -> confirm.getVisibility() == View.VISIBLE);
        assertEquals("ST-101", text(home, R.id.home_checkoutPlate));
        assertEquals(home.getString(R.string.checklist_operation_rental), text(home, R.id.home_checkoutOperation));
        assertEquals("Doe <jane.doe@example.com> (C-2024-0815)", text(home, R.id.home_checkoutContract));
        assertEquals("Marina Kastela", text(home, R.id.home_checkoutBase));
        // The confirmation panel takes client, operation number and driver from the looked-up
        // order.
        assertEquals("Doe", text(home, R.id.checklist_confirmClient));
        assertEquals("OP-5001", text(home, R.id.checklist_confirmOperationNo));
        assertEquals("Jane Doe", text(home, R.id.checklist_confirmDriver));

        byText(confirm, R.string.ui_confirm).performClick();
        Gateway.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(ChecklistActivity.class.getName(), started());
        // The order's reservation id goes out with the checkout session once confirmed.
        assertEquals("WO-1001", sessions().get(0).getString("client_reservation_id"));
    }

    /** Plate lookup rule: an order of another operation without client data or base fills "-" as contract and opens the confirmation. */
    @Test
    public void plateLookupWithoutClientOrBase() throws Exception {
        startHome();
        WorkOrder order = new WorkOrder();
        order.licensePlate = "ST-303";
        order.operation = Checklist.OperationType.MAINTENANCE;
        // Calls the private callback through reflection with a fresh progress dialog and null,
        // skipping the gateway; the order carries only a plate and a non-rental operation.
        ScreenSupport.invoke(home, HomeActivity.class, "onPlateLookupResult", ProgressDialog.show(home, "", ""), null, order);
        // settle runs the UI work the callback posted before the contract text and the panel are
        // read.
        settle();
        assertEquals("-", text(home, R.id.home_checkoutContract));
        assertEquals(View.VISIBLE, view(R.id.home_confirmHolder).getVisibility());
    }

    /** Job 10: onSelectVehicle opens VehiclesActivity for request 555; it lists the password login's vehicles, and a tap returns that plate as "vehicle" into the checkout plate field. */
    @Test
    public void vehiclePicker() throws Exception {
        startHome();
        view(R.id.home_checkoutPlateHolder).performClick();
        ShadowActivity.IntentForResult r = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(555, r.requestCode);
        assertEquals(VehiclesActivity.class.getName(), r.intent.getComponent().getClassName());

        // Builds VehiclesActivity from the exact intent home sent, so it sees whatever extras home
        // put in.
        VehiclesActivity vehicles = Robolectric.buildActivity(VehiclesActivity.class, r.intent).setup().get();
        assertEquals(vehicles.getString(R.string.title_vehicles), text(vehicles, R.id.action_bar_title));
        RecyclerView list = vehicles.findViewById(R.id.vehicles_list);
        // settle lets the list load and lay out; three rows are expected, the third being the
        // plate used elsewhere.
        settle();
        assertEquals(3, list.getChildCount());
        View third = list.getChildAt(2);
        assertEquals("ST-303", text(third, R.id.vehicles_plate));
        assertEquals("Jeanneau NC 37", text(third, R.id.vehicles_model));
        // Tapping the row finishes the picker with RESULT_OK and a result intent holding that
        // plate.
        tapChild(list, third);
        assertTrue(vehicles.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(vehicles).getResultCode());

        // Handing that intent back as the result for the original request completes the round trip
        // into the checkout plate field.
        shadowOf(home).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(vehicles).getResultIntent());
        assertEquals("ST-303", text(home, R.id.home_checkoutPlate));
    }

    /** Form rules (onSubmitClick): nothing filled → home_allFields; RENTAL without contract → checklist_provideContractInfo and the contract panel opens; a bad client email → contact_invalidEmail; none sends a request. Another operation shows "-" as contract, keeps the contract panel shut and sends no contract; with both pages complete the check-out wins. */
    @Test
    public void formRules() throws Exception {
        startHome();
        submit(0).performClick();
        assertEquals(home.getString(R.string.home_allFields), message(latest()));

        pickVehicle(view(R.id.home_checkoutPlateHolder), "ST-303");
        pickOperation(0);
        pick(view(R.id.home_checkoutBaseHolder), 0);
        submit(0).performClick();
        // Rental without a contract both alerts and opens the contract panel; settle lets the
        // panel's slide finish before its visibility is read.
        assertEquals(home.getString(R.string.checklist_provideContractInfo), message(latest()));
        settle();
        assertEquals(View.VISIBLE, view(R.id.home_contractHolder).getVisibility());
        ((EditText) view(R.id.home_contract_no)).setText("C-78");
        ((EditText) view(R.id.home_clientName)).setText("Horvat");
        ((EditText) view(R.id.home_clientEmail)).setText("ivo.example.com");
        // The panel accepts an email without "@"; the form submit is what rejects it.
        byText(view(R.id.home_contractHolder), R.string.label_submit).performClick();
        settle();
        submit(0).performClick();
        assertEquals(home.getString(R.string.contact_invalidEmail), message(latest()));
        // Runs pending main-thread tasks before counting, so a request posted there would show up
        // in the sessions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, sessions().size());

        // Switching to maintenance replaces the contract summary with "-" and makes a tap on the
        // contract holder leave the panel shut.
        pickOperation(1);
        assertEquals("-", text(home, R.id.home_checkoutContract));
        view(R.id.checklist_contractHolder).performClick();
        settle();
        assertEquals(View.INVISIBLE, view(R.id.home_contractHolder).getVisibility());
        pickVehicle(view(R.id.home_checkinPlateHolder), "ST-202");
        pick((View) view(R.id.home_checkinBase).getParent(), 1);
        // Although page 1's submit is pressed with both pages complete, the recorded session is
        // the checkout: maintenance, the check-out plate and a null contract_no.
        submit(1).performClick();
        Gateway.until(() -> view(R.id.home_confirmHolder).getVisibility() == View.VISIBLE);
        JSONObject s = sessions().get(0);
        assertEquals("checkout", s.getString("phase"));
        assertEquals("maintenance", s.getString("operation"));
        assertEquals("ST-303", s.getString("license_plate"));
        assertTrue(s.isNull("contract_no"));
    }

    /** Form rule after resetForm (here run by a plate lookup that finds no order, which alerts): the cleared form counts as empty, so leaving out the plate or the operation gets home_allFields and sends nothing. */
    @Test
    public void resetFormEmptiesTheForm() throws Exception {
        startHome();
        pickVehicle(view(R.id.home_checkoutPlateHolder), "ST-101");
        pickOperation(1);
        pickVehicle(view(R.id.home_checkinPlateHolder), "ST-202");
        // No open order exists for this plate, so the lookup alerts and resetForm clears both
        // plates and the operation.
        lookUp("ST303");
        Gateway.until(() -> "No open work order for ST-303".equals(message(latest())));
        assertEquals("", text(home, R.id.home_checkoutPlate));
        assertEquals("", text(home, R.id.home_checkoutOperation));
        assertEquals("", text(home, R.id.home_checkinPlate));

        // After the reset, operation and both bases are set but no plate, which still counts as
        // incomplete.
        pickOperation(1);
        pick(view(R.id.home_checkoutBaseHolder), 0);
        pick((View) view(R.id.home_checkinBase).getParent(), 0);
        submit(0).performClick();
        assertEquals(home.getString(R.string.home_allFields), message(latest()));

        // The panel still holds the last plate, so a second lookup resets again; then plate and
        // base without an operation fail the same way.
        byText(view(R.id.home_plateHolder), R.string.label_submit).performClick();
        Gateway.until(() -> "No open work order for ST-303".equals(message(latest())));
        pickVehicle(view(R.id.home_checkoutPlateHolder), "ST-101");
        pick(view(R.id.home_checkoutBaseHolder), 0);
        submit(0).performClick();
        assertEquals(home.getString(R.string.home_allFields), message(latest()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, sessions().size());
    }

    /** Job 7 rule: cancel on the confirmation panel (onChecklistConfirmCancel) slides home_confirmHolder out to INVISIBLE and drops the draft, so the next submit asks for confirmation again; resetForm (run first by a plate lookup) closes it the same way. Both animate the panel itself, not the contract panel. */
    @Test
    public void confirmCancelClosesThePanel() throws Exception {
        startHome();
        pickVehicle(view(R.id.home_checkoutPlateHolder), "ST-303");
        pickOperation(1);
        pick(view(R.id.home_checkoutBaseHolder), 0);
        submit(0).performClick();
        View confirm = view(R.id.home_confirmHolder);
        Gateway.until(() -> confirm.getVisibility() == View.VISIBLE);
        settle();
        byText(confirm, R.string.label_cancel).performClick();
        // Right after cancel the confirmation panel carries an animation and the contract panel
        // none; settle lets it end at INVISIBLE.
        assertNotNull(confirm.getAnimation());
        assertNull(view(R.id.home_contractHolder).getAnimation());
        settle();
        assertEquals(View.INVISIBLE, confirm.getVisibility());

        // Since cancel dropped the draft, submitting again asks for confirmation again instead of
        // launching a screen, and records a second session.
        submit(0).performClick();
        Gateway.until(() -> confirm.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(home).peekNextStartedActivity());
        assertEquals(2, sessions().size());

        settle();
        // Submitting the plate panel with nothing typed runs resetForm first, animating the
        // confirmation panel out, then the lookup alerts for an empty plate.
        byText(view(R.id.home_plateHolder), R.string.label_submit).performClick();
        assertNotNull(confirm.getAnimation());
        assertNull(view(R.id.home_contractHolder).getAnimation());
        settle();
        assertEquals(View.INVISIBLE, confirm.getVisibility());
        Gateway.until(() -> "Unknown vehicle: ".equals(message(latest())));
    }

    /** Job 7 rule: when home_checkoutHolder gains focus, focus returns to the page's last focused field (onFocusChange, registered in instantiateItem). That field is the plate EditText, which only the non-default flavour (isDefaultApp false) shows. */
    @Test
    public void focusReturnsToTheLastCheckoutField() throws Exception {
        // The flag is static and shared by all tests, hence the finally that puts the default
        // flavour back.
        CheckinClient.isDefaultApp = false;
        try {
            startHome();
            EditText plate = (EditText) view(R.id.home_checkoutPlateEdit);
            EditText other = (EditText) view(R.id.home_checkinPlateEdit);
            // Both requests must succeed, so the checkout plate is that page's last focused field
            // while focus ends on the check-in field.
            assertTrue(plate.requestFocus());
            assertTrue(other.requestFocus());
            assertSame(other, home.getWindow().getDecorView().findFocus());
            // Focusing the checkout holder hands focus back to the checkout plate field rather
            // than keeping it on the holder.
            view(R.id.home_checkoutHolder).requestFocus();
            assertSame(plate, home.getWindow().getDecorView().findFocus());
        } finally {
            CheckinClient.isDefaultApp = true;
        }
    }
}
