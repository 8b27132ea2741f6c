/*
 * Shows a damage report split into sections, with a list of section titles (headed by a live
 * clock) beside a list of the selected section's report items. On creation it removes the report
 * items imported earlier from the checklist and imports again the priced checklist items whose
 * current state falls short of their checkout state. It then builds visibleSections, the header
 * circles and both recycler adapters. selectedSection indexes visibleSections and is read by both
 * adapters, so each change to it is followed by adapter notifications. Item edits go through
 * AlertDialogs whose positive buttons call private helpers that change the item and notify
 * itemAdapter. On narrow layouts the section list collapses by animating the items holder's left
 * margin.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.checklist.DamageCategory;
import app.checklist.DamageGroup;
import app.checklist.DamageReportClass;
import app.checklist.DamageItem;
import app.checklist.DamageReportItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.charterchecklist.R;

public class DamageReportActivity extends BaseChecklistActivity {
    /**
     * True while the items holder's left margin leaves the section list showing. Only the last
     * frame of onListClick's animation flips it, so it keeps its old value while an animation is
     * running.
     */
    private boolean listExpanded = true;
    private CustomRecyclerView categoriesList;
    private CategoryAdapter categoryAdapter;
    private CustomRecyclerView itemsList;
    private ImageButton listButton;
    /**
     * The same params object the items holder uses, changed in place by the animation and
     * onGlobalLayout. leftMargin is the collapse offset and width is set explicitly. Each change
     * needs a requestLayout to take effect.
     */
    private FrameLayout.LayoutParams itemsLayoutParams;
    private FrameLayout itemsHolder;
    private TextView clockView;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    private Handler clockHandler;
    private NumberPicker intensityPicker;
    private DamageItemAdapter itemAdapter;
    /**
     * One leading circle that onCreate selects, plus one circle for each unnamed visible section
     * in checklist order. Index k from 1 up belongs to the k-th unnamed section.
     */
    private ArrayList<Button> sectionButtons = new ArrayList<>();
    /**
     * The checklist's report classes that have items or hasEmptyItems, kept in checklist order.
     * Stays null when onCreate finds no checklist, and the adapters' counts rely on that null
     * check.
     */
    private ArrayList<DamageReportClass> visibleSections;
    /**
     * An index into visibleSections, not a row position in the section list. Those rows sit one
     * higher because the clock header takes row 0.
     */
    private int selectedSection = 0;
    /**
     * Reposts itself on clockHandler every 1000 ms, so the chain runs until onDestroy removes it.
     * Calling run directly in onCreate paints the time at once and starts the chain.
     */
    private Runnable clockTicker = new Runnable() {

        @Override
        public void run() {
            Date date = new Date();
            String dateString = getString(R.string.checklist_date, dateFormat.format(date), timeFormat.format(date));
            if (clockView != null) clockView.setText(dateString);
            clockHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Row 0 is the clock header set in onCreate, so row p shows visibleSections[p - 1]. For
     * example, with three sections the rows are header, 0, 1, 2.
     */
    public class CategoryAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder> {

        private LayoutInflater inflater;

        public CategoryAdapter() {
            inflater = LayoutInflater.from(DamageReportActivity.this);
        }

        @Override
        public void onBindViewHolder(CustomRecyclerView.SimpleViewHolder holder, int position) {
            // Only view type 0 is a section row. The header row is bound by whoever built it.
            if (getItemViewType(position) == 0) {
                DamageReportClass section = visibleSections.get(position - 1);

                Button title = holder.itemView.findViewById(R.id.checklist_title);
                View divider = holder.itemView.findViewById(R.id.checklist_divider);

                // An unnamed section is drawn as a divider only. It gets a header circle and is
                // skipped by selectSection, so it can never be selected.
                if (section.name == null || section.name.isEmpty()) {
                    divider.setVisibility(View.VISIBLE);
                    title.setVisibility(View.GONE);
                }
                else {
                    divider.setVisibility(View.GONE);

                    title.setVisibility(View.VISIBLE);
                    title.setText(section.name);
                    // Row positions are one ahead of section indexes. For example, selectedSection
                    // 2 highlights row 3.
                    title.setSelected(selectedSection == position-1);
                }
            }
        }

        @Override
        public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The base adapter supplies the holder for the header type, and a section row replaces
            // it with a freshly inflated category view.
            CustomRecyclerView.SimpleViewHolder holder = super.onCreateViewHolder(parent, viewType);

            if (viewType == 0) {
                holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_checklist_category, parent, false));
            }

            return holder;
        }

        @Override
        public int getItemCount() {
            // The base adapter adds its own count on top of the number of visible sections.
            return visibleSections.size() + super.getItemCount();
        }
    }

    /**
     * Lists the items of visibleSections[selectedSection]. This list only has a footer, so row
     * position p is item index p. Rows find their item through an Integer tag that holds the bound
     * position.
     */
    public class DamageItemAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder> {

        private LayoutInflater inflater;
        private final float density;
        /**
         * Both listeners are shared by every row and are attached once, when the row's holder is
         * created.
         */
        private final View.OnTouchListener buttonTouchListener = this::onButtonTouch;
        private final View.OnTouchListener titleTouchListener = this::onTitleTouch;

        public DamageItemAdapter() {
            setHasStableIds(false);
            density = getResources().getDisplayMetrics().density;
            inflater = LayoutInflater.from(DamageReportActivity.this);
        }

        /**
         * On ACTION_DOWN it stops the parent from intercepting, so a scroll does not take the
         * press. Any other action releases that hold, and ACTION_UP also opens the damage editor
         * for the tagged row. It returns false so the view's own touch handling still runs.
         */
        private boolean onButtonTouch(View v, MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) v.getParent().requestDisallowInterceptTouchEvent(true);
            else {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    int position = (Integer)v.getTag();
                    // The tag comes from the last bind. The bounds and type checks drop a tag that
                    // is out of range or that points at a non-item row.
                    if (position >= 0 && position < getItemCount() && getItemViewType(position) == 0) {
                        showDamageEditor(v, position);
                    }
                }

                v.getParent().requestDisallowInterceptTouchEvent(false);
            }

            return false;
        }

        /**
         * Follows the same touch pattern as onButtonTouch, but acts only for a ViewGroup (the
         * title holder). Items with any positive graded cost open the damage editor, and all
         * others open the label editor.
         */
        private boolean onTitleTouch(View v, MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) v.getParent().requestDisallowInterceptTouchEvent(true);
            else {
                if (v instanceof ViewGroup && e.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();

                    int position = (Integer)v.getTag();
                    if (position >= 0 && position < getItemCount() && getItemViewType(position) == 0) {
                        DamageReportItem item = getItem(position);
                        if (item.costLightScratch > 0 || item.costHeavyScratch > 0 || item.costLightDent > 0 || item.costHeavyDent > 0 || item.costReplacement > 0)
                            showDamageEditor(v, position);
                        else showLabelEditor(v, position);
                    }
                }

                v.getParent().requestDisallowInterceptTouchEvent(false);
            }

            return false;
        }

        /**
         * Throws if visibleSections is empty or the index is out of range. The touch handlers
         * check the range first.
         */
        public DamageReportItem getItem(int index) {
            return visibleSections.get(selectedSection).items.get(index);
        }

        @Override
        public void onBindViewHolder(CustomRecyclerView.SimpleViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                DamageReportItem item = getItem(position);

                holder.itemView.<View>findViewById(R.id.checklist_titleHolder).setTag(position);
                holder.itemView.<View>findViewById(R.id.damage_report_button).setTag(position);

                TextView titleView = holder.itemView.findViewById(R.id.checklist_title);
                titleView.setText(item.name);

                // Collects the graded damage kinds whose cost is positive, in a fixed order.
                // NoDamage goes last here but first in showDamageEditor. This causes no mismatch,
                // because this list is only used to find a label by value.
                ArrayList<DamageReportItem.DamageIntensity> intensities = new ArrayList<>();
                ArrayList<String> desc = new ArrayList<>();

                if (item.costLightScratch > 0) {
                    intensities.add(DamageReportItem.DamageIntensity.LightScratch);
                    desc.add(getString(R.string.damageReport_item_lightScratch));
                }
                if (item.costHeavyScratch > 0) {
                    intensities.add(DamageReportItem.DamageIntensity.HeavyScratch);
                    desc.add(getString(R.string.damageReport_item_heavyScratch));
                }
                if (item.costLightDent > 0) {
                    intensities.add(DamageReportItem.DamageIntensity.LightDent);
                    desc.add(getString(R.string.damageReport_item_lightDent));
                }
                if (item.costHeavyDent > 0) {
                    intensities.add(DamageReportItem.DamageIntensity.HeavyDent);
                    desc.add(getString(R.string.damageReport_item_heavyDent));
                }
                if (item.costReplacement > 0) {
                    intensities.add(DamageReportItem.DamageIntensity.Replacement);
                    desc.add(getString(R.string.damageReport_item_replacement));
                }

                if (intensities.size() > 0) {
                    intensities.add(DamageReportItem.DamageIntensity.NoDamage);
                    desc.add(getString(R.string.damageReport_item_noDamage));

                    for (int i = 0; i < intensities.size(); i++) {
                        DamageReportItem.DamageIntensity intensity = intensities.get(i);
                       
                        // A null intensity is shown as no damage. For example, with costLightDent
                        // and costReplacement positive and intensity Replacement, the list is
                        // [LightDent, Replacement, NoDamage] and the button shows the replacement
                        // label.
                        if ((item.intensity == null && intensity == DamageReportItem.DamageIntensity.NoDamage) || item.intensity == intensity) {
                            Button damageButton = holder.itemView.findViewById(R.id.damage_report_button);

                            damageButton.setText(desc.get(i));
                        }
                    }
                }
                else {
                    Button damageButton = holder.itemView.findViewById(R.id.damage_report_button);
                    // An item with no graded costs shows its free amount with two decimals in the
                    // default locale. For example, 12.5 shows as "€ 12.50" in an English locale.
                    damageButton.setText(String.format(Locale.getDefault(), "€ %.02f", item.costUnspecified));
                }
            }
        }

        @Override
        public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CustomRecyclerView.SimpleViewHolder holder = super.onCreateViewHolder(parent, viewType);

            if (viewType == 0) {
                // Listeners are attached here and not in onBindViewHolder, so recycled rows keep
                // theirs and only their tags change on each bind.
                holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_damage_report_item, parent, false));

                holder.itemView.<View>findViewById(R.id.checklist_titleHolder).setOnTouchListener(titleTouchListener);
                holder.itemView.<View>findViewById(R.id.damage_report_button).setOnTouchListener(buttonTouchListener);
            }

            return holder;
        }

        @Override
        public int getItemCount() {
            // With no visible sections the count is 0, so only the base adapter's rows remain and
            // getItem is never reached.
            int itemCount = visibleSections != null && !visibleSections.isEmpty() ? visibleSections.get(selectedSection).items.size() : 0;

            return super.getItemCount() + itemCount;
        }
    }

    /**
     * The last step of the add flow. An empty cost adds nothing. The new item only has
     * costUnspecified, so it shows as an amount row. It gets no uid, so the import cleanup in
     * onCreate never removes it. It is appended, so its index is also its row position.
     */
    private void addDamageItem(EditText costField, EditText labelField, DialogInterface dialog, int which) {
        if (costField.getText().length() != 0) {
            DamageReportItem item = new DamageReportItem();

            item.damageReportClassId = visibleSections.get(selectedSection).uid;
            item.name = labelField.getText().toString();
            // A comma is accepted as the decimal separator, so "12,50" parses as 12.5. A cost that
            // is no number, such as ".", adds nothing either.
            try {
                item.costUnspecified = Double.parseDouble(costField.getText().toString().replaceAll(",", "."));
            } catch (NumberFormatException e) {
                return;
            }

            visibleSections.get(selectedSection).items.add(item);
            itemAdapter.notifyItemInserted(visibleSections.get(selectedSection).items.size() - 1);
        }
    }

    /**
     * The second dialog of the add flow, reached from the label dialog's positive button. An empty
     * label ends the flow. The label field of the first dialog is captured and read only when this
     * dialog is submitted.
     */
    private void showAddCostDialog(EditText labelField, DialogInterface dialog, int which) {
        AlertDialog d;

        if (labelField.getText().length() != 0) {
            LinearLayout fields = (LinearLayout) LayoutInflater.from(DamageReportActivity.this).inflate(R.layout.view_checklist_item_number, null);
            TextView checklistItemTextView = fields.findViewById(R.id.checklist_item_text);
            checklistItemTextView.setText(R.string.damageReport_insertCosts);
            fields.findViewById(R.id.checklist_item_text).setVisibility(View.VISIBLE);
            EditText costField = fields.findViewById(R.id.checklist_item_number);
            costField.setHint("");
            // Decimal number input. A comma typed through locale keyboards is still handled,
            // because addDamageItem swaps commas for dots before parsing.
            costField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            costField.setText("");

            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setView(fields)
                    .setPositiveButton(R.string.label_submit, (d1, w) -> addDamageItem(costField, labelField, d1, w))
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();

            // The listener is set after show() so that d is already assigned. The keyboard's Done
            // action triggers the positive button, which submits the cost and closes the dialog.
            costField.setOnEditorActionListener((textView, e, keyEvent) -> {
                if (e == EditorInfo.IME_ACTION_DONE) {
                    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }

                return false;
            });
        }
    }

    /**
     * Any text is accepted, including an empty one, which leaves the row with a blank title.
     */
    private void updateItemLabel(DamageReportItem item, EditText labelField, int position, DialogInterface dialog, int which) {
        item.name = labelField.getText().toString();

        itemAdapter.notifyItemChanged(position);
    }

    /**
     * Turns a list row into a section index by subtracting the clock header. Header taps fail the
     * type check. selectSection may then move on past an unnamed section.
     */
    private void onCategoryClick(View v, int position) {
        if (categoryAdapter.getItemViewType(position) == 0) {
            selectSection(position-1, false);
        }
    }

    private void applyDamageType(DamageReportItem item, ArrayList<DamageReportItem.DamageIntensity> intensities, int position, DialogInterface dialog, int which) {
        // The picker's value indexes the list built in showDamageEditor, where NoDamage is at 0.
        // For example, with [NoDamage, LightScratch, HeavyDent], a value of 2 stores HeavyDent.
        item.intensity = intensities.get(intensityPicker.getValue());

        itemAdapter.notifyItemChanged(position);
    }

    private void deleteItem(int position, DialogInterface dialog, int which) {
        // The position comes from the row's tag when the editor opened. Removing the item shifts
        // later items one index down.
        visibleSections.get(selectedSection).items.remove(position);
        itemAdapter.notifyItemRemoved(position);
    }

    private void editItemCost(EditText costField, int position, DamageReportItem item, DialogInterface dialog, int which) {
        // A cleared field means delete, and it first asks for confirmation. Cancelling keeps the
        // item and its old cost.
        if (costField.getText().length() == 0) {
            new AlertDialog.Builder(DamageReportActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.damageReport_deleteConfirm)
                    .setPositiveButton(R.string.label_submit, (dialog2, which2) -> deleteItem(position, dialog2, which2))
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();
        }
        else {
            // A cost that is no number, such as ".", leaves the item unchanged.
            try {
                item.costUnspecified = Double.parseDouble(costField.getText().toString().replaceAll(",", "."));
            } catch (NumberFormatException e) {
                return;
            }
            itemAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Has two modes. An item with any positive graded cost gets a picker of damage kinds, and all
     * other items get a field to edit their free amount.
     */
    public void showDamageEditor(View v, int position) {
        DamageReportItem item = itemAdapter.getItem(position);

        ArrayList<DamageReportItem.DamageIntensity> intensities = new ArrayList<>();
        ArrayList<String> desc = new ArrayList<>();

        if (item.costLightScratch > 0) {
            intensities.add(DamageReportItem.DamageIntensity.LightScratch);
            desc.add(getString(R.string.damageReport_item_lightScratch));
        }
        if (item.costHeavyScratch > 0) {
            intensities.add(DamageReportItem.DamageIntensity.HeavyScratch);
            desc.add(getString(R.string.damageReport_item_heavyScratch));
        }
        if (item.costLightDent > 0) {
            intensities.add(DamageReportItem.DamageIntensity.LightDent);
            desc.add(getString(R.string.damageReport_item_lightDent));
        }
        if (item.costHeavyDent > 0) {
            intensities.add(DamageReportItem.DamageIntensity.HeavyDent);
            desc.add(getString(R.string.damageReport_item_heavyDent));
        }
        if (item.costReplacement > 0) {
            intensities.add(DamageReportItem.DamageIntensity.Replacement);
            desc.add(getString(R.string.damageReport_item_replacement));
        }

        if (intensities.size() > 0) {
            // NoDamage is put first so that it is value 0 of the picker. That is the default when
            // the item has no intensity or an intensity not in the list.
            intensities.add(0, DamageReportItem.DamageIntensity.NoDamage);
            desc.add(0, getString(R.string.damageReport_item_noDamage));

            // One NumberPicker is shared by every dialog. It must leave the previous dialog's view
            // tree before setView, because a view can have only one parent.
            if (intensityPicker.getParent() != null)
                ((ViewGroup)intensityPicker.getParent()).removeView(intensityPicker);

            intensityPicker.invalidate();
            // The previous dialog's labels may be fewer than this range, so they go first.
            intensityPicker.setDisplayedValues(null);
            intensityPicker.setMinValue(0);
            // The value is reset to 0 before the new maximum is set, so it lies inside the range
            // whichever way the range changes.
            intensityPicker.setValue(0);
            intensityPicker.setMaxValue(intensities.size()-1);

            // Moves the picker to the stored intensity when that intensity is offered. Otherwise
            // the picker stays at 0, which is NoDamage.
            for (int i = 0; i < intensities.size(); i++) {
                if (item.intensity == intensities.get(i)) {
                    intensityPicker.setValue(i);
                    break;
                }
            }

            // The labels are set only after the range, because their count must match max minus
            // min plus one.
            intensityPicker.setDisplayedValues(desc.toArray(new String [0]));

            new AlertDialog.Builder(DamageReportActivity.this)
                    .setTitle(R.string.app_name)
                    .setView(intensityPicker)
                    .setPositiveButton(R.string.label_submit, (d2, w2) -> applyDamageType(item, intensities, position, d2, w2))
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();
        }
        else {
            LinearLayout fields = (LinearLayout) LayoutInflater.from(DamageReportActivity.this).inflate(R.layout.view_checklist_item_number, null);
            TextView checklistItemTextView = fields.findViewById(R.id.checklist_item_text);
            checklistItemTextView.setText(R.string.damageReport_modifyCosts);
            fields.findViewById(R.id.checklist_item_text).setVisibility(View.VISIBLE);

            EditText costField = fields.findViewById(R.id.checklist_item_number);
            costField.setHint("");
            costField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The field is pre-filled using the default locale. For example, 12.5 becomes "12,50"
            // where the comma is the decimal sign, and editItemCost turns that comma back into a
            // dot.
            costField.setText(String.format(Locale.getDefault(), "%.02f", item.costUnspecified));

            AlertDialog d = new AlertDialog.Builder(DamageReportActivity.this)
                    .setTitle(R.string.app_name)
                    .setView(fields)
                    .setPositiveButton(R.string.label_submit, (d1, w) -> editItemCost(costField, position, item, d1, w))
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();

            // The keyboard's Done action submits through the positive button, the same way as in
            // showAddCostDialog.
            costField.setOnEditorActionListener((textView, e, keyEvent) -> {
                if (e == EditorInfo.IME_ACTION_DONE) {
                    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }

                return false;
            });
        }
    }

    /**
     * Acts only on items without graded costs. For an item with a graded cost it opens nothing,
     * although onTitleTouch already sends those items to the damage editor.
     */
    public void showLabelEditor(View v, int position) {
        AlertDialog d;
        DamageReportItem item = itemAdapter.getItem(position);
        final boolean modifyCosts = (item.costLightDent > 0 || item.costHeavyDent > 0 || item.costLightScratch > 0 || item.costHeavyScratch > 0 || item.costReplacement > 0);
        final boolean modifyLabel = !modifyCosts;

        if (modifyLabel) {
            LinearLayout fields = (LinearLayout) LayoutInflater.from(DamageReportActivity.this).inflate(R.layout.view_checklist_item_number, null);
            TextView checklistItemTextView = fields.findViewById(R.id.checklist_item_text);
            checklistItemTextView.setText(R.string.damageReport_modifyLabel);
            fields.findViewById(R.id.checklist_item_text).setVisibility(View.VISIBLE);

            EditText labelField = fields.findViewById(R.id.checklist_item_number);
            labelField.setHint("");
            // Reuses the number layout as a text field, with autocomplete text input in place of
            // digits.
            labelField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            labelField.setText(item.name);

            d = new AlertDialog.Builder(DamageReportActivity.this)
                    .setTitle(R.string.app_name)
                    .setView(fields)
                    .setPositiveButton(R.string.label_submit, (d1, w) -> updateItemLabel(item, labelField, position, d1, w))
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();

            labelField.setOnEditorActionListener((textView, e, keyEvent) -> {
                if (e == EditorInfo.IME_ACTION_DONE) {
                    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }

                return false;
            });
        }
    }

    /**
     * An index past the last section opens the summary screen. An unnamed section is passed over
     * in the direction that backwards gives. For example, with sections [A, unnamed, B], selecting
     * 1 forwards lands on 2 and selecting 1 backwards lands on 0.
     */
    public void selectSection(int index, boolean backwards) {
        // Stepping back over an unnamed first section leaves the screen, as Back on the first does.
        if (index < 0) {
            finish();
        }
        else if (index < visibleSections.size()) {
            if (visibleSections.get(index).name == null || visibleSections.get(index).name.isEmpty()) {
                selectSection(index + (backwards ? -1 : 1), backwards);
            }
            else {
                // Choosing the section that is already selected does nothing, not even a scroll.
                if (selectedSection != index) {
                    int previousSection = selectedSection;
                    selectedSection = index;
                    // Both rows are offset by one for the clock header: one is redrawn to lose its
                    // highlight and the other to gain it.
                    categoryAdapter.notifyItemChanged(previousSection + 1);
                    categoryAdapter.notifyItemChanged(selectedSection + 1);
                    categoriesList.scrollToPosition(selectedSection + 1);

                    /**
                     * mark the header circles up to the selected section as selected
                     */
                    int visibleIndex = 0;
                    for (int i = 0; i < visibleSections.size(); i++) {
                        DamageReportClass group = visibleSections.get(i);

                        if (group.name == null || group.name.isEmpty()) {
                            visibleIndex++;
                            // Circle k is lit when the k-th unnamed section lies at or before the
                            // chosen index. For example, with unnamed sections at 1 and 4 and
                            // index 3, circle 1 is lit and circle 2 is not. Circle 0 is never
                            // changed here.
                            if (visibleIndex < sectionButtons.size()) sectionButtons.get(visibleIndex).setSelected(i <= index);
                        }
                    }

                    // A new section replaces every item row, so the whole list is refreshed and
                    // scrolled back to the top.
                    itemAdapter.notifyDataSetChanged();
                    itemsList.scrollToPosition(0);

                    // On a narrow layout, picking a section collapses the section list so the
                    // items get the full width.
                    if (listExpanded && measuredWidth < breakpointWidth) {
                        onListClick(listButton);
                    }
                }
            }
        }
        else {
            // The summary is started on top of this activity, which stays on the back stack.
            startActivity(new Intent(this, DamageReportSummaryActivity.class));
        }
    }

    public void onBackClick(View v) {
        // Compares with index 0 itself and not with the first named section, so from a first named
        // section at index 1 a Back press steps to index 0. That index is unnamed, and the call
        // then finishes the activity.
        if (selectedSection == 0) finish();
        else
            selectSection(selectedSection - 1, true);
    }

    @Override
    public void onBackPressed() {
        // The hardware Back key takes the same path as the on-screen back button.
        onBackClick(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_damage_report);

        setupHeader();

        // Everything below depends on a checklist. Without one, the lists, adapters, picker and
        // clock are never built.
        if (checklist != null) {
            /**
             * remove entries imported earlier (uid prefixed with "I")
             */
            for (int a = 0; a < checklist.damageReportClasses.size(); a++) {
                // Iterating backwards lets removal happen without skipping the item that slides
                // into the removed slot.
                for (int b = checklist.damageReportClasses.get(a).items.size()-1; b >= 0; b--) {
                    DamageReportItem di = checklist.damageReportClasses.get(a).items.get(b);

                    // A uid starting with "I" marks an imported item. For example, "I42" is
                    // removed and "42" is kept. Items added by hand have a null uid and always
                    // stay.
                    if (di.uid != null && !di.uid.isEmpty() && di.uid.substring(0,1).compareTo("I") == 0)
                        checklist.damageReportClasses.get(a).items.remove(b);
                }
            }

            /**
             * import priced checklist items whose check-in state differs from checkout into the damage report
             */

            for (int a = 0; a < checklist.categories.size(); a++) {
                DamageCategory dc = checklist.categories.get(a);

                for (int b = 0; b < dc.groups.size(); b++) {
                    DamageGroup dg = dc.groups.get(b);

                    for (int c = 0; c < dg.items.size(); c++) {
                        DamageItem di = dg.items.get(c);

                        // Only items with a positive unit price that point at a report class are
                        // considered for import.
                        if (di.unitPrice > 0 && di.damageReportClassId != null && !di.damageReportClassId.isEmpty()) {
                            // A numeric item qualifies when its checkout count is above its
                            // current count. For example, checkout 5 and value 3 qualify, and the
                            // import has a quantity of 2.
                            boolean numericImport = di.isNumeric && (di.value != di.checkoutValue || (di.checkoutValue == 0 && di.value == 0)) && di.checkoutValue > di.value;
                            // An item that is neither numeric nor has options qualifies when it
                            // was set at checkout and is now 0. Its quantity is always 1.
                            boolean optionsImport = (!di.isNumeric && (di.options == null || di.options.length == 0)) && di.checkoutValue != 0 && di.value == 0;

                            if (optionsImport || numericImport) {
                                // The uid is "I" plus the source uid. The cleanup above therefore
                                // removes the import on each visit before it is built again, which
                                // keeps the imports from piling up.
                                String newItemUid = String.format(Locale.getDefault(), "I%s", di.uid);

                                // Each report class whose uid equals the item's link receives a
                                // copy.
                                for (int e = 0; e < checklist.damageReportClasses.size(); e++) {
                                    DamageReportClass reportClass = checklist.damageReportClasses.get(e);

                                    if (reportClass.uid.compareTo(di.damageReportClassId) == 0) {
                                        boolean newItemMissing = true;
                                        for (int f = reportClass.items.size() - 1; f >= 0; f--) {
                                            DamageReportItem reportItem = reportClass.items.get(f);

                                            if (reportItem.uid != null && reportItem.uid.compareTo("uid") == 0) {
                                                newItemMissing = false;
                                                break;
                                            }
                                        }

                                        if (newItemMissing) {
                                            int qty = (di.isNumeric) ? di.checkoutValue - di.value : 1;
                                            DamageReportItem item = new DamageReportItem();

                                            item.damageReportClassId = di.damageReportClassId;
                                            // The 100. literal forces floating-point division. For
                                            // example, qty 1 and unitPrice 150 give 1.5, not 1,
                                            // and qty 2 and unitPrice 1250 give 25.0.
                                            item.costUnspecified = qty * di.unitPrice / 100.;
                                            item.name = di.name;
                                            item.uid = newItemUid;

                                            reportClass.items.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            /**
             * collect list of categories and sections to understand what elements to create in UI
             */

            LinearLayout holder = findViewById(R.id.checklist_headerCirclesHolder);
            LayoutInflater inflater = LayoutInflater.from(DamageReportActivity.this);

            // The leading circle is added before any section and starts out selected.
            FrameLayout circleHolder = (FrameLayout)inflater.inflate(R.layout.view_checklist_header_circle, holder, false);
            holder.addView(circleHolder);

            Button sectionButton = circleHolder.findViewById(R.id.checklist_headerCircle);
            sectionButton.setSelected(true);
            sectionButtons.add(sectionButton);

            visibleSections = new ArrayList<>();

            for (DamageReportClass group : checklist.damageReportClasses) {
                // A section with no items is hidden unless it is flagged hasEmptyItems.
                if ((group.items != null && !group.items.isEmpty()) || group.hasEmptyItems) {
                    visibleSections.add(group);

                    // Each unnamed visible section adds one more circle. This matches the counting
                    // loop in selectSection.
                    if (group.name == null || group.name.isEmpty()) {
                        circleHolder = (FrameLayout)inflater.inflate(R.layout.view_checklist_header_circle, holder, false);
                        holder.addView(circleHolder);
                        sectionButton = circleHolder.findViewById(R.id.checklist_headerCircle);
                        sectionButtons.add(sectionButton);
                    }
                }
            }

            /**
             * setup of recycler view
             */

            categoriesList = findViewById(R.id.checklist_categoriesList);

            categoryAdapter = new CategoryAdapter();
            categoriesList.setAdapter(categoryAdapter);

            LinearLayoutManager llm = new LinearLayoutManager(DamageReportActivity.this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            categoriesList.setLayoutManager(llm);

            // Clicks go through onCategoryClick, which subtracts the header row.
            categoriesList.setOnItemClickListener(this::onCategoryClick);

            /**
             * category header: clock view
             */

            ViewGroup clockHolder = (ViewGroup)inflater.inflate(R.layout.view_checklist_clock, categoriesList, false);
            clockView = clockHolder.findViewById(R.id.checklist_clock);

            // This header is why section rows sit one position higher than their section index.
            categoriesList.setHeaderView(new CustomRecyclerView.SimpleViewHolder(clockHolder));

            dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            timeFormat = DateFormat.getTimeInstance();
            // The no-argument Handler posts to the looper of the thread that creates it, which
            // here is the UI thread running onCreate.
            clockHandler = new Handler();

            // Starts the clock chain, which keeps running until onDestroy.
            clockTicker.run();

            /**
             * item list for selected category
             */

            itemsList = findViewById(R.id.checklist_itemsList);

            itemsHolder = findViewById(R.id.checklist_itemsHolder);
            // The cached params are the same object the holder uses, so later changes to them need
            // only a requestLayout.
            itemsLayoutParams = (FrameLayout.LayoutParams)itemsHolder.getLayoutParams();

            itemAdapter = new DamageItemAdapter();
            itemsList.setAdapter(itemAdapter);

            llm = new LinearLayoutManager(DamageReportActivity.this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            itemsList.setLayoutManager(llm);

            View footer = inflater.inflate(R.layout.view_checklist_buttons, itemsList, false);
            // The footer sits after the last item, so an item's position still equals its index.
            itemsList.setFooterView(new CustomRecyclerView.SimpleViewHolder(footer));

            listButton = findViewById(R.id.checklist_listButton);

            /**
             * select 1st section, once the item list it fills exists
             */
            selectSection(0, false);

            // A single picker is kept for reuse in every damage editor dialog.
            intensityPicker = new NumberPicker(DamageReportActivity.this);
            // Blocking focus on its descendants keeps the picker's inner text field from taking
            // focus and opening the keyboard.
            intensityPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            intensityPicker.setWrapSelectorWheel(false);

            /**
             * not used for damage reports
             */
            View checkoutColumnToggle = findViewById(R.id.action_bar_toggle_checkout_column);
            checkoutColumnToggle.setVisibility(View.GONE);

            /**
             * repaint item list once the layout has been measured
             */
            View view = findViewById(R.id.holder);
            // A one-shot listener that removes itself after the first layout pass, once the rows
            // have real sizes to draw with.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    itemAdapter.notifyDataSetChanged();
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Without a checklist onCreate started no clock.
        if (clockHandler != null)
            clockHandler.removeCallbacks(clockTicker);
    }

    @Override
    public void onGlobalLayout() {
        // The width is compared before the base method runs, so the test uses measuredWidth as it
        // stood before that call.
        boolean widthChanged = (holderView.getMeasuredWidth() != measuredWidth);

        super.onGlobalLayout();

        // On a narrow layout the toggle shows. A width change collapses an expanded list. A list
        // that is already collapsed just stretches the items to the parent's width.
        if (measuredWidth < breakpointWidth) {
            listButton.setVisibility(View.VISIBLE);

            if (widthChanged && listExpanded) {
                onListClick(listButton);
            }
            else if (widthChanged) {
                ViewGroup vg = (ViewGroup)itemsHolder.getParent();
                itemsLayoutParams.width = vg.getMeasuredWidth();
                itemsList.requestLayout();

                itemAdapter.notifyItemRangeChanged(0, itemAdapter.getItemCount());
            }
        }
        else if (measuredWidth >= breakpointWidth) {
            // On a wide layout the toggle is hidden. A width change re-expands a collapsed list.
            // Otherwise the items take the parent's width minus the section list. For example,
            // 1200 minus 300 gives 900.
            listButton.setVisibility(View.INVISIBLE);

            if (widthChanged && !listExpanded) {
                onListClick(listButton);
            }
            else {
                ViewGroup vg = (ViewGroup) itemsHolder.getParent();
                int width = vg.getMeasuredWidth() - categoriesList.getMeasuredWidth();

                // The relayout and redraw happen only when the width really changes, since this
                // runs on every layout pass.
                if (itemsLayoutParams.width != width) {
                    itemsLayoutParams.width = width;
                    itemsHolder.requestLayout();

                    itemAdapter.notifyItemRangeChanged(0, itemAdapter.getItemCount());
                }
            }
        }

        // Any change in width redraws every item row.
        if (widthChanged) itemAdapter.notifyDataSetChanged();
    }

    public void onListClick(View v) {
        // Slides the items holder's left margin over 300 ms, to 0 to collapse or to the section
        // list's width to expand. For example, with a list 240 wide, collapsing moves the margin
        // from 240 to 0.
        float targetRatio = (listExpanded) ? 0f : 1f;
        float startMargin = itemsLayoutParams.leftMargin;
        float endMargin = targetRatio * categoriesList.getMeasuredWidth();
        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                itemsLayoutParams.leftMargin = (int)(startMargin + (endMargin - startMargin) * interpolatedTime);
                itemsList.requestLayout();

                // listExpanded flips only on the last frame. A second tap during an animation
                // starts from the current margin and still uses the old state.
                if (interpolatedTime == 1f & targetRatio == 0f) listExpanded = false;
                else if (interpolatedTime == 1f) listExpanded = true;
            }
        };
        a.setDuration(300);
        ViewGroup vg = (ViewGroup)itemsHolder.getParent();
        // Before the slide the items holder takes the parent's full width, so when expanded it
        // overlaps the section list instead of being squeezed.
        itemsLayoutParams.width = vg.getMeasuredWidth();
        itemsHolder.startAnimation(a);
    }

    public void onNextClick(View v) {
        // Stepping past the last section opens the summary screen.
        selectSection(selectedSection + 1, false);
    }

    /**
     * The first dialog of the two-step add flow: it asks for a label, then showAddCostDialog asks
     * for the amount.
     */
    public void onReportInsertClick(View v) {
        LinearLayout fields = (LinearLayout) LayoutInflater.from(DamageReportActivity.this).inflate(R.layout.view_checklist_item_number, null);
        TextView checklistItemTextView = fields.findViewById(R.id.checklist_item_text);
        checklistItemTextView.setText(R.string.damageReport_insertLabel);
        fields.findViewById(R.id.checklist_item_text).setVisibility(View.VISIBLE);

        EditText labelField = fields.findViewById(R.id.checklist_item_number);
        labelField.setHint("");
        labelField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        // The keyboard shows a Next action, which the listener below maps to the positive button
        // so the flow goes on to the cost dialog.
        labelField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        labelField.setText("");

        AlertDialog d = new AlertDialog.Builder(DamageReportActivity.this)
                .setTitle(R.string.app_name)
                .setView(fields)
                .setPositiveButton(R.string.label_submit, (d1, w) -> showAddCostDialog(labelField, d1, w))
                .setNegativeButton(R.string.label_cancel, null)
                .show();

        labelField.setOnEditorActionListener((textView, w, keyEvent) -> {
            if (w == EditorInfo.IME_ACTION_NEXT) {
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return true;
            }

            return false;
        });
    }
}
