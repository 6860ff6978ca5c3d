/*
 * Builds a two-tab bar: the constructor adds both tabs, fetches their labels with the attribute
 * ids sorted as obtainStyledAttributes needs, and paints them. A tap goes through select, which
 * either reports a reselect or records the new side, tilts the whole bar and back, repaints and
 * reports the change. Colour setters repaint at once, while timing setters only apply from the
 * next tap.
 */
package com.jem.fliptabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Stand-in for the FlipTabs library (not served by a registry): two tabs in a framed bar, the
 * selected one filled with the highlight colour; a tap selects a tab with a short wobble and tells
 * the listener. Labels come from app:leftTabText and app:rightTabText.
 */
public class FlipTab extends LinearLayout {

    public interface TabSelectedListener {
        void onTabSelected(boolean isLeftTab, String tabTextValue);

        void onTabReselected(boolean isLeftTab, String tabTextValue);
    }

    private final TextView leftTab;
    private final TextView rightTab;
    private final GradientDrawable frame = new GradientDrawable();
    private TabSelectedListener listener;
    private boolean leftSelected = true;
    private int overallColor = Color.parseColor("#FF4F94DC");
    private int textColor = Color.WHITE;
    private int highlightColor = overallColor;
    private long flipDuration = 150;
    private long wobbleReturnDuration = 150;
    private float wobbleAngle = 2;

    public FlipTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        leftTab = addTab(context, true);
        rightTab = addTab(context, false);
        String pkg = context.getPackageName();
        int[] ids = {getResources().getIdentifier("leftTabText", "attr", pkg),
                getResources().getIdentifier("rightTabText", "attr", pkg)};
        int[] sorted = ids.clone();
        Arrays.sort(sorted);
        TypedArray a = context.obtainStyledAttributes(attrs, sorted);
        leftTab.setText(a.getString(Arrays.binarySearch(sorted, ids[0])));
        rightTab.setText(a.getString(Arrays.binarySearch(sorted, ids[1])));
        a.recycle();
        frame.setCornerRadius(16);
        setBackground(frame);
        paint();
    }

    private TextView addTab(Context context, final boolean left) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(left);
            }
        });
        return tab;
    }

    private void select(boolean left) {
        TextView tab = left ? leftTab : rightTab;
        if (left == leftSelected) {
            if (listener != null) listener.onTabReselected(left, tab.getText().toString());
            return;
        }
        leftSelected = left;
        animate().rotationX(left ? -wobbleAngle : wobbleAngle).setDuration(flipDuration)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        animate().rotationX(0).setDuration(wobbleReturnDuration);
                    }
                });
        paint();
        if (listener != null) listener.onTabSelected(left, tab.getText().toString());
    }

    private void paint() {
        frame.setStroke(3, overallColor);
        paintTab(leftTab, leftSelected);
        paintTab(rightTab, !leftSelected);
    }

    private void paintTab(TextView tab, boolean selected) {
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(16);
        fill.setColor(selected ? highlightColor : Color.TRANSPARENT);
        tab.setBackground(fill);
        tab.setTextColor(selected ? textColor : overallColor);
    }

    public TextView getLeftTextView() {
        return leftTab;
    }

    public TextView getRightTextView() {
        return rightTab;
    }

    public void setTabSelectedListener(TabSelectedListener listener) {
        this.listener = listener;
    }

    public void setOverallColor(int color) {
        overallColor = color;
        paint();
    }

    public void setTextColor(int color) {
        textColor = color;
        paint();
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
        paint();
    }

    public void setFlipAnimationDuration(long duration) {
        flipDuration = duration;
    }

    public void setWobbleReturnAnimationDuration(long duration) {
        wobbleReturnDuration = duration;
    }

    public void setWobbleAngle(float angle) {
        wobbleAngle = angle;
    }
}
