/*
 * Shows a dimmed yes/no dialog with the main_list_row_action_btn6 title and the go_parking_message
 * text for the CallListData passed in the intent. It hands that same object back, with isYes set
 * to "1" or "0". When App has no query params, it closes at once with no result. Once the dialog
 * is shown, Back acts like the no button, so the caller gets RESULT_OK with an answer.
 */
package com.melroto.valetdriver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melroto.valetdriver.calllist.CallListData;
import com.melroto.valetdriver.locale.LocaleUtils;

public class PopupActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = PopupActivity.class.getSimpleName();
    private CallListData callListData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.7F;
        getWindow().setAttributes(params);

        // Checked before setContentView, so with no query params the activity finishes without a
        // layout or a result, and the caller sees RESULT_CANCELED.
        if (App.getQueryParams() == null) {
            finish();
            return;
        }
        setContentView(R.layout.custom_dialog_icon_message);

        Common.setTaskBarColored(PopupActivity.this, 0);
        LocaleUtils.initialize(this);

        setUI();
    }

    private void setUI() {
        if (getIntent() != null) {
            // callListData stays null when the extra is missing, and is then returned as null.
            callListData = (CallListData) getIntent().getSerializableExtra("callListData");
        }

        ImageView iconimg = findViewById(R.id.icon_message_icon);
        TextView titletv = findViewById(R.id.icon_message_title);
        TextView messagetv = findViewById(R.id.icon_message_text);
        iconimg.setImageResource(R.drawable.common_radiobox_check);
        titletv.setText(getResources().getString(R.string.main_list_row_action_btn6));
        messagetv.setText(getResources().getString(R.string.go_parking_message));

        // Hides the single-button set and shows the two-button set of the shared dialog layout.
        findViewById(R.id.popup_button_set_ok).setVisibility(View.GONE);
        findViewById(R.id.popup_button_set_yn).setVisibility(View.VISIBLE);
        findViewById(R.id.cd_ok_btn).setOnClickListener(this);
        findViewById(R.id.cd_no_btn).setOnClickListener(this);


    }

    @Override
    public void onBackPressed() {
        // Routing Back through the no button returns isYes "0" instead of cancelling the activity.
        findViewById(R.id.cd_no_btn).performClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cd_ok_btn: {
                setResultData(true);
                break;
            }
            case R.id.cd_no_btn: {
                setResultData(false);
                break;
            }
        }
    }

    /**
     * Always reports RESULT_OK. The answer is in the isYes string: "1" for the ok button, "0" for
     * the no button or Back.
     */
    private void setResultData(boolean isyes) {
        Intent intent = new Intent();
        intent.putExtra("callListData", callListData);
        intent.putExtra("isYes", (isyes?"1":"0"));
        setResult(RESULT_OK, intent);
        finish();
    }
}
