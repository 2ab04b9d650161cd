/*
 * FrameLayout that shows a valet marker as an icon, a text line and a name, inflated from a layout
 * into an inner LinearLayout. The constructor builds that inner layout, fills it through
 * setupView, then adds it at wrap-content size; the setters change the three child views
 * afterwards, and touch listeners go to the inner layout instead of this frame.
 */
package com.melroto.valetdriver.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melroto.valetdriver.R;
import com.melroto.valetdriver.data.MySize;

public class CustomValetMarker extends FrameLayout {
    private String TAG = CustomValetMarker.class.getSimpleName();

    private ImageView icon;
    private TextView title;
    private TextView mName;
    private LinearLayout layout;

    public CustomValetMarker(Context context, String text, String name, int iconId)
    {
        super(context);

        // Padding is in raw pixels: 10 on the left and right, none on top and bottom.
        setPadding(10, 0, 10, 0);
        
        layout = new LinearLayout(context);
        layout.setVisibility(VISIBLE);

        setupView(context, layout, text, name, iconId);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        addView(layout, params);
    }

    protected void setupView(Context context, final ViewGroup parent, String text, String name, int iconId)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated views join parent and the returned view is parent
        // itself, so the lookups search inside it.
        View view = inflater.inflate(R.layout.custom_valet_marker, parent, true);
        icon = view.findViewById(R.id.custom_valet_marker_icon);
        title = view.findViewById(R.id.custom_valet_marker_text);
        mName = view.findViewById(R.id.custom_valet_marker_name);
        setTitle(text);
        setIcon(iconId);
        setName(name);
    }

    public void setTitle(String text)
    {
        title.setText(text);
    }

    public void setIcon(int resId)
    {
        icon.setImageResource(resId);
    }

    public void setName(String name)
    {
        mName.setText(name);
    }

    @Override
    public void setOnTouchListener(final View.OnTouchListener listener)
    {
        // The listener goes to the inner layout only; a call made while layout is still null is
        // dropped.
        if (layout != null) {
            myLog.d(TAG, "*** setOnTouchListener");
            layout.setOnTouchListener(listener);
        }
    }

    /**
     * Measured sizes are 0 until the icon has been measured, so callers get 0 by 0 before layout.
     */
    public MySize getIconSize()
    {
        if(icon != null)
            return new MySize(icon.getMeasuredWidth(), icon.getMeasuredHeight());
        else
            return new MySize(0,0);
    }

}
