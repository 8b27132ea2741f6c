/*
 * A Toolbar that shows its title in a descendant TextView with id action_bar_title instead of the
 * base Toolbar title, so the toolbar's layout has to contain that view.
 */
package net.melronex.charterchecklist.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.melronex.charterchecklist.R;

public class CustomToolbar extends Toolbar {

    public CustomToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTitle(final CharSequence title) {
        final TextView titleTextView = findViewById(R.id.action_bar_title);
        titleTextView.setText(title);
    }

    @Override
    public void setTitle(final int resId) {
        // The resource-id form hands the id to the TextView, which looks up the string itself.
        final TextView titleTextView = findViewById(R.id.action_bar_title);
        titleTextView.setText(resId);
    }
}
