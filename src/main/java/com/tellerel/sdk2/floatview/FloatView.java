package com.tellerel.sdk2.floatview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The floating button that FloatManager shows. Its art is a placeholder made in code: a solid
 * 48 dp square with the word "Menu" on it.
 */
public class FloatView extends FrameLayout {

    /**
     * Builds the button's look in code; the activity's resources set its pixel size.
     */
    public FloatView(Context context) {
        super(context);
        // 48 dp to pixels, rounded to nearest: at density 1.0 this is 48, at 1.5 it is 72.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density + 0.5f);
        setBackgroundColor(0xFF3F51B5);
        TextView textView = new TextView(context);
        textView.setText("Menu");
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        // Only the text view carries the 48 dp size; the frame is sized by its content.
        addView(textView, new LayoutParams(size, size));
    }
}
