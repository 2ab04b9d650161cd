/*
 * Shows a list of payment records fetched from a server for a chosen time window, and lets the
 * user delete some or all of them. onCreate builds the screen and sends a "list" request covering
 * six months ago to now. Picking a spinner range changes only the start time and sends the request
 * again. Every request goes through sendRequest, whose main-thread handler shows alerts on errors
 * and, on success, passes the reply to initList, which refills the shared list and rebuilds the
 * adapter. The modify button switches to a delete mode whose buttons send a "delete" request
 * naming rows by their seq values.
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
import com.melroto.valetdriver.data.PaymentHistoryRequest;
import com.melroto.valetdriver.data.PaymentHistoryResponse;
import com.melroto.valetdriver.task.PaymentHistoryTask;
import com.melroto.valetdriver.widget.CustomSpinnerAdapter;
import com.melroto.valetdriver.widget.WeakRefHandler;
import com.melroto.valetdriver.widget.myLog;

import java.util.ArrayList;
import java.util.Calendar;

public class PaymentHistoryActivity extends AppCompatActivity implements View.OnClickListener, WeakRefHandler.IOnHandlerMessage {
    private static final String TAG = "PaymentHistoryActivity";
    private Context mContext;
    private Dialog mDialog;

    /**
     * Owned by this activity and also handed to each PaymentHistoryAdapter as its backing list, so
     * filling or clearing it changes what the list view shows; set to null in onDestroy.
     */
    private ArrayList<PaymentHistoryData> paymentHistoryList;
    private PaymentHistoryAdapter listAdapter;
    private PaymentHistoryResponse paymentHistoryResponse;
    private ButtonClickListener buttonClickListener;
    /**
     * Seconds since the epoch, not milliseconds. startTimestamp is replaced whenever a spinner
     * range is picked, while endTimestamp stays at the moment onCreate ran, so later requests
     * never reach past it.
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
        paymentHistoryList = new ArrayList<>();
        paymentHistoryResponse = new PaymentHistoryResponse();
        // Six months back matches the spinner's first entry, so the first load covers the same
        // window the spinner starts on.
        startTimestamp = getTimestampMonthsFromNow(-6);
        // Divided by 1000 to get seconds, the same unit getTimestampMonthsFromNow returns.
        endTimestamp = System.currentTimeMillis() / 1000;

        setTitleUI(getResources().getString(R.string.payment_title), "", null, View.GONE);

        setUI();
        // The first load asks for the "list" order type with no row ids; the same request shape is
        // rebuilt on every range change.
        PaymentHistoryRequest request = new PaymentHistoryRequest(this);
        request.setStartTstamp(startTimestamp);
        request.setEndTstamp(endTimestamp);
        request.setOrderType("list");
        request.setOrderIdxs("");
        sendRequest(request);
    }

    private void setTitleUI(String title, String right, View.OnClickListener rightListener, int valueVisible) {
        TextView topTitle = findViewById(R.id.sub_top_title);
        topTitle.setText(title);

        findViewById(R.id.sub_top_back_btn_box).setVisibility(View.VISIBLE);
        findViewById(R.id.sub_top_back_btn_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leave delete mode first; close the screen only when not in it
                if (findViewById(R.id.historymain_btn_modify).getVisibility() == View.GONE) {
                    toggleButtonBox(false);
                } else {
                    finish();
                }
            }
        });

        TextView topRight = findViewById(R.id.sub_top_right_cmd);
        topRight.setText(right);
        topRight.setOnClickListener(rightListener);
        topRight.setVisibility(valueVisible);
    }


    private void setUI() {
        findViewById(R.id.historymain_btn_box).setVisibility(View.GONE);
        findViewById(R.id.historymain_btn_all_delete).setOnClickListener(this);
        findViewById(R.id.historymain_btn_choose_delete).setOnClickListener(this);
        findViewById(R.id.historymain_btn_modify).setOnClickListener(this);
        // Starts outside delete mode with the delete buttons hidden and the modify button shown;
        // the back button's check depends on this state.
        toggleButtonBox(false);

        ArrayList<String> searchRangeNames, searchRangeValues;
        searchRangeNames = new ArrayList<>();
        searchRangeNames.add(getResources().getString(R.string.history_search_range1));
        searchRangeNames.add(getResources().getString(R.string.history_search_range2));
        searchRangeNames.add(getResources().getString(R.string.history_search_range3));
        searchRangeNames.add(getResources().getString(R.string.history_search_range4));

        // Each value is the start time in seconds for the name at the same position above, and the
        // spinner adapter reads it back by position.
        searchRangeValues = new ArrayList<>();
        searchRangeValues.add(String.valueOf(getTimestampMonthsFromNow(-6)));
        searchRangeValues.add(String.valueOf(getTimestampMonthsFromNow(-12)));
        searchRangeValues.add(String.valueOf(getTimestampMonthsFromNow(-24)));
        searchRangeValues.add(String.valueOf(getTimestampMonthsFromNow(-36)));
        initSpinnerItems(searchRangeNames, searchRangeValues, (Spinner) findViewById(R.id.historymain_search_range),
                getResources().getString(R.string.history_search_range1));
        findViewById(R.id.historymain_search_range_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.historymain_search_range).performClick();
            }
        });
    }

    /**
     * Moves the current date and time back by the given number of months with Calendar.add, which
     * clamps the day to the target month's length, e.g. 31 August minus 6 months gives the last
     * day of February; the time of day is kept. The log adds 1 to the month because Calendar
     * months start at 0. Returns seconds.
     */
    private long getTimestampMonthsFromNow(int from) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, from);
        String startDate = String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        myLog.d(TAG, "*** search start date: " + startDate);
        return c.getTimeInMillis() / 1000;
    }

    private void initSpinnerItems(ArrayList<String> items, ArrayList<String> values, final Spinner spinner, String value) {
        final CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(this, items, values, getResources().getColor(R.color.White));
        spinner.setAdapter(spinnerAdapter);
        // getPosition compares value against the values list ignoring case; when nothing matches
        // it returns -1 and the spinner keeps its default selection.
        int selection = getPosition(values, value);
        if (selection >= 0)
            spinner.setSelection(selection);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                              @Override
                                              public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                  String itemValue = spinnerAdapter.getItemValue(position);
                                                  // An empty value is sent as a start of 0; a
                                                  // non-numeric value would make Long.parseLong throw
                                                  // NumberFormatException.
                                                  PaymentHistoryActivity.this.startTimestamp = TextUtils.isEmpty(itemValue) ? 0 : Long.parseLong(itemValue);
                                                  myLog.d(TAG, "** select:" + itemValue);
                                                  PaymentHistoryRequest request = new PaymentHistoryRequest(PaymentHistoryActivity.this);
                                                  request.setStartTstamp(startTimestamp);
                                                  request.setEndTstamp(endTimestamp);
                                                  request.setOrderType("list");
                                                  request.setOrderIdxs("");
                                                  sendRequest(request);
                                              }

                                              @Override
                                              public void onNothingSelected(AdapterView<?> parent) {
                                              }
                                          }
        );
    }

    /**
     * Linear search returning the first index whose string equals item ignoring case, or -1 when
     * none does or the list is empty.
     */
    private int getPosition(ArrayList<String> arr, String item) {
        int position = -1;

        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i).equalsIgnoreCase(item)) {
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
     * True enters delete mode by showing both delete buttons and hiding modify; false does the
     * reverse. The back button and onClick track this mode only through the modify button's
     * visibility.
     */
    private void toggleButtonBox(boolean modifyMode) {
        if (modifyMode) {
            findViewById(R.id.historymain_btn_all_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.historymain_btn_choose_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.historymain_btn_modify).setVisibility(View.GONE);
        } else {
            findViewById(R.id.historymain_btn_all_delete).setVisibility(View.GONE);
            findViewById(R.id.historymain_btn_choose_delete).setVisibility(View.GONE);
            findViewById(R.id.historymain_btn_modify).setVisibility(View.VISIBLE);
        }
    }


    private void initList(final PaymentHistoryResponse paymentHistoryResponse) {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics());
        // A reply that arrives after onDestroy has no list to fill.
        if (paymentHistoryList == null) return;
        // Filled in place rather than replaced, because the adapter built below wraps this same
        // list object.
        paymentHistoryList.clear();
        paymentHistoryList.addAll(updateList(paymentHistoryResponse));
        myLog.d(TAG, "*** usageHistoryList size: " + paymentHistoryList.size());
        for (PaymentHistoryData data : paymentHistoryList) {
            myLog.d(TAG, "*** " + data.getSummary());
        }
        ListView listView = findViewById(R.id.historymain_list);
        // A new adapter over the refilled list is set on every reply, and its click listener is
        // attached again below.
        listAdapter = new PaymentHistoryAdapter(this, R.layout.payment_history_row, paymentHistoryList);
        listView.setAdapter(listAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            listView.setDivider(getResources().getDrawable(R.drawable.trans_space, null));
        else
            listView.setDivider(getResources().getDrawable(R.drawable.trans_space));
        listView.setDividerHeight(0);
        listAdapter.notifyDataSetChanged();

        // The empty view shows only when the reply carries a list with zero entries; a null reply,
        // or one without a list, leaves the list empty but hides the empty view. This runs on the
        // main thread from the handler, so runOnUiThread runs the block at once.
        if (paymentHistoryResponse != null && paymentHistoryResponse.getPaymentHistoryList() != null && paymentHistoryResponse.getPaymentHistoryList().size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.historymain_btn_box).setVisibility(View.GONE);
                    findViewById(R.id.historymain_empty).setVisibility(View.VISIBLE);
                }
            });
        } else {
            findViewById(R.id.historymain_empty).setVisibility(View.GONE);
        }

        // Both callbacks only log; pressing a row or its button changes no state here.
        listAdapter.setButtonClickListener(new ButtonClickListener() {
            @Override
            public void onClickButton(Object object) {
                PaymentHistoryData paymentHistoryData = (PaymentHistoryData) object;
                if (paymentHistoryData != null) {
                    myLog.d(TAG, "*** usageHistoryData: " + paymentHistoryData.toString());
                }
            }

            @Override
            public void onItemClick(int position) {
                PaymentHistoryData paymentHistoryData = listAdapter.getItem(position);
                myLog.d(TAG, "*** onItemClick: " + position + ": " + paymentHistoryData.toString());
            }
        });
    }

    private void sendRequest(PaymentHistoryRequest request) {
        // The handler is bound to the main looper, so each reply is handled on the UI thread where
        // the views and paymentHistoryList are touched. Only code 0 refreshes the list; codes 1
        // and 2 only show an alert, and any other code is ignored.
        final PaymentHistoryTask task = new PaymentHistoryTask(this, request, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                PaymentHistoryResponse response = (PaymentHistoryResponse) msg.obj;
                switch (msg.what) {
                    case 0:
                        // A success reply can still carry a server text; any message other than
                        // empty or "success" is shown, and the list is refreshed either way.
                        if (response != null && !TextUtils.isEmpty(response.getMessage()) && !"success".equals(response.getMessage())) {
                            Common.alertMessage(PaymentHistoryActivity.this, getResources().getString(R.string.app_name), response.getMessage(),
                                    getResources().getString(R.string.btn_ok), new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                        }
                                    });
                        }
                        initList(response);
                        break;
                    case 1:
                        final String message;
                        // Code 1 with no response object falls back to a generic server-error
                        // string.
                        if (response == null) {
                            message = getResources().getString(R.string.server_response_error);
                        } else {
                            message = response.getMessage();
                        }
                        Common.alertMessage(PaymentHistoryActivity.this, getResources().getString(R.string.app_name), message,
                                getResources().getString(R.string.btn_ok), new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                    }
                                });
                        break;
                    case 2:
                        Common.alertMessage(PaymentHistoryActivity.this, getResources().getString(R.string.app_name),
                                getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                    }
                                });
                        break;
                }
            }
        });
        task.execute(getResources().getString(R.string.url_site),
                getResources().getString(R.string.url_pay_history));
    }

    /**
     * Copies the reply's entries into a new list and returns an empty one when the reply or its
     * list is null, so the caller never keeps a reference to the response's own list.
     */
    public ArrayList<PaymentHistoryData> updateList(PaymentHistoryResponse paymentHistoryResponse) {
        ArrayList<PaymentHistoryData> paymentHistoryDataList = new ArrayList<PaymentHistoryData>();
        if (paymentHistoryResponse != null && paymentHistoryResponse.getPaymentHistoryList() != null) {
            paymentHistoryDataList.addAll(paymentHistoryResponse.getPaymentHistoryList());
        }
        return paymentHistoryDataList;
    }


    /**
     * Does nothing when there is no adapter or no rows. Otherwise joins the seq of each row to
     * delete with '|', e.g. seqs 3, 5 and 8 with 5 and 8 checked give "5|8", and isAll gives
     * "3|5|8". With no row checked and isAll false, the joined string is empty and the request is
     * still sent.
     */
    private void deleteRequest(boolean isAll) {
        if (listAdapter != null && listAdapter.getList() != null && listAdapter.getList().size() > 0) {
            StringBuffer strbuff = new StringBuffer("");

            for (int i = 0; i < listAdapter.getCount(); i++) {
                if (listAdapter.getItem(i).isChk() || isAll) {
                    if (strbuff.length() > 0) {
                        strbuff.append("|" + listAdapter.getItem(i).seq);
                    } else {
                        strbuff.append(listAdapter.getItem(i).seq);
                    }
                }
            }
            PaymentHistoryRequest request = new PaymentHistoryRequest(this);
            request.setStartTstamp(startTimestamp);
            request.setEndTstamp(endTimestamp);
            request.setOrderType("delete");
            request.setOrderIdxs(strbuff.toString());
            // The delete reply goes through the same handler as a list reply, so on code 0 the
            // list is rebuilt from whatever the server returns.
            sendRequest(request);
        }
    }

    AbsListView.OnScrollListener myScrollListener = new AbsListView.OnScrollListener() {

        boolean lastitemVisibleFlag = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // True once the last item is on screen, e.g. first 10, visible 5 and total 15 give 15
            // >= 15; always false for an empty list.
            lastitemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any change of scroll state hides the soft keyboard for the scrolled view's window.
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    };

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that the closing animation mirrors the one set in onCreate.
        overridePendingTransition(R.anim.fade_out_100_50, R.anim.slide_out_right);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling these lets late callers detect a destroyed screen: initList returns early, and
        // deleteRequest's adapter check fails.
        paymentHistoryList = null;
        listAdapter = null;
    }

    @Override
    public void onClick(View v) {
        // Both delete actions leave delete mode right after sending, without waiting for the
        // reply.
        switch (v.getId()) {
            case R.id.historymain_btn_choose_delete:
                deleteRequest(false);
                toggleButtonBox(false);
                break;
            case R.id.historymain_btn_all_delete:
                deleteRequest(true);
                toggleButtonBox(false);
                break;
            case R.id.historymain_btn_modify:
                toggleButtonBox(true);
                break;
        }
    }
}
