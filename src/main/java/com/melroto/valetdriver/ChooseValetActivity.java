/*
 * Shows a dimmed chooser and returns the picked row to the caller as an activity result. The
 * "stat" extra selects the list: "0" fills two fixed cancel reasons, while "1" or "3" asks the
 * server for drivers of the call's center, leaving out the call's current driver, and appends an
 * all-drivers row. Each list reaches the screen through a Handler message: what 0 draws the rows,
 * and for drivers any other what shows an empty notice. Tapping a row or the close button finishes
 * with RESULT_OK, an action code, a value and the callListData that came in.
 */
package com.melroto.valetdriver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.melroto.valetdriver.calllist.CallListData;
import com.melroto.valetdriver.data.DriverListRequest;
import com.melroto.valetdriver.data.DriverListResponse;
import com.melroto.valetdriver.data.DriverListRow;
import com.melroto.valetdriver.locale.LocaleUtils;
import com.melroto.valetdriver.task.DriverListTask;
import com.melroto.valetdriver.widget.myLog;

import java.util.ArrayList;

public class ChooseValetActivity extends AppCompatActivity {

	private String TAG = this.getClass().getSimpleName();
	/**
	 * Call taken from the intent; its center and driver idx feed the driver request, and it is
	 * sent back in every result.
	 */
	private CallListData callListData;
	/**
	 * Cancel-reason texts; filled only when stat is "0".
	 */
	private ArrayList<String> itemList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dims whatever is behind this window to 70% so the chooser sits over the previous screen
		// like a dialog.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.7f;
		getWindow().setAttributes(params);
		setContentView(R.layout.choose_item);
		Common.setTaskBarColored(this, Color.TRANSPARENT);
		LocaleUtils.initialize(this);
		// Must exist before setUI, because makeCancelMessage appends to it synchronously.
		itemList = new ArrayList<String>();
		setUI();
	}

	private void setUI() {

		findViewById(R.id.choose_valet_top_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Close returns action 0 with a null value, so the caller still gets RESULT_OK
				// even when nothing was chosen.
				setResultData(0, null, callListData);
			}
		});

		if (getIntent() != null) {

			String stat = getIntent().getStringExtra("stat");
			// May be null; the driver branch then sends an empty center idx and an empty driver
			// idx.
			callListData = (CallListData) getIntent().getSerializableExtra("callListData");
			final LinearLayout choose_valet_body = findViewById(R.id.choose_valet_body);

			// 상태별 선택리스트 생성(0: 취소 사유, 1/3: 기사 목록)
			if ("0".equals(stat)) {
				// makeCancelMessage sends what 0 at once, so each reason becomes a row with action
				// 1 whose value is the reason text itself.
				makeCancelMessage(new Handler() {
					@Override
					public void handleMessage(@NonNull Message msg) {
						super.handleMessage(msg);

						if (msg.what == 0) {
							choose_valet_body.removeAllViews();
							for (String item : itemList) {
								choose_valet_body.addView(getRow(item, item, 1));
							}
						}
					}
				});
			} else if ("1".equals(stat) || "3".equals(stat)) {

				String center_idx = "";
				if (callListData != null) {
					center_idx = callListData.getCenterIdx();
				}

				String ignore_valet_idx = "";
				if (callListData != null) {
					ignore_valet_idx = callListData.getDriverIdx();
				}

				// The action code tells the caller which list was used: stat "1" gives 2 and stat
				// "3" gives 3, so picking a driver from a stat "3" list returns action 3 with that
				// driver's idx.
				final int action = ("1".equals(stat)) ? 2 : 3;
				getDriverList(center_idx, ignore_valet_idx, new Handler() {
					@Override
					public void handleMessage(@NonNull Message msg) {
						super.handleMessage(msg);
						// What 0 is only sent for a non-empty list, so the loop has rows to draw;
						// what 1 means no drivers came back.
						DriverListResponse driverListResponse = (DriverListResponse) msg.obj;
						if (msg.what == 0) {
							choose_valet_body.removeAllViews();
							for (DriverListRow row : driverListResponse.getDriverListRowArrayList()) {
								choose_valet_body.addView(getRow(row.getDriverName(), row.getDriverIdx(), action));
							}
							// Extra last row whose value "0" stands for all drivers, using the
							// same action code.
							choose_valet_body.addView(getRow(getResources().getString(R.string.choose_driver_all_item), "0", action));
                        } else {
                            showEmptyMessage();
                        }
                    }
                });
			}
		}
	}

    private void showEmptyMessage() {
		// runOnUiThread keeps the text change on the main thread whichever thread calls this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView mLoadingText = findViewById(R.id.choose_loading);
				mLoadingText.setText(getResources().getString(R.string.empty_center_driver));
			}
		});
	}

	/**
	 * Adds both cancel-reason strings to itemList and then signals what 0; itemList is never
	 * cleared, so a second call would double the rows.
	 */
	private void makeCancelMessage(Handler mHandler) {

		int[] messageIds = {R.string.choose_message_item1, R.string.choose_message_item2};
		for (int messageId : messageIds) {
			String msg_item = getResources().getString(messageId);
			itemList.add(msg_item);
		}
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * Requests the drivers of one center except one driver idx, then turns DriverListTask's
	 * outcome into either an alert or a message for mHandler.
	 */
	private void getDriverList(String center_idx, String ignore_valet_idx, final Handler mHandler) {

		DriverListRequest driverListRequest = new DriverListRequest(this);
		driverListRequest.setCenterIdx(center_idx);
		driverListRequest.setDriverIdx(ignore_valet_idx);

		// Bound to the main looper, so alerts and view changes run on the UI thread.
		DriverListTask driverListTask = new DriverListTask(this, driverListRequest, false, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(@NonNull Message msg) {
				super.handleMessage(msg);

				// msg - what(0: 성공과 메세지, 1: 실패와 메세지, 2: 에러)
				final DriverListResponse driverListResponse = (DriverListResponse) msg.obj;
				switch (msg.what) {
					case 0:
						// A success that still carries a message is only alerted; mHandler gets
						// nothing, so the list stays in its loading state.
						if (driverListResponse != null && !TextUtils.isEmpty(driverListResponse.getMessage())) {
							Common.alertMessage(ChooseValetActivity.this, getResources().getString(R.string.app_name), driverListResponse.getMessage(), getResources().getString(R.string.btn_ok), new Handler() {
								@Override
								public void handleMessage(@NonNull Message msg) {
									super.handleMessage(msg);
								}
							});
						} else {

							// 요청한 배정요청 리스트를 전달
							Message handlerMessage = new Message();
							handlerMessage.obj = driverListResponse;

							// What becomes 0 for at least one driver and 1 for a null or empty
							// list, which the caller shows as the empty notice.
							if (driverListResponse.getDriverListRowArrayList() != null && driverListResponse.getDriverListRowArrayList().size() > 0) {
								handlerMessage.what = 0;
							} else {
								handlerMessage.what = 1;
							}

							if (mHandler != null) {
								mHandler.sendMessage(handlerMessage);
							}
						}
						break;
					case 1:

						// Generic server error text, used when no response object came back.
						String msg_text = getResources().getString(R.string.server_response_error);
						if (driverListResponse != null) {
							msg_text = driverListResponse.getMessage();
						}

						Common.alertMessage(ChooseValetActivity.this, getResources().getString(R.string.app_name), msg_text, getResources().getString(R.string.btn_ok), new Handler() {
							@Override
							public void handleMessage(@NonNull Message msg) {
								super.handleMessage(msg);
							}
						});
						break;
					case 2:
						// What 2 means the request failed to connect; a fixed text is shown
						// instead of any server message.
						Common.alertMessage(ChooseValetActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
							@Override
							public void handleMessage(@NonNull Message msg) {
								super.handleMessage(msg);
							}
						});
						break;
				}
			}
		});

		// The task receives the site URL and the driver request path as two separate strings.
		driverListTask.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_request_valet_manager));
	}

	@SuppressLint("InflateParams")
	private View getRow(final String name, final String value, final int action) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.choose_item_row, null);
		TextView textView = linearLayout.findViewById(R.id.choose_message_row_text);
		textView.setText(name);

		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResultData(action, value, callListData);
			}
		});
		return linearLayout;
	}

	/**
	 * Every result of this screen comes from here: the extras are set, then RESULT_OK is set
	 * before finish so the caller receives them.
	 */
	private void setResultData(int action, String message, CallListData callListData) {

		myLog.d(TAG, "*** setResultData: action:" + action + ", message:" + message);
		Intent intent = new Intent();
		intent.putExtra("action", action);
		intent.putExtra("value", message);
		intent.putExtra("callListData", callListData);

		setResult(RESULT_OK, intent);
		finish();
	}
}
