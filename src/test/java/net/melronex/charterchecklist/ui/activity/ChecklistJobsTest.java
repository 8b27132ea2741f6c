/*
 * Drives the checklist screens under Robolectric at 800×600 dp. Each test signs in, creates a
 * check-out through Session, and opens ChecklistActivity or ChecklistPhotosActivity. It then acts
 * through synthetic touches, dialog buttons and direct clicks, and reads results back from the
 * same Checklist object the screen edits. Background loading and list binding are waited out with
 * Gateway.until and by idling the main looper, so assertions run only once the rows, images or
 * uploads they need exist. The static helpers at the end locate rows, footer and sheet buttons and
 * dialogs, and place taps and drags.
 */
package net.melronex.charterchecklist.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.charterchecklist.Gateway;
import net.melronex.charterchecklist.R;
import net.melronex.charterchecklist.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import app.checklist.Checklist;
import app.checklist.Checklist.OperationType;
import app.checklist.DamageItem;
import app.checklist.DamageMarker;
import app.checklist.api.CheckinClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-13 (checklist items, damage sheets, photos) and the translation popup, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class ChecklistJobsTest {

    /**
     * CheckinClient.isDefaultApp is static, so it is put back to true after every test; the photo
     * test's last steps rely on the default-app path to the terms screen.
     */
    @After
    public void tearDown() {
        CheckinClient.isDefaultApp = true;
    }

    /** Job 11 rule: with descending values the picker lists max..min and opens on the item's value, also when min is above 0. */
    @Test
    public void descendingPickerOpensOnTheItemsValue() throws Exception {
        Session.signIn();
        Checklist checklist = Session.checkOut("ST-101", OperationType.RENTAL, "WO-1001", "C-2024-0815");
        // These values are set before the activity opens, so the picker is built from them.
        checklist.numericValuesDescending = true;
        DamageItem fenders = item(checklist, 0, 0, 1);
        fenders.minValue = 2;
        fenders.value = 5;
        ChecklistActivity a = open();
        tapTitle(a, 2);
        // With min 2, max 8 and descending order the displayed list is 8,7,6,5,4,3,2: index 0
        // holds "8" and the item's 5 sits at index 3, which must be the picker's starting value.
        NumberPicker picker = (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("8", picker.getDisplayedValues()[0]);
        assertEquals("5", picker.getDisplayedValues()[picker.getValue()]);
        // One index further down the descending list, from 3 to 4, is "4", so the item must hold 4
        // after OK.
        picker.setValue(picker.getValue() + 1);
        ok();
        assertEquals(4, fenders.value);
    }

    /** Job 11: categories step forward/back; switch, number picker, option list and free number change the item's value; the category photo downloads. */
    @Test
    public void job11_itemsChangeValuesAndCategoriesStep() throws Exception {
        Session.signIn();
        Checklist checklist = Session.checkOut("ST-101", OperationType.RENTAL, "WO-1001", "C-2024-0815");
        ChecklistActivity a = open();
        // Rows 1 and 2 show the first group's two items and row 4 the second group's first item;
        // row 0 carries the category holder with its photo marker.
        DamageItem anchor = item(checklist, 0, 0, 0), fenders = item(checklist, 0, 0, 1), sail = item(checklist, 0, 1, 0);

        // Switch: a tap on the title toggles 0 -> 1
        tapTitle(a, 1);
        // The switch item starts at 0 here, so one tap must leave it at 1, and the row's switch
        // button mirrors that through its selected state.
        assertEquals(1, anchor.value);
        assertTrue(row(a, 1).findViewById(R.id.checklist_switchButton).isSelected());

        // Number picker 0..8
        tapTitle(a, 2);
        NumberPicker picker = (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // In ascending order the picker value equals the item value, so setting 3 stores 3 and the
        // numeric button shows "3".
        assertEquals(8, picker.getMaxValue());
        picker.setValue(3);
        ok();
        assertEquals(3, fenders.value);
        assertEquals("3", ((Button) row(a, 2).findViewById(R.id.checklist_numericButton)).getText().toString());

        // Option list: the value is the option's index
        tapTitle(a, 4);
        picker = (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // For an option item the displayed values are the option labels and the stored value is
        // the chosen index: index 2 is "Good", so the item holds 2 while the button shows the
        // label.
        assertArrayEquals(new String[] {"Torn", "Worn", "Good"}, picker.getDisplayedValues());
        picker.setValue(2);
        ok();
        assertEquals(2, sail.value);
        assertEquals("Good", ((Button) row(a, 4).findViewById(R.id.checklist_numericButton)).getText().toString());

        // Category photo: a tap near the photo marker of the first group row downloads it
        View categoryHolder = row(a, 0).findViewById(R.id.checklist_categoryHolder);
        ScreenSupport.tapChild(categoryHolder, categoryHolder.findViewById(R.id.checklist_categoryImage));
        View imageHolder = a.findViewById(R.id.checklist_imageHolder);
        ImageView image = a.findViewById(R.id.checklist_image);
        assertEquals(View.VISIBLE, imageHolder.getVisibility());
        // The image holder shows at once but the picture only after its download, so the wait
        // needs both visibility and a loaded drawable; by then the progress view must be gone.
        Gateway.until(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
        assertEquals(View.GONE, a.findViewById(R.id.checklist_imageProgress).getVisibility());
        // A click on the holder hides the enlarged photo again.
        imageHolder.performClick();
        assertEquals(View.GONE, imageHolder.getVisibility());

        // Next: the second category, whose free number item takes typed digits
        footerButton(a, 1).performClick();
        // Changing category rebinds the list asynchronously, so the test waits until row 4 shows
        // the second category's item; categoryTitle then checks that category 1 is marked current.
        Gateway.until(() -> row(a, 4) != null && title(row(a, 4)).equals("Engine hours"));
        assertTrue(categoryTitle(a, 1).isSelected());
        tapTitle(a, 4);
        // A free number item opens a dialog with a text field instead of a picker; the typed
        // "1234" is parsed into the item's value and shown on the manual button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView().findViewById(R.id.checklist_item_number)).setText("1234");
        ok();
        assertEquals(1234, item(checklist, 1, 1, 0).value);
        assertEquals("1234", ((Button) row(a, 4).findViewById(R.id.checklist_numericManualButton)).getText().toString());

        // Back: the first category again; back there asks, then leaves
        footerButton(a, 0).performClick();
        // Back from the second category rebinds the first, recognised by its row 1 title.
        Gateway.until(() -> row(a, 1) != null && title(row(a, 1)).equals("Anchor and chain"));
        assertTrue(categoryTitle(a, 0).isSelected());
        // In the first category there is no earlier one, so back asks for confirmation, and OK
        // finishes the activity.
        footerButton(a, 0).performClick();
        assertEquals(a.getString(R.string.dialog_backConfirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ok();
        assertTrue(a.isFinishing());
    }

    /** Job 11: the info, notes and unit price popups open beside their item's icon and close again (popup background, back key). */
    @Test
    public void job11_popupsOpenBesideTheirItemAndClose() throws Exception {
        Session.signIn();
        Checklist checklist = Session.checkOut("ST-101", OperationType.RENTAL, "WO-1001", "C-2024-0815");
        ChecklistActivity a = open();
        // All popups share this one background view, whose first child holds the content; a click
        // on the background hides it.
        View popupBackground = a.findViewById(R.id.popup_background);

        View info = tapIcon(a, 1, R.id.checklist_infoButton);
        assertBeside(popupBackground, info, "Run the windlass once.");
        popupBackground.performClick();
        assertEquals(View.GONE, popupBackground.getVisibility());

        View price = tapIcon(a, 2, R.id.checklist_unitPriceButton);
        // The unit price is shown with the euro sign and two decimals.
        assertBeside(popupBackground, price, "\u20AC 35.00");
        popupBackground.performClick();

        // Notes: in a check-out the editor writes checkinNotes; the back key closes the popup first
        View notesIcon = tapIcon(a, 1, R.id.checklist_notesButton);
        // The notes popup holds an editor rather than info text, so no text is compared.
        assertBeside(popupBackground, notesIcon, null);
        ((EditText) popupBackground.findViewById(R.id.checklist_notes)).setText("Chain rusty");
        // Typing alone updates checkinNotes, with no confirm button, and the notes icon turns
        // selected once the item has notes.
        assertEquals("Chain rusty", item(checklist, 0, 0, 0).checkinNotes);
        assertTrue(notesIcon.isSelected());
        // While a popup is open the back key only closes it and the activity keeps running.
        a.onBackPressed();
        assertEquals(View.GONE, popupBackground.getVisibility());
        assertFalse(a.isFinishing());
    }

    /** Job 11 rule: an item with a translation list shows one row per language with its flag (Checklist.photoNames from "photo_names"). */
    @Test
    public void translationPopupShowsRowsWithFlags() throws Exception {
        Session.signIn();
        Checklist checklist = Session.checkOut("ST-101", OperationType.RENTAL, "WO-1001", "C-2024-0815");
        // The checklist from checkOut already carries three photoNames entries, matching the three
        // language rows checked below.
        assertEquals(3, checklist.photoNames.size());
        ChecklistActivity a = open();
        // Row 2's item has no translation list, so its button is hidden; row 1's item has one.
        assertEquals(View.GONE, row(a, 2).findViewById(R.id.checklist_translationsButton).getVisibility());

        View button = tapIcon(a, 1, R.id.checklist_translationsButton);
        View popupBackground = a.findViewById(R.id.popup_background);
        assertBeside(popupBackground, button, null);
        // The popup's first child is the container of the language rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) popupBackground).getChildAt(0);
        assertEquals(3, rows.getChildCount());
        String[] texts = new String[3];
        for (int i = 0; i < 3; i++) {
            View r = rows.getChildAt(i);
            texts[i] = ((TextView) r.findViewById(R.id.checklist_translation)).getText().toString();
            LoadingImageView flag = r.findViewById(R.id.checklist_translation_flag);
            // Each row's flag loads on its own, so the loop waits for every flag drawable after
            // reading that row's text.
            Gateway.until(() -> flag.getDrawable() != null);
        }
        assertArrayEquals(new String[] {"Anker und Kette", "Ancre et chaine", "Ancora e catena"}, texts);
        popupBackground.performClick();
        assertEquals(View.GONE, popupBackground.getVisibility());
    }

    /**
     * Job 12: the side image loads; a legend type plus a tap adds a marker to the side's list; select, drag, delete;
     * a selection stays on its sheet; after that check-out is submitted, the check-in shows its marker fixed; sheet -> next sheet -> back to a
     * category shows the list again.
     */
    @Test
    public void job12_damageSheetMarkers() throws Exception {
        Session.signIn();
        Checklist checkout = Session.checkOut("ST-101", OperationType.RENTAL, "WO-1001", "C-2024-0815");
        ChecklistActivity a = open();
        // toFrontSheet steps past the second category to the first damage sheet, after which the
        // item list must be hidden.
        toFrontSheet(a);
        assertEquals(View.GONE, a.findViewById(R.id.checklist_itemsList).getVisibility());
        ViewGroup legend = a.findViewById(R.id.checklist_damageSheetLegend);
        // The legend holds three damage types; clicking one chooses the type the next tap on the
        // sheet places.
        assertEquals(3, legend.getChildCount());
        View sheet = a.findViewById(R.id.checklist_damageSheet);
        ViewGroup markers = a.findViewById(R.id.checklist_damageSheetItemHolder);
        View delete = a.findViewById(R.id.checklist_damageSheet_delete);

        // Legend type + tap: marker A
        legend.getChildAt(0).performClick();
        ScreenSupport.tap(sheet, sheet.getWidth() / 2f, sheet.getHeight() / 2f);
        // Marker positions are stored relative to the sheet, 0 to 1 on each axis: a tap at half
        // width and half height gives about 0.5, 0.5, and a marker placed now is not flagged as
        // existing already.
        assertEquals(1, checkout.frontItems.size());
        DamageMarker placed = checkout.frontItems.get(0);
        assertFalse(placed.existedAlready);
        assertEquals(0.5f, placed.position.x, 0.02f);
        assertEquals(0.5f, placed.position.y, 0.02f);
        // The holder has one child besides the markers, so one marker makes a count of 2 and
        // marker A is child 1.
        assertEquals(2, markers.getChildCount());

        // Select and drag A
        View markerA = markers.getChildAt(1);
        markerA.performClick();
        assertTrue(markerA.isSelected());
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Dragging 40 px right and 30 px down must move A's stored position from about 0.5 to past
        // 0.52 on both axes.
        drag(markerA, 40, 30);
        assertTrue(placed.position.x > 0.52f && placed.position.y > 0.52f);

        // Marker B, selected and deleted
        ScreenSupport.tap(sheet, sheet.getWidth() / 4f, sheet.getHeight() / 4f);
        assertEquals(2, checkout.frontItems.size());
        markers.getChildAt(2).performClick();
        // Selecting B drops A's selection, so the delete click removes only B.
        assertFalse(markerA.isSelected());
        delete.performClick();
        assertEquals(Arrays.asList(placed), checkout.frontItems);
        assertEquals(2, markers.getChildCount());
        // Nothing is selected after the delete, so its button hides again.
        assertEquals(View.GONE, delete.getVisibility());

        // A selection stays on its sheet: on the back sheet delete spares the marker placed there
        markerA.performClick();
        LoadingImageView sideImage = a.findViewById(R.id.checklist_damageSheetImage);
        sheetButton(a, 1).performClick();
        Gateway.until(() -> sideImage.getImageUrl().endsWith("/files/sail-back.png") && sideImage.getDrawable() != null);
        idle();
        // After the switch the delete button is hidden although A was selected on the front sheet.
        assertEquals(View.GONE, delete.getVisibility());
        ScreenSupport.tap(sheet, sheet.getWidth() / 2f, sheet.getHeight() / 2f);
        delete.performClick();
        // The delete click after placing a marker on the back sheet leaves that sheet with its one
        // marker.
        assertEquals(1, checkout.backItems.size());

        // Submit the check-out, check in: the marker comes back fixed
        AtomicReference<Object[]> uploaded = new AtomicReference<>();
        // The check-out is uploaded straight through CheckinClient; error and result are stored
        // together, so the wait ends on either outcome and the error slot can be checked for null.
        CheckinClient.getInstance().uploadChecklist(a, checkout, (e, p) -> { }, (e, r) -> uploaded.set(new Object[] {e, r}));
        Gateway.until(() -> uploaded.get() != null);
        assertNull(uploaded.get()[0]);
        // Checking in the same boat and work order brings back the check-out's front marker,
        // flagged as existing already.
        Checklist checkin = Session.checkIn("ST-101", "WO-1001");
        assertEquals(1, checkin.frontItems.size());
        assertTrue(checkin.frontItems.get(0).existedAlready);
        ChecklistActivity b = open();
        toFrontSheet(b);
        ViewGroup fixed = b.findViewById(R.id.checklist_damageSheetItemHolder);
        // The new activity's markers appear only after loading, hence the wait for two children.
        Gateway.until(() -> fixed.getChildCount() == 2);
        fixed.getChildAt(1).performClick();
        // A marker that existed already cannot be selected, so the delete button stays hidden.
        assertFalse(fixed.getChildAt(1).isSelected());
        assertEquals(View.GONE, b.findViewById(R.id.checklist_damageSheet_delete).getVisibility());

        // Next sheet (back side), back to the front sheet (its marker again), then past the separator to the second category
        LoadingImageView sheetImage = b.findViewById(R.id.checklist_damageSheetImage);
        sheetButton(b, 1).performClick();
        Gateway.until(() -> sheetImage.getImageUrl().endsWith("/files/sail-back.png") && sheetImage.getDrawable() != null);
        // Back from the back sheet returns to the front sheet and its marker; back once more
        // leaves the sheets for the second category's item list.
        sheetButton(b, 0).performClick();
        Gateway.until(() -> sheetImage.getImageUrl().endsWith("/files/sail-front.png") && fixed.getChildCount() == 2);
        sheetButton(b, 0).performClick();
        Gateway.until(() -> row(b, 1) != null && title(row(b, 1)).equals("Life jackets"));
        assertEquals(View.VISIBLE, b.findViewById(R.id.checklist_itemsList).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.checklist_damageSheetHolder).getVisibility());
    }

    /** Job 12 rule: a double tap near the sheet's edge zooms in; after a drag and its release the sheet still covers the view. */
    @Test
    public void zoomedSheetStaysCovered() throws Exception {
        Session.signIn();
        Session.checkOut("ST-101", OperationType.RENTAL, "WO-1001", "C-2024-0815");
        ChecklistActivity a = open();
        toFrontSheet(a);
        ViewGroup sheet = a.findViewById(R.id.checklist_damageSheet);
        View content = sheet.getChildAt(0);
        // Two quick taps 5 px from the left edge form a double tap near that edge.
        ScreenSupport.tap(sheet, 5, sheet.getHeight() / 2f);
        ScreenSupport.tap(sheet, 5, sheet.getHeight() / 2f);
        ScreenSupport.settle();
        assertTrue(content.getScaleX() > 1);
        // The drag pulls right by the whole sheet width; settle lets the release's movement finish
        // before measuring.
        drag(sheet, sheet.getWidth(), 0);
        ScreenSupport.settle();
        // The content's screen left edge follows from its transform: layout left plus pivotX × (1
        // − scale) plus translation; the right edge adds width × scale. Both must reach the
        // sheet's edges within half a pixel.
        float left = content.getLeft() + content.getPivotX() * (1 - content.getScaleX()) + content.getTranslationX();
        float right = left + content.getWidth() * content.getScaleX();
        assertTrue(left + " " + right, left <= 0.5f && right >= sheet.getWidth() - 0.5f);
    }

    /**
     * Job 13: take (camera intent with a FileProvider uri) and pick -> stored PNGs listed; page; delete; limit
     * alert; past the last page -> next step; a permission refusal skips ahead.
     */
    @Test
    public void job13_photos() throws Exception {
        Session.signIn();
        Checklist checklist = Session.checkOut("ST-101", OperationType.RENTAL, "WO-1001", "C-2024-0815");
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // Storage and camera permissions are granted first, so the screen opens onto the shutter
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        ChecklistPhotosActivity a = Robolectric.buildActivity(ChecklistPhotosActivity.class).setup().get();
        idle();
        View shutter = a.findViewById(R.id.checklist_holder).findViewById(R.id.checklist_photo_shutter);
        View delete = a.findViewById(R.id.checklist_delete);
        assertEquals(View.VISIBLE, shutter.getVisibility());

        // Take: the camera writes into the FileProvider uri it was given
        shutter.performClick();
        // In the shutter's choice dialog the positive button takes a photo and the neutral one
        // picks from the gallery.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera gets a content uri from the app's FileProvider authority rather than a plain
        // file uri.
        assertEquals("net.melronex.charterchecklist.provider", output.getAuthority());
        // The test writes a 64×48 JPEG into the files directory under the uri's last path segment,
        // as the camera would, then delivers RESULT_OK with no data.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(a.getFilesDir(), output.getLastPathSegment()));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // The result is handled in the background; the photo counts once it is in the checklist's
        // list.
        Gateway.until(() -> checklist.photos.size() == 1);
        idle();
        assertStoredPng(checklist.photos.get(0));
        assertEquals(View.VISIBLE, delete.getVisibility());
        // A page showing a photo offers delete and hides the shutter.
        assertEquals(View.GONE, shutter.getVisibility());

        // Page on to the shutter page and pick a second photo
        button(a, R.string.checklist_ui_next).performClick();
        assertEquals(View.GONE, delete.getVisibility());
        shutter.performClick();
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(a.getCacheDir(), "gallery.png");
        ImageIO.write(new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB), "png", picked);
        // The picked image comes back as a file uri in the result intent's data.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Gateway.until(() -> checklist.photos.size() == 2);
        assertStoredPng(checklist.photos.get(1));

        // Back a page, delete the first photo
        button(a, R.string.checklist_ui_back).performClick();
        String first = checklist.photos.get(0);
        delete.performClick();
        assertEquals(1, checklist.photos.size());
        // Deleting removes the stored file as well as the list entry.
        assertFalse(new File(Uri.parse(first).getPath()).exists());

        // Limit reached on the shutter page
        checklist.maxImageCount = 1;
        button(a, R.string.checklist_ui_next).performClick();
        shutter.performClick();
        assertEquals(a.getString(R.string.checklist_photoLimitReached), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Past the shutter page: a default-app rental check-out goes on to the terms
        button(a, R.string.checklist_ui_next).performClick();
        assertEquals(TermsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Refused permissions: skip the photos
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        ChecklistPhotosActivity refused = Robolectric.buildActivity(ChecklistPhotosActivity.class).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(refused.getString(R.string.dialog_checkPermissions), shadowOf(ask).getMessage().toString());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // -1 is PackageManager.PERMISSION_DENIED; with all three refused the screen skips the
        // photos, opens the terms and finishes.
        refused.onRequestPermissionsResult(1, permissions, new int[] {-1, -1, -1});
        assertEquals(TermsActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
        assertTrue(refused.isFinishing());
    }

    // ---- helpers ------------------------------------------------------------------------------

    static ChecklistActivity open() throws InterruptedException {
        // setup() brings the activity to resumed, but the item list fills asynchronously, so it
        // waits until row 1 is bound.
        ChecklistActivity a = Robolectric.buildActivity(ChecklistActivity.class).setup().get();
        Gateway.until(() -> row(a, 1) != null);
        return a;
    }

    private static DamageItem item(Checklist checklist, int category, int group, int item) {
        // Indices go category, then group within it, then item within the group.
        return checklist.categories.get(category).groups.get(group).items.get(item);
    }

    static View row(ChecklistActivity a, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, before
        // binding or when scrolled off; callers treat that null as "not there yet".
        RecyclerView.ViewHolder holder = ((RecyclerView) a.findViewById(R.id.checklist_itemsList)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.checklist_title)).getText().toString();
    }

    private static View categoryTitle(ChecklistActivity a, int category) {
        RecyclerView list = a.findViewById(R.id.checklist_categoriesList);
        // Category n sits at adapter position n + 1, skipping position 0.
        return list.findViewHolderForAdapterPosition(category + 1).itemView.findViewById(R.id.checklist_title);
    }

    private static void tapTitle(ChecklistActivity a, int position) {
        // The tap lands 10 px into the title holder; idling afterwards lets any dialog it opens
        // appear.
        ScreenSupport.tap(row(a, position).findViewById(R.id.checklist_titleHolder), 10, 10);
        idle();
    }

    /** Taps an icon of the item row's info holder; returns the icon. */
    private static View tapIcon(ChecklistActivity a, int position, int icon) {
        View holder = row(a, position).findViewById(R.id.checklist_infoHolder);
        View child = holder.findViewById(icon);
        assertEquals(View.VISIBLE, child.getVisibility());
        // The icon must be visible, or the tap would not reach it.
        ScreenSupport.tapChild(holder, child);
        idle();
        return child;
    }

    /** The popup is shown with text (if given), its top at the anchor's bottom or its bottom at the anchor's top, right edges aligned. */
    private static void assertBeside(View popupBackground, View anchor, String text) {
        assertEquals(View.VISIBLE, popupBackground.getVisibility());
        View content = ((ViewGroup) popupBackground).getChildAt(0);
        if (text != null) assertEquals(text, ((TextView) content.findViewById(R.id.checklist_info)).getText().toString());
        int[] c = new int[2], an = new int[2];
        content.getLocationOnScreen(c);
        anchor.getLocationOnScreen(an);
        assertTrue(content.getHeight() > 0);
        // On screen the popup either starts at the anchor's bottom or ends at its top, and its
        // right edge lines up with the anchor's.
        assertTrue(c[1] == an[1] + anchor.getHeight() || c[1] + content.getHeight() == an[1]);
        assertEquals(an[0] + anchor.getWidth(), c[0] + content.getWidth());
    }

    /** Button index (0 back, 1 next) of the item list's footer. */
    private static View footerButton(ChecklistActivity a, int index) {
        RecyclerView list = a.findViewById(R.id.checklist_itemsList);
        // The footer is the adapter's last position, so the list scrolls there and idles to get it
        // bound before its children are read.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        return ((ViewGroup) list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView).getChildAt(index);
    }

    /** Button index (0 back, 1 next) under the damage sheet. */
    private static View sheetButton(ChecklistActivity a, int index) {
        ViewGroup column = (ViewGroup) ((ViewGroup) a.findViewById(R.id.checklist_damageSheetHolder)).getChildAt(0);
        // The sheet's buttons sit in the last child of the holder's first column.
        return ((ViewGroup) column.getChildAt(column.getChildCount() - 1)).getChildAt(index);
    }

    private static void toFrontSheet(ChecklistActivity a) throws InterruptedException {
        footerButton(a, 1).performClick();
        // The first next shows the second category, recognised by "Life jackets" in row 1; the
        // second leaves the items for the front damage sheet.
        Gateway.until(() -> row(a, 1) != null && title(row(a, 1)).equals("Life jackets"));
        footerButton(a, 1).performClick();
        LoadingImageView image = a.findViewById(R.id.checklist_damageSheetImage);
        Gateway.until(() -> image.getDrawable() != null);
        idle();
        // The front sheet is told apart by the end of its image URL.
        assertTrue(image.getImageUrl().endsWith("/files/sail-front.png"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.checklist_damageSheetHolder).getVisibility());
    }

    private static void drag(View marker, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Event coordinates are relative to the view and start at its centre.
        float x = marker.getWidth() / 2f, y = marker.getHeight() / 2f;
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        // Advancing the main looper 100 ms between move and release lets work scheduled by the
        // move run before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * Finds a button under the screen by its resolved label and fails the test when none matches.
     */
    private static View button(Activity a, int text) {
        ViewGroup buttons = a.findViewById(R.id.checklist_buttonsHolder);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(a.getString(text))) return buttons.getChildAt(i);
        throw new AssertionError("no button " + a.getString(text));
    }

    private static void assertStoredPng(String uri) throws Exception {
        File file = new File(Uri.parse(uri).getPath());
        // The stored photo must be a file uri whose name starts with the session token and an
        // underscore and ends in .png.
        assertTrue(uri, uri.startsWith("file://") && file.getName().startsWith(CheckinClient.getInstance().sessionToken + "_")
                && file.getName().endsWith(".png"));
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(4, in.read(head));
        }
        // The first four bytes must be the PNG signature, whatever the source was: the camera's
        // file was a JPEG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    private static void ok() {
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    static void dialogButton(int which) {
        // Always acts on the newest dialog, then idles so its handlers run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
