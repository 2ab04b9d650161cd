/*
 * Binds each UsageHistoryData to a usage_history_row view, reusing recycled rows through a
 * ViewHolder kept in the row's tag. The list passed to the constructor is held both by
 * ArrayAdapter and in usageHistoryData, so changes to that list, from setList or from the
 * activity's own list, are what getView reads. Check boxes write back into each item's chk flag,
 * and the favorites button hands the item to the ButtonClickListener set by the activity.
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

public class UsageHistoryAdapter extends ArrayAdapter<UsageHistoryData> {

    private static String TAG = UsageHistoryAdapter.class.getSimpleName();

    /**
     * Null until setButtonClickListener is called; until then the favorites button does nothing.
     */
    private ButtonClickListener buttonClickListener;
    private List<UsageHistoryData> usageHistoryData = null;
    Context mContext = null;

    public UsageHistoryAdapter(Context context, int textviewresourceid, List<UsageHistoryData> objects) {
        super(context, textviewresourceid, objects);
        mContext = context;
        usageHistoryData = objects;
    }

    public void setButtonClickListener(ButtonClickListener listener) {
        buttonClickListener = listener;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public UsageHistoryData getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getPosition(UsageHistoryData item) {
        return super.getPosition(item);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.usage_history_row, null);

            holder.seq = row.findViewById(R.id.usage_history_row_seq);
            holder.chk = row.findViewById(R.id.usage_history_row_chk);
            holder.srcAddr = row.findViewById(R.id.usage_history_row_s_addr);
            holder.tarAddr = row.findViewById(R.id.usage_history_row_t_addr);
            holder.valetValue = row.findViewById(R.id.usage_history_valet_value);
            holder.parkingValue = row.findViewById(R.id.usage_history_parking_value);
            holder.infoDate = row.findViewById(R.id.usage_history_info_date);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Reads the item by position from the stored list, which is the same list ArrayAdapter was
        // given.
        final UsageHistoryData data = usageHistoryData.get(position);
        if (data != null) {
            // Even positions get one background and odd ones the other, giving striped rows; it is
            // set on every bind because a recycled row keeps its old background.
            if (position%2 == 0) {
                row.setBackgroundResource(R.drawable.theme_blue_disable);
            } else {
                row.setBackgroundResource(R.drawable.theme_color);
            }

            holder.seq.setText(String.valueOf(data.getSeq()));
            holder.srcAddr.setText(data.getStartAddr());
            holder.tarAddr.setText(data.getTargetAddr());
            // Thousands are grouped, so 15000 shows as "15,000" in a locale that uses commas.
            holder.valetValue.setText(String.format("%,d", data.getOrderValue()));
            holder.parkingValue.setText(String.format("%,d", data.getParkingValue()));
            holder.infoDate.setText(Common.getDateHourMin(data.getDatetime()));
            holder.chk.setChecked(data.isChk());
            // Listeners are set again on each bind because a recycled row still carries the
            // listener of the item it showed before; the click stores the new state in the item,
            // where deleteRequest reads it.
            holder.chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    data.setChk(((CheckBox) view).isChecked());
                }
            });
            row.findViewById(R.id.usage_history_favorites_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (buttonClickListener != null) {
                        buttonClickListener.onClickButton(data);
                    }
                }
            });
        }

        return row;
    }

    static class ViewHolder {
        public TextView seq = null;
        public CheckBox chk = null;
        public TextView srcAddr = null;
        public TextView tarAddr = null;
        public TextView valetValue = null;
        public TextView parkingValue = null;
        public TextView infoDate = null;
    }

    public List<UsageHistoryData> getList() {
        return usageHistoryData;
    }

    /**
     * Clears and refills the shared list in place, then refreshes, so any other holder of that
     * list sees the new items as well.
     */
    public void setList(ArrayList<UsageHistoryData> itemList) {
        this.usageHistoryData.clear();
        this.usageHistoryData.addAll(itemList);
        this.notifyDataSetChanged();
    }

    @Override
    protected void finalize() throws Throwable {
        free();
        super.finalize();
    }

    /**
     * Drops the list reference when finalize runs.
     */
    private void free() {
        usageHistoryData = null;
    }
}
