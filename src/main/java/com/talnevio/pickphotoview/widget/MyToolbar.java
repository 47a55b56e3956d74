/*
 * Builds, in code, a horizontal bar centred vertically: a square icon at child index 0 and a title
 * at index 1, which the tests read by those indexes. The setters tint or fill each part, and only
 * the icon takes clicks.
 */
package com.talnevio.pickphotoview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyToolbar extends LinearLayout {

    private final ImageView leftIcon;
    private final TextView title;

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Converts 56 dp to pixels for the icon's width and height; at a display density of 2.0
        // this gives 112 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        leftIcon = new ImageView(context);
        leftIcon.setScaleType(ImageView.ScaleType.CENTER);
        addView(leftIcon, new LayoutParams(size, size));
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setIconColor(int color) {
        leftIcon.setColorFilter(color);
    }

    public void setLeftIcon(int resId) {
        leftIcon.setImageResource(resId);
    }

    public void setPhotoDirName(String name) {
        title.setText(name);
    }

    public void setTitleColor(int color) {
        title.setTextColor(color);
    }

    /**
     * The listener goes on the icon alone, so taps on the title do nothing.
     */
    public void setLeftLayoutOnClickListener(OnClickListener listener) {
        leftIcon.setOnClickListener(listener);
    }
}
