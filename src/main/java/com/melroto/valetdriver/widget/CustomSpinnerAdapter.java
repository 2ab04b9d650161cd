package com.melroto.valetdriver.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner adapter that shows labels and keeps a value per label (same position). The selected
 * label is drawn in textColor; the drop-down list keeps the theme's colours so it stays readable
 * on the popup's background.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    private ArrayList<String> values;
    private int textColor;

    public CustomSpinnerAdapter(Context context, ArrayList<String> labels, ArrayList<String> values, int textColor) {
        super(context, android.R.layout.simple_spinner_item, labels);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.values = values;
        this.textColor = textColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(textColor);
        }
        return view;
    }

    /**
     * The value kept for the label at position.
     */
    public String getItemValue(int position) {
        return values.get(position);
    }
}
