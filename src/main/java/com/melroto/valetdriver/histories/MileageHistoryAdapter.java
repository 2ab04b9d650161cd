/*
 * Binds MileageHistoryData entries to list rows. Each new row stores a ViewHolder in its tag, so
 * recycled rows skip the findViewById lookups. The list passed to the constructor is held here and
 * is the same list ArrayAdapter uses, so getList and setList act on the caller's list. Rows
 * alternate two backgrounds by position, and each shows the seq, a formatted date, a title and the
 * amount with digit grouping. The click listener is only stored by setButtonClickListener.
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

/**
 * 마일리지 히스토리
 */
public class MileageHistoryAdapter extends ArrayAdapter<MileageHistoryData> {
    private static String TAG = MileageHistoryAdapter.class.getSimpleName();

    Context mContext = null;
    private List<MileageHistoryData> mileageHistoryData = null;
    private ButtonClickListener buttonClickListener;

    public MileageHistoryAdapter(Context mContext, int resourceId, List<MileageHistoryData> items) {
        super(mContext, resourceId, items);

        this.mContext = mContext;

        this.mileageHistoryData = items;
    }

    public void setButtonClickListener(ButtonClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public MileageHistoryData getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getPosition(MileageHistoryData item) {
        return super.getPosition(item);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Inflates and caches view references only when there is no recycled row to reuse.
        if (convertView == null) {

            viewHolder = new ViewHolder();

            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.payment_history_row, null);

            viewHolder.seq = convertView.findViewById(R.id.payment_history_row_seq);
            viewHolder.chk = convertView.findViewById(R.id.payment_history_row_chk);
            viewHolder.infoDate = convertView.findViewById(R.id.payment_history_date);
            viewHolder.infoTitle = convertView.findViewById(R.id.payment_history_title);
            viewHolder.infoValue = convertView.findViewById(R.id.payment_history_value);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reads from the held list, the same list super.getItem uses, so both agree on positions.
        MileageHistoryData data = mileageHistoryData.get(position);

        if (data != null) {
            // Even positions, including the first row, get theme_blue_disable and odd positions
            // get theme_color. Each row sets its background again, so a recycled row never keeps
            // the wrong one.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.theme_blue_disable);
            } else {
                convertView.setBackgroundResource(R.drawable.theme_color);
            }

            viewHolder.seq.setText(String.valueOf(data.getSeq()));
            viewHolder.infoDate.setText(Common.getDateHourMin(data.getmListDay()));
            viewHolder.infoTitle.setText(data.getmListTitle());
            // "%,d" groups digits using the default locale, so 12345 becomes "12,345" in an
            // English locale before going into the format string.
            viewHolder.infoValue.setText(mContext.getResources().getString(R.string.mileages_value_format, String.format("%,d", data.getmListValue())));
        }

        return convertView;
    }

    @Override
    protected void finalize() throws Throwable {
        free();
        super.finalize();
    }

    private void free() {
        mileageHistoryData = null;
    }

    public List<MileageHistoryData> getList() {
        return mileageHistoryData;
    }

    /**
     * Replaces the contents in place and redraws. Passing the list already held here would leave
     * it empty, because clear runs first.
     */
    public void setList(ArrayList<MileageHistoryData> mileageHistoryData) {
        this.mileageHistoryData.clear();
        this.mileageHistoryData.addAll(mileageHistoryData);
        this.notifyDataSetChanged();
    }

    class ViewHolder {
        public TextView seq = null;
        public CheckBox chk = null;
        public TextView infoDate = null;
        public TextView infoTitle = null;
        public TextView infoValue = null;
    }
}
