/*
 * Draws a hue ring around a disc of the current colour. Only a release at least a quarter of the
 * smaller side from the centre picks a hue, taken from the touch angle, and calls the listener;
 * setColor never calls it.
 */
package com.madrapps.pikolo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.madrapps.pikolo.listeners.SimpleColorSelectionListener;

/**
 * Stand-in for the Pikolo colour picker (not served by a registry): a hue ring around a disc of
 * the current colour. Touching the ring picks the hue at that angle, keeping the current
 * saturation and brightness (full ones when the current colour is grey).
 */
public class ColorPicker extends View {

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SimpleColorSelectionListener listener;
    private int color = Color.WHITE;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setColorSelectionListener(SimpleColorSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
        ring.setStrokeWidth(radius / 4);
        ring.setShader(new SweepGradient(cx, cy, HUES, null));
        canvas.drawCircle(cx, cy, radius * 7 / 8, ring);
        disc.setColor(color);
        canvas.drawCircle(cx, cy, radius / 2, disc);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        if (event.getAction() != MotionEvent.ACTION_UP
                || Math.hypot(dx, dy) < Math.min(getWidth(), getHeight()) / 4f) {
            return true;
        }
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[1] < 0.05f) {
            hsv[1] = 1;
            hsv[2] = 1;
        }
        hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        setColor(Color.HSVToColor(hsv));
        if (listener != null) listener.onColorSelected(color);
        return true;
    }
}
