/*
 * Fills each row of a list of call records from the list_main_row layout, and routes the row's
 * buttons to a ButtonClickInterface given through setButtonClickListener. The list passed to the
 * constructor is the same object ArrayAdapter holds, so getView, getCount and setCallList all read
 * and change one shared list. For each row, getView picks the first matching status branch, which
 * sets the three indicators, the action button label and colour, the car icon and the memo button.
 * It swaps a bare "[addr]" message for the customer's address. When the last row of a full page is
 * drawn, it asks the listener for the next page through onLastRow.
 */
package com.melroto.valetdriver.calllist;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.Tmap.TMapPoint;
import com.melroto.valetdriver.ButtonClickInterface;
import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.data.CallListRequest;
import com.melroto.valetdriver.task.GetAddressTask;
import com.melroto.valetdriver.widget.myLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class CallListAdapter extends ArrayAdapter<CallListData>{
	private static String TAG = CallListActivity.class.getSimpleName();
	
	/**
	 * Same list instance as the one given to super, so in-place edits here are what the adapter
	 * displays.
	 */
	private List<CallListData> callListData = null;
	/**
	 * May stay null; every click handler checks for null before calling it, so clicks do nothing
	 * until a listener is set.
	 */
	private ButtonClickInterface mainListClickListener;
	private boolean moreData = true;
	Context mContext = null;
	private CallListData lastCallListData;
	
	public CallListAdapter(Context context, int textViewResourceId, List<CallListData> objects) {
		super(context, textViewResourceId, objects);
		
		mContext = context;
		this.callListData = objects;
	}

	/**
	 * Can be called at any time, because the click handlers read this field when clicked, not when
	 * the row is bound.
	 */
	public void setButtonClickListener(final ButtonClickInterface listener)
	{
		mainListClickListener = listener;
	}

	/**
	 * Delegates to ArrayAdapter, which counts the shared list.
	 */
	@Override
	public int getCount() {
		
		return super.getCount();
	}

	@Override
	public CallListData getItem(int position) {
		
		return super.getItem(position);
	}

	@Override
	public int getPosition(final CallListData item) {
		return super.getPosition(item);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Rows are recycled, so every view property that any status branch changes must be set
		// again on each bind, or a reused row keeps the previous record's look.
		ViewHolder holder;
		
		if(convertView == null)
		{
			holder = new ViewHolder();
			
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the list view sizes the row itself.
			convertView = inflater.inflate(R.layout.list_main_row, null);
			
			holder.valetlist_row_seq = convertView.findViewById(R.id.valetlist_row_seq);
			holder.valetlist_row_remain = convertView.findViewById(R.id.valetlist_row_remain);
			holder.valetlist_row_car_number = convertView.findViewById(R.id.valetlist_row_car_number);
			holder.valetlist_row_stat1 = convertView.findViewById(R.id.valetlist_row_stat1);
			holder.valetlist_row_stat2 = convertView.findViewById(R.id.valetlist_row_stat2);
			holder.valetlist_row_stat3 = convertView.findViewById(R.id.valetlist_row_stat3);
			holder.valetlist_row_phone_btn = convertView.findViewById(R.id.valetlist_row_phone_btn);
			holder.valetlist_row_location_btn = convertView.findViewById(R.id.valetlist_row_location_btn);
			holder.valetlist_row_action_btn = convertView.findViewById(R.id.valetlist_row_action_btn);
			holder.valetlist_row_message = convertView.findViewById(R.id.valetlist_row_message);
			holder.valetlist_row_valet_driver = convertView.findViewById(R.id.valetlist_row_valet_driver);
			holder.valetlist_row_car_icon = convertView.findViewById(R.id.valetlist_row_car_icon);
			holder.valetlist_row_memo_btn = convertView.findViewById(R.id.valetlist_row_memo_btn);
			holder.valetlist_row_message_bg = convertView.findViewById(R.id.valetlist_row_message_bg);
			
			// The holder rides on the row view so a recycled row skips the findViewById lookups.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}


		// Reads the shared list directly by position; a null entry leaves the row exactly as it
		// was last bound.
		CallListData callData = callListData.get(position);
		
		if(callData != null)
		{
			// set background
			if (position % 2 == 0) {
				// Even positions (0, 2, 4…) get the theme_white_ov background and odd ones
				// theme_white, giving alternating stripes.
				convertView.setBackgroundResource(R.drawable.theme_white_ov);
			} else {
				convertView.setBackgroundResource(R.drawable.theme_white);
			}

			holder.valetlist_row_remain.setText(Common.getElapsedTime(mContext, callData.getRequestTime()));
			holder.valetlist_row_car_number.setText(callData.getCarNumberURLDecode());
			
			// A non-empty phone number shows the blue phone icon; null or "" shows the plain one.
			if (!TextUtils.isEmpty(callData.getPhoneNumber())) {
				holder.valetlist_row_phone_btn.setBackgroundResource(R.drawable.icon_phone_blue);
			} else {
				holder.valetlist_row_phone_btn.setBackgroundResource(R.drawable.icon_phone);
			}

			// customer location icon
			if (callData.getCustomerLat() != 0 && callData.getCustomerLon() != 0) 
				holder.valetlist_row_location_btn.setBackgroundResource(R.drawable.round_circle_theme);
			else 
				holder.valetlist_row_location_btn.setBackgroundResource(R.drawable.round_circle_gray);

			// Resets text colour and background to their defaults before the branches, because the
			// 11, 31 and 12 branches turn the text yellow and the 5 branch makes the background
			// gray.
			holder.valetlist_row_action_btn.setTextColor(mContext.getResources().getColor(R.color.White));
			holder.valetlist_row_action_btn.setBackgroundResource(R.drawable.selector_btn_theme);

			// Memo
			holder.valetlist_row_memo_btn.setEnabled(false);
			
			// Statuses are tested in the order 5, 4, 3, 2, 1, 11, 31, 12, and only the first one
			// whose isStat returns true is applied. The indicators fill orange in steps: three for
			// 5, 4, 3 and 31, two for 2 and 12, one for 1 and 11, and none otherwise.
			if(callData.isStat(5)) // 완차, 차 숨기기
			{
				holder.valetlist_row_stat1.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat2.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat3.setBackgroundResource(R.drawable.rounded_orange_bg);

				holder.valetlist_row_action_btn.setText(mContext.getResources().getString(R.string.main_list_row_action_btn7));
				holder.valetlist_row_action_btn.setBackgroundResource(R.drawable.rounded_gray_bg);
				holder.valetlist_row_car_icon.setVisibility(View.GONE);
			}
			else if(callData.isStat(4)) // 입차, 차 숨기기
			{
				holder.valetlist_row_stat1.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat2.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat3.setBackgroundResource(R.drawable.rounded_orange_bg);

				holder.valetlist_row_action_btn.setText(mContext.getResources().getString(R.string.main_list_row_action_btn5));
				holder.valetlist_row_car_icon.setVisibility(View.GONE);
			}
			else if(callData.isStat(3)) // 주차, MEMO
			{
				holder.valetlist_row_stat1.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat2.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat3.setBackgroundResource(R.drawable.rounded_orange_bg);

				holder.valetlist_row_action_btn.setText(mContext.getResources().getString(R.string.main_list_row_action_btn3));
				holder.valetlist_row_car_icon.setVisibility(View.GONE);

				// Memo 버튼 활성화
				holder.valetlist_row_memo_btn.setEnabled(true);
			}
			else if(callData.isStat(2))
			{
				holder.valetlist_row_stat1.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat2.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat3.setBackgroundResource(R.drawable.rounded_gray_bg);

				holder.valetlist_row_action_btn.setText(mContext.getResources().getString(R.string.main_list_row_action_btn3));

				// Status 2 is the only branch that shows the car icon; every other branch hides
				// it.
				holder.valetlist_row_car_icon.setVisibility(View.VISIBLE);
			}
			else if(callData.isStat(1))
			{
				holder.valetlist_row_stat1.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat2.setBackgroundResource(R.drawable.rounded_gray_bg);
				holder.valetlist_row_stat3.setBackgroundResource(R.drawable.rounded_gray_bg);

				holder.valetlist_row_car_icon.setVisibility(View.GONE);

				// ProcState가 4나 5일 때만 버튼 문구를 바꾼다.
				switch (callData.getProcState())
				{
				case 4:
					holder.valetlist_row_action_btn.setText(mContext.getResources().getString(R.string.main_list_row_action_btn6));
					break;
				case 5:
					holder.valetlist_row_action_btn.setText(mContext.getResources().getString(R.string.main_list_row_action_btn9));
					break;
				default:
					// Blank, as a newly inflated row is; a recycled row would show its last label.
					holder.valetlist_row_action_btn.setText("");
					break;
				}
			}
			else if(callData.isStat(11))
			{
				holder.valetlist_row_stat1.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat2.setBackgroundResource(R.drawable.rounded_gray_bg);
				holder.valetlist_row_stat3.setBackgroundResource(R.drawable.rounded_gray_bg);

				holder.valetlist_row_action_btn.setText(mContext.getResources().getString(R.string.main_list_row_action_btn6));
				holder.valetlist_row_action_btn.setTextColor(mContext.getResources().getColor(R.color.yellow_color));

				holder.valetlist_row_car_icon.setVisibility(View.GONE);
				
				switch(callData.getProcState())
				{
					case 4:
						holder.valetlist_row_action_btn.setText(mContext.getResources().getString(R.string.main_list_row_action_btn6));
						break;
				}
				
				// Whatever the switch chose, this final call leaves the status 11 label as
				// main_list_row_action_btn6.
				holder.valetlist_row_action_btn.setText(mContext.getResources().getString(R.string.main_list_row_action_btn6));
			}

			else if(callData.isStat(31))
			{
				holder.valetlist_row_stat1.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat2.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat3.setBackgroundResource(R.drawable.rounded_orange_bg);

				holder.valetlist_row_action_btn.setText(mContext.getResources().getString(R.string.main_list_row_action_btn3));
				holder.valetlist_row_action_btn.setTextColor(mContext.getResources().getColor(R.color.yellow_color));
				holder.valetlist_row_car_icon.setVisibility(View.GONE);
			}
			else if(callData.isStat(12))
			{
				holder.valetlist_row_stat1.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat2.setBackgroundResource(R.drawable.rounded_orange_bg);
				holder.valetlist_row_stat3.setBackgroundResource(R.drawable.rounded_gray_bg);

				holder.valetlist_row_action_btn.setText(mContext.getResources().getString(R.string.main_list_row_action_btn8));
				holder.valetlist_row_action_btn.setTextColor(mContext.getResources().getColor(R.color.yellow_color));
				holder.valetlist_row_car_icon.setVisibility(View.GONE);
			}
			else
			{
				holder.valetlist_row_stat1.setBackgroundResource(R.drawable.rounded_gray_bg);
				holder.valetlist_row_stat2.setBackgroundResource(R.drawable.rounded_gray_bg);
				holder.valetlist_row_stat3.setBackgroundResource(R.drawable.rounded_gray_bg);

				holder.valetlist_row_action_btn.setText(mContext.getResources().getString(R.string.main_list_row_action_btn1));
				holder.valetlist_row_car_icon.setVisibility(View.GONE);
			}

			// From API 24 (N) the flag-taking fromHtml overload is used, and the single-argument
			// overload on older versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				holder.valetlist_row_valet_driver.setText(Html.fromHtml(callData.getIncomingDriverHtml(), Html.FROM_HTML_MODE_LEGACY));	
			} else {
				holder.valetlist_row_valet_driver.setText(Html.fromHtml(callData.getIncomingDriverHtml()));	
			}
			
			// Without the "[addr]" case below, the message is shown as stored.
			String customerMessage = callData.getCustomerMessage();
			
			// 메시지가 [addr]이면 고객 좌표의 주소로 바꾸어 준다.
			if (!TextUtils.isEmpty(callData.getCustomerMessage()) && "[addr]".equalsIgnoreCase(callData.getCustomerMessage())) {
				try {
					// Waits on get() for the address of the customer's coordinates before the row
					// finishes binding. On interruption or execution failure only the stack trace
					// is printed, and the record keeps any address it already had.
					callData.setCustomerAddr(new GetAddressTask().execute(new TMapPoint(callData.getCustomerLat(), callData.getCustomerLon())).get());
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				
				customerMessage = callData.getCustomerMessage();	// 다시 불러온다.
				// If there is no decoded address, the message stays as the literal "[addr]".
				if (!TextUtils.isEmpty(customerMessage) && !TextUtils.isEmpty(callData.getCustomerAddrURLDecode())) {
					// The address is the replaceAll replacement string, so any '$' or '\' in it is
					// read as replacement syntax, not as plain text.
					customerMessage = customerMessage.replaceAll("\\[addr\\]", callData.getCustomerAddrURLDecode());
				}
			}
			holder.valetlist_row_message.setText(customerMessage);
			// Any positive forcing value uses the forcing message background; zero or negative
			// uses the normal one.
			if(callData.getForcingValet() > 0) {
				holder.valetlist_row_message_bg.setBackgroundResource(R.drawable.round_box_message_forcing_bg);
			}
			else {
				holder.valetlist_row_message_bg.setBackgroundResource(R.drawable.round_box_message_bg);
			}
			
			// Each handler captures this bind's position and calls getItem(position) only when
			// clicked, so it gets whatever the shared list holds at that index at that moment.
			holder.valetlist_row_phone_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mainListClickListener!=null)
						mainListClickListener.onClickButton(getItem(position), R.id.valetlist_row_phone_btn);
				}
			});

			holder.valetlist_row_location_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mainListClickListener != null) {
						mainListClickListener.onClickButton(getItem(position), R.id.valetlist_row_location_btn);
					}
				}
			});
			
			holder.valetlist_row_action_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mainListClickListener != null)
						mainListClickListener.onAction(getItem(position), R.id.valetlist_row_action_btn);
				}
			});

			holder.valetlist_row_car_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mainListClickListener != null)
						mainListClickListener.onClickButton(getItem(position), R.id.valetlist_row_car_icon);
				}
			});
			
			holder.valetlist_row_car_number.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mainListClickListener != null)
						mainListClickListener.onClickButton(getItem(position), R.id.valetlist_row_car_number);
				}
			});

			// Returns the listener's answer so the listener decides whether the long press is
			// consumed. With no listener it returns false and the press is not consumed.
			holder.valetlist_row_remain.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View view) {
					if (mainListClickListener != null)
						return mainListClickListener.onLongClickButton(getItem(position), R.id.valetlist_row_remain);
					return false;
				}
			});

			// Memo
			holder.valetlist_row_memo_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mainListClickListener!=null)
						mainListClickListener.onClickButton(getItem(position), R.id.valetlist_row_memo_btn);
				}
			});
			
			// Writes the list size, position and last sequence at error level on every bind.
			myLog.e(TAG, "*** callListData.size(): " + callListData.size() + ", position: " + position + " === data.getLastSeq(): " + callData.getLastSeq());
			
			// 마지막 행이 보이면 다음 목록을 요청한다.
			if(callListData.size() >= CallListRequest.getCallListMax() && position == callListData.size()-1){
				if(callData.getLastSeq() > 0 && moreData == true){
					if (mainListClickListener!=null)
						mainListClickListener.onLastRow();
				}
			}
		}
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views, found once when the row is inflated.
	 */
	class ViewHolder
	{
		public TextView valetlist_row_seq = null;
		public TextView valetlist_row_remain = null;
		public TextView valetlist_row_car_number = null;
	    public TextView valetlist_row_stat1 = null;
	    public TextView valetlist_row_stat2 = null;
	    public TextView valetlist_row_stat3 = null;
		public Button valetlist_row_phone_btn = null;
		public Button valetlist_row_location_btn = null;
		public TextView valetlist_row_valet_driver = null;
		public Button valetlist_row_action_btn = null;
		public TextView valetlist_row_message = null;
		public ImageView valetlist_row_car_icon = null;
		public Button valetlist_row_memo_btn = null;
		public LinearLayout valetlist_row_message_bg = null;
	}

	/**
	 * Returns the live shared list, so changes to it show up after the next notifyDataSetChanged.
	 */
	public List<CallListData> getCallList()
	{
		return callListData;
	}
	
	/**
	 * Replaces the contents in place rather than swapping references, so ArrayAdapter keeps seeing
	 * the same list. Passing the list from getCallList empties it with clear() before addAll runs,
	 * which leaves the adapter empty.
	 */
	public void setCallList(final ArrayList<CallListData> callList)
	{
		callListData.clear();
		callListData.addAll(callList);

		// Makes the list view rebind its visible rows, which reruns getView and its paging check.
		notifyDataSetChanged();
	}

	@Override
	protected void finalize() throws Throwable {
		free();
		super.finalize();
	}

	private void free()
	{
		callListData = null;
	}
}
