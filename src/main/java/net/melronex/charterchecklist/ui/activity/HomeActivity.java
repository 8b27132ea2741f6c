/*
 * Runs the home screen where a user starts a vehicle checklist. There are two pager pages: a
 * checkout form and a check-in form. Sliding panels hold the contract details, a plate lookup and
 * a confirmation sheet. onCreate wires the views, starts a one-second clock and either fetches the
 * base list or sends the user to IntroActivity. The base result builds both pickers and the pager
 * adapter, whose pages bind their views into the activity's fields. Every CheckinClient callback
 * goes through runOnUiThread into an on…Result handler. The first successful check-out or check-in
 * builds a draft and shows the confirmation sheet; confirming resubmits, and that second result
 * opens the checklist.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.checklist.api.CheckinClient;
import app.checklist.BranchAddress;
import app.checklist.Checklist;
import app.checklist.WorkOrder;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.melronex.charterchecklist.R;
import net.melronex.charterchecklist.ui.view.CustomViewPager;

/**
 * Form state is kept twice: in the page views and in mirror fields (plate, base name, contract
 * text). The mirror fields are updated through afterTextChanged and onActivityResult. Pages can be
 * destroyed and re-created by the adapter, and instantiateItem refills the new views from the
 * mirror fields, so the mirrors must stay current whenever text changes.
 */
public class HomeActivity extends BaseActivity implements TextWatcher, View.OnFocusChangeListener {
    /**
     * Created in onCreate; it reposts clockTicker every second until onDestroy removes it.
     */
    private Handler clockHandler;

    /**
     * Assigned only in onBasesLoaded, so the page buttons and submit paths rely on the base fetch
     * having succeeded first.
     */
    private CustomViewPager pager;
    private HomePagerAdapter pagerAdapter;

    /**
     * For each page, only one of the plate view and the plate edit stays non-null after
     * instantiateItem, depending on CheckinClient.isDefaultApp; the other one is hidden and
     * nulled. The many null checks below rely on this.
     */
    private TextView checkoutPlateView;
    private EditText checkoutPlateEdit;
    private TextView checkoutClock;
    private LinearLayout checkoutClockHolder;
    private TextView checkoutOperation;
    private TextView checkoutContract;
    private TextView checkoutBaseView;
    private TextView checkinPlateView;
    private EditText checkinPlateEdit;
    private TextView checkinClock;
    private LinearLayout checkinClockHolder;
    private TextView checkinBaseView;

    /**
     * Mirror values that survive page re-creation; instantiateItem writes them back into freshly
     * inflated views.
     */
    private String checkoutPlate;
    private String contractText = "";
    private String checkoutBaseName;
    private String checkinPlate;
    private String checkinBaseName;
    /**
     * Toggled by onVehicleNotPresentClick. It is sent inverted to checkIn and decides whether a
     * check-in result opens SignatureActivity instead of the checklist.
     */
    private boolean vehicleNotPresent;

    private LinearLayout errorHolder;

    /**
     * Contract entry panel. It slides vertically by animating its top margin between 0 (open) and
     * its measured height (closed).
     */
    private View contractHolder;
    private FrameLayout.LayoutParams contractHolderParams;
    private EditText contractNoEdit;
    private EditText clientNameEdit;
    private EditText clientEmailEdit;

    private LinearLayout.LayoutParams pagerParams;

    /**
     * Built in onBasesLoaded. Its value is an index into CheckinClient's bases list, because the
     * displayed names are added in list order.
     */
    private NumberPicker basePicker;

    /**
     * Shows operationLabels in array order, so a picker value of k maps to operations[k]. Example:
     * value 3 gives the refuelling label and REFUELLING.
     */
    private NumberPicker operationPicker;

    /**
     * Formats the current date and time into both pages' clock views, then reposts itself one
     * second later on clockHandler. It reads dateFormat and timeFormat, so it may only run after
     * onCreate has assigned them.
     */
    private Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            Date d = new Date();
            String s = getString(R.string.home_date, dateFormat.format(d), timeFormat.format(d));

            if (checkoutClock != null)
                checkoutClock.setText(s);
            if (checkinClock != null)
                checkinClock.setText(s);

            // The self-repost keeps the clock ticking; onDestroy must remove this callback, or the
            // handler keeps posting after the activity is gone.
            clockHandler.postDelayed(this, 1000);
        }
    };

    private DateFormat dateFormat, timeFormat;

    /**
     * null until an operation is chosen or restored from a draft. onSubmitClick treats null as an
     * incomplete checkout form.
     */
    private Checklist.OperationType operation;
    /**
     * Parallel to operationLabels: index k in one array matches index k in the other. Reordering
     * or adding an entry requires the same change in both arrays.
     */
    public Checklist.OperationType[] operations = {
            Checklist.OperationType.RENTAL,
            Checklist.OperationType.MAINTENANCE,
            Checklist.OperationType.REPARATION,
            Checklist.OperationType.REFUELLING,
            Checklist.OperationType.TRANSFER,
            Checklist.OperationType.CLEANING,
            Checklist.OperationType.DISPOSAL
    };
    public int[] operationLabels = {
            R.string.checklist_operation_rental,
            R.string.checklist_operation_maintenance,
            R.string.checklist_operation_reparation,
            R.string.checklist_operation_refuelling,
            R.string.checklist_operation_transfer,
            R.string.checklist_operation_cleaning,
            R.string.checklist_operation_disposal
    };

    /**
     * An index of -1 means nothing is selected. The constructor, resetForm and the submit checks
     * all rely on this sentinel.
     */
    private int checkoutBaseIndex;
    private int operationIndex;
    private int checkinBaseIndex;

    private View plateHolder;
    private FrameLayout.LayoutParams plateHolderParams;
    private TextView plateText;
    private EditText plateEdit;

    /**
     * The view that receives the plate returned from VehiclesActivity under request code 555; set
     * in onSelectVehicle.
     */
    private Object selectTarget;

    /**
     * Work order for the pending confirmation. When non-null, the next successful check-out or
     * check-in result opens the checklist instead of showing the confirmation again. It is cleared
     * by resetForm and onChecklistConfirmCancel.
     */
    private WorkOrder draft;

    /**
     * The last view that gained focus among the views registered with this listener. It is used to
     * hand focus back when the checkout holder receives focus.
     */
    private View lastFocusedView;

    /**
     * Marks the base and operation selections as empty before any view exists.
     */
    public HomeActivity() {
        checkoutBaseIndex = -1;
        operationIndex = -1;
        checkinBaseIndex = -1;
    }

    /**
     * Click handlers for the parents of the contract fields. Tapping anywhere on a row puts the
     * cursor in that row's field.
     */
    private void focusContractNo(View view) {
        contractNoEdit.requestFocus();
    }

    private void focusClientName(View view) {
        clientNameEdit.requestFocus();
    }

    private void focusClientEmail(View view) {
        clientEmailEdit.requestFocus();
    }

    /**
     * The lookup callback may arrive off the UI thread; this hop lets onPlateLookupResult touch
     * views.
     */
    private void postPlateLookupResult(ProgressDialog p, final String error, final WorkOrder draft) {
        runOnUiThread(() -> onPlateLookupResult(p, error, draft));
    }

    /**
     * Fills the form from a looked-up work order, then shows the confirmation sheet. A CHECKIN
     * draft fills the check-in page. Any other operation fills the checkout page's plate,
     * operation, contract fields and base. If a target view does not exist yet, the value goes
     * only into its mirror field, so instantiateItem can apply it later.
     */
    private void onPlateLookupResult(ProgressDialog p, final String error, final WorkOrder draft) {
        p.dismiss();

        // With an auth error, showAuthError handles the message; otherwise a plain alert shows it.
        // An error or a null draft stops here.
        if (error != null || draft == null) {
            if (CheckinClient.getInstance().authError)
                showAuthError(error);
            else
                new AlertDialog.Builder(HomeActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error)
                        .setPositiveButton(R.string.label_ok, null)
                        .show();

            return;
        } else {
            this.draft = draft;

            if (draft.operation == Checklist.OperationType.CHECKIN) {
                // Finds the base whose uid equals draft.baseId and remembers its index. Example:
                // for bases with uids "x" and "y" and a baseId of "y", checkinBaseIndex becomes 1.
                // If no base matches, the index stays unchanged and no base name is set.
                for (int k = 0; k < CheckinClient.getInstance().bases.size(); ++k) {
                    BranchAddress base = CheckinClient.getInstance().bases.get(k);

                    if (base.uid == null)
                        continue;

                    if (draft.baseId == null || base.uid.compareTo(draft.baseId) != 0)
                        continue;

                    checkinBaseIndex = k;

                    if (checkinBaseView != null)
                        checkinBaseView.setText(base.name);
                    else
                        checkinBaseName = base.name;

                    break;
                }

                checkinPlate = this.draft.licensePlate;

                if (checkinPlateEdit != null)
                    checkinPlateEdit.setText(checkinPlate);
                else if (checkinPlateView != null)
                    checkinPlateView.setText(checkinPlate);
            } else {
                checkoutPlate = draft.licensePlate;

                if (checkoutPlateEdit != null)
                    checkoutPlateEdit.setText(checkoutPlate);
                else if (checkoutPlateView != null)
                    checkoutPlateView.setText(checkoutPlate);

                // Maps the draft's operation back to its picker index, so the operation text uses
                // the same displayed label the picker would show.
                for (int o = 0; o < operations.length; ++o) {
                    if (operations[o] == this.draft.operation) {
                        operationIndex = o;
                        operation = operations[operationIndex];
                        checkoutOperation.setText(operationPicker.getDisplayedValues()[operationIndex]);
                        break;
                    }
                }

                contractNoEdit.setText(this.draft.contractNo);
                clientEmailEdit.setText(this.draft.clientEmail);
                clientNameEdit.setText(this.draft.clientName);

                // When clientEmail, contractNo and clientName are all filled, the contract summary
                // is built and the contract panel closed. Otherwise (one of them empty or missing)
                // operations other than RENTAL and CRV show "-".
                if (TextUtils.isEmpty(this.draft.clientEmail) || TextUtils.isEmpty(this.draft.contractNo) || TextUtils.isEmpty(this.draft.clientName)) {
                    if (operation != Checklist.OperationType.RENTAL && operation != Checklist.OperationType.CRV && checkoutContract != null)
                        checkoutContract.setText("-");
                } else
                    onContractSubmitClick(null);

                // Same uid match as the check-in branch above, but it sets checkoutBaseIndex,
                // which onSubmitClick needs to send the checkout.
                for (int k = 0; k < CheckinClient.getInstance().bases.size(); ++k) {
                    BranchAddress base = CheckinClient.getInstance().bases.get(k);

                    if (base.uid == null)
                        continue;

                    if (this.draft.baseId == null || base.uid.compareTo(this.draft.baseId) != 0)
                        continue;

                    checkoutBaseIndex = k;

                    if (checkoutBaseView != null)
                        checkoutBaseView.setText(base.name);
                    else
                        checkoutBaseName = base.name;

                    break;
                }
            }

            // this.draft is already set, so confirming from the sheet resubmits, and that result
            // opens the checklist directly.
            showConfirmation(this.draft);
            return;
        }
    }

    private void postSyncResult(ProgressDialog p, final String error, final Boolean ok) {
        runOnUiThread(() -> onBasesLoaded(p, error, ok));
    }

    private void postCheckinResult(ProgressDialog p, final String error, final Boolean ok) {
        runOnUiThread(() -> onCheckinResult(p, error, ok));
    }

    /**
     * On failure it reports the error like the other handlers. On success with no draft, it builds
     * one from the checklist that CheckinClient now holds and asks for confirmation. With a draft
     * already present (this is the confirmed resubmission), it opens ChecklistActivity and clears
     * the form.
     */
    private void onCheckoutResult(ProgressDialog p, final String error, final Boolean ok) {
        p.dismiss();

        if (error != null || ok == null || !ok) {
            if (CheckinClient.getInstance().authError)
                showAuthError(error);
            else
                new AlertDialog.Builder(HomeActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error)
                        .setPositiveButton(R.string.label_ok, null)
                        .show();

            return;
        } else {
            Checklist cl = CheckinClient.getInstance().checklist;

            if (draft == null) {
                draft = new WorkOrder();
                draft.baseId = cl.base.uid;
                draft.clientEmail = cl.contractEmail;
                draft.clientName = cl.contractName;
                draft.contractNo = cl.contractNo;
                draft.driverName = cl.driverName;
                draft.licensePlate = cl.vehicle.licensePlate;
                draft.operation = CheckinClient.getInstance().operationType;
                draft.operationNo = cl.operationNo;

                showConfirmation(draft);
            } else {
                startActivity(new Intent(HomeActivity.this, ChecklistActivity.class));
                resetForm();
            }
        }
    }

    private void postCheckoutResult(ProgressDialog p, final String error, final Boolean ok) {
        runOnUiThread(() -> onCheckoutResult(p, error, ok));
    }

    /**
     * Same flow as onCheckoutResult. When the vehicle was marked not present and the returned
     * checklist is in the CHECKIN phase with a non-empty contract number, it opens
     * SignatureActivity instead of ChecklistActivity.
     */
    private void onCheckinResult(ProgressDialog p, final String error, final Boolean ok) {
        p.dismiss();

        if (error != null || ok == null || !ok) {
            if (CheckinClient.getInstance().authError)
                showAuthError(error);
            else
                new AlertDialog.Builder(HomeActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error)
                        .setPositiveButton(R.string.label_ok, null)
                        .show();

            return;
        } else {
            Checklist cl = CheckinClient.getInstance().checklist;

            if (draft == null) {
                draft = new WorkOrder();
                draft.baseId = cl.base.uid;
                draft.clientEmail = cl.contractEmail;
                draft.clientName = cl.contractName;
                draft.contractNo = cl.contractNo;
                draft.driverName = cl.driverName;
                draft.licensePlate = cl.vehicle.licensePlate;
                draft.operation = CheckinClient.getInstance().operationType;
                draft.operationNo = cl.operationNo;

                showConfirmation(draft);
            } else {
                Intent i = null;

                if (vehicleNotPresent) {
                    if (cl.phase == Checklist.ChecklistPhase.CHECKIN && cl.contractNo != null && !cl.contractNo.isEmpty()) {
                        i = new Intent(HomeActivity.this, SignatureActivity.class);
                    }
                }

                if (i == null) {
                    i = new Intent(HomeActivity.this, ChecklistActivity.class);
                }

                startActivity(i);
                resetForm();
            }
        }
    }

    /**
     * Handles the base fetch. On failure it shows errorHolder, whose retry path is onSyncClick,
     * and an alert. On success it builds both pickers, then the pager adapter, and applies the
     * plateInsertion setting.
     */
    private void onBasesLoaded(ProgressDialog p, final String error, final Boolean ok) {
        p.dismiss();

        if (error != null || ok == null || !ok) {
            errorHolder.setVisibility(View.VISIBLE);
            new AlertDialog.Builder(HomeActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(error)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();

            return;
        } else {
            basePicker = new NumberPicker(HomeActivity.this);
            ArrayList<String> values = new ArrayList<>();

            for (BranchAddress ba : CheckinClient.getInstance().bases)
                values.add(ba.name);

            // The range is 0 to list size minus 1, so the value indexes CheckinClient's bases
            // directly. Wrapping is turned off, so scrolling stops at the first and last base.
            basePicker.setMinValue(0);
            basePicker.setValue(0);
            basePicker.setMaxValue(values.size() - 1);

            basePicker.setDisplayedValues(values.toArray(new String[0]));
            basePicker.setWrapSelectorWheel(false);

            values = new ArrayList<>();
            operationPicker = new NumberPicker(HomeActivity.this);

            for (int op : operationLabels)
                values.add(getString(op));

            operationPicker.setMinValue(0);
            operationPicker.setValue(0);
            operationPicker.setMaxValue(values.size() - 1);

            operationPicker.setDisplayedValues(values.toArray(new String[0]));
            operationPicker.setWrapSelectorWheel(false);

            // The adapter is created only after both pickers exist, because page 0's
            // instantiateItem reads operationPicker's displayed values when an operation is
            // already chosen.
            pager = findViewById(R.id.home_pager);
            pagerParams = (LinearLayout.LayoutParams) pager.getLayoutParams();
            pagerAdapter = new HomePagerAdapter(HomeActivity.this);
            pager.setAdapter(pagerAdapter);
            pager.requestLayout();

            // With plate insertion enabled, the plate panel opens at once and the action bar's
            // plate button is shown; otherwise that button is removed.
            if (CheckinClient.getInstance().plateInsertion)
                onPlateClick(null);

            if (CheckinClient.getInstance().plateInsertion)
                findViewById(R.id.action_bar_plate).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.action_bar_plate).setVisibility(View.GONE);
        }
    }

    /**
     * Clears both forms, their mirror fields, the indexes and the draft. If the confirmation sheet
     * is visible, it also slides it down.
     */
    public void resetForm() {
        if (checkoutPlateEdit != null)
            checkoutPlateEdit.setText("");
        else if (checkoutPlateView != null)
            checkoutPlateView.setText("");

        checkoutOperation.setText("");
        checkoutContract.setText("");
        clientNameEdit.setText("");
        clientEmailEdit.setText("");
        contractNoEdit.setText("");
        checkoutBaseView.setText("");
        checkoutOperation.setText("");
        draft = null;

        if (checkinPlateEdit != null)
            checkinPlateEdit.setText("");
        else if (checkinPlateView != null)
            checkinPlateView.setText("");

        checkinBaseView.setText("");
        checkinBaseIndex = -1;
        checkoutBaseIndex = -1;
        operationIndex = -1;
        operation = null;
        checkoutPlate = null;
        checkinPlate = null;

        final FrameLayout confirmHolder = findViewById(R.id.home_confirmHolder);
        // A hidden sheet needs no closing animation, so the method ends here.
        if (confirmHolder.getVisibility() != View.VISIBLE)
            return;

        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) confirmHolder.getLayoutParams();

        // The sheet slides from its current top margin s to its height m. Example: m = 600 and s =
        // 0 give a margin of 300 halfway through the 300 ms. At the last frame it becomes
        // INVISIBLE.
        final float m = confirmHolder.getMeasuredHeight(), s = params.topMargin;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                params.topMargin = (int) (s + ((m - s) * interpolatedTime));
                confirmHolder.requestLayout();

                if (interpolatedTime == 1)
                    confirmHolder.setVisibility(View.INVISIBLE);
            }
        };

        a.setDuration(300);

        confirmHolder.startAnimation(a);
    }

    /**
     * Fills the confirmation sheet from a work order and slides it up from below. Optional rows
     * (contract, client, operation number, driver) are hidden when their value is null or empty.
     * The vehicle-not-present row appears only for a check-in with that flag set.
     */
    public void showConfirmation(final WorkOrder draft) {
        // Looks up the operation's label through the parallel arrays. A CHECKIN draft uses the
        // check-in label, which is not part of operationLabels.
        if (draft.operation != Checklist.OperationType.CHECKIN) {
            for (int k = 0; k < operations.length; ++k) {
                if (operations[k] == draft.operation) {
                    ((TextView) findViewById(R.id.checklist_confirmOperation)).setText(operationLabels[k]);
                    break;
                }
            }
        } else
            ((TextView) findViewById(R.id.checklist_confirmOperation)).setText(R.string.checklist_operation_checkin);

        ((TextView) findViewById(R.id.checklist_confirmBaseManager)).setText(CheckinClient.getInstance().managerName);
        ((TextView) findViewById(R.id.checklist_confirmVehicle)).setText(draft.licensePlate);

        // The base row is shown only when a base uid equals draft.baseId; a base without uid, or a
        // draft without base id, shows none.
        for (BranchAddress ba : CheckinClient.getInstance().bases) {
            if (ba.uid == null || !ba.uid.equals(draft.baseId))
                continue;

            ((TextView) findViewById(R.id.checklist_confirmBase)).setText(ba.name);
            ((ViewGroup) findViewById(R.id.checklist_confirmBase).getParent()).setVisibility(View.VISIBLE);
            break;
        }

        boolean displayVnp = draft.operation == Checklist.OperationType.CHECKIN && vehicleNotPresent;

        ((ViewGroup) findViewById(R.id.checklist_confirmVehicleNotPresent).getParent()).setVisibility(displayVnp ? View.VISIBLE : View.GONE);

        // labels[k] goes into the view with ids[k]; each view's parent row is shown or hidden as a
        // whole.
        String[] labels = {
                draft.contractNo,
                draft.clientName,
                draft.operationNo,
                draft.driverName
        };
        int[] ids = {
                R.id.checklist_confirmContract,
                R.id.checklist_confirmClient,
                R.id.checklist_confirmOperationNo,
                R.id.checklist_confirmDriver
        };

        for (int k = 0; k < labels.length; ++k) {
            if (labels[k] != null && !labels[k].isEmpty()) {
                ((TextView) findViewById(ids[k])).setText(labels[k]);
                ((ViewGroup) findViewById(ids[k]).getParent()).setVisibility(View.VISIBLE);
            } else
                ((ViewGroup) findViewById(ids[k]).getParent()).setVisibility(View.GONE);
        }

        final FrameLayout confirmHolder = findViewById(R.id.home_confirmHolder);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) confirmHolder.getLayoutParams();

        // The animation starts with the top margin at the sheet's height, which places the sheet
        // just below its resting place, and ends at 0. Example: for a height of 600, the margin is
        // 300 halfway through.
        final float m = confirmHolder.getMeasuredHeight();
        params.topMargin = (int) m;
        confirmHolder.requestLayout();
        confirmHolder.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                params.topMargin = (int) (m + ((0 - m) * interpolatedTime));
                confirmHolder.requestLayout();
            }
        };

        a.setDuration(300);

        // The margin is lowered by one pixel and layout requested again before the animation
        // starts; the animation overwrites the margin on its first frame.
        params.topMargin--;
        confirmHolder.requestLayout();

        confirmHolder.startAnimation(a);
    }

    @Override
    public void afterTextChanged(Editable s) {
        int h = s.hashCode();

        if (checkoutPlateEdit != null && h == checkoutPlateEdit.getText().hashCode())
            checkoutPlate = s.toString();
        else if (checkoutContract != null && h == checkoutContract.getText().hashCode())
            contractText = s.toString();
        else if (checkoutBaseView != null && h == checkoutBaseView.getText().hashCode())
            checkoutBaseName = s.toString();
        else if (checkinPlateEdit != null && h == checkinPlateEdit.getText().hashCode())
            checkinPlate = s.toString();
        else if (checkinBaseView != null && h == checkinBaseView.getText().hashCode())
            checkinBaseName = s.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 555 is the request code used by onSelectVehicle. Only a successful result that carries a
        // vehicle extra, with a target still set, is applied.
        if (requestCode == 555 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("vehicle") && selectTarget != null) {
                String vehicle = data.getStringExtra("vehicle");

                if (selectTarget instanceof EditText)
                    ((EditText) selectTarget).setText(vehicle);
                else
                    ((TextView) selectTarget).setText(vehicle);

                // The on-screen plate text can also be a target; it has no mirror field, so only
                // the two form pages are updated here.
                if (selectTarget == checkoutPlateEdit || selectTarget == checkoutPlateView)
                    checkoutPlate = vehicle;
                else if (selectTarget == checkinPlateEdit || selectTarget == checkinPlateView)
                    checkinPlate = vehicle;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the on-screen plate keyboard. The delete key drops the last character; any other
     * button appends its label. Example: "AB1" plus the "2" key gives "AB12".
     */
    public void onButtonClick(View view) {
        if (view.getId() == R.id.home_plateKeyboardDel) {
            if (plateText.getText().length() > 0)
                plateText.setText(plateText.getText().toString().substring(0, plateText.getText().length() - 1));
        } else {
            plateText.setText(String.format(Locale.getDefault(), "%s%s", plateText.getText(), ((Button) view).getText().toString()));
        }
    }

    /**
     * Page 1 is the check-in form and page 0 the checkout form.
     */
    public void onCheckInClick(View view) {
        pager.setCurrentItem(1, true);
    }

    public void onCheckOutClick(View view) {
        pager.setCurrentItem(0, true);
    }

    /**
     * Drops the draft so the next submit shows the confirmation again. The sheet slides down to
     * its height and becomes INVISIBLE at the end.
     */
    public void onChecklistConfirmCancel(View view) {
        draft = null;

        final FrameLayout confirmHolder = findViewById(R.id.home_confirmHolder);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) confirmHolder.getLayoutParams();

        final float m = confirmHolder.getMeasuredHeight(), s = params.topMargin;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                params.topMargin = (int) (s + ((m - s) * interpolatedTime));
                confirmHolder.requestLayout();

                if (interpolatedTime == 1)
                    confirmHolder.setVisibility(View.INVISIBLE);
            }
        };

        a.setDuration(300);

        confirmHolder.startAnimation(a);
    }

    public void onChecklistConfirmSubmit(View view) {
        onSubmitClick(null);
    }

    public void onContractCancelClick(View view) {
        onContractClick(null);
    }

    /**
     * Toggles the contract panel. endMargin 1 means close (the margin goes to the panel height)
     * and 0 means open (the margin goes to 0). A null view always closes it. For operations other
     * than RENTAL and CRV, only closing is allowed.
     */
    public void onContractClick(View view) {
        hideKeyboard();

        float endMargin = 0;

        if (contractHolder.getVisibility() == View.VISIBLE || view == null)
            endMargin = 1;

        if (operation != Checklist.OperationType.RENTAL && operation != Checklist.OperationType.CRV) {
            if (endMargin != 1)
                return;
        }

        // s is read before the margin is reset to m below, so an opening animation starts from the
        // margin left by the previous close. Example: a closed height of 400 gives a margin of 200
        // halfway and 0 at the end.
        float m = contractHolder.getMeasuredHeight();
        final float s = contractHolderParams.topMargin, endValue = endMargin * m;
        final float setValue = endMargin;

        if (endMargin == 0) {
            // A panel that has never been measured reports a height of 0, so the margin is only
            // set when the height is known.
            if (m != 0) {
                contractHolderParams.topMargin = (int) m;
                contractHolder.requestLayout();
            }

            contractHolder.setVisibility(View.VISIBLE);
        }

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                contractHolderParams.topMargin = (int) (s + ((endValue - s) * interpolatedTime));
                contractHolder.requestLayout();

                // Only a closing animation hides the panel when it finishes.
                if (interpolatedTime == 1 && setValue == 1)
                    contractHolder.setVisibility(View.INVISIBLE);
            }
        };

        a.setDuration(300);

        if (endMargin == 0) {
            contractHolderParams.topMargin--;
            contractHolder.requestLayout();
        }

        contractHolder.startAnimation(a);
    }

    /**
     * Writes the summary as "name <email> (contract number)" into the checkout page, then closes
     * the panel.
     */
    public void onContractSubmitClick(View view) {
        checkoutContract.setText(String.format(Locale.getDefault(), "%s <%s> (%s)", clientNameEdit.getText().toString(), clientEmailEdit.getText().toString(), contractNoEdit.getText().toString()));
        onContractClick(null);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Order matters here: the date formats must exist before clockTicker.run() first formats
        // the time.
        super.onCreate(bundle);
        setContentView(R.layout.activity_home);
        setupHeader();

        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        clockHandler = new Handler();
        clockTicker.run();

        errorHolder = findViewById(R.id.home_errorHolder);
        contractHolder = findViewById(R.id.home_contractHolder);
        contractHolderParams = (FrameLayout.LayoutParams) contractHolder.getLayoutParams();
        contractNoEdit = findViewById(R.id.home_contract_no);
        clientNameEdit = findViewById(R.id.home_clientName);
        clientEmailEdit = findViewById(R.id.home_clientEmail);
        plateHolder = findViewById(R.id.home_plateHolder);
        plateHolderParams = (FrameLayout.LayoutParams) plateHolder.getLayoutParams();
        plateText = findViewById(R.id.home_plateText);
        plateEdit = findViewById(R.id.home_plateEdit);

        // Outside the default app, the plate text is enlarged 2.3 times, and the edit field is
        // given the same pixel size.
        if (!CheckinClient.isDefaultApp) {
            plateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (plateText.getTextSize() * 2.3));
            plateEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, plateText.getTextSize());
        }

        ((ViewGroup) contractNoEdit.getParent()).setOnClickListener(view -> focusContractNo(view));
        ((ViewGroup) clientNameEdit.getParent()).setOnClickListener(view -> focusClientName(view));
        ((ViewGroup) clientEmailEdit.getParent()).setOnClickListener(view -> focusClientEmail(view));

        ViewGroup content = getWindow().getDecorView().findViewById(android.R.id.content);

        int[] ids = {
                R.id.home_confirmBlur,
                R.id.home_contractBlur,
                R.id.home_errorBlur,
                R.id.home_plateBlur,
        };

        // Each panel's BlurView blurs the activity content behind it. Layouts without a given
        // BlurView are skipped.
        for (int k = 0; k < ids.length; ++k) {
            BlurView blurView = findViewById(ids[k]);

            if (blurView == null)
                continue;

            blurView.setupWith(content)
                    .setBlurAlgorithm(new RenderScriptBlur(this))
                    .setBlurRadius(25)
                    .setHasFixedTransformationMatrix(false);
        }

        // A stored user uid means signed in, and the base list is loaded. Otherwise the activity
        // opens IntroActivity and finishes itself.
        if (CheckinClient.getInstance().userUid != null)
            onSyncClick(null);
        else {
            startActivity(new Intent(HomeActivity.this, IntroActivity.class));
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the self-reposting clock.
        clockHandler.removeCallbacks(clockTicker);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the checkout holder and the checkout plate edit register this listener. When the
        // holder gains focus, it passes focus on to the last focused view.
        if (v.getId() == R.id.home_checkoutHolder) {
            if (hasFocus && lastFocusedView != null)
                lastFocusedView.requestFocus();
        } else if (hasFocus)
            lastFocusedView = v;
    }

    @Override
    public void onGlobalLayout() {
        // notify is computed before super.onGlobalLayout() runs, comparing the holder's width with
        // the measuredWidth held at that moment.
        boolean notify = holderView.getMeasuredWidth() != measuredWidth;

        super.onGlobalLayout();

        // getItemPosition returns POSITION_NONE, so this rebuilds both pages and getPageWidth is
        // evaluated again for the new width.
        if (notify && pagerAdapter != null)
            pagerAdapter.notifyDataSetChanged();

        if (notify) {
            if (CheckinClient.isDefaultApp) {
                plateEdit.setVisibility(View.GONE);
                plateText.setVisibility(View.VISIBLE);
            } else {
                // The thresholds are 820 dp wide and 500 dp tall, converted to pixels. Example: at
                // density 2, a screen under 1640 px wide or 1000 px tall uses the edit field and
                // hides the on-screen keyboard. A larger screen uses the plate text with the
                // on-screen keyboard.
                if (measuredWidth < (int) (getResources().getDisplayMetrics().density * 820) || measuredHeight < (int) (getResources().getDisplayMetrics().density * 500)) {
                    plateEdit.setVisibility(View.VISIBLE);
                    plateEdit.setAllCaps(true);
                    plateText.setVisibility(View.GONE);
                } else {
                    plateEdit.setVisibility(View.GONE);
                    plateText.setVisibility(View.VISIBLE);
                    plateText.setAllCaps(true);
                    plateText.setOnClickListener(null);
                    plateText.setClickable(false);

                    findViewById(R.id.home_plateKeyboard).setVisibility(View.VISIBLE);
                    // Returning here keeps the on-screen keyboard visible; every other branch
                    // falls through and hides it.
                    return;
                }
            }

            findViewById(R.id.home_plateKeyboard).setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the plate lookup panel with the same top-margin slide as onContractClick, but with
     * no operation restriction.
     */
    public void onPlateClick(View view) {
        hideKeyboard();

        float endMargin = 0;

        if (plateHolder.getVisibility() == View.VISIBLE)
            endMargin = 1;

        float m = plateHolder.getMeasuredHeight();
        final float s = plateHolderParams.topMargin, endValue = endMargin * m;
        final float setValue = endMargin;

        if (endMargin == 0) {
            if (m != 0) {
                plateHolderParams.topMargin = (int) m;
                plateHolder.requestLayout();
            }

            plateHolder.setVisibility(View.VISIBLE);
        }

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                plateHolderParams.topMargin = (int) (s + ((endValue - s) * interpolatedTime));
                plateHolder.requestLayout();

                if (interpolatedTime == 1 && setValue == 1)
                    plateHolder.setVisibility(View.INVISIBLE);
            }
        };

        a.setDuration(300);

        if (endMargin == 0) {
            plateHolderParams.topMargin--;
            plateHolder.requestLayout();
        }

        plateHolder.startAnimation(a);
    }

    /**
     * Clears the previous form before looking up the entered plate. The plate comes from whichever
     * input is visible, the plate text or the plate edit.
     */
    public void onPlateSubmitClick(View view) {
        hideKeyboard();

        resetForm();

        ProgressDialog p = ProgressDialog.show(this, "", getString(R.string.home_loading));

        CheckinClient.getInstance().fetchOperation(this, (plateText.getVisibility() == View.VISIBLE ? plateText.getText().toString() : plateEdit.getText().toString()), (e, c) -> {
            postPlateLookupResult(p, e, c);
        });
    }

    /**
     * One picker instance is reused by every dialog. It is detached from the previous dialog's
     * view first, because a view can only have one parent.
     */
    public void onSelectBase(View view) {
        if (basePicker.getParent() != null)
            ((ViewGroup) basePicker.getParent()).removeView(basePicker);

        new AlertDialog.Builder(HomeActivity.this)
                .setTitle(R.string.home_selectBase)
                .setView(basePicker)
                .setPositiveButton(R.string.label_ok, (d, w) -> onBaseSelected(view, d, w))
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    /**
     * The id of the tapped holder decides which page gets the base. Any holder other than the
     * checkout one counts as check-in.
     */
    private void onBaseSelected(View view, DialogInterface dialog, int which) {
        if (view.getId() == R.id.home_checkoutBaseHolder) {
            checkoutBaseIndex = basePicker.getValue();
            checkoutBaseView.setText(CheckinClient.getInstance().bases.get(checkoutBaseIndex).name);
        } else {
            checkinBaseIndex = basePicker.getValue();
            checkinBaseView.setText(CheckinClient.getInstance().bases.get(checkinBaseIndex).name);
        }
    }

    public void onSelectOperation(View view) {
        if (operationPicker.getParent() != null)
            ((ViewGroup) operationPicker.getParent()).removeView(operationPicker);

        new AlertDialog.Builder(HomeActivity.this)
                .setTitle(R.string.home_selectOperation)
                .setView(operationPicker)
                .setPositiveButton(R.string.label_ok, (d, w) -> onOperationSelected(d, w))
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    private void onOperationSelected(DialogInterface dialog, int button) {
        operationIndex = operationPicker.getValue();
        operation = operations[operationIndex];

        checkoutOperation.setText(operationPicker.getDisplayedValues()[operationIndex]);
        // Only RENTAL and CRV show the typed contract summary; any other operation shows "-".
        checkoutContract.setText((operation == Checklist.OperationType.RENTAL || operation == Checklist.OperationType.CRV ? contractText : "-"));
    }

    public void onSelectVehicle(View view) {
        hideKeyboard();

        // Picks which plate field receives the vehicle from VehiclesActivity. Any holder other
        // than the two page holders targets the plate lookup text.
        selectTarget = (view.getId() == R.id.home_checkoutPlateHolder ? checkoutPlateView : (view.getId() == R.id.home_checkinPlateHolder ? checkinPlateView : findViewById(R.id.home_plateText)));
        startActivityForResult(new Intent(HomeActivity.this, VehiclesActivity.class), 555);
    }

    /**
     * Decides which form to send. A complete checkout form (plate, operation, base) wins.
     * Otherwise a complete check-in form (plate, base) is used. If neither is complete, an alert
     * appears and phase stays NONE, so nothing is sent.
     */
    public void onSubmitClick(View view) {
        Checklist.ChecklistPhase phase = Checklist.ChecklistPhase.NONE;

        hideKeyboard();

        if (checkoutPlate == null || checkoutPlate.isEmpty() || operation == null || checkoutBaseIndex == -1) {
            if (checkinPlate == null || checkinPlate.isEmpty() || checkinBaseIndex == -1) {
                new AlertDialog.Builder(HomeActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.home_allFields)
                        .setPositiveButton(R.string.label_ok, null)
                        .show();
            } else
                phase = Checklist.ChecklistPhase.CHECKIN;
        } else {
            // Rental-type checkouts also need the contract number, client name and email. If any
            // is empty, the user is alerted and the contract panel opens.
            if (operationLabels[operationIndex] == R.string.checklist_operation_rental || operationLabels[operationIndex] == R.string.checklist_operation_crv) {
                if (contractNoEdit.getText().toString().isEmpty() || clientEmailEdit.getText().toString().isEmpty() || clientNameEdit.getText().toString().isEmpty()) {
                    new AlertDialog.Builder(HomeActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.checklist_provideContractInfo)
                            .setPositiveButton(R.string.label_ok, null)
                            .show();

                    if (operationLabels[operationIndex] == R.string.checklist_operation_rental || operationLabels[operationIndex] == R.string.checklist_operation_crv)
                        onContractClick(findViewById(R.id.checklist_contractHolder));
                } else
                    phase = Checklist.ChecklistPhase.CHECKOUT;
            } else
                phase = Checklist.ChecklistPhase.CHECKOUT;
        }

        // The email is checked against the Android email pattern only for a RENTAL or CRV
        // checkout.
        if (phase == Checklist.ChecklistPhase.CHECKOUT && (operation == Checklist.OperationType.RENTAL || operation == Checklist.OperationType.CRV)) {
            if (!Patterns.EMAIL_ADDRESS.matcher(clientEmailEdit.getText().toString()).matches()) {
                new AlertDialog.Builder(HomeActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.contact_invalidEmail)
                        .setPositiveButton(R.string.label_ok, null)
                        .show();

                return;
            }
        }

        if (phase == Checklist.ChecklistPhase.CHECKOUT) {
            String clientReservationUid;

            // The draft's reservation uid is reused only when the plate still matches the draft.
            // The operation must also be unchanged, and the contract number must match the
            // draft's, unless the draft has no contract number. Otherwise the checkout is sent
            // without a reservation uid.
            if (draft != null && draft.uid != null && !draft.uid.isEmpty() && checkoutPlate != null && checkoutPlate.compareTo(draft.licensePlate) == 0) {
                if (operation != draft.operation)
                    clientReservationUid = null;
                else if (draft.contractNo != null && draft.contractNo.compareTo(contractNoEdit.getText().toString()) != 0)
                    clientReservationUid = null;
                else
                    clientReservationUid = draft.uid;
            } else
                clientReservationUid = null;

            ProgressDialog p = ProgressDialog.show(HomeActivity.this, "", getString(R.string.home_loading));
            CheckinClient.getInstance().checkOut(this, CheckinClient.getInstance().password, checkoutPlate, operation, checkoutOperation.getText().toString(), CheckinClient.getInstance().bases.get(checkoutBaseIndex), contractNoEdit.getText().toString(), clientNameEdit.getText().toString(), clientEmailEdit.getText().toString(), clientReservationUid, (e, c) -> {
                postCheckoutResult(p, e, c);
            });
        } else if (phase == Checklist.ChecklistPhase.CHECKIN) {
            String clientReservationUid;

            // A check-in reuses the draft's reservation uid when the plate matches; the base and
            // the flag are not compared.
            if (draft != null && draft.uid != null && !draft.uid.isEmpty() && checkinPlate != null && checkinPlate.compareTo(draft.licensePlate) == 0)
                clientReservationUid = draft.uid;
            else
                clientReservationUid = null;

            ProgressDialog p = ProgressDialog.show(this, "", getString(R.string.home_loading));
            CheckinClient.getInstance().checkIn(HomeActivity.this, CheckinClient.getInstance().password, checkinPlate, Checklist.OperationType.CHECKIN, getString(R.string.checklist_operation_checkin), (!vehicleNotPresent), CheckinClient.getInstance().bases.get(checkinBaseIndex), clientReservationUid, (e, c) -> {
                postCheckinResult(p, e, c);
            });
        }
    }

    /**
     * Hides the error panel and fetches the bases again; it is called both from onCreate and as a
     * retry.
     */
    public void onSyncClick(View view) {
        errorHolder.setVisibility(View.GONE);

        ProgressDialog p = ProgressDialog.show(this, "", getString(R.string.home_loading));
        CheckinClient.getInstance().fetchBases(this, (e, c) -> {
            postSyncResult(p, e, c);
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The view's selected state is the toggle, and the flag mirrors it.
     */
    public void onVehicleNotPresentClick(View view) {
        view.setSelected(!view.isSelected());
        vehicleNotPresent = view.isSelected();
    }

    /**
     * Supplies the checkout page (position 0) and the check-in page (position 1). Each time a page
     * is created, its views are bound to the activity's fields.
     */
    private class HomePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        private Context context;

        public HomePagerAdapter(Context c) {
            this.context = c;

            this.inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        private void focusCheckoutPlate(View view) {
            checkoutPlateEdit.requestFocus();
        }

        private void focusCheckinPlate(View view) {
            checkinPlateEdit.requestFocus();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and re-create both pages;
            // onGlobalLayout relies on this to reapply the width rules.
            return POSITION_NONE;
        }

        @Override
        public float getPageWidth(int position) {
            // When measuredWidth is at least breakpointWidth, each page gets half the pager width,
            // so both forms are visible side by side. The page switch buttons and the checkout
            // clock are then hidden, and the separator is shown.
            boolean twins = measuredWidth >= breakpointWidth;
            View ib = pager.findViewById(R.id.home_checkinButton);
            View ob = pager.findViewById(R.id.home_checkoutButton);
            View sep = pager.findViewById(R.id.home_checkoutSep);

            if (sep != null)
                sep.setVisibility(twins ? View.VISIBLE : View.GONE);
            if (ib != null)
                ib.setVisibility(twins ? View.GONE : View.VISIBLE);
            if (ob != null)
                ob.setVisibility(twins ? View.GONE : View.VISIBLE);

            if (checkoutClockHolder != null)
                checkoutClockHolder.setVisibility(twins ? View.GONE : View.VISIBLE);

            return (twins ? 0.5f : 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are inflated per position and added to the container. destroyItem removes them
            // again.
            View v = inflater.inflate(position == 0 ? R.layout.view_home_checkout : R.layout.view_home_checkin, container, false);

            if (v != null) {
                container.addView(v);

                if (position == 0) {
                    checkoutPlateView = v.findViewById(R.id.home_checkoutPlate);
                    checkoutPlateEdit = v.findViewById(R.id.home_checkoutPlateEdit);
                    checkoutOperation = v.findViewById(R.id.home_checkoutOperation);
                    checkoutContract = v.findViewById(R.id.home_checkoutContract);
                    checkoutBaseView = v.findViewById(R.id.home_checkoutBase);

                    // The default app uses the non-editable plate view, filled through
                    // VehiclesActivity. Other builds use the edit field and let a tap on the row
                    // focus it. Whichever one is unused is hidden and its field nulled.
                    if (CheckinClient.isDefaultApp) {
                        checkoutPlateView.addTextChangedListener(HomeActivity.this);
                        checkoutPlateView.setText(checkoutPlate);

                        checkoutPlateEdit.setVisibility(View.GONE);
                        checkoutPlateEdit = null;
                    } else {
                    checkoutPlateEdit.addTextChangedListener(HomeActivity.this);
                    checkoutPlateEdit.setText(checkoutPlate);

                        checkoutPlateView.setVisibility(View.GONE);
                        checkoutPlateView = null;

                        v.findViewById(R.id.home_checkoutPlateHolder).setOnClickListener(view -> focusCheckoutPlate(view));
                    }

                    checkoutClock = v.findViewById(R.id.home_clock);
                    checkoutClockHolder = v.findViewById(R.id.home_clockHolder);

                    // Listeners are attached before the texts are restored below, so restoring the
                    // views writes the same values back into their mirror fields.
                    checkoutOperation.addTextChangedListener(HomeActivity.this);
                    checkoutContract.addTextChangedListener(HomeActivity.this);
                    checkoutBaseView.addTextChangedListener(HomeActivity.this);

                    // The operation label is restored through the picker's displayed values, which
                    // exist because the adapter is created after the pickers.
                    checkoutOperation.setText(operationIndex != -1 ? operationPicker.getDisplayedValues()[operationIndex] : "");
                    checkoutContract.setText(contractText);
                    checkoutBaseView.setText(checkoutBaseName);

                    v.findViewById(R.id.home_checkoutHolder).setOnFocusChangeListener(HomeActivity.this);
                    if (checkoutPlateEdit != null)
                        checkoutPlateEdit.setOnFocusChangeListener(HomeActivity.this);
                } else {
                    checkinPlateView = v.findViewById(R.id.home_checkinPlate);
                    checkinPlateEdit = v.findViewById(R.id.home_checkinPlateEdit);
                    checkinBaseView = v.findViewById(R.id.home_checkinBase);

                    if (CheckinClient.isDefaultApp) {
                        checkinPlateView.addTextChangedListener(HomeActivity.this);
                        checkinPlateView.setText(checkinPlate);

                        checkinPlateEdit.setVisibility(View.GONE);
                        checkinPlateEdit = null;
                    } else {
                    checkinPlateEdit.addTextChangedListener(HomeActivity.this);
                    checkinPlateEdit.setText(checkinPlate);

                        checkinPlateView.setVisibility(View.GONE);
                        checkinPlateView = null;

                        v.findViewById(R.id.home_checkinPlateHolder).setOnClickListener(view -> focusCheckinPlate(view));
                    }

                    // Both pages use the same clock id; clockTicker updates whichever clock views
                    // are currently bound.
                    checkinClock = v.findViewById(R.id.home_clock);
                    checkinClockHolder = v.findViewById(R.id.home_clockHolder);

                    checkinBaseView.addTextChangedListener(HomeActivity.this);

                    checkinBaseView.setText(checkinBaseName);
                }
            }

            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
