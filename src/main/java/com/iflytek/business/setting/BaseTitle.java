/*
 * Builds a horizontal title bar in code: a padded back label, then a title label, both white on a
 * blue background. getBackView hands out the back label so its owner can attach click handling,
 * and setTitle fills the second child.
 */
package com.iflytek.business.setting;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title bar: a back control on the left and the title text beside it.
 */
public class BaseTitle extends LinearLayout {
    private TextView backView;
    private TextView titleView;

    public BaseTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.argb(255, 1, 114, 195));
        // 12dp in pixels, so a display density of 2 gives 24.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        backView = new TextView(context);
        backView.setText("返回");
        backView.setTextColor(Color.WHITE);
        backView.setPadding(padding, padding, padding, padding);
        addView(backView);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        addView(titleView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public View getBackView() {
        return backView;
    }
}
