/*
 * Signature capture screen where the user draws on a PaintingCanvas. onSubmitClick returns the
 * canvas image as a byte array in the "data" extra with RESULT_OK. When the image is null or
 * empty, it falls back to onCancelClick, which sets RESULT_CANCELED. Each exit finishes with the
 * slide_out transition. onGlobalLayout keeps the signature holder's top and bottom margins at 4%
 * of holderView's measured height.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import net.melronex.appcore.ui.view.PaintingCanvas;
import net.melronex.charterchecklist.R;

public class SignatureActivity extends BaseChecklistActivity {

    private PaintingCanvas paintingCanvas;
    private View signatureHolder;
    private FrameLayout.LayoutParams holderParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        paintingCanvas = findViewById(R.id.signature_paintingCanvas);

        setupHeader();

        signatureHolder = findViewById(R.id.signature_holder);
        holderParams = (FrameLayout.LayoutParams) holderView.getLayoutParams();

        paintingCanvas.getPaint().setColor(ContextCompat.getColor(this, R.color.labelColor));

        // With no checklist, the checklist header is removed from the signature holder.
        if (checklist == null) {
            ViewGroup parent = findViewById(R.id.signature_holder);
            parent.removeView(findViewById(R.id.checklist_header));
        }
    }

    @Override
    public void onBackPressed() {
        // A visible popup is dismissed first. Back leaves the screen only when no popup shows, and
        // then without calling setResult.
        if (popupBackground != null && popupBackground.getVisibility() != View.GONE)
            onDismissPopup(popupBackground);
        else {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    @Override
    public void onGlobalLayout() {
        super.onGlobalLayout();

        // For example, a measured height of 1000 gives a 40-pixel margin. Layout is requested only
        // when the margin changes, so the next layout pass this triggers finds nothing to do.
        int margin = (int) (holderView.getMeasuredHeight() * 0.04);
        if (holderParams.topMargin != margin) {
            holderParams.topMargin = margin;
            holderParams.bottomMargin = margin;
            signatureHolder.requestLayout();
        }
    }

    public void onSubmitClick(View view) {
        byte[] image = paintingCanvas.getImage();
        // A null or empty image counts as nothing drawn and is handled as a cancel.
        if (image != null && image.length > 0) {
            Intent data = new Intent();
            data.putExtra("data", image);
            setResult(Activity.RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        } else
            onCancelClick(null);
    }

    public void onCancelClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }
}
