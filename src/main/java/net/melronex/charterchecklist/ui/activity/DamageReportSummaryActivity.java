/*
 * Builds the damage report summary from the client's checklist. onCreate walks every item of every
 * damage report group and prices each item that should be charged. Each priced item becomes a
 * DamagePosition and a row in the list, and its price is added to the subtotal, which is also used
 * as the total. The signature screen's result stores the signature bytes and shows them as an
 * image. Submitting requires a signature, attaches the report to the checklist, then hands over to
 * SignaturesActivity.submit.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.checklist.DamageReportClass;
import app.checklist.DamageReportItem;
import app.checklist.DamagePosition;
import app.checklist.DamageReport;

import java.util.Locale;

import net.melronex.charterchecklist.R;

/**
 * Sums up the damage report: one position per damaged item, the total, the terms and the client
 * signature. Submitting stores the report in checklist.damageReport and submits the checklist the
 * way SignaturesActivity does.
 */
public class DamageReportSummaryActivity extends BaseChecklistActivity {
    /**
     * Created only when a checklist exists, and filled completely inside onCreate.
     */
    private DamageReport damageReport;
    private ImageView signatureImage;
    private ActivityResultLauncher<Intent> signatureLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_damage_report_summary);

        setupHeader();

        if (checklist != null) {
            damageReport = new DamageReport();
            damageReport.terms = checklist.damageReportTerms;
            damageReport.termsTranslation = checklist.damageReportTermsTranslation;

            LinearLayout positionsHolder = findViewById(R.id.summary_positions);
            LayoutInflater inflater = LayoutInflater.from(this);

            // Labels and costs are indexed by the intensity's ordinal: NoDamage, LightScratch,
            // HeavyScratch, LightDent, HeavyDent, Replacement.
            int[] intensityLabels = {R.string.damageReport_item_noDamage, R.string.damageReport_item_lightScratch,
                    R.string.damageReport_item_heavyScratch, R.string.damageReport_item_lightDent,
                    R.string.damageReport_item_heavyDent, R.string.damageReport_item_replacement};

            for (DamageReportClass group : checklist.damageReportClasses) {
                for (DamageReportItem item : group.items) {
                    // Index 0 stands for NoDamage and costs nothing, so costs[ordinal] matches the
                    // intensity order used by intensityLabels.
                    double[] costs = {0, item.costLightScratch, item.costHeavyScratch, item.costLightDent, item.costHeavyDent, item.costReplacement};
                    // Same test as DamageReportActivity: an item with a positive intensity cost
                    // is priced by intensity, any other by its single costUnspecified.
                    boolean intensityPrices = item.costLightScratch > 0 || item.costHeavyScratch > 0 || item.costLightDent > 0 || item.costHeavyDent > 0 || item.costReplacement > 0;
                    // An unset intensity counts the same as NoDamage here.
                    boolean damaged = item.intensity != null && item.intensity != DamageReportItem.DamageIntensity.NoDamage;

                    DamagePosition position = new DamagePosition();
                    position.item = item;

                    // Example: intensity HeavyDent has ordinal 4, so the price is costHeavyDent.
                    // An undamaged item with no positive intensity cost and costUnspecified 30 is
                    // priced at 30 and shown without an intensity. Any other undamaged item is
                    // skipped.
                    if (damaged) position.price = costs[item.intensity.ordinal()];
                    else if (!intensityPrices && item.costUnspecified > 0) position.price = item.costUnspecified;
                    else continue;

                    damageReport.positions.add(position);
                    // The subtotal sums exactly the positions added above, in the order they were
                    // added.
                    damageReport.subtotals += position.price;

                    View row = inflater.inflate(R.layout.view_damage_report_summary_position, positionsHolder, false);
                    row.<TextView>findViewById(R.id.summary_positionName).setText(item.name);
                    TextView intensityView = row.findViewById(R.id.summary_positionIntensity);
                    // The label and the price use the same ordinal, so the two arrays must stay in
                    // enum order.
                    if (damaged) intensityView.setText(intensityLabels[item.intensity.ordinal()]);
                    else intensityView.setVisibility(View.GONE);
                    // Uses the device locale, so 80 shows as "€ 80.00" or "€ 80,00" depending on
                    // the decimal separator.
                    row.<TextView>findViewById(R.id.summary_positionPrice).setText(String.format(Locale.getDefault(), "€ %.02f", position.price));
                    positionsHolder.addView(row);
                }
            }

            // discount, vat and otherDamages have no source and keep their defaults.
            damageReport.totals = damageReport.subtotals;
            ((TextView)findViewById(R.id.summary_total)).setText(String.format(Locale.getDefault(), "€ %.02f", damageReport.totals));

            signatureImage = findViewById(R.id.summary_signature);

            // Registered in onCreate, before the activity reaches STARTED.
            signatureLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onSignatureResult);
        }
    }

    public void onBackClick(View view) {
        hideKeyboard();
        finish();
    }

    public void onTermsClick(View view) {
        Intent intent = new Intent(this, TextActivity.class);
        intent.putExtra("title", getString(R.string.screens_summary_terms));
        // The translation is appended after a blank line only when one exists; otherwise only
        // terms is shown.
        intent.putExtra("text", damageReport.termsTranslation == null || damageReport.termsTranslation.isEmpty()
                ? damageReport.terms : damageReport.terms + "\n\n" + damageReport.termsTranslation);
        startActivity(intent);
    }

    public void onSignatureClick(View view) {
        signatureLauncher.launch(new Intent(this, SignatureActivity.class));
    }

    public void onSubmitClick(View view) {
        hideKeyboard();

        // The signature is the one required input; without it the user sees the form prompt and
        // nothing is submitted.
        if (damageReport.signature == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.signatures_fillForm)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
        }
        else {
            // The report is attached before submit so that the submission includes it.
            checklist.damageReport = damageReport;
            SignaturesActivity.submit(this);
        }
    }

    /**
     * Only RESULT_OK with data is handled, as in SignaturesActivity.
     */
    private void onSignatureResult(ActivityResult result) {
        Intent data = result.getData();

        if (result.getResultCode() == android.app.Activity.RESULT_OK && data != null) {
            // The signature screen returns its image as a byte array under "data".
            damageReport.signature = data.getByteArrayExtra("data");

            // decodeByteArray returns null for bytes it cannot decode, and the image view is then
            // left empty.
            if (damageReport.signature != null)
                signatureImage.setImageBitmap(BitmapFactory.decodeByteArray(damageReport.signature, 0, damageReport.signature.length));
        }
    }
}
