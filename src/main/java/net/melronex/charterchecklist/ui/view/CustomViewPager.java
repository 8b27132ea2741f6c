/*
 * A ViewPager that can be inflated from XML and adds no behaviour of its own.
 */
package net.melronex.charterchecklist.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
