/*
 * Shows a short message as a toast whose view is built in code: white, centred text on a mostly
 * opaque dark-grey rounded box, with padding and corners scaled by the screen density.
 */
package com.melroto.valetdriver.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast with its own look: white text on a dark rounded box. An empty message shows nothing.
 */
public class CustomToast {
    private Context mContext;

    public CustomToast(Context context) {
        this.mContext = context;
    }

    public void showToast(Context context, String msg, int duration) {
        // Null or empty text returns before any view is made.
        if (TextUtils.isEmpty(msg)) return;
        // The context passed to this call is used first. The one given to the constructor is only
        // the fallback.
        Context ctx = context != null ? context : mContext;

        float density = ctx.getResources().getDisplayMetrics().density;
        // The padding is 16 by 10 density-independent pixels, so at density 3 it is 48 by 30 px.
        int padH = (int) (16 * density);
        int padV = (int) (10 * density);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(0xDD, 0x33, 0x33, 0x33));
        background.setCornerRadius(20 * density);

        TextView text = new TextView(ctx);
        text.setText(msg);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setGravity(Gravity.CENTER);
        text.setPadding(padH, padV, padH, padV);
        text.setBackground(background);

        // The toast uses the view built above instead of the system layout, with the caller's
        // duration value.
        Toast toast = new Toast(ctx);
        toast.setView(text);
        toast.setDuration(duration);
        toast.show();
    }
}
