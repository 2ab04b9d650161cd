/*
 * Binds payment records to row views for the history list. The adapter wraps the caller's list
 * directly, so changes the activity makes to that list appear after notifyDataSetChanged. Rows are
 * recycled through a ViewHolder kept in each view's tag, and getView fills in seq, date, summary
 * and the formatted amount and stripes rows by position.
 */
package com.melroto.valetdriver.histories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;

import java.util.ArrayList;
import java.util.List;

public class PaymentHistoryAdapter extends ArrayAdapter<PaymentHistoryData> {
    private static String TAG = "PaymentHistoryAdapter";
    /**
     * The same list object passed to the constructor and given to ArrayAdapter, so getList,
     * getItem and getView all see one list.
     */
    private List<PaymentHistoryData> paymentHistoryData = null;
    Context mContext = null;
    private ButtonClickListener buttonClickListener;

    public void setButtonClickListener(ButtonClickListener listener) {
        buttonClickListener = listener;
    }

    public PaymentHistoryAdapter(final Context context, final int textViewResourceId, final List<PaymentHistoryData> paymentHistoryData) {
        super(context, textViewResourceId, paymentHistoryData);
        mContext = context;
        this.paymentHistoryData = paymentHistoryData;
    }


    @Override
    public int getCount() {
        return super.getCount();
    }


    @Override
    public PaymentHistoryData getItem(int position) {
        return super.getItem(position);
    }


    @Override
    public int getPosition(PaymentHistoryData item) {
        return super.getPosition(item);
    }


    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        ViewHolder holder;
        // A null view means there is no row to recycle, so one is inflated and its child views are
        // cached in a ViewHolder tag; otherwise the cached holder is reused.
        if (v == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.payment_history_row, null);
            holder.seq = v.findViewById(R.id.payment_history_row_seq);
            holder.chk = v.findViewById(R.id.payment_history_row_chk);
            holder.infoDate = v.findViewById(R.id.payment_history_date);
            holder.infoTitle = v.findViewById(R.id.payment_history_title);
            holder.infoValue = v.findViewById(R.id.payment_history_value);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Reads the wrapped list directly; a null entry leaves a recycled row showing its previous
        // content.
        PaymentHistoryData data = paymentHistoryData.get(position);
        if (data != null) {
            // Alternate row backgrounds
            if (position % 2 == 0) {
                v.setBackgroundResource(R.drawable.theme_blue_disable);
            } else {
                v.setBackgroundResource(R.drawable.theme_color);
            }
            holder.seq.setText(String.valueOf(data.getSeq()));
            holder.infoDate.setText(Common.getDateHourMin(data.getDatetime()));
            holder.infoTitle.setText(data.getSummary());
            // %,d adds grouping separators for the default locale, e.g. 1234567 becomes 1,234,567
            // in an English locale, before it is placed in the payment_value_format string.
            holder.infoValue.setText(mContext.getResources().getString(R.string.payment_value_format, String.format("%,d", data.getValue())));
        }

        return v;
    }

    public List<PaymentHistoryData> getList() {
        return paymentHistoryData;
    }

    /**
     * Replaces the contents in place and refreshes; passing the adapter's own list would clear it
     * before copying and leave it empty.
     */
    public void setList(ArrayList<PaymentHistoryData> list) {
        paymentHistoryData.clear();
        paymentHistoryData.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    protected void finalize() throws Throwable {
        free();
        super.finalize();
    }

    private void free() {
        paymentHistoryData = null;
    }

    class ViewHolder {
        public TextView seq = null;
        public CheckBox chk = null;
        public TextView infoDate = null;
        public TextView infoTitle = null;
        public TextView infoValue = null;
    }

}
