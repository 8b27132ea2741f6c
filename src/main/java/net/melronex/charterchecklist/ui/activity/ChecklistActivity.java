/*
 * Runs the interactive checklist screen: a category list on the left, an item list or a vehicle
 * damage sheet on the right, and a clock header that ticks once a second. The category list holds
 * the checklist's own categories, then an unnamed separator, then fixed sheet categories for the
 * vehicle sides; selectCategory moves through them, skipping unnamed entries and advancing the
 * header progress circles. ItemAdapter flattens the current category's groups into header and item
 * rows, and once the index passes the checklist's categories its count drives loadSheet instead,
 * which lays DamageMarker buttons over the sheet image. Taps on rows open pickers, dialogs and
 * popups that write straight into the DamageItem objects, and onGlobalLayout slides or resizes the
 * item list around a breakpoint width.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.api.CheckinClient;
import app.checklist.Checklist.ChecklistPhase;
import app.checklist.Checklist.OperationType;
import app.checklist.DamageCategory;
import app.checklist.DamageGroup;
import app.checklist.DamageItem;
import app.checklist.DamageMarker;
import app.checklist.DamageType;
import app.net.WebsiteConnector;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.appcore.ui.view.CustomRecyclerView.HeaderFooterAdapter;
import net.melronex.appcore.ui.view.CustomRecyclerView.OnItemClickListener;
import net.melronex.appcore.ui.view.CustomRecyclerView.SimpleViewHolder;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.charterchecklist.R;
import net.melronex.charterchecklist.ui.view.ZoomableFrameLayout;

public class ChecklistActivity extends BaseChecklistActivity implements OnItemClickListener {
    /**
     * Created only when a checklist is present, which is why onDestroy checks it for null before
     * removing clockTicker.
     */
    private Handler clockHandler;
    private TextView clockText;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    /**
     * Formats the current date and time into the header clock and reposts itself every 1000 ms, so
     * it keeps running until onDestroy removes it. dateFormat and timeFormat must be assigned
     * before the first run, which onCreate does just before calling it directly.
     */
    private Runnable clockTicker = new Runnable() {
        @Override
        public void run() {

            // Get the date and time
            Date now = new Date();
            String text = getString(R.string.checklist_date, dateFormat.format(now),
                    timeFormat.format(now));

            // Update the clock
            if (clockText != null) clockText.setText(text);

            // Schedule the next tick
            clockHandler.postDelayed(this, 1000);

        }
    };

    private LinearLayout legendHolder;
    private ZoomableFrameLayout damageSheet;
    private FrameLayout damageSheetHolder;
    private Button deleteButton;
    private LoadingImageView damageSheetImage;
    /**
     * Damage type chosen in the legend; while it is set, a tap on the sheet adds a marker of this
     * type, and while it is null a tap only clears the marker selection.
     */
    private DamageType selectedLegend;
    /**
     * Marker list of the sheet now shown, assigned from the checklist's own list in loadSheet, so
     * adding or removing here changes the checklist's list. Marker i is drawn as child i + 1 of
     * damageSheetItemHolder.
     */
    private ArrayList<DamageMarker> damageMarkers;
    /**
     * Markers at indices below this value are drawn static, without drag or selection; markers at
     * or after it are interactive.
     */
    private int checkoutStartIndex;
    /**
     * -1 means no marker is selected; otherwise an index into damageMarkers, whose view sits one
     * position higher in damageSheetItemHolder.
     */
    private int selectedMarkerIndex = -1;
    private FrameLayout damageSheetItemHolder;
    /**
     * Size and top-left offset of the sheet image as actually drawn inside damageSheetImage, in
     * unscaled holder pixels; loadSheet computes them, and marker positions are fractions of this
     * rectangle.
     */
    private int sheetImageWidth;
    private int sheetImageHeight;
    private int sheetOffsetX;
    private int sheetOffsetY;

    /**
     * Checklist categories, then one unnamed separator, then the fixed side sheets; a null or
     * empty name makes an entry a separator that selection skips.
     */
    private ArrayList<DamageCategory> categories;
    /**
     * Circle 0 stands for the checklist categories and stays selected; one more circle is added
     * for each unnamed category.
     */
    private ArrayList<Button> headerCircles = new ArrayList<>();
    /**
     * Index into categories; in the category list the same entry sits one position lower because
     * of the clock header, hence the +1 offsets.
     */
    private int currentCategoryIndex = 0;
    private CustomRecyclerView categoriesList;
    private HeaderFooterAdapter categoryAdapter;

    private CustomRecyclerView itemsList;
    private ItemAdapter itemAdapter;
    private FrameLayout itemsHolder;
    /**
     * The layout params object of itemsHolder, kept so the slide animation and resize handling can
     * change its margin and width in place.
     */
    private FrameLayout.LayoutParams itemsLayoutParams;
    /**
     * True while the item list sits beside the category list; false once onListClick has slid it
     * over the categories.
     */
    private boolean listExpanded = true;
    private ImageButton listButton;
    private NumberPicker numberPicker;
    private View infoPopup;
    private View notesPopup;
    /**
     * Item whose notes the popup edits, and the notes icon of its row; infoTouchListener sets both
     * before calling onNotesClick, and the text watcher writes through them.
     */
    private DamageItem notesItem;
    private ImageView notesIcon;

    /**
     * Package-visible so ImageLoadRunnable can size the category photo, show it and hide the
     * spinner once a download finishes.
     */
    ConstraintLayout imageHolder;
    ImageView image;
    ProgressBar imageProgress;

    /**
     * Whether rows show the extra checkout value column; set on the first layout for the CHECKIN
     * phase when the holder is at least breakpointWidth wide, and flipped by the header toggle.
     */
    private boolean checkoutColumnShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist);
        setupHeader();

        // Do we have a checklist to work with?
        if (checklist != null) {

            // Set up IN or OUT labels
            TextView inOutText = findViewById(R.id.checklist_headerInOut);
            // The label reads check-in for the CHECKIN phase and check-out for any other phase.
            inOutText.setText(checklist.phase == ChecklistPhase.CHECKIN ? R.string.home_checkIn : R.string.home_checkOut);

            // Display the image
            imageHolder = findViewById(R.id.checklist_imageHolder);
            imageProgress = findViewById(R.id.checklist_imageProgress);
            image = findViewById(R.id.checklist_image);
            // Refits the enlarged category photo on each layout pass while one is shown, which the
            // URL in its tag marks. The box is 90% of the holder minus 20 dp; at density 1 a
            // 1000×800 holder gives 880×700, and a 400×300 drawable becomes 880×660 because 660
            // fits under 700.
            imageHolder.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Do we have an image?
                    if (image.getTag() != null && image.getVisibility() == View.VISIBLE) {

                        // Get the maximum displayable size, minus padding
                        float scale = getResources().getDisplayMetrics().density;
                        int maxWidth = (int) (0.9 * imageHolder.getMeasuredWidth() - (20f * scale));
                        int maxHeight = (int) (0.9 * imageHolder.getMeasuredHeight() - (20f * scale));

                        // Do we have a bitmap?
                        Drawable drawable = image.getDrawable();
                        if (drawable != null) {

                            // Resize to maximum dimensions while maintaining aspect ratio
                            int width;
                            int height = (int) ((float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth() * maxWidth);
                            if (height > maxHeight) {
                                width = (int) ((float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight() * maxHeight);
                                height = maxHeight;
                            } else {
                                width = maxWidth;
                            }

                            // Do we need to change?
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
                            // Only a changed size requests layout; requesting it every time would
                            // start another global layout and call this listener again without
                            // end.
                            if (params.width != width || params.height != height) {
                                params.width = width;
                                params.height = height;
                                image.requestLayout();
                            }
                        }
                    }
                }
            });

            // Set up the damage sheet
            damageSheet = findViewById(R.id.checklist_damageSheet);
            damageSheetHolder = findViewById(R.id.checklist_damageSheetHolder);
            deleteButton = findViewById(R.id.checklist_damageSheet_delete);
            damageSheetImage = findViewById(R.id.checklist_damageSheetImage);
            damageSheetItemHolder = findViewById(R.id.checklist_damageSheetItemHolder);
            legendHolder = findViewById(R.id.checklist_damageSheetLegend);
            damageSheet.requestDisallowInterceptTouchEvent(false);
            // A gesture counts as a tap when the summed absolute movement stays under 20 px on
            // each axis between ACTION_DOWN and ACTION_UP. Returning false leaves every event to
            // the zoomable layout itself, so panning and zooming keep working.
            damageSheet.setOnTouchListener(new OnTouchListener() {
                private float movedX;
                private float movedY;
                private float lastX;
                private float lastY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Track dragging
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        movedY = 0;
                        movedX = 0;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        movedX += Math.abs(event.getX() - lastX);
                        movedY += Math.abs(event.getY() - lastY);
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP && movedX < 20 && movedY < 20) {

                            // Do we have something to add?
                            if (selectedLegend != null) {

                                // Create a new marker
                                DamageMarker marker = new DamageMarker();
                                marker.existedAlready = false;
                                // The inverse of the current zoom, so the marker keeps the same
                                // on-screen size at any zoom, and tap coordinates can be turned
                                // back into unscaled holder pixels.
                                marker.scale = 1f / damageSheet.getScale();
                                marker.damageType = selectedLegend;
                                marker.damageSheetItemTypeId = marker.damageType.uid;

                                // Get the starting offsets for the sheet image, the click point within, and the image scale to note the marker start point in fractions of the whole image
                                int[] sheetLocation = new int[2];
                                int[] holderLocation = new int[2];
                                damageSheet.getLocationOnScreen(sheetLocation);
                                damageSheetItemHolder.getLocationOnScreen(holderLocation);
                                // The tap is moved from sheet-local to holder-local pixels and
                                // unscaled, then expressed as a fraction of the drawn image. With
                                // the image 800 px wide at offset 100, an unscaled x of 500 gives
                                // (500 - 100) / 800 = 0.5, the horizontal middle.
                                PointF point = new PointF((sheetLocation[0] - holderLocation[0] + event.getX()) * marker.scale, (sheetLocation[1] - holderLocation[1] + event.getY()) * marker.scale);
                                marker.position = new PointF((point.x - sheetOffsetX) / sheetImageWidth, (point.y - sheetOffsetY) / sheetImageHeight);

                                // Add to the list
                                damageMarkers.add(marker);
                                addMarker(marker, true);
                            } else if (selectedMarkerIndex != -1) {
                                // A tap on the bare sheet with no legend chosen only clears the
                                // current selection and hides the delete button.
                                damageSheetItemHolder.getChildAt(selectedMarkerIndex + 1).setSelected(false);
                                selectedMarkerIndex = -1;
                                deleteButton.setVisibility(View.GONE);
                            }
                        }
                        return false;
                    }
                    // The last position is stored after every event, so each MOVE adds only its
                    // own step to the running totals.
                    lastX = event.getX();
                    lastY = event.getY();
                    return false;
                }
            });

            // Create overall progress indicators
            LinearLayout circlesHolder = findViewById(R.id.checklist_headerCirclesHolder);
            LayoutInflater inflater = LayoutInflater.from(this);
            // The first circle is always present and starts selected; it covers the checklist
            // categories before the first separator.
            FrameLayout holder = (FrameLayout) inflater.inflate(R.layout.view_checklist_header_circle, circlesHolder, false);
            circlesHolder.addView(holder);
            Button circle = holder.findViewById(R.id.checklist_headerCircle);
            circle.setSelected(true);
            headerCircles.add(circle);

            // Create category list sections
            categories = new ArrayList<>();
            categories.addAll(checklist.categories);
            // The separator's index equals checklist.categories.size(), which loadSheet relies on
            // when it subtracts that size plus one to find the side.
            categories.add(new DamageCategory(null));

            // Add fixed group types
            if (CheckinClient.isDefaultApp) {
                categories.add(new DamageCategory(getString(R.string.checklist_damage_front)));
                categories.add(new DamageCategory(getString(R.string.checklist_damage_back)));
                categories.add(new DamageCategory(getString(R.string.checklist_damage_left)));
                categories.add(new DamageCategory(getString(R.string.checklist_damage_right)));
            } else {
                categories.add(new DamageCategory(getString(R.string.checklist_damage_front)));
                categories.add(new DamageCategory(getString(R.string.checklist_damage_right)));
                categories.add(new DamageCategory(getString(R.string.checklist_damage_back)));
                categories.add(new DamageCategory(getString(R.string.checklist_damage_left)));
                categories.add(new DamageCategory(getString(R.string.checklist_damage_roof)));
            }

            // Add the damage types to the legend
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // One legend row per damage type, faded to 0.3 until chosen; a click goes through
            // toggleLegend.
            for (DamageType type : checklist.damageItemTypes.values()) {

                // Add the layout
                LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.view_damage_sheet_legend_item, legendHolder, false);
                legendHolder.addView(layout);

                // Set the image and fade
                ImageView image = layout.findViewById(R.id.damageSheetLegend_image);
                image.setImageBitmap(type.image);
                image.setAlpha(0.3f); // Fade
                ((TextView) layout.findViewById(R.id.damageSheetLegend_text)).setText(type.name);

                // Set click listener
                layout.setOnClickListener(v -> toggleLegend(type, image, v));
            }

            // Add a progress indicator for each unnamed category
            for (DamageCategory category : categories) if (category.name == null || category.name.isEmpty()) {

                // Add the next circle to the holder
                holder = (FrameLayout) inflater.inflate(R.layout.view_checklist_header_circle, circlesHolder, false);
                circlesHolder.addView(holder);
                circle = holder.findViewById(R.id.checklist_headerCircle);
                headerCircles.add(circle);
            }

            // Set up category list
            categoriesList = findViewById(R.id.checklist_categoriesList);
            categoryAdapter = new CategoryAdapter();
            categoriesList.setAdapter(categoryAdapter);
            LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(this);
            categoryLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            categoriesList.setLayoutManager(categoryLayoutManager);
            // Clicks arrive with adapter positions that still include the clock header row.
            categoriesList.setOnItemClickListener((view, position) -> onCategoryClick(view, position));

            // Load the items for the category
            selectCategory(0, false);

            // Create header views
            ViewGroup headers = (ViewGroup) inflater.inflate(R.layout.view_checklist_clock, categoriesList, false);
            clockText = headers.findViewById(R.id.checklist_clock);
            categoriesList.setHeaderView(new SimpleViewHolder(headers));

            // Set up clock handler
            dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            timeFormat = DateFormat.getTimeInstance();
            clockHandler = new Handler();
            // The first tick runs at once and posts the next one.
            clockTicker.run();

            // Set up item list
            itemsList = findViewById(R.id.checklist_itemsList);
            itemsHolder = findViewById(R.id.checklist_itemsHolder);
            itemsLayoutParams = (FrameLayout.LayoutParams) itemsHolder.getLayoutParams();
            itemAdapter = new ItemAdapter();
            itemsList.setAdapter(itemAdapter);
            LinearLayoutManager itemLayoutManager = new LinearLayoutManager(this);
            itemLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            itemsList.setLayoutManager(itemLayoutManager);

            // Create footer view
            View footer = inflater.inflate(R.layout.view_checklist_buttons, itemsList, false);
            itemsList.setFooterView(new SimpleViewHolder(footer));
            listButton = findViewById(R.id.checklist_listButton);
            // One picker is reused for every bounded numeric item; onItemClick detaches it from
            // any earlier dialog before reuse. Blocking descendant focus keeps its inner text
            // field from taking focus.
            numberPicker = new NumberPicker(this);
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // Without wrapping, scrolling stops at the ends instead of cycling from the last value
            // back to the first.
            numberPicker.setWrapSelectorWheel(false);

            // Create popup info
            infoPopup = inflater.inflate(R.layout.popup_checklist_info, null, false);
            notesPopup = inflater.inflate(R.layout.popup_checklist_item_notes, null, false);
            ((EditText) notesPopup.findViewById(R.id.checklist_notes)).setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Dismiss the popup
                    if (!hasFocus) onDismissPopup(popupBackground);
                }
            });

            // Save notes as they are edited
            ((EditText) notesPopup.findViewById(R.id.checklist_notes)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (checklist.phase == ChecklistPhase.CHECKOUT) {
                        notesItem.checkinNotes = s.toString();
                        notesIcon.setSelected(!notesItem.checkinNotes.isEmpty());
                    } else {
                        notesItem.checkoutNotes = s.toString();
                        notesIcon.setSelected((notesItem.checkinNotes != null &&
                                !notesItem.checkinNotes.isEmpty()) || !notesItem.checkoutNotes.isEmpty());
                    }
                }
            });

            // Set up header
            findViewById(R.id.action_bar_toggle_checkout_column).setOnClickListener(v -> onCheckoutColumnToggle(v));

            // Determine if we can show the checkout column
            View holderView = findViewById(R.id.holder);
            // Runs after the first layout and then removes itself, so later resizes do not
            // recompute checkoutColumnShown from the width.
            holderView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Show the checkout column if there is room
                    checkoutColumnShown = checklist.phase == ChecklistPhase.CHECKIN && holderView.getMeasuredWidth() >= breakpointWidth;
                    // Rows are rebound so each one shows or hides its checkout column to match.
                    itemAdapter.notifyDataSetChanged();
                    findViewById(R.id.checklist_checkout_column_header).setVisibility(checkoutColumnShown ? View.VISIBLE : View.GONE);

                    // We only need to know if we've exceeded the breakpoint once
                    holderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Tapping the chosen type again clears the choice and fades it; tapping another type makes it
     * the only one at full opacity, checked across every legend row by its image view.
     */
    private void toggleLegend(DamageType type, ImageView image, View v) {
        if (selectedLegend == type) {
            selectedLegend = null;
            image.setAlpha(0.3f);
        } else {
            selectedLegend = type;
            for (int l = 0; l < legendHolder.getChildCount(); l++) {
                ImageView img = legendHolder.getChildAt(l).findViewById(R.id.damageSheetLegend_image);
                img.setAlpha(img == image ? 1f : 0.3f);
            }
        }
    }

    private void onCategoryClick(View view, int position) {

        // Only category rows trigger an action
        if (categoryAdapter.getItemViewType(position) == 0) {

            // Adjust for header
            position--;

            // Update the list
            selectCategory(position, false);
        }
    }

    /**
     * Adds one marker button over the sheet image, sized and centred on the marker's fractional
     * position. It uses sheetImageWidth, sheetImageHeight and the offsets that loadSheet computes,
     * so it gives correct placement only after the sheet image has loaded.
     */
    public void addMarker(DamageMarker marker, boolean interactive) {

        // Get the drawable scale
        float scale = marker.scale * sheetImageWidth / 1024f;
        int pad = (int) (5f * getResources().getDisplayMetrics().density);

        // Add the image and set the click listener
        Bitmap bitmap = marker.existedAlready ? marker.damageType.exImage : marker.damageType.image;
        ImageButton image = new ImageButton(this);
        image.setBackgroundResource(R.drawable.damage_sheet_item);
        image.setMinimumHeight(0);
        image.setPadding(pad, pad, pad, pad);
        // The tag keeps the DamageMarker so the drag handler can write the new position back.
        image.setTag(marker);

        // Add the image to the frame
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = (int) ((float) bitmap.getWidth() * scale) + (2 * pad);
        params.height = (int) ((float) bitmap.getHeight() * scale) + (2 * pad);
        // The translation puts the bitmap's centre on the marker point: offset plus fraction times
        // image size, minus half the scaled bitmap and the padding. With offset 100, width 800, x
        // 0.5, a 32 px bitmap and pad 10: 100 + 400 - 16 - 10 = 474.
        image.setTranslationX(sheetOffsetX + (marker.position.x * sheetImageWidth) - ((float) bitmap.getWidth() * scale / 2f) - pad);
        image.setTranslationY(sheetOffsetY + (marker.position.y * sheetImageHeight) - ((float) bitmap.getHeight() * scale / 2f) - pad);
        damageSheetItemHolder.addView(image, params);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Do we need to allow dragging/deleting?
        if (interactive) {

            // Allow dragging the marker
            image.setOnTouchListener(new OnTouchListener() {

                private float movedX;
                private float movedY;
                private float lastRawX;
                private float lastRawY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Track dragging
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        movedX = movedY = 0;
                        // A selected marker claims the gesture so the zoomable parent does not pan
                        // while the marker is dragged.
                        if (image.isSelected()) image.getParent().requestDisallowInterceptTouchEvent(true);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE && image.isSelected()) {
                        float dx = (event.getRawX() - lastRawX) / damageSheet.getScale();
                        float dy = (event.getRawY() - lastRawY) / damageSheet.getScale();
                        movedX += Math.abs(dx);
                        movedY += Math.abs(dy);
                        image.animate().translationX(image.getTranslationX() + (dx)).translationY(image.getTranslationY() + dy).setDuration(0);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        image.getParent().requestDisallowInterceptTouchEvent(false);
                        // Moving 20 px or more, or releasing a marker that was already selected,
                        // saves the position; a short touch on an unselected marker counts as a
                        // click and selects it.
                        if (movedX >= 20 || movedY >= 20 || image.isSelected()) {

                            // Update the location
                            DamageMarker dm = (DamageMarker) image.getTag();
                            // The centre is translation plus half the measured size, because
                            // addMarker subtracted half the bitmap and the padding; dividing by
                            // the image size gives back a fraction like the one stored when the
                            // marker was created.
                            dm.position.x = (image.getTranslationX() - sheetOffsetX + image.getMeasuredWidth() / 2) / sheetImageWidth;
                            dm.position.y = (image.getTranslationY() - sheetOffsetY + image.getMeasuredHeight() / 2) / sheetImageHeight;
                        } else {
                            image.performClick();
                        }
                    }
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    return false;
                }
            });
        }

        // Set the click listener
        image.setOnClickListener((v) -> selectMarker(image, interactive, v));
    }

    /**
     * Clears the selection on every marker view (children from index 1) except the tapped one,
     * which is selected only when interactive; its child index minus one becomes
     * selectedMarkerIndex, so delete removes the matching list entry.
     */
    private void selectMarker(ImageButton image, boolean interactive, View v) {

        // Deselect others and select the current marker
        for (int i = 1; i < damageSheetItemHolder.getChildCount(); i++) {
            if (damageSheetItemHolder.getChildAt(i) != image) {
                damageSheetItemHolder.getChildAt(i).setSelected(false);
            } else if (interactive) {
                selectedMarkerIndex = i - 1;
                deleteButton.setVisibility(View.VISIBLE);
                image.setSelected(true);
            }
        }
    }

    /**
     * Moves to categories[index], stepping past unnamed entries in the direction given by
     * backwards, and starts ChecklistPhotosActivity once index passes the end. The refresh work
     * runs only when the index it lands on differs from currentCategoryIndex.
     */
    public void selectCategory(int index, boolean backwards) {

        // Make sure we don't go past the end
        if (index < this.categories.size()) {

            // Check if we can showing the checkout column
            this.findViewById(R.id.action_bar_toggle_checkout_column).setVisibility(
                    checklist.phase == ChecklistPhase.CHECKIN &&
                            index < checklist.categories.size() ? View.VISIBLE : View.GONE);
            this.findViewById(R.id.checklist_checkout_column_header).setVisibility(checklist.phase == ChecklistPhase.CHECKIN &&
                    index < checklist.categories.size() && this.checkoutColumnShown ? View.VISIBLE : View.GONE);

            // Do we have a valid index?
            DamageCategory category = categories.get(index);
            // Each unnamed entry costs one recursive step; going forward past the last entry ends
            // in the photos branch.
            if (category.name == null || category.name.isEmpty()) {

                // Skip it and try again
                selectCategory(index + (backwards ? -1 : 1), backwards);
            } else {

                // Refresh if it changed
                if (currentCategoryIndex != index) {

                    // Update adapter
                    int prevIndex = currentCategoryIndex;
                    currentCategoryIndex = index;
                    // Both the old and the new row are rebound so only the new one shows as
                    // selected; +1 skips the clock header.
                    categoryAdapter.notifyItemChanged(prevIndex + 1);
                    categoryAdapter.notifyItemChanged(currentCategoryIndex + 1);
                    categoriesList.scrollToPosition(currentCategoryIndex + 1);

                    // Update progress indicator
                    int circle = 0;
                    // Circle n (counting from 1) is selected when the n-th unnamed category is at
                    // or before index. With categories A, B, separator, Front, being on Front
                    // (index 3) passes the separator at 2, so circle 1 lights; going back to B
                    // unlights it. Circle 0 is left untouched here.
                    for (int i = 0; i < categories.size(); i++) {

                        // Skip to the next circle
                        category = categories.get(i);
                        if (category.name == null || category.name.isEmpty()) {
                            circle++;

                            // Has this circle been reached?
                            if (circle < headerCircles.size()) {
                                headerCircles.get(circle).setSelected(i <= index);
                            }
                        }
                    }

                    // Reset the item list. A list hidden by a sheet is shown again so that it
                    // lays out and getItemCount picks the list or the next sheet.
                    itemsList.setVisibility(View.VISIBLE);
                    // The adapter count is read again here, and for a sheet category that read
                    // calls loadSheet.
                    itemAdapter.notifyDataSetChanged();
                    itemsList.scrollToPosition(0);

                    // Collapse the list if already expanded
                    if (listExpanded && measuredWidth < breakpointWidth)
                        onListClick(listButton);
                }
            }
        } else {
            // Past the last category the flow goes on to the photos screen; currentCategoryIndex
            // is left as it was.
            startActivity(new Intent(this, ChecklistPhotosActivity.class));
        }
    }

    @Override
    public void onItemClick(View view, int position) {

        // Only process list items
        if (itemAdapter.getItemViewType(position) == 0 && itemAdapter.getItem(position) instanceof DamageItem) {
            DamageItem item = (DamageItem) itemAdapter.getItem(position);

            // Did we click on a number field?
            if ((item.isNumeric && (item.minValue > 0 || item.maxValue > 0)) || item.options != null) {
                // The shared picker may still be attached to an earlier dialog's view, and a view
                // that already has a parent cannot be added to another, so it is detached first.
                if (numberPicker.getParent() != null) {
                    ((ViewGroup) numberPicker.getParent()).removeView(numberPicker);
                }

                // Set up a number picker
                if (item.options == null) {
                    numberPicker.invalidate();
                    // Choices hold every value from min to max, written in reverse when the
                    // checklist wants numeric values descending; min 1 and max 5 descending give
                    // 5, 4, 3, 2, 1.
                    String[] choices = new String[item.maxValue - item.minValue + 1];
                    for (int i = 0, c = item.minValue; c <= item.maxValue; c++, i++) {
                        choices[i] = String.valueOf(checklist.numericValuesDescending && item.isNumeric ? item.maxValue - i : c);
                    }

                    // Get the current value and bound within the min and max
                    int value = item.value < item.minValue || item.value > item.maxValue ?
                            item.minValue : item.value;

                    // Reverse the index for descending values
                    value = value - item.minValue;
                    // An out-of-range value starts at the minimum, and the value is then turned
                    // into a picker index. Value 2 with min 1 and max 5 gives index 1, reversed to
                    // 5 - 1 - 1 = 3, which shows "2".
                    if (checklist.numericValuesDescending && item.isNumeric) {
                        value = item.maxValue - item.minValue - value;
                    }

                    // Set up the values
                    numberPicker.setMinValue(0);
                    numberPicker.setValue(numberPicker.getMinValue());
                    numberPicker.setDisplayedValues(choices);
                    numberPicker.setMaxValue(choices.length - 1);
                    numberPicker.setValue(value);
                } else {

                    // Set up a number picker
                    numberPicker.invalidate();
                    // Option items use the item value as the option index; a value outside the
                    // options falls back to 0.
                    numberPicker.setMaxValue(item.options.length - 1);
                    numberPicker.setMinValue(item.minValue);
                    numberPicker.setValue(item.value >= 0 && item.value < item.options.length ? item.value : 0);
                    numberPicker.setDisplayedValues(item.options);
                }

                // Show in a dialog
                new AlertDialog.Builder(this).setTitle(R.string.app_name).setView(numberPicker)
                        .setPositiveButton(R.string.label_ok, (dialog, which) -> applyNumberPick(item, position, dialog, which))
                        .setNegativeButton(R.string.label_cancel, null).show();

            } else if (!item.isNumeric) {

                // It's a switch, toggle the value
                item.value = item.value == 0 ? 1 : 0;
                itemAdapter.notifyItemChanged(position);
            } else {

                // It's an open-ended value
                LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_checklist_item_number, null);
                ((TextView) layout.findViewById(R.id.checklist_item_text)).setText(item.name);
                layout.findViewById(R.id.checklist_item_text).setVisibility(View.VISIBLE);
                EditText input = layout.findViewById(R.id.checklist_item_number);
                // A value of 0 or below opens with an empty field.
                input.setText(item.value > 0 ? String.valueOf(item.value) : "");
                input.setOnEditorActionListener(new OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Pressing Done on the keyboard saves the way OK does but leaves the
                        // dialog open; an empty field saves 0.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            item.value = !input.getText().toString().isEmpty() ?
                                    Integer.parseInt(input.getText().toString()) : 0;
                            itemAdapter.notifyItemChanged(position);
                            handled = true;
                        }
                        return handled;
                    }
                });

                // Show in a dialog
                new AlertDialog.Builder(this).setTitle(R.string.app_name).setView(layout)
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                item.value = !input.getText().toString().isEmpty() ?
                                        Integer.parseInt(input.getText().toString()) : 0;
                                itemAdapter.notifyItemChanged(position);
                            }
                        })
                        .setNegativeButton(R.string.label_cancel, null).show();
            }
        }
    }

    /**
     * Turns the picker index back into a value, the inverse of the mapping in onItemClick:
     * descending numeric items take max minus index, all others min plus index. With min 1, max 5
     * and descending values, index 3 gives 2; for option items with a minimum of 0 the stored
     * value is the option index itself.
     */
    private void applyNumberPick(DamageItem item, int position, DialogInterface d, int w) {
        int value = numberPicker.getValue();

        // Reverse the index for descending values
        item.value = checklist.numericValuesDescending && item.isNumeric ? item.maxValue - value : item.minValue + value;
        itemAdapter.notifyItemChanged(position);
    }

    /**
     * On the first category it asks before finishing the activity; otherwise it steps back,
     * passing backwards so unnamed separators are skipped toward the start.
     */
    public void onBackClick(View v) {

        // Are we on the first category?
        if (currentCategoryIndex == 0) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.dialog_backConfirm).setPositiveButton(R.string.label_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setNegativeButton(R.string.label_cancel, null).show();
        } else {
            selectCategory(currentCategoryIndex - 1, true);
        }
    }

    /**
     * An open popup takes the back press first; only without one does the press navigate.
     */
    @Override
    public void onBackPressed() {

        // Do we need to dismiss popup menus?
        if (popupBackground.getVisibility() != View.GONE) {
            onDismissPopup(popupBackground);
        } else onBackClick(null);
    }

    /**
     * The toggle only flips the flag and rebinds; onBindViewHolder reads the flag to show or hide
     * each row's column.
     */
    private void onCheckoutColumnToggle(View v) {
        checkoutColumnShown = !checkoutColumnShown;
        findViewById(R.id.checklist_checkout_column_header).setVisibility(checkoutColumnShown ? View.VISIBLE : View.GONE);
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the current category as a flat list: each group is a header row (type 10) followed by
     * its items (type 0), plus the footer buttons from the base adapter. For a sheet category the
     * count is 0 and the sheet is shown instead.
     */
    public class ItemAdapter extends HeaderFooterAdapter<SimpleViewHolder> {
        private float density = getResources().getDisplayMetrics().density;
        private LayoutInflater inflater = LayoutInflater.from(ChecklistActivity.this);
        /**
         * On a row's info holder, finds the visible child under the finger at ACTION_UP and opens
         * the matching popup: translations, notes, unit price, or the hint for any other child.
         * The holder's tag is the row's DamageItem, set at bind time, and only the first child hit
         * is used.
         */
        private OnTouchListener infoTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Watch for clicks
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Claiming the gesture on ACTION_DOWN keeps the RecyclerView from taking it;
                    // any later event, MOVE included, releases the claim, so a drag still scrolls
                    // the list.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    if (v instanceof ViewGroup && event.getAction() == MotionEvent.ACTION_UP) {

                        // Find the child under the pointer
                        ViewGroup holder = (ViewGroup) v;
                        for (int i = 0; i < holder.getChildCount(); i++) if (holder.getChildAt(i).getVisibility() == View.VISIBLE) {
                            View child = holder.getChildAt(i);

                            // Get the bounds
                            Rect bounds = new Rect();
                            child.getHitRect(bounds);

                            // Did it contain our event
                            if (bounds.contains((int) event.getX(), (int) event.getY())) {

                                // Did we click on the translations button?
                                if (child.getId() == R.id.checklist_translationsButton) {
                                    onTranslationClick(v);
                                } else if (child.getId() == R.id.checklist_notesButton) {
                                    // Notes state is set before onNotesClick, which reads
                                    // notesItem; the text watcher later writes through notesIcon.
                                    notesItem = (DamageItem) v.getTag();
                                    notesIcon = (ImageView) child;
                                    onNotesClick(v);
                                } else if (child.getId() == R.id.checklist_unitPriceButton) {
                                    onUnitPriceClick(v);
                                } else {
                                    onInfoClick(v);
                                }
                                break;
                            }
                        }
                    }
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        };
        /**
         * Opens the category photo when ACTION_UP lands within 35 dp of the image's bounds on any
         * side, which gives the small image a larger target.
         */
        private OnTouchListener headerTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Watch for clicks
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else {

                    // Find the child under the pointer
                    if (v instanceof ViewGroup && event.getAction() == MotionEvent.ACTION_UP) {
                        ViewGroup holder = (ViewGroup) v;
                        ImageView image = holder.findViewById(R.id.checklist_categoryImage);

                        // Get the bounds
                        Rect bounds = new Rect();
                        image.getHitRect(bounds);
                        float scale = getResources().getDisplayMetrics().density;
                        bounds.left -= 35 * scale;
                        bounds.right += 35 * scale;
                        bounds.top -= 35 * scale;
                        bounds.bottom += 35 * scale;

                        // Did it contain our event
                        if (bounds.contains((int) event.getX(), (int) event.getY())) {

                            // Simulate a click on the image
                            onImageClick(v);
                        }
                    }
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        };
        /**
         * The title holder's tag is the adapter position set at bind time; a release there runs
         * the same path as a list click, after checking that the position is still in range and is
         * a regular row.
         */
        private OnTouchListener itemTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Watch for clicks
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else {

                    // Find the child under the pointer
                    if (v instanceof ViewGroup && event.getAction() == MotionEvent.ACTION_UP) {

                        // Find our index
                        int position = (int) v.getTag();

                        // Only process list items
                        if (position >= 0 && position < getItemCount() && getItemViewType(position) == 0) {
                            // Perform a standard single-click
                            ChecklistActivity.this.onItemClick(v, position);
                        }
                    }
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        };


        public ItemAdapter() {
            setHasStableIds(false);
        }

        /**
         * Types 0 and 10 get the item and group layouts, with their touch listeners attached once
         * here; any other type keeps the base adapter's holder, such as the footer.
         */
        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SimpleViewHolder holder = super.onCreateViewHolder(parent, viewType);

            // Are we sectioning?
            if (viewType == 0) {
                ViewGroup group = (ViewGroup) inflater.inflate(R.layout.view_checklist_item, parent, false);
                holder = new SimpleViewHolder(group);
                holder.itemView.findViewById(R.id.checklist_infoHolder).setOnTouchListener(infoTouchListener);
                holder.itemView.findViewById(R.id.checklist_titleHolder).setOnTouchListener(itemTouchListener);
            } else if (viewType == 10) {
                ViewGroup group = (ViewGroup) inflater.inflate(R.layout.view_checklist_group, parent, false);
                holder = new SimpleViewHolder(group);
                holder.itemView.findViewById(R.id.checklist_categoryHolder).setOnTouchListener(headerTouchListener);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder holder, int position) {

            // Handle when we're showing the sections
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                DamageItem item = (DamageItem) getItem(position);

                // Show checkout indicators
                holder.itemView.findViewById(R.id.checklist_checkout_column).setVisibility(checkoutColumnShown ? View.VISIBLE : View.GONE);
                if (measuredWidth < 400 * density) {
                    ((RecyclerView.LayoutParams) holder.itemView.findViewById(R.id.checklist_item).getLayoutParams()).leftMargin = checkoutColumnShown ? (int) (-100 * density) : 0;
                }

                // Set up the text
                holder.itemView.findViewById(R.id.checklist_titleHolder).setTag(position);
                ((TextView) holder.itemView.findViewById(R.id.checklist_title)).setText(item.name);

                // Do we have a translation?
                TextView translation = holder.itemView.findViewById(R.id.checklist_translation);
                if (item.translationInline != null && !item.translationInline.isEmpty()) {
                    translation.setText(item.translationInline);
                    translation.setVisibility(View.VISIBLE);
                } else {
                    translation.setVisibility(View.GONE);
                }

                // Set up info
                ImageView infoImage = holder.itemView.findViewById(R.id.checklist_infoButton);
                ViewGroup infoHolder = holder.itemView.findViewById(R.id.checklist_infoHolder);
                TextView infoText = holder.itemView.findViewById(R.id.checklist_info);
                ImageView notesImage = holder.itemView.findViewById(R.id.checklist_notesButton);
                ImageView translationsButton = holder.itemView.findViewById(R.id.checklist_translationsButton);
                ImageView priceButton = holder.itemView.findViewById(R.id.checklist_unitPriceButton);
                // The info holder's tag carries the item to infoTouchListener and on to the popup
                // handlers.
                infoHolder.setTag(item);
                // A hint shows the info button; the hint text stays hidden in the row and appears
                // in the popup through onInfoClick.
                if (item.hint != null && !item.hint.isEmpty()) {
                    infoText.setText(item.hint);
                    item.isEnabled = false;
                    infoImage.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.GONE);
                } else {
                    item.isEnabled = false;
                    infoImage.setVisibility(View.GONE);
                }

                // Set up price indicator
                priceButton.setVisibility(item.unitPrice > 0 ? View.VISIBLE : View.GONE);
                priceButton.setSelected(!item.isNumeric && item.value != 0);

                // Show notes
                boolean hasNotes = checklist.phase == ChecklistPhase.CHECKIN && item.checkoutNotes != null && !item.checkoutNotes.isEmpty();
                if (checklist.phase == ChecklistPhase.CHECKOUT)
                    hasNotes = (item.checkoutNotes != null && !item.checkoutNotes.isEmpty()) || (item.checkinNotes != null && !item.checkinNotes.isEmpty());
                notesImage.setSelected(hasNotes);

                // Is it a number value?
                if ((item.isNumeric && (item.minValue > 0 || item.maxValue > 0)) || item.options != null) {

                    // Use a number button
                    holder.itemView.findViewById(R.id.checklist_numericButton).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.checklist_switchButton).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.checklist_numericManualButton).setVisibility(View.GONE);
                    Button numberButton = holder.itemView.findViewById(R.id.checklist_numericButton);
                    // Option items show the option label at the value's index when the options
                    // array is long enough, otherwise the raw number.
                    numberButton.setText(item.options != null && item.options.length > item.value ? item.options[item.value] : String.valueOf(item.value));
                    infoImage.setSelected(false);

                    // Show for checkout too
                    holder.itemView.findViewById(R.id.checklist_checkout_numericButton).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.checklist_checkout_switchButton).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.checklist_checkout_numericManualButton).setVisibility(View.GONE);
                    numberButton = holder.itemView.findViewById(R.id.checklist_checkout_numericButton);
                    numberButton.setText(item.options != null && item.options.length > item.checkoutValue ? item.options[item.checkoutValue] : String.valueOf(item.checkoutValue));

                } else if (!item.isNumeric) {

                    // Show the switch
                    holder.itemView.findViewById(R.id.checklist_switchButton).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.checklist_numericButton).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.checklist_numericManualButton).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.checklist_switchButton).setSelected(item.value != 0);
                    infoImage.setSelected(item.value != 0);

                    // Show for checkout
                    holder.itemView.findViewById(R.id.checklist_checkout_switchButton).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.checklist_checkout_numericButton).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.checklist_checkout_numericManualButton).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.checklist_checkout_switchButton).setSelected(item.checkoutValue != 0);
                } else {

                    // It's an open-ended value, use a manual input
                    holder.itemView.findViewById(R.id.checklist_switchButton).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.checklist_numericButton).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.checklist_numericManualButton).setVisibility(View.VISIBLE);
                    ((Button) holder.itemView.findViewById(R.id.checklist_numericManualButton)).setText(String.valueOf(item.value));
                    infoImage.setSelected(false);

                    // Show for checkout too
                    holder.itemView.findViewById(R.id.checklist_checkout_switchButton).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.checklist_checkout_numericButton).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.checklist_checkout_numericManualButton).setVisibility(View.VISIBLE);
                    ((Button) holder.itemView.findViewById(R.id.checklist_checkout_numericManualButton)).setText(String.valueOf(item.checkoutValue));
                }

                // Set up translations if we have any
                if (item.translationMap != null || (item.translation != null && !item.translation.isEmpty())) {
                    translationsButton.setVisibility(View.VISIBLE);
                    translationsButton.setSelected(!item.isNumeric && item.value != 0);
                } else {
                    translationsButton.setVisibility(View.GONE);
                }

            } else if (viewType == 10) {
                DamageGroup group = (DamageGroup) getItem(position);

                // Show the name
                ((TextView) holder.itemView.findViewById(R.id.checklist_title)).setText(group.name);

                // Do we have a translation?
                TextView groupTranslation = holder.itemView.findViewById(R.id.checklist_translation);
                if (group.translationInline != null && !group.translationInline.isEmpty()) {
                    groupTranslation.setText(group.translationInline);
                    groupTranslation.setVisibility(View.VISIBLE);
                } else {
                    groupTranslation.setVisibility(View.GONE);
                }

                // Show divider margin
                LinearLayout.LayoutParams categoryLayoutParams = (LinearLayout.LayoutParams) holder.itemView.findViewById(R.id.checklist_divider).getLayoutParams();
                // The divider stops 72 dp short of the right edge while the checkout column is
                // shown.
                categoryLayoutParams.rightMargin = (int) (getResources().getDisplayMetrics().density * (checkoutColumnShown ? 72 : 0));

                // Category header on first item
                if (position == 0) {
                    holder.itemView.findViewById(R.id.checklist_categoryHolder).setVisibility(View.VISIBLE);

                    // Build the category
                    DamageCategory category = categories.get(currentCategoryIndex);
                    ((TextView) holder.itemView.findViewById(R.id.checklist_categoryTitle)).setText(category.name);
                    TextView categoryTranslation = holder.itemView.findViewById(R.id.checklist_categoryTranslation);
                    if (category.translationInline != null && !category.translationInline.isEmpty()) {
                        categoryTranslation.setVisibility(View.VISIBLE);
                        categoryTranslation.setText(category.translationInline);
                    } else {
                        categoryTranslation.setVisibility(View.GONE);
                    }

                    // Do we have a photo?
                    View imageView = holder.itemView.findViewById(R.id.checklist_categoryImage);
                    // The photo icon shows only for a non-empty image URL; a tap near it opens the
                    // photo through headerTouchListener.
                    imageView.setVisibility(category.imageUrl != null && category.imageUrl.length() > 0 ? View.VISIBLE : View.GONE);
                } else {
                    holder.itemView.findViewById(R.id.checklist_categoryHolder).setVisibility(View.GONE);
                }
            }
        }

        /**
         * Also switches between list and sheet. For a category past the checklist's own it calls
         * loadSheet and returns 0, dropping the base count; otherwise it shows the list and adds,
         * to the base count, one row per group plus one per item, so groups of 2 and 3 items add
         * 7.
         */
        @Override
        public int getItemCount() {
            int rows = super.getItemCount();

            // Are we showing a damage sheet?
            if (currentCategoryIndex >= checklist.categories.size()) {
                loadSheet();
                rows = 0;
            } else {
                itemsList.setVisibility(View.VISIBLE);
                damageSheetHolder.setVisibility(View.GONE);

                // Get the section and count all groups and subitems
                DamageCategory category = categories.get(currentCategoryIndex);
                for (int i = 0; i < category.groups.size(); i++) {
                    rows += category.groups.get(i).items.size() + 1;
                }
            }
            return rows;
        }

        /**
         * Walks the groups, keeping the row where each group starts. With groups A (2 items) and B
         * (3 items): row 0 is A, rows 1-2 are A's items, row 3 is B, rows 4-6 are B's items, so
         * position 4 gives B's first item. Positions past the last item, such as the footer, give
         * null.
         */
        public Object getItem(int position) {
            DamageCategory category = categories.get(currentCategoryIndex);
            Object item = null;

            // Get the section and count all groups and subitems
            for (int row = 0, groupIndex = 0; groupIndex < category.groups.size(); groupIndex++) {
                DamageGroup group = category.groups.get(groupIndex);
                item = group;

                // Move past the group
                row++;

                // Are we pointing to the group?
                if (row - 1 == position) break;

                // Use the group's item then
                else if (position < row + group.items.size()) {
                    item = group.items.get(position - row);
                    break;
                } else {
                    row += group.items.size();
                    item = null;
                }
            }
            return item;
        }

        /**
         * A base type of 0 becomes 10 when the row holds a group; header and footer types pass
         * through unchanged.
         */
        @Override
        public int getItemViewType(int position) {
            int type = super.getItemViewType(position);

            // Are we displaying an item or a section?
            if (type == 0) {
                Object item = getItem(position);

                // Is it a group header?
                if (item instanceof DamageGroup) type = 10;
            }
            return type;
        }
    }

    /**
     * Lists every entry of categories after the clock header; named entries show a selectable
     * title, unnamed ones a divider.
     */
    public class CategoryAdapter extends HeaderFooterAdapter<SimpleViewHolder> {
        private LayoutInflater inflater = LayoutInflater.from(ChecklistActivity.this);

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SimpleViewHolder holder = super.onCreateViewHolder(parent, viewType);

            if (viewType == 0) {
                ViewGroup categoryGroup = (ViewGroup) inflater.inflate(R.layout.view_checklist_category, parent, false);
                holder = new SimpleViewHolder(categoryGroup);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder holder, int position) {

            if (getItemViewType(position) == 0) {
                // Position 0 is the clock header, so rows map to categories one position lower.
                position--;
                DamageCategory category = categories.get(position);
                Button title = holder.itemView.findViewById(R.id.checklist_title);
                View divider = holder.itemView.findViewById(R.id.checklist_divider);

                // Set up item views
                if (category.name != null && !category.name.isEmpty()) {
                    title.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.GONE);
                    title.setText(category.name);
                    // The selected state marks the current category; selectCategory rebinds the
                    // old and new rows when it changes.
                    title.setSelected(currentCategoryIndex == position);
                } else {
                    divider.setVisibility(View.VISIBLE);
                    title.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Every category, separators included, takes a row on top of the base adapter's header
            // rows.
            return super.getItemCount() + categories.size();
        }
    }

    /**
     * Shows the sheet in place of the item list and picks the image URL, marker list and checkout
     * start index for the current side. Case k is the k-th category after the separator, so with 5
     * checklist categories, index 6 is case 0 (front); the case order must follow the side order
     * built in onCreate.
     */
    public void loadSheet() {
        itemsList.setVisibility(View.GONE);
        damageSheetHolder.setVisibility(View.VISIBLE);

        // Decide which sheet to use
        String sheetUrl = null;
        switch (currentCategoryIndex - checklist.categories.size() - 1) {
            case 0:
                sheetUrl = checklist.vehicle.vehicleType.frontImageUrl;
                damageMarkers = checklist.frontItems;
                checkoutStartIndex = checklist.frontCount;
                break;
            case 1:
                sheetUrl = CheckinClient.isDefaultApp ?
                        checklist.vehicle.vehicleType.backImageUrl : checklist.vehicle.vehicleType.rightImageUrl;
                damageMarkers = CheckinClient.isDefaultApp ?
                        checklist.backItems : checklist.rightItems;
                checkoutStartIndex = !CheckinClient.isDefaultApp ?
                        checklist.rightCount : checklist.backCount;
                break;
            case 2:
                sheetUrl = CheckinClient.isDefaultApp ?
                        checklist.vehicle.vehicleType.leftImageUrl : checklist.vehicle.vehicleType.backImageUrl;
                damageMarkers = CheckinClient.isDefaultApp ?
                        checklist.leftItems : checklist.backItems;
                checkoutStartIndex = !CheckinClient.isDefaultApp ?
                        checklist.backCount : checklist.leftCount;
                break;
            case 3:
                sheetUrl = CheckinClient.isDefaultApp ?
                        checklist.vehicle.vehicleType.rightImageUrl : checklist.vehicle.vehicleType.leftImageUrl;
                damageMarkers = CheckinClient.isDefaultApp ?
                        checklist.rightItems : checklist.leftItems;
                checkoutStartIndex = CheckinClient.isDefaultApp ?
                        checklist.rightCount : checklist.leftCount;
                break;
            case 4:
                sheetUrl = checklist.vehicle.vehicleType.topImageUrl;
                damageMarkers = checklist.topItems;
                checkoutStartIndex = checklist.topCount;
                break;
        }

        // Is this a repair operation?
        if (checklist.checkoutOperation != null && checklist.checkoutOperation == OperationType.REPARATION) {
            checklist.frontCount = checklist.backCount = checklist.leftCount = checklist.rightCount = checklist.topCount = 0;
        }

        // Clear existing, with the selection of the previous sheet
        while (damageSheetItemHolder.getChildCount() > 1)
            damageSheetItemHolder.removeViewAt(1);
        selectedMarkerIndex = -1;
        deleteButton.setVisibility(View.GONE);
        // Zoom and pan are reset so each sheet opens unscaled.
        damageSheet.resetTransform();

        // Load the sheet
        damageSheetImage.loadImage(sheetUrl, checklist.vehicle.vehicleType.lastModified, new WebsiteConnector.DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(String error, String filename) {

                // Clear existing
                while (damageSheetItemHolder.getChildCount() > 1)
                    damageSheetItemHolder.removeViewAt(1);
                damageSheet.resetTransform();

                // Calculate the positioning of the items
                int drawableHeight = damageSheetImage.getDrawable().getIntrinsicHeight();
                int drawableWidth = damageSheetImage.getDrawable().getIntrinsicWidth();
                int height = damageSheetImage.getMeasuredHeight();
                int width = damageSheetImage.getMeasuredWidth();
                sheetImageWidth = width;
                sheetImageHeight = (int) ((double) drawableHeight / (double) drawableWidth * sheetImageWidth);

                // Check if we've fit horizontally instead
                if (sheetImageHeight > height) {
                    sheetImageHeight = height;
                    sheetImageWidth = (int) ((double) drawableWidth / (double) drawableHeight * sheetImageHeight);
                }

                // Get the starting coordinates of the image
                sheetOffsetY = (height - sheetImageHeight) / 2 + ((FrameLayout.LayoutParams) damageSheetImage.getLayoutParams()).topMargin;
                sheetOffsetX = (width - sheetImageWidth) / 2 + ((FrameLayout.LayoutParams) damageSheetImage.getLayoutParams()).leftMargin;

                // Populate the new items
                int index = 0;
                // Markers before checkoutStartIndex are drawn static; the rest get drag and
                // selection handling.
                for (DamageMarker marker : damageMarkers)
                    addMarker(marker, index++ >= checkoutStartIndex);
            }
        });
    }

    /**
     * Removes the selected marker from the checklist's list and its view at index + 1, keeping the
     * two aligned; it does nothing when no valid marker is selected.
     */
    public void onDamageSheetDeleteClick(View v) {
        if (selectedMarkerIndex >= 0 && selectedMarkerIndex < damageMarkers.size()) {
            damageMarkers.remove(selectedMarkerIndex);
            damageSheetItemHolder.removeViewAt(selectedMarkerIndex + 1);
            selectedMarkerIndex = -1;
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancel updates; without a checklist onCreate started none
        if (clockHandler != null)
            clockHandler.removeCallbacks(clockTicker);
    }

    /**
     * Compares the holder width with measuredWidth before super.onGlobalLayout runs, then adapts
     * the item list. When narrow, the list button shows, and after a resize an expanded list
     * slides over the categories or a collapsed one takes the full width. When wide, the button
     * hides; after a resize a collapsed list slides back, and otherwise the list is sized to the
     * space beside the categories whenever that differs.
     */
    @Override
    public void onGlobalLayout() {

        // Has the size changed?
        boolean resized = holderView.getMeasuredWidth() != measuredWidth;
        super.onGlobalLayout();

        // Dismiss popup if the width changes
        if (resized && popupBackground.getVisibility() != View.GONE) onDismissPopup(popupBackground);

        // Are we narrow?
        if (measuredWidth < breakpointWidth) {
            listButton.setVisibility(View.VISIBLE);
            if (resized && listExpanded) {
                onListClick(listButton);
            } else if (resized) {
                // A collapsed list on a narrow screen spans the whole parent.
                itemsLayoutParams.width = ((ViewGroup) itemsHolder.getParent()).getMeasuredWidth();
                itemsList.requestLayout();
                itemAdapter.notifyItemRangeChanged(0, itemAdapter.getItemCount());
            }
        } else if (measuredWidth >= breakpointWidth) {
            listButton.setVisibility(View.INVISIBLE);
            if (resized && !listExpanded) {
                onListClick(listButton);
            } else {
                // On a wide screen the list gets whatever width the category list leaves free, and
                // rows are rebound only when that width changes.
                int width = ((ViewGroup) itemsHolder.getParent()).getMeasuredWidth() - categoriesList.getMeasuredWidth();
                if (itemsLayoutParams.width != width) {
                    itemsLayoutParams.width = width;
                    itemsHolder.requestLayout();
                    itemAdapter.notifyItemRangeChanged(0, itemAdapter.getItemCount());
                }
            }
        }

        // Redraw adapter on resize
        if (resized) itemAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the photo viewer for the current category with a hidden 50 dp placeholder and a
     * spinner, then downloads the image. The image tag holds the requested URL; ImageLoadRunnable
     * shows the result only while the tag still matches, and the layout listener in onCreate
     * refits the photo while it is visible.
     */
    public void onImageClick(View v) {

        // Show a small placeholder while the image loads
        float scale = getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
        params.width = params.height = (int) (50f * scale);
        image.requestLayout();
        image.setVisibility(View.INVISIBLE);
        imageProgress.setVisibility(View.VISIBLE);
        DamageCategory currentCategory = categories.get(currentCategoryIndex);
        image.setTag(currentCategory.imageUrl);
        imageHolder.setVisibility(View.VISIBLE);
        WebsiteConnector.getInstance().downloadFile(this, currentCategory.imageUrl, currentCategory.lastModified, new ImageLoadCallback(this, scale, currentCategory, params));
    }

    /**
     * Clearing the tag makes a download still in progress be ignored when it completes, and stops
     * the layout listener from refitting.
     */
    public void onImageCloseClick(View v) {
        imageHolder.setVisibility(View.GONE);
        image.setImageBitmap(null);
        image.setTag(null);
    }

    /**
     * Only the info holder's DamageItem tag leads to a popup; the hint is shown anchored on the
     * info button.
     */
    public void onInfoClick(View v) {

        // Display it, only if we're on an item
        if (v.getTag() instanceof DamageItem) {
            DamageItem item = (DamageItem) v.getTag();

            ((TextView) infoPopup.findViewById(R.id.checklist_info)).setText(item.hint);

            // Show in a popover
            showPopup(infoPopup, v.findViewById(R.id.checklist_infoButton), Gravity.TOP | Gravity.RIGHT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
    }

    /**
     * Slides the list's left margin over 300 ms: from its current value to 0 when expanded, which
     * covers the category list, or to the category list's width when collapsed. The width is set
     * to the full parent first. listExpanded flips only when the animation ends, so a second tap
     * midway still uses the old direction.
     */
    public void onListClick(View v) {

        // Set up the animation
        final float factor = listExpanded ? 0f : 1f;
        final float startX = itemsLayoutParams.leftMargin;
        final float endX = categoriesList.getMeasuredWidth() * factor;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // Update the view
                itemsLayoutParams.leftMargin = (int) (startX + ((endX - startX) * interpolatedTime));
                itemsList.requestLayout();

                // After the animation, update the flags
                if (interpolatedTime == 1 && factor == 0f) {
                    listExpanded = false;
                } else if (interpolatedTime == 1) {
                    listExpanded = true;
                }
            }

        };

        // Set the animation parameters
        a.setDuration(300);
        itemsLayoutParams.width = ((ViewGroup) itemsHolder.getParent()).getMeasuredWidth();
        itemsHolder.startAnimation(a);
    }

    /**
     * The next category is chosen going forward, so separators are skipped and passing the last
     * entry opens the photos screen.
     */
    public void onNextClick(View v) {
        selectCategory(currentCategoryIndex + 1, false);
    }

    /**
     * Fills the notes popup for notesItem, which infoTouchListener sets before calling. In
     * CHECKOUT the checkoutNotes show read-only above and checkinNotes is edited; otherwise
     * checkoutNotes is edited and the read-only view is hidden. Focus then moves to the field and
     * the keyboard opens, and losing focus later closes the popup.
     */
    public void onNotesClick(View v) {

        // Do we have an item to work with?
        if (v.getTag() instanceof DamageItem) {
            EditText notes = notesPopup.findViewById(R.id.checklist_notes);
            if (this.checklist.phase == ChecklistPhase.CHECKOUT) {

                // Show the earlier notes, if any
                if (notesItem.checkoutNotes == null || notesItem.checkoutNotes.isEmpty()) {
                    notesPopup.findViewById(R.id.checklist_checkin_notes).setVisibility(View.GONE);
                } else {
                    TextView checkin = notesPopup.findViewById(R.id.checklist_checkin_notes);
                    checkin.setVisibility(View.VISIBLE);
                    checkin.setText(notesItem.checkoutNotes != null && !notesItem.checkoutNotes.isEmpty() ? notesItem.checkoutNotes : null);
                }

                // Set the editable text
                notes.setText(notesItem.checkinNotes != null && !notesItem.checkinNotes.isEmpty() ? notesItem.checkinNotes : "");
            } else {
                notesPopup.findViewById(R.id.checklist_checkin_notes).setVisibility(View.GONE);
                notes.setText(notesItem.checkoutNotes != null && !notesItem.checkoutNotes.isEmpty() ? notesItem.checkoutNotes : "");
            }

            // Set up the popup
            showPopupAt(notesPopup, v.findViewById(R.id.checklist_notesButton), Gravity.TOP | Gravity.RIGHT, ViewGroup.LayoutParams.WRAP_CONTENT, true, true);

            // Keep focus on the inner view
            notes.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // Show the keyboard
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Shows one full translation when only translation text is set; otherwise one row per map
     * entry whose key has an image in photoNames, loading the flag with a time seven days before
     * now as the second argument. With no text and no matching entries, nothing is shown.
     */
    public void onTranslationClick(View v) {

        // Display it, only if we're on an item
        if (v.getTag() instanceof DamageItem) {
            DamageItem item = (DamageItem) v.getTag();

            // Do we have any translations?
            ViewGroup layout;
            LayoutInflater inflater = LayoutInflater.from(this);
            if (item.translationMap == null && item.translation != null && !item.translation.isEmpty()) {

                // Show a full translation
                layout = (ViewGroup) inflater.inflate(R.layout.popup_checklist_item_translation, null);
                ((TextView) layout.findViewById(R.id.checklist_translation)).setText(item.translation);
            } else if (item.translationMap == null || item.translationMap.size() <= 0) {

                // No translations to show
                return;
            } else {

                // We have a list of translations
                layout = (ViewGroup) inflater.inflate(R.layout.popup_checklist_item_translations_holder, null);

                // Add a translation row for each one
                ViewGroup inner;
                for (Map.Entry<String, String> e : item.translationMap.entrySet()) {

                    // Do we have a flag image for this key?
                    if (!checklist.photoNames.containsKey(e.getKey()))
                        continue;

                    // Set the image if we have it
                    String flagUrl = checklist.photoNames.get(e.getKey());

                    // Add to the layout
                    inner = (ViewGroup) inflater.inflate(R.layout.popup_checklist_item_translations, layout, false);

                    // Show the locale image
                    ((LoadingImageView) inner.findViewById(R.id.checklist_translation_flag))
                            .loadImage(flagUrl, new Date(new Date().getTime() - (DateUtils.DAY_IN_MILLIS * 7)));

                    // Add the translation to the layout
                    ((TextView) inner.findViewById(R.id.checklist_translation)).setText(e.getValue());
                    layout.addView(inner);
                }

                // Did we have any matching translations?
                if (layout.getChildCount() <= 0)
                    return;
            }

            // Show in a popover
            showPopup(layout, v.findViewById(R.id.checklist_translationsButton), Gravity.TOP | Gravity.RIGHT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
    }

    /**
     * unitPrice is divided by 100 and printed with two decimals after a fixed currency sign in the
     * default locale; 1250 gives 12.50, with a comma as the separator in locales that use one.
     */
    public void onUnitPriceClick(View v) {

        // Display it, only if we're on an item
        if (v.getTag() instanceof DamageItem) {
            DamageItem item = (DamageItem) v.getTag();

            ((TextView) infoPopup.findViewById(R.id.checklist_info)).setText(String.format(Locale.getDefault(), "\u20AC %.02f", (float) item.unitPrice / 100f));

            // Show in a popover
            showPopup(infoPopup, v.findViewById(R.id.checklist_unitPriceButton), Gravity.TOP | Gravity.RIGHT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
    }
}
