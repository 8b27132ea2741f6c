/*
 * Shows an HTML text under a title, both passed as intent extras named text and title, with
 * newlines turned into line breaks. Without both extras the screen closes at once. System back
 * goes through the same path as the on-screen back button.
 */
package net.melronex.charterchecklist.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import net.melronex.charterchecklist.R;

public class TextActivity extends BaseChecklistActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);

		setupHeader();

		Intent intent = getIntent();
		if (intent.hasExtra("text")
				&& intent.hasExtra("title")) {
			
			((TextView)findViewById(R.id.text)).setText(Html.fromHtml(intent.getStringExtra("text").replace("\n", "<br />")));
			((TextView)findViewById(R.id.title)).setText(intent.getStringExtra("title"));
		} else {
			
			finish();
		}
	}
	
	
	public void onBackClick(View view) {

		hideKeyboard();
		finish();
	}
	
	
	@Override
	public void onBackPressed() {

		onBackClick(null);
	}	
}
