/*
 * Builds a white message box entirely in code, with no layout resource, and sizes its window to 85
 * percent of the screen width. The constructor creates every view and stores it in the fields, so
 * the public setters only change text, listeners and visibility on views that already exist. The
 * title and the three buttons start hidden and appear only when a setter fills them. The message
 * view always stays in the layout, even when it is empty.
 */
package com.melroto.valetdriver.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Message box with a title, a message and up to three buttons (no, close, yes from left to
 * right). A button shows only once its setter gave it a label and a listener; the listener
 * decides whether the box closes.
 */
public class CustomAlertDialog extends Dialog {
    private TextView titleView;
    private TextView messageView;
    private Button yesButton;
    private Button noButton;
    private Button closeButton;

    public CustomAlertDialog(Context context) {
        super(context);
        // Has to run before setContentView. It drops the window's own title bar, so the custom
        // title view filled by the setTitle override is the only title shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(buildView(context));

        // The width is 85 percent of the display width in pixels, so 1080 px gives 918 px. The
        // height follows the content.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private View buildView(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 20 density-independent pixels to pixels, so density 3 gives 60 px. The root
        // uses half of that (30 px) at the bottom, and the message view uses half above and the
        // full amount below.
        int pad = (int) (20 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad / 2);

        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // Stays hidden until setTitle gets a non-empty title.
        titleView.setVisibility(View.GONE);
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setPadding(0, pad / 2, 0, pad);
        root.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        // The order of these calls sets the order of the buttons in the row. The fields must be
        // filled here because the public setters use them without null checks.
        noButton = addButton(context, buttons);
        closeButton = addButton(context, buttons);
        yesButton = addButton(context, buttons);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return root;
    }

    private Button addButton(Context context, LinearLayout parent) {
        Button button = new Button(context);
        button.setVisibility(View.GONE);
        // A width of 0 with weight 1 makes the visible buttons share the row equally, so two shown
        // buttons each take half. A GONE button takes no share.
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // Null and empty text both hide the title, so setTitle(null) removes a title that was set
        // earlier.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * The message may hold simple HTML (b, br); plain line breaks are kept.
     */
    @SuppressWarnings("deprecation")
    public void setMessage(String message) {
        // Null is treated as an empty message, so the message view is cleared instead of replace
        // failing.
        if (message == null) message = "";
        // HTML parsing treats raw newlines as plain whitespace, so they are turned into br tags
        // first; a two-line text therefore keeps its break.
        String html = message.replace("\n", "<br/>");
        // Android 7 and later take a mode flag. Older versions only have the one-argument call,
        // which is why the deprecation warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            messageView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            messageView.setText(Html.fromHtml(html));
        }
    }

    public void setYesButton(String label, View.OnClickListener listener) {
        setButton(yesButton, label, listener);
    }

    public void setNoButton(String label, View.OnClickListener listener) {
        setButton(noButton, label, listener);
    }

    public void setCloseButton(String label, View.OnClickListener listener) {
        setButton(closeButton, label, listener);
    }

    /**
     * Sets the label and the listener together, then shows the button. Calling a setter again
     * replaces both, and no method here hides a button again.
     */
    private void setButton(Button button, String label, View.OnClickListener listener) {
        button.setText(label);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }
}
