/*
 * Loads a driver's mileage history and shows it in a list, with view and edit modes for deleting
 * entries. onCreate sends a "list" request covering the last six months, and a range spinner
 * resends it from 12, 24 or 36 months back. sendRequest runs every request through
 * MileageHistoryTask. The reply comes back on a main-looper Handler, which shows an alert on
 * failure or rebuilds the list through initList on success. startTimestamp and endTimestamp are
 * shared by every request, including deletes. The modify button switches to edit mode, where the
 * two delete buttons send a "delete" request of pipe-joined seq values.
 */
package com.melroto.valetdriver.histories;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.data.MileageHistoryRequest;
import com.melroto.valetdriver.data.MileageHistoryResponse;
import com.melroto.valetdriver.task.MileageHistoryTask;
import com.melroto.valetdriver.widget.CustomSpinnerAdapter;
import com.melroto.valetdriver.widget.WeakRefHandler;
import com.melroto.valetdriver.widget.myLog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 마일리지 히스토리
 */
public class MileageHistoryActivity extends AppCompatActivity implements View.OnClickListener, WeakRefHandler.IOnHandlerMessage {

    private static final String TAG = MileageHistoryActivity.class.getSimpleName();

    private Context mContext;
    private Dialog mDialog;
    /**
     * Backing list for the adapter. initList refills it on each successful reply, and onDestroy
     * sets it to null so later replies are dropped.
     */
    private ArrayList<MileageHistoryData> mileageHistoryList;
    private MileageHistoryAdapter listAdapter;
    private MileageHistoryResponse mileageHistoryResponse;
    /**
     * Epoch seconds marking the start of the range. onCreate sets it to six months back and the
     * spinner replaces it; both list and delete requests read it.
     */
    private long startTimestamp;
    private long endTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Common.setTaskBarColored(this, 0);

        // Enter animation. finish() plays the reverse pair when leaving.
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_100_50);

        setContentView(R.layout.history_main);
        mContext = getBaseContext();
        mileageHistoryList = new ArrayList<>();
        mileageHistoryResponse = new MileageHistoryResponse();

        // Six months back, the same range as the first spinner entry.
        startTimestamp = getTimestampMonthsFromNow(-6);
        // Epoch seconds, like getTimestampMonthsFromNow's result. It is never updated afterwards, so
        // every later request ends at the moment this activity was created.
        endTimestamp = System.currentTimeMillis() / 1000;

        setTitleUI(getResources().getString(R.string.mileages_title), "", null, View.GONE);

        setUI();

        // Initial load: order type "list" with an empty index string, so no entries are targeted.
        MileageHistoryRequest mileageHistoryRequest = new MileageHistoryRequest(this);
        mileageHistoryRequest.setStartTstamp(startTimestamp);
        mileageHistoryRequest.setEndTstamp(endTimestamp);
        mileageHistoryRequest.setOrderType("list");
        mileageHistoryRequest.setOrderIdxs("");

        sendRequest(mileageHistoryRequest);
    }

    /**
     * Fills the shared title bar: the title text, an always-visible back box, and a right-hand
     * command whose text, listener and visibility come from the caller.
     */
    private void setTitleUI(String title, String rightCmd, View.OnClickListener listener, int visible) {
        ((TextView) findViewById(R.id.sub_top_title)).setText(title);
        findViewById(R.id.sub_top_back_btn_box).setVisibility(View.VISIBLE);
        findViewById(R.id.sub_top_back_btn_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The modify button is GONE only in edit mode (see toggleButtonBox), so back first
                // returns to view mode and only closes the screen from view mode.
                if (findViewById(R.id.historymain_btn_modify).getVisibility() == View.GONE) {
                    toggleButtonBox(false);
                } else {
                    finish();
                }
            }
        });

        TextView rightCmdView = findViewById(R.id.sub_top_right_cmd);
        rightCmdView.setText(rightCmd);
        rightCmdView.setOnClickListener(listener);
        rightCmdView.setVisibility(visible);
    }

    private void setUI() {
        // The button box starts hidden, and initList hides it again when the reply holds an empty
        // list.
        findViewById(R.id.historymain_btn_box).setVisibility(View.GONE);
        findViewById(R.id.historymain_btn_all_delete).setOnClickListener(this);
        findViewById(R.id.historymain_btn_choose_delete).setOnClickListener(this);
        findViewById(R.id.historymain_btn_modify).setOnClickListener(this);
        toggleButtonBox(false); //false:view, true:edit

        ArrayList<String> searchRangeNames = new ArrayList<>();
        searchRangeNames.add(getResources().getString(R.string.history_search_range1));
        searchRangeNames.add(getResources().getString(R.string.history_search_range2));
        searchRangeNames.add(getResources().getString(R.string.history_search_range3));
        searchRangeNames.add(getResources().getString(R.string.history_search_range4));

        // Parallel to searchRangeNames by index: each entry is a start time in epoch seconds kept
        // as a string, which onItemSelected parses back with Long.parseLong.
        ArrayList<String> searchRange = new ArrayList<>();
        searchRange.add(String.valueOf(getTimestampMonthsFromNow(-6)));
        searchRange.add(String.valueOf(getTimestampMonthsFromNow(-12)));
        searchRange.add(String.valueOf(getTimestampMonthsFromNow(-24)));
        searchRange.add(String.valueOf(getTimestampMonthsFromNow(-36)));

        // The preset text is a display name while the values searched are timestamp strings;
        // getPosition returns -1 when nothing matches, and then no selection is set here.
        initSpinnerItems(searchRangeNames, searchRange, (Spinner) findViewById(R.id.historymain_search_range), getResources().getString(R.string.history_search_range1));

        findViewById(R.id.historymain_search_range_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere in the surrounding box opens the spinner's dropdown.
                findViewById(R.id.historymain_search_range).performClick();
            }
        });
    }

    /**
     * Moves the current time by the given number of months and returns epoch seconds, keeping the
     * time of day. Calendar clamps to the month's last day, so 31 August minus 6 months gives 28
     * or 29 February. The formatted date is only logged.
     */
    private long getTimestampMonthsFromNow(int month) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, month);

        String startDate = String.format("%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        myLog.d(TAG, "*** search start date: " + startDate);

        return cal.getTimeInMillis() / 1000;
    }

    private void initSpinnerItems(ArrayList<String> itemNames, ArrayList<String> itemvalue, final Spinner spinner, String valueText) {
        final CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(this, itemNames, itemvalue, getResources().getColor(R.color.White));
        spinner.setAdapter(spinnerAdapter);
        int position = getPosition(itemvalue, valueText);
        if (position >= 0) {
            spinner.setSelection(position);
        }
        // Android usually reports the initial selection to this listener once after layout. That
        // can send a request besides the one from onCreate.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String value = spinnerAdapter.getItemValue(position);
                // An empty value falls back to 0, the epoch itself, so the request would cover
                // everything up to endTimestamp.
                startTimestamp = !TextUtils.isEmpty(value) ? Long.parseLong(value) : 0;

                myLog.d(TAG, "** select:" + value);
                MileageHistoryRequest mileageHistoryRequest = new MileageHistoryRequest(MileageHistoryActivity.this);
                mileageHistoryRequest.setStartTstamp(startTimestamp);
                // The end stays fixed at creation time. Only the start moves with the chosen
                // range.
                mileageHistoryRequest.setEndTstamp(endTimestamp);
                mileageHistoryRequest.setOrderType("list");
                mileageHistoryRequest.setOrderIdxs("");

                sendRequest(mileageHistoryRequest);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Linear, case-insensitive search that returns the index of the first match, or -1 when the
     * list is empty or nothing matches.
     */
    private int getPosition(ArrayList<String> list, String value) {
        int position = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equalsIgnoreCase(value)) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 버튼영역 토글
     *
     * @param editMode true:edit, false:view
     */
    private void toggleButtonBox(boolean editMode) {
        if (editMode) {  //edit mode
            findViewById(R.id.historymain_btn_all_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.historymain_btn_choose_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.historymain_btn_modify).setVisibility(View.GONE);
        } else { //view mode
            findViewById(R.id.historymain_btn_all_delete).setVisibility(View.GONE);
            findViewById(R.id.historymain_btn_choose_delete).setVisibility(View.GONE);
            findViewById(R.id.historymain_btn_modify).setVisibility(View.VISIBLE);
        }
    }

    private void initList(MileageHistoryResponse response) {
        float dividerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        float dividerpadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

        // A reply that arrives after onDestroy has no list to fill.
        if (mileageHistoryList == null) return;
        // Clears and refills the same list object rather than replacing the field. updateList
        // always returns a non-null list, so an empty or null reply leaves the list empty.
        mileageHistoryList.clear();
        mileageHistoryList.addAll(updateList(response));
        myLog.d(TAG, "*** usageHistoryList size: " + mileageHistoryList.size());
        for (MileageHistoryData data : mileageHistoryList) {
            myLog.d(TAG, "*** " + data.getmListTitle());
        }

        ListView list = findViewById(R.id.historymain_list);
        // A new adapter is built on every reply. Checked states come only from the data objects in
        // the new reply.
        listAdapter = new MileageHistoryAdapter(this, R.layout.mileage_history_row, mileageHistoryList);
        list.setAdapter(listAdapter);

        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // The two-argument getDrawable takes a theme and exists from API 21 on. Older devices use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            list.setDivider(getResources().getDrawable(R.drawable.trans_space, null));
        } else {
            list.setDivider(getResources().getDrawable(R.drawable.trans_space));
        }

        // A divider height of 0 means the transparent divider takes no space between rows.
        list.setDividerHeight(0);
        listAdapter.notifyDataSetChanged();

        // The empty view appears only when the reply carries a non-null list of size 0. A null
        // reply or a null list takes the else branch and hides the empty view even though the list
        // is empty.
        if (response != null && response.getMileageHistoryList() != null && response.getMileageHistoryList().size() == 0) {
            // This already runs on the main thread via the main-looper Handler, so runOnUiThread
            // executes the block at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.historymain_empty).setVisibility(View.VISIBLE);
                    findViewById(R.id.historymain_btn_box).setVisibility(View.GONE);
                }
            });
        } else {
            findViewById(R.id.historymain_empty).setVisibility(View.GONE);
        }

        listAdapter.setButtonClickListener(new ButtonClickListener() {
            @Override
            public void onClickButton(Object data) {
                MileageHistoryData mileageHistoryData = (MileageHistoryData) data;
                if (mileageHistoryData != null) {
                    myLog.d(TAG, "*** usageHistoryData: " + mileageHistoryData.toString());
                }
            }

            @Override
            public void onItemClick(int position) {
                // Looks up the row in the current adapter; the only other step is logging it.
                MileageHistoryData mileageHistoryData = listAdapter.getItem(position);
                myLog.d(TAG, "*** onItemClick: " + position + ": " + mileageHistoryData.toString());
            }
        });
    }

    /**
     * Every request, list or delete, goes through this path. Building the Handler on the main
     * looper makes handleMessage run on the UI thread, so it can touch views directly.
     */
    private void sendRequest(MileageHistoryRequest orderRequestInfo) {
        new MileageHistoryTask(this, orderRequestInfo, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                MileageHistoryResponse response = (MileageHistoryResponse) msg.obj;

                // 0: success, 1: server error, 2: connection error
                switch (msg.what) {
                    case 1:
                        // A server error with no parsed response falls back to the generic server
                        // error text.
                        String message = response != null ? response.getMessage() : getResources().getString(R.string.server_response_error);

                        Common.alertMessage(MileageHistoryActivity.this, getResources().getString(R.string.app_name), message, getResources().getString(R.string.btn_ok), new Handler() {

                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }

                        });
                        break;
                    case 0:
                        // On success, any message other than empty or "success" is shown as an
                        // alert. The list is still rebuilt afterwards, even when the response is
                        // null.
                        if (response != null) {
                            if (!TextUtils.isEmpty(response.getMessage()) && !"success".equals(response.getMessage())) {
                                Common.alertMessage(MileageHistoryActivity.this, getResources().getString(R.string.app_name), response.getMessage(), getResources().getString(R.string.btn_ok), new Handler() {

                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                    }

                                });
                            }
                        }
                        initList(response);
                        break;
                    case 2:
                        // A connection failure always shows the fixed connection-issue text. Any
                        // msg.what other than 0, 1 or 2 is ignored.
                        Common.alertMessage(MileageHistoryActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {

                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }

                        });
                        break;
                }
            }
        }).execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_mileage_info));
    }

    /**
     * Copies the response's entries into a fresh list. It returns an empty list when either the
     * response or its entry list is null, never null.
     */
    public ArrayList<MileageHistoryData> updateList(MileageHistoryResponse response) {
        ArrayList<MileageHistoryData> list = new ArrayList<>();

        if (response != null && response.getMileageHistoryList() != null) {
            list.addAll(response.getMileageHistoryList());
        }

        return list;
    }

    private void deleteRequest(boolean isAll) {
        // Does nothing when there is no adapter (before the first reply or after onDestroy) or
        // when the list is empty.
        if (listAdapter != null && listAdapter.getList() != null && listAdapter.getList().size() > 0) {
            StringBuffer seqStringList = new StringBuffer("");

            // Joins seq values with '|'. With seq 3 checked, 5 unchecked and 8 checked,
            // isAll=false gives "3|8" and isAll=true gives "3|5|8". If nothing is checked, an
            // empty string is still sent.
            for (int i = 0; i < listAdapter.getCount(); i++) {
                if (listAdapter.getItem(i).isChk() || isAll) {
                    if (seqStringList.length() > 0) {
                        seqStringList.append("|" + listAdapter.getItem(i).getSeq());
                    } else {
                        seqStringList.append(listAdapter.getItem(i).getSeq());
                    }
                }
            }
            MileageHistoryRequest mileageHistoryRequest = new MileageHistoryRequest(MileageHistoryActivity.this);
            mileageHistoryRequest.setStartTstamp(startTimestamp);
            mileageHistoryRequest.setEndTstamp(endTimestamp);
            // The delete reply goes to the same handler, so on success the list is rebuilt from
            // whatever entries that reply carries for the current range.
            mileageHistoryRequest.setOrderType("delete");
            mileageHistoryRequest.setOrderIdxs(seqStringList.toString());

            sendRequest(mileageHistoryRequest);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this, initList returns early and deleteRequest does nothing, so late replies or
        // clicks do not touch the released list.
        mileageHistoryList = null;
        listAdapter = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.historymain_btn_all_delete:
                deleteRequest(true); // 모두삭제
                // Switches back to view mode right away, without waiting for the delete reply.
                toggleButtonBox(false);
                break;
            case R.id.historymain_btn_choose_delete:
                deleteRequest(false); // 선택한 항목만 삭제
                toggleButtonBox(false);
                break;
            case R.id.historymain_btn_modify:
                // Enters edit mode: the delete buttons show and the back box now leaves edit mode
                // instead of closing.
                toggleButtonBox(true);
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Reverses the opening animation from onCreate, because every exit goes through finish().
        overridePendingTransition(R.anim.fade_out_100_50, R.anim.slide_out_right);
    }

    AbsListView.OnScrollListener myScrollListener = new AbsListView.OnScrollListener() {
        boolean lastitemVisibleFlag = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // True once the last item is on screen. For example, first 10 plus 5 visible reaches a
            // total of 15.
            lastitemVisibleFlag = (totalItemCount > 0) && ((firstVisibleItem + visibleItemCount) >= totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any change of scroll state hides the soft keyboard for this view's window.
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    };

    @Override
    public void handleMessage(Message msg) {

    }
}
