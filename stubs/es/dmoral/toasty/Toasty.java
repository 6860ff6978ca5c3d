/*
 * Each toast gets a rounded, coloured TextView as its view, with any icon drawn 48 pixels square
 * at its left; success shows the platform's checked-box drawable, not Toasty's own icon.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the Toasty library (not served by a registry): a toast with a coloured rounded
 * box, white text and an optional icon. Only the members the app calls.
 */
public class Toasty {

    private static final int SUCCESS_COLOR = Color.parseColor("#388E3C");
    private static final int NORMAL_COLOR = Color.parseColor("#353A3E");

    public static Toast success(Context context, CharSequence message, int duration) {
        return success(context, message, duration, true);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        Drawable icon = withIcon ? context.getDrawable(android.R.drawable.checkbox_on_background) : null;
        return make(context, message, icon, duration, SUCCESS_COLOR);
    }

    public static Toast custom(Context context, CharSequence message, Drawable icon, int duration, boolean withIcon) {
        return make(context, message, withIcon ? icon : null, duration, NORMAL_COLOR);
    }

    private static Toast make(Context context, CharSequence message, Drawable icon, int duration, int color) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        GradientDrawable box = new GradientDrawable();
        box.setColor(color);
        box.setCornerRadius(24);
        view.setBackground(box);
        view.setPadding(32, 24, 32, 24);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setText(message);
        if (icon != null) {
            icon.setBounds(0, 0, 48, 48);
            view.setCompoundDrawables(icon, null, null, null);
            view.setCompoundDrawablePadding(16);
        }
        toast.setView(view);
        return toast;
    }
}
