/*
 * Adapts a list of SearchData to favorites rows. Each row shows the seq, title, address, formatted
 * value and date, an optional checkbox and an add button. The list passed to the constructor is
 * stored by reference and read by getCount and getItem, so the caller's changes to that list show
 * after notifyDataSetChanged. Checkbox changes are written back into each item's checked flag,
 * which isChecked reads. The add button hands the row's item to the ButtonClickListener the
 * activity sets.
 */
package com.melroto.valetdriver.submenus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.histories.ButtonClickListener;
import com.melroto.valetdriver.search.SearchData;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends ArrayAdapter<SearchData> {
	private String TAG = FavoritesAdapter.class.getSimpleName();

	private ButtonClickListener buttonClickListener;

	private Context mContext = null;
	private List<SearchData> items = null;
	/**
	 * Whether rows show their checkbox; changed through setCheckboxEnable, which redraws the rows.
	 */
	private boolean isShowCheckbox = false;

	public FavoritesAdapter(Context context, int textViewResourceId, List<SearchData> items) {
		super(context, textViewResourceId, items);
		mContext = context;
		this.items = items;
	}

	public void setButtonClickListener(ButtonClickListener buttonClickListener) {
		this.buttonClickListener = buttonClickListener;
	}

	@Override
	public int getCount() {
		// Reads items rather than the superclass's own store, so setList takes effect here.
		return items.size();
	}

	@Override
	public SearchData getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getPosition(SearchData item) {
		return super.getPosition(item);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)  {
		ViewHolder holder;
		View view = convertView;

		// Child views are looked up only when a row is first inflated; recycled views reuse the
		// holder kept in their tag.
		if(convertView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.favorites_row, null);

			holder.rowseq = view.findViewById(R.id.favorites_row_seq);
			holder.rowtit = view.findViewById(R.id.favorites_row_title);
			holder.rowaddr  = view.findViewById(R.id.favorites_row_addr);
			holder.rowvalue = view.findViewById(R.id.favorites_row_value);
			holder.rowdate = view.findViewById(R.id.favorites_row_date);
			holder.rowcheck = view.findViewById(R.id.favorites_row_check);
			holder.rowcheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// The tag holds the position this view shows now; rows are recycled.
					items.get((Integer) compoundButton.getTag()).setIschecked(b);
				}
			});
			holder.favoritesButton = view.findViewById(R.id.favorites_add_btn);

			view.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// showCheckbox
		if(isShowCheckbox) holder.rowcheck.setVisibility(View.VISIBLE);
		else holder.rowcheck.setVisibility(View.GONE);

		// fill data
		SearchData data = items.get(position);
		if (data != null) {
			holder.rowseq.setText(String.valueOf(data.getSeq()));
			holder.rowtit.setText(data.getTitle());
			holder.rowaddr.setText(data.getAddress());
			// %,d groups digits with the default locale's separator, e.g. 1234567 becomes
			// 1,234,567 in an English locale.
			holder.rowvalue.setText(String.format("%,d",data.getValue()));
			holder.rowdate.setText(Common.getDateYMD(data.getRdate()));
			// The tag is set before setChecked because setChecked can fire the listener, which
			// reads the tag; in the other order the previous row's flag would be overwritten.
			holder.rowcheck.setTag(position);
			holder.rowcheck.setChecked(data.isIschecked());

			// A new listener is bound on each call and captures this position, so the button
			// reports the row the view shows now.
			holder.favoritesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (buttonClickListener != null) {
						buttonClickListener.onClickButton(getItem(position));
					}
				}
			});
		}

		return view;
	}

	/* ADAPTER */
	public List<SearchData> getList() {
		return items;
	}

	/**
	 * getCount and getItem read this field, so the rows follow the new list.
	 */
	public void setList(ArrayList<SearchData> items) {
		this.items = items;
	}

	public void setCheckboxEnable(boolean isShowCheckbox) {
		this.isShowCheckbox = isShowCheckbox;

		// Redraws all rows so the checkbox visibility changes at once.
		notifyDataSetChanged();
	}

	// Is Checked
	public boolean isChecked(int dataPosition) {
		// Reads the flag stored on the item, so checks survive scrolling and view reuse.
		return getItem(dataPosition).isIschecked();
	}

	/* UI ADAPT */
	public void addRow(SearchData searchData) {
		if (items != null) {
			items.add(searchData);
		}

		notifyDataSetChanged();
	}

	/* GC */
	@Override
	protected void finalize() throws Throwable {
		free();
		super.finalize();
	}

	private void free() {
		mContext = null;
		items = null;
	}

	/**
	 * Caches a row's child views so getView skips the lookups when a view is reused.
	 */
	class ViewHolder {
		private TextView rowseq = null;
		private TextView rowtit = null;
		private TextView rowaddr = null;
		private TextView rowvalue = null;
		private TextView rowdate = null;
		private CheckBox rowcheck = null;
		public Button favoritesButton = null;
	}
}
