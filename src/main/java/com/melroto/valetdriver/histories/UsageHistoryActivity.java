/*
 * Shows the driver's usage history for a chosen time range and lets the user delete entries or
 * save a destination as a favorite. onCreate asks for the last six months, and each spinner choice
 * resends a "list" request with a new start. Every request goes through sendRequest, whose
 * main-looper handler shows alerts on errors and, on what 0, rebuilds the list through initList.
 * usageHistoryList is the list each adapter is built on, so initList refills it in place and the
 * adapter shows the new rows. The Modify button switches to an edit mode that shows the delete
 * buttons; deleteRequest sends a "delete" request with the picked idx values joined by "|", and
 * its reply goes to the same handler as a list reply.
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
import com.melroto.valetdriver.data.UsageHistoryRequest;
import com.melroto.valetdriver.data.UsageHistoryResponse;
import com.melroto.valetdriver.db.SearchDataHelper;
import com.melroto.valetdriver.search.SearchData;
import com.melroto.valetdriver.task.UsageHistoryTask;
import com.melroto.valetdriver.widget.CustomSpinnerAdapter;
import com.melroto.valetdriver.widget.WeakRefHandler;
import com.melroto.valetdriver.widget.myLog;

import java.util.ArrayList;
import java.util.Calendar;

public class UsageHistoryActivity extends AppCompatActivity implements View.OnClickListener, WeakRefHandler.IOnHandlerMessage {
    private static final String TAG = UsageHistoryActivity.class.getSimpleName();

    private ButtonClickListener buttonClickListener;
    private Context mContext;
    private Dialog mDialog;

    /**
     * Backing list handed to every UsageHistoryAdapter built in initList; onDestroy sets it to
     * null, and initList checks for that before touching it.
     */
    private ArrayList<UsageHistoryData> usageHistoryList;
    private UsageHistoryResponse usageHistoryResponse;
    private UsageHistoryAdapter listAdapter;

    /**
     * Request range in epoch seconds. The start is set in onCreate to six months back and is
     * replaced by each spinner choice; the end is taken once in onCreate and reused by every later
     * list and delete request.
     */
    private long startTimestamp;
    private long endTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.setTaskBarColored(this, 0);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_100_50);

        setContentView(R.layout.history_main);
        mContext = getBaseContext();

        usageHistoryList = new ArrayList<>();
        usageHistoryResponse = new UsageHistoryResponse();

        startTimestamp = getTimestampMonthsFromNow(-6);
        // Divided by 1000 so the end is in seconds, like the start from getTimestampMonthsFromNow.
        endTimestamp = System.currentTimeMillis()/1000;

        setTitleUI(getResources().getString(R.string.usage_title),"",null, View.GONE);
        setUI();

        // A "list" order with an empty idx string asks for the history rows of the range; the
        // spinner listener builds the same request with its own start.
        UsageHistoryRequest request = new UsageHistoryRequest(this);
        request.setStartTstamp(startTimestamp);
        request.setEndTstamp(endTimestamp);
        request.setOrderType("list");
        request.setOrderIdxs("");

        sendRequest(request);
    }

    private void setTitleUI(String sTitle, String sCmd, View.OnClickListener listener, int nRCmd) {
        TextView textView = findViewById(R.id.sub_top_title);
        textView.setText(sTitle);

        findViewById(R.id.sub_top_back_btn_box).setVisibility(View.VISIBLE);
        // Back acts as cancel while in edit mode: Modify is GONE only after toggleButtonBox(true),
        // so a first press leaves edit mode and only a press outside edit mode closes the screen.
        findViewById(R.id.sub_top_back_btn_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (findViewById(R.id.historymain_btn_modify).getVisibility() == View.GONE) {
                    toggleButtonBox(false);
                } else {
                    finish();
                }
            }
        });

        TextView rightCmd = findViewById(R.id.sub_top_right_cmd);
        rightCmd.setText(sCmd);
        rightCmd.setOnClickListener(listener);
        rightCmd.setVisibility(nRCmd);
    }

    private void setUI() {
        findViewById(R.id.historymain_btn_all_delete).setOnClickListener(this);
        findViewById(R.id.historymain_btn_choose_delete).setOnClickListener(this);
        findViewById(R.id.historymain_btn_modify).setOnClickListener(this);

        toggleButtonBox(false);

        // Labels and values are paired by index, so the first label goes with six months back and
        // the fourth with 36 months back; each value is epoch seconds as text, which the spinner
        // listener parses back into startTimestamp.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(getResources().getString(R.string.history_search_range1));
        arrayList.add(getResources().getString(R.string.history_search_range2));
        arrayList.add(getResources().getString(R.string.history_search_range3));
        arrayList.add(getResources().getString(R.string.history_search_range4));

        ArrayList<String> valueArray = new ArrayList<>();
        valueArray.add(String.valueOf(getTimestampMonthsFromNow(-6)));
        valueArray.add(String.valueOf(getTimestampMonthsFromNow(-12)));
        valueArray.add(String.valueOf(getTimestampMonthsFromNow(-24)));
        valueArray.add(String.valueOf(getTimestampMonthsFromNow(-36)));

        Spinner spinner_range = findViewById(R.id.historymain_search_range);
        initSpinnerItems(arrayList, valueArray,
                spinner_range, getResources().getString(R.string.history_search_range1));
        // The whole box forwards taps to the spinner, so it opens from anywhere in the box.
        findViewById(R.id.historymain_search_range_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.historymain_search_range).performClick();
            }
        });
    }

    /**
     * The argument is a number of months added to now, so negative values reach
     * back. The time of day is kept. The result is epoch seconds: -6 from a moment in mid-July
     * gives the same clock time in mid-January, with the milliseconds divided by 1000.
     */
    private long getTimestampMonthsFromNow(int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, month);

        // strDate only feeds the log line; the returned value keeps the full time of day.
        String strDate = String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
        myLog.d(TAG, "*** search start date: "+strDate);
        return calendar.getTimeInMillis()/1000;
    }

    private void initSpinnerItems(ArrayList<String> arrayList, ArrayList<String> values, final Spinner spinner,
                                  final String defaultItem) {
        final CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(this, arrayList, values, getResources().getColor(R.color.White));
        spinner.setAdapter(spinnerAdapter);
        // The default is looked up among the values, and the selection is set only when that
        // lookup finds a match at index 0 or above.
        int nPosition = getPosition(values, defaultItem);
        if (nPosition >= 0) {
            spinner.setSelection(nPosition);
        }

        // Reload the history from the selected range start
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String value = spinnerAdapter.getItemValue(position);
                // An empty value falls back to 0, a start at the beginning of epoch time; any
                // other value is parsed as the new start in seconds.
                startTimestamp = (!TextUtils.isEmpty(value)) ? Long.parseLong(value) : 0;
                myLog.d(TAG, "** select:"+value);

                UsageHistoryRequest request = new UsageHistoryRequest(UsageHistoryActivity.this);
                request.setStartTstamp(startTimestamp);
                // Only the start changes here; the end stays the one taken in onCreate.
                request.setEndTstamp(endTimestamp);
                request.setOrderType("list");
                request.setOrderIdxs("");

                sendRequest(request);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Linear, case-insensitive search returning the first matching index, or -1 when nothing
     * matches or the list is empty.
     */
    private int getPosition(ArrayList<String> arrayList, String item) {
        int nPosition = -1;
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).equalsIgnoreCase(item)) {
                nPosition = i;
                break;
            }
        }

        return nPosition;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Exactly one state is shown: true shows both delete buttons and hides Modify, false does the
     * reverse; the back button reads Modify's visibility to tell which state is active.
     */
    private void toggleButtonBox(boolean bShow) {
        if (bShow) {
            findViewById(R.id.historymain_btn_all_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.historymain_btn_choose_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.historymain_btn_modify).setVisibility(View.GONE);
        } else {
            findViewById(R.id.historymain_btn_all_delete).setVisibility(View.GONE);
            findViewById(R.id.historymain_btn_choose_delete).setVisibility(View.GONE);
            findViewById(R.id.historymain_btn_modify).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called for every what 0 reply, list or delete. It refills the shared backing list, builds a
     * fresh adapter on it, and chooses between the list and the empty view.
     */
    private void initList(UsageHistoryResponse response) {
        int leftPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        int rightPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

        // A reply that arrives after onDestroy has no list to fill.
        if (usageHistoryList == null) return;
        usageHistoryList.clear();
        // updateList returns a new list, so a null response or null item list simply leaves the
        // backing list empty.
        usageHistoryList.addAll(updateList(response));
        myLog.d(TAG, "*** usageHistoryList size: "+usageHistoryList.size());
        for (UsageHistoryData history : usageHistoryList) {
            myLog.d(TAG, "*** " + history.getStartAddr());
        }

        ListView listView = findViewById(R.id.historymain_list);
        listAdapter = new UsageHistoryAdapter(this, R.layout.usage_history_row, usageHistoryList);
        listView.setAdapter(listAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setDivider(getResources().getDrawable(R.drawable.trans_space, null));
        } else {
            listView.setDivider(getResources().getDrawable(R.drawable.trans_space));
        }
        listView.setDividerHeight(0);

        listAdapter.notifyDataSetChanged();

        // The empty view appears only when the reply holds an item list of size 0; a null response
        // or null list falls to the else branch and keeps the button box visible.
        if (response != null && response.getUsageHistoryList() != null && response.getUsageHistoryList().size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.historymain_btn_box).setVisibility(View.GONE);
                    findViewById(R.id.historymain_empty).setVisibility(View.VISIBLE);
                }
            });
        } else {
            findViewById(R.id.historymain_btn_box).setVisibility(View.VISIBLE);
            findViewById(R.id.historymain_empty).setVisibility(View.GONE);
        }

        // Set on the new adapter each time, because initList replaces the adapter on every reply.
        listAdapter.setButtonClickListener(new ButtonClickListener() {
            @Override
            public void onClickButton(Object object) {
                UsageHistoryData usageHistoryData = (UsageHistoryData) object;
                if (usageHistoryData != null) {
                    myLog.d(TAG, "*** usageHistoryData: " + usageHistoryData.toString());
                    // The favorite goes into the "favorites" table: the table is initialised
                    // before the insert and the helper is closed after it; the stored title is the
                    // last two words of the target address from getTargetTitle.
                    SearchDataHelper dataHelper = new SearchDataHelper(UsageHistoryActivity.this, "favorites");
                    dataHelper.initADDataTable();
                    dataHelper.addADData(
                            new SearchData(
                                    usageHistoryData.getSeq(),
                                    usageHistoryData.getTargetTitle(),
                                    usageHistoryData.getTargetAddr(),
                                    usageHistoryData.getOrderValue(),
                                    usageHistoryData.getDatetime(),
                                    usageHistoryData.getTargetLat(),
                                    usageHistoryData.getTargetLon()
                            )
                    );
                    dataHelper.close();

                    // The alert's handler does nothing beyond the default, so closing the dialog
                    // has no further effect.
                    Common.alertMessage(UsageHistoryActivity.this,
                            getResources().getString(R.string.app_name),
                            getResources().getString(R.string.usage_favorites_added),
                            getResources().getString(R.string.btn_ok),
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                }
                            });
                }
            }

            @Override
            public void onItemClick(int position) {
                // A row click only logs the item.
                UsageHistoryData usageHistoryData = listAdapter.getItem(position);
                myLog.d(TAG, "*** onItemClick: "+position + ": "+usageHistoryData.toString());
            }
        });
    }

    /**
     * Runs UsageHistoryTask against url_site plus url_valet_history. The reply handler is bound to
     * the main looper, so initList and the alerts run on the UI thread. what 0 is the normal reply
     * path, 1 a server-side failure and 2 a connection problem; any other code is ignored.
     */
    private void sendRequest(UsageHistoryRequest usageHistoryRequest) {

        UsageHistoryTask usageHistoryTask = new UsageHistoryTask(this, usageHistoryRequest, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                UsageHistoryResponse response = (UsageHistoryResponse) msg.obj;

                switch (msg.what) {
                    case 0: {
                        // A non-empty message other than "success" is shown as an alert, but the
                        // list is still rebuilt from the same response right after.
                        if (response != null && !TextUtils.isEmpty(response.getMessage())) {
                            if ("success".equals(response.getMessage()) == false) {
                                Common.alertMessage(UsageHistoryActivity.this,
                                        getResources().getString(R.string.app_name),
                                        response.getMessage(),
                                        getResources().getString(R.string.btn_ok),
                                        new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                            }
                                        });
                            }
                        }

                        initList(response);
                    }
                    break;
                    case 1: {
                        // Falls back to the generic server error text when no response object came
                        // back.
                        String resMessage = (response != null) ?
                                response.getMessage() : getResources().getString(R.string.server_response_error);
                        Common.alertMessage(UsageHistoryActivity.this,
                                getResources().getString(R.string.app_name),
                                resMessage,
                                getResources().getString(R.string.btn_ok),
                                new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                    }
                                });
                    }
                    break;
                    case 2: {
                        Common.alertMessage(UsageHistoryActivity.this,
                                getResources().getString(R.string.app_name),
                                getResources().getString(R.string.conn_issue_desc2),
                                getResources().getString(R.string.btn_ok),
                                new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                    }
                                });
                    }
                    break;
                    default:
                        break;
                }
            }
        });

        usageHistoryTask.execute(getResources().getString(R.string.url_site),
                getResources().getString(R.string.url_valet_history));
    }

    /**
     * Always returns a new list, empty when the response or its item list is null, so initList can
     * addAll without null checks.
     */
    public ArrayList<UsageHistoryData> updateList(UsageHistoryResponse usageHistoryResponse) {
        ArrayList<UsageHistoryData> usageHistoryDataList = new ArrayList<>();
        if (usageHistoryResponse != null && usageHistoryResponse.getUsageHistoryList() != null) {
            usageHistoryDataList.addAll(usageHistoryResponse.getUsageHistoryList());
        }

        return usageHistoryDataList;
    }

    /**
     * Does nothing when there are no rows. Otherwise it joins the idx of each row whose chk flag
     * the adapter's check box has set, or of every row when isAll is true. Example: rows with idx
     * "7", "9", "12", where the first and last are checked, give "7|12", and isAll gives "7|9|12".
     * With no box checked and isAll false, the idx string is empty and the request is still sent.
     */
    private void deleteRequest(boolean isAll) {
        if (listAdapter != null && listAdapter.getList() != null && listAdapter.getList().size() > 0) {
            StringBuffer sb = new StringBuffer("");
            for (int i=0; i<listAdapter.getCount(); i++) {
                if (listAdapter.getItem(i).isChk() || isAll) {
                    if (sb.length() > 0) {
                        sb.append("|" + listAdapter.getItem(i).idx);
                    } else {
                        sb.append(listAdapter.getItem(i).idx);
                    }
                }
            }
            // Uses the same range fields as the list requests; the reply goes through
            // sendRequest's handler and, on what 0, replaces the list.
            UsageHistoryRequest request = new UsageHistoryRequest(this);
            request.setStartTstamp(startTimestamp);
            request.setEndTstamp(endTimestamp);
            request.setOrderType("delete");
            request.setOrderIdxs(sb.toString());

            sendRequest(request);
        }
    }

    /**
     * Required by WeakRefHandler.IOnHandlerMessage; no messages are handled here.
     */
    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Once these are null, a reply arriving later returns early in initList.
        usageHistoryList = null;
        listAdapter = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both delete buttons send the request and leave edit mode at once, before any reply
            // arrives.
            case R.id.historymain_btn_all_delete:
                deleteRequest(true);
                toggleButtonBox(false);
                break;
            case R.id.historymain_btn_choose_delete:
                deleteRequest(false);
                toggleButtonBox(false);
                break;
            case R.id.historymain_btn_modify:
                toggleButtonBox(true);
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_out_100_50, R.anim.slide_out_right);
    }

    /**
     * Tracks whether the last row is on screen: first 10, visible 5, total 15 gives 10 + 5 >= 15,
     * so true, while a total of 0 keeps it false. Any scroll state change hides the soft keyboard.
     */
    AbsListView.OnScrollListener myScrollListener = new AbsListView.OnScrollListener() {
        boolean lastitemVisibleFlag = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            lastitemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    };
}
