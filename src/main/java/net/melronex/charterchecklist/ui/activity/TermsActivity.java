/*
 * Shows the terms text and its optional translation as HTML, followed by one row per damage item
 * priced above zero, walking categories, groups and items in checklist order. Category headers
 * appear once per category, group headers on every row, and each row can carry inline
 * translations. Next continues to AuthActivity when the checklist requires a PIN to close,
 * otherwise to SignaturesActivity.
 */
package net.melronex.charterchecklist.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.checklist.DamageCategory;
import app.checklist.DamageGroup;
import app.checklist.DamageItem;

import java.util.Locale;

import net.melronex.charterchecklist.R;

public class TermsActivity extends BaseChecklistActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		
		setupHeader();
		
		if (checklist != null) {

			TextView termsTextView = findViewById(R.id.terms);
			TextView termsTranslationTextView = findViewById(R.id.terms_translation);

			// Html.fromHtml with a mode flag exists only from API 24 (N); older devices use the
			// one-argument form.
			int sdk = android.os.Build.VERSION.SDK_INT;
			// Newlines become <br /> because HTML rendering collapses them to spaces.
			String termsString = checklist.textTerms.replaceAll("\n", "<br />");
			if (sdk < android.os.Build.VERSION_CODES.N) {
				
				termsTextView.setText(Html.fromHtml(termsString));
			} else{
				
				termsTextView.setText(Html.fromHtml(termsString, Html.FROM_HTML_MODE_LEGACY));
			}

			if (checklist.textTermsTranslation == null
					|| checklist.textTermsTranslation.isEmpty()) {
				
				termsTranslationTextView.setVisibility(View.GONE);
			} else {

				String termsTranslationString = checklist.textTermsTranslation.replaceAll("\n", "<br />");
				if (sdk < android.os.Build.VERSION_CODES.N) {

					termsTranslationTextView.setText(Html.fromHtml(termsTranslationString));
				} else{

					termsTranslationTextView.setText(Html.fromHtml(termsTranslationString, Html.FROM_HTML_MODE_LEGACY));
				}
			}

			LinearLayout itemsHolderLayout = findViewById(R.id.terms_itemsHolder);

			// Set only after a row is added, so a category whose items are all unpriced never
			// shows a header. The reference check groups rows by category object.
			DamageCategory lastDamageCategory = null;
			LinearLayout termsLayout;

			LayoutInflater inflater = LayoutInflater.from(this);
			for (DamageCategory category : checklist.categories) {
				
				for (DamageGroup group : category.groups) {
					
					for (DamageItem item : group.items) {
						
						// Only priced items are listed
						if (item.unitPrice > 0) {
							
							termsLayout = (LinearLayout)inflater.inflate(R.layout.view_terms_item, itemsHolderLayout, false);

							TextView categoryTextView = termsLayout.findViewById(R.id.terms_itemCategory);
							TextView categoryTranslationTextView = termsLayout.findViewById(R.id.terms_itemCategoryTranslation);

							// Category header is shown only on its first item
							if (lastDamageCategory != category) {
								
								if (category.name == null
										|| category.name.isEmpty()) {
									
									categoryTranslationTextView.setVisibility(View.GONE);
									categoryTextView.setVisibility(View.GONE);
								} else {
									
									categoryTextView.setText(category.name);
									if (category.translationInline == null
											|| category.translationInline.isEmpty()) {
										
										categoryTranslationTextView.setVisibility(View.GONE);
									} else {
										
										categoryTranslationTextView.setText(category.translationInline);
									}
								}
							} else {
								
								categoryTranslationTextView.setVisibility(View.GONE);
								categoryTextView.setVisibility(View.GONE);
							}

							TextView groupTextView = termsLayout.findViewById(R.id.terms_itemGroup);
							TextView groupTranslationTextView = termsLayout.findViewById(R.id.terms_itemGroupTranslation);
							// Group headers are not tracked like categories, so each row repeats
							// its group name.
							if (group.name == null
									|| group.name.isEmpty()) {
								
								groupTranslationTextView.setVisibility(View.GONE);
								groupTextView.setVisibility(View.GONE);
							} else {
								
								groupTextView.setText(group.name);
								if (group.translationInline == null
										|| group.translationInline.isEmpty()) {
									
									groupTranslationTextView.setVisibility(View.GONE);
								} else {
									
									groupTranslationTextView.setText(group.translationInline);
								}
							}

							TextView itemTextView = termsLayout.findViewById(R.id.terms_item);
							TextView itemTranslationTextView = termsLayout.findViewById(R.id.terms_itemTranslation);
							TextView priceTextView = termsLayout.findViewById(R.id.terms_price);

							itemTextView.setText(item.name);
							// unitPrice is in cents: 1250 gives 12.50, shown as "€ 12.50" with the
							// decimal separator of the default locale.
							priceTextView.setText(String.format(Locale.getDefault(), "\u20AC %.02f", ((float)item.unitPrice) / 100) );

							if (item.translationInline == null
									|| item.translationInline.isEmpty()) {

								itemTranslationTextView.setVisibility(View.GONE);
							} else{

								itemTranslationTextView.setText(item.translationInline);
							}
							
							itemsHolderLayout.addView(termsLayout, 
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

							lastDamageCategory = category;
						}
					}
				}
			}
		}
	}

	
	public void onBackClick(View view) {

		hideKeyboard();
		finish();
	}

	/**
	 * A checklist that needs a PIN to close goes through AuthActivity instead of straight to the
	 * signatures screen.
	 */
	public void onNextClick(View view) {

		Intent i = checklist.requestPinToClose
				? new Intent(this, AuthActivity.class)
				: new Intent(this, SignaturesActivity.class);

		startActivity(i);
	}
}
