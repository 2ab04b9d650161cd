/*
 * Shows the rows of the favorites table in a list and lets the user filter them by text and delete
 * them. onCreate builds the title and buttons, then loadData reads every row through
 * SearchDataHelper into searchDataList, and initList builds a new FavoritesAdapter over that list.
 * The search button runs searchQuery, which refills the same list from getSearchData and rebuilds
 * the adapter. The delete buttons run deleteRequest, which removes rows by seq and then searches
 * again. Each database access opens a helper on the favorites table, calls initADDataTable before
 * any query and closes it afterwards.
 */
package com.melroto.valetdriver.submenus;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.db.SearchDataHelper;
import com.melroto.valetdriver.histories.ButtonClickListener;
import com.melroto.valetdriver.search.SearchData;
import com.melroto.valetdriver.widget.WeakRefHandler;
import com.melroto.valetdriver.widget.myLog;

import java.util.ArrayList;

public class FavoritesActivity extends AppCompatActivity implements View.OnClickListener, WeakRefHandler.IOnHandlerMessage {
    private static final String TAG = "FavoritesActivity";

    private FavoritesAdapter listAdapter = null;
    private ArrayList<SearchData> searchDataList = null;

    private Context mContext;

    public static final String  HISTORY_TABLE   = "history";
    /**
     * Table name passed to every SearchDataHelper this activity opens.
     */
    public static final String  FAVORITES_TABLE = "favorites";
    public static final int     MAX_SEARCH_COUNT= 50;

    /* *** Menu Title Widget *** */
    private void setTitleUI(final String titleText, final String buttonText, final View.OnClickListener listener, final int buttonshow) {
        // buttonshow is a View visibility constant applied to the right-hand text command;
        // onCreate passes View.GONE with an empty label and no listener, so that command stays
        // hidden.
        TextView title = findViewById(R.id.sub_top_title);
        title.setText(titleText);

        findViewById(R.id.sub_top_back_btn_box).setVisibility(View.VISIBLE);
        findViewById(R.id.sub_top_back_btn_box).setOnClickListener(new View.OnClickListener() {
                                                                       @Override
                                                                       public void onClick(View view) {
                                                                           // The modify button is GONE only while check mode is
                                                                           // on (see toggleButtonBox), so back first leaves
                                                                           // check mode and only a press outside check mode
                                                                           // closes the activity.
                                                                           if(findViewById(R.id.favorites_btn_modify).getVisibility() == View.GONE) {
                                                                               toggleButtonBox(false);
                                                                           } else {
                                                                               finish();
                                                                           }
                                                                       }
                                                                   }
        );

        TextView txt = findViewById(R.id.sub_top_right_cmd);
        txt.setText(buttonText);
        txt.setOnClickListener(listener);
        txt.setVisibility(buttonshow);
    }

    private void setUI() {
        findViewById(R.id.favorites_btn_all_delete).setOnClickListener(this);
        findViewById(R.id.favorites_btn_choose_delete).setOnClickListener(this);
        findViewById(R.id.favorites_btn_modify).setOnClickListener(this);

        // Starts outside check mode; listAdapter is still null at this point in onCreate, so only
        // the three button visibilities change.
        toggleButtonBox(false);

        final EditText edittext = findViewById(R.id.favorites_text_input);
        setEditTextEvent(edittext);

        findViewById(R.id.favorites_delete_btn).setOnClickListener(new View.OnClickListener() {
                                                                       @Override
                                                                       public void onClick(View view) {
                                                                           // Emptying the field fires onTextChanged, which
                                                                           // hides this clear button again.
                                                                           edittext.setText("");
                                                                       }
                                                                   }
        );

        findViewById(R.id.favorites_action_btn).setOnClickListener(this);
    }

    /* *** Search Title Widget *** */
    private void setEditTextEvent(final EditText edittext) {
        final ImageView delete_btn = findViewById(R.id.favorites_delete_btn);

        // Add Event
        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while the field holds text; the visibility checks
                // keep it from being set again on every keystroke.
                if(!TextUtils.isEmpty(s.toString()) && delete_btn.getVisibility() == View.GONE) {
                    setViewVisible(delete_btn,View.VISIBLE);
                } else if(TextUtils.isEmpty(s.toString()) && delete_btn.getVisibility() == View.VISIBLE) {
                    setViewVisible(delete_btn,View.GONE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Done, Search or an Enter key press only hide the keyboard and consume the
                    // event; the search itself runs only from the action button in onClick.
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_SEARCH ||
                            (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    {
                        v.getText().toString();

                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        return true;
                    } else if(event.getKeyCode() == KeyEvent.KEYCODE_COMMA) {
                        return true;
                    }
                } catch (Exception e) { e.printStackTrace(); }

                // Reached for all other actions and after a caught exception, leaving the event to
                // the default handling.
                return false;
            }
        });

    }

    /* UI */
    // view visible
    private void setViewVisible(final View view, final int viewVisibility) {
        // Posts the change to the UI thread, so callers need not be on it; a null view is ignored.
        if (view != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(viewVisibility);
                }
            });
        }
    }

    /* Initial */
    private void loadData() {
        // load data
       SearchDataHelper searchDataHelper = new SearchDataHelper(FavoritesActivity.this, FAVORITES_TABLE);

        // The helper is closed right after the read; searchDataList now refers to the list object
        // the helper returned, which initList hands to the adapter.
        searchDataHelper.initADDataTable();
        searchDataList = searchDataHelper.getAllADData();
        searchDataHelper.close();

        initList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Common.setTaskBarColored(this, 0);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_100_50);

        setContentView(R.layout.favorites);

        mContext = getBaseContext();
        // Gives the field a non-null empty list before the load below replaces it.
        searchDataList = new ArrayList<SearchData>();

        // set button title
        setTitleUI(this.getResources().getString(R.string.favorites_title), "", null, View.GONE);

        // set event
        setUI();

        // load data
        SearchDataHelper searchDataHelper = new SearchDataHelper(FavoritesActivity.this, FAVORITES_TABLE);

        searchDataHelper.initADDataTable();
        searchDataList = searchDataHelper.getAllADData();
        searchDataHelper.close();

        // loadData repeats the same read and then builds the list view through initList.
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void toggleButtonBox(boolean isCheckMode) {
        // The adapter exists only after initList, so the first call from setUI changes the buttons
        // alone.
        if (listAdapter != null) listAdapter.setCheckboxEnable(isCheckMode);
        if(isCheckMode) {
            findViewById(R.id.favorites_btn_all_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.favorites_btn_choose_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.favorites_btn_modify).setVisibility(View.GONE);
        } else {
            findViewById(R.id.favorites_btn_all_delete).setVisibility(View.GONE);
            findViewById(R.id.favorites_btn_choose_delete).setVisibility(View.GONE);
            findViewById(R.id.favorites_btn_modify).setVisibility(View.VISIBLE);
        }
    }

    private void initList() {
        // 5dp and 15dp are converted to pixels for the screen density, e.g. 10px and 30px at
        // density 2.0.
        int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        int bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

        final ListView listView = findViewById(R.id.favorites_list);
        // A new adapter is built on every call over searchDataList itself, so adapter and activity
        // share one list; the new adapter starts with its checkboxes hidden.
        listAdapter = new FavoritesAdapter(FavoritesActivity.this, R.layout.favorites_row, searchDataList);

        listView.setAdapter(listAdapter);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // This scroll listener hides the soft keyboard whenever the scroll state changes.
        listView.setOnScrollListener(myScrollListener);

        // divider
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            listView.setDivider(getResources().getDrawable(R.drawable.trans_space, null));
        else
            listView.setDivider(getResources().getDrawable(R.drawable.trans_space));

        // Zero height together with the transparent drawable leaves no visible gap between rows.
        listView.setDividerHeight(0);

        // notifyDataSetChanged
        listAdapter.notifyDataSetChanged();

        // favorites empty
        if((searchDataList != null && searchDataList.size() == 0) || searchDataList == null) {
            // With a null or empty list, the button box is hidden and the empty-state view is
            // shown; otherwise the reverse.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.favorites_btn_box).setVisibility(View.GONE);
                    findViewById(R.id.favorites_empty).setVisibility(View.VISIBLE);
                }
            });
        } else {
            findViewById(R.id.favorites_btn_box).setVisibility(View.VISIBLE);
            findViewById(R.id.favorites_empty).setVisibility(View.GONE);
        }

        // The row's add button writes that item into the favorites table through addADData and
        // then shows a confirmation alert; the handler given to the alert does nothing beyond the
        // default.
        listAdapter.setButtonClickListener(new ButtonClickListener() {
            @Override
            public void onClickButton(Object obj) {
                SearchData searchData = (SearchData) obj;
                if (searchData != null) {
                    myLog.d(TAG, "*** searchData: " + searchData.toString());

                    SearchDataHelper searchDataHelper = new SearchDataHelper(FavoritesActivity.this, FAVORITES_TABLE);

                    searchDataHelper.initADDataTable();
                    searchDataHelper.addADData(searchData);
                    searchDataHelper.close();

                    Common.alertMessage(FavoritesActivity.this, FavoritesActivity.this.getResources().getString(R.string.app_name), FavoritesActivity.this.getResources().getString(R.string.usage_favorites_added), FavoritesActivity.this.getResources().getString(R.string.btn_ok), new Handler() {
                        @Override
                        public void handleMessage(android.os.Message msg) {
                            super.handleMessage(msg);
                        }
                    });
                }
            }

            @Override
            public void onItemClick(int position) {
                // Tapping a row only logs it.
                SearchData item = listAdapter.getItem(position);
                myLog.d(TAG, "*** onItemClick: " + position + ": " + item.toString());
            }
        });
    }

    /* *** Search Data Query *** */
    private void searchQuery() {
        // text
        TextView text = findViewById(R.id.favorites_text_input);
        // The current field text is passed to getSearchData as it is, including an empty string.
        String searchText = text.getText().toString();

        // Clears and refills the same list object rather than replacing it, so the list the old
        // adapter held changes too, before initList builds a new adapter.
        searchDataList.clear();

        SearchDataHelper searchDataHelper = new SearchDataHelper(FavoritesActivity.this, FAVORITES_TABLE);

        searchDataHelper.initADDataTable();
        searchDataList.addAll(searchDataHelper.getSearchData(searchText));
        searchDataHelper.close();

        initList();
    }

    /* *** Delete *** */
    private void deleteRequest(final boolean isAll) {
        // isAll true deletes every row the adapter currently holds; false deletes only rows whose
        // item is checked. Rows are removed from the database by seq, then the same search runs
        // again so the list shows what the table now holds.
        if(listAdapter != null) {
            // Nothing happens when the adapter holds no rows, and the list is not searched again.
            if (listAdapter.getList() != null && listAdapter.getList().size() > 0) {
                SearchDataHelper searchDataHelper = new SearchDataHelper(FavoritesActivity.this, FAVORITES_TABLE);

                searchDataHelper.initADDataTable();

                myLog.d(TAG, "*** row count: " + listAdapter.getCount());

                // Rows are deleted only from the database and not from the adapter's list, so
                // indexes stay stable for the whole loop.
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    myLog.d(TAG, "*** row: " + listAdapter.getItem(i).toString());
                    // The checked flag lives on the SearchData item and is set by the row checkbox
                    // listener in FavoritesAdapter.
                    if (listAdapter.isChecked(i) || isAll) {
                        searchDataHelper.deleteADData(listAdapter.getItem(i).getSeq());
                    }
                }

                searchDataHelper.close();
                // searchQuery reuses the text still in the input field. For example, if a filter
                // matches 3 rows and 1 of them is checked, choose-delete removes that row and the
                // list then shows the other 2.
                searchQuery();
            }
        }
    }

    /* Override Function */
    // message control
    @Override
    public void handleMessage(android.os.Message msg) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        searchDataList = null;
        listAdapter = null;
    }

    @Override
    public void onClick(View view) {
        // Only the four buttons that setUI registers with this listener reach here.
        switch (view.getId()) {
            /* ----- Title ----- */
            case R.id.favorites_action_btn: // search
                searchQuery();
                break;

            case R.id.favorites_btn_all_delete:     // check all delete
                deleteRequest(true);                // delete query
                // Leaves check mode after deleteRequest has rebuilt the list, or on the old
                // adapter if nothing was deleted.
                toggleButtonBox(false);
                break;

            case R.id.favorites_btn_choose_delete:  // check delete
                deleteRequest(false);                // delete query
                toggleButtonBox(false);
                break;

            case R.id.favorites_btn_modify:         // check box select
                toggleButtonBox(true);
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the closing animation reverses the pair set in onCreate.
        overridePendingTransition(R.anim.fade_out_100_50, R.anim.slide_out_right);
    }

    // hides the keyboard while the list scrolls
    AbsListView.OnScrollListener myScrollListener = new AbsListView.OnScrollListener() {
        // True when the last row is on screen, e.g. first visible 7, 3 visible and 10 total gives
        // 7 + 3 >= 10.
        boolean lastitemVisibleFlag = false;

        @Override
        public void onScrollStateChanged(AbsListView view, final int scrollState) {
            // Any change of scroll state, including the start of a drag, hides the keyboard.
            final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            lastitemVisibleFlag = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount);
        }
    };
}
