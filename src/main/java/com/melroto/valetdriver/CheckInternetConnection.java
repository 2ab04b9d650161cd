/*
 * Builds a no-network screen in code, without a layout file: a centred message with a Retry button
 * 24dp below it. Retry checks the connection again. When connected, it brings back the splash
 * screen and closes this screen; otherwise it shows a short toast with the same message.
 */
package com.melroto.valetdriver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melroto.valetdriver.widget.myLog;

/**
 * Shown by the splash screen when there is no network. "Retry" goes back to the splash screen
 * once a network is connected again.
 */
public class CheckInternetConnection extends Activity {
    private static final String TAG = CheckInternetConnection.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 24dp is converted to pixels for this screen's density, so 72px at density 3.0 (the cast
        // truncates any fraction). The value is used both as the box padding and as the button's
        // top margin.
        int padding = (int) Common.convertDpToPixel(this, 24);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(16);
        message.setText(R.string.can_not_connect_server);
        box.addView(message);

        Button retry = new Button(this);
        retry.setText(R.string.btn_retry);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        box.addView(retry, params);

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryConnection();
            }
        });

        setContentView(box);
    }

    private void retryConnection() {
        myLog.d(TAG, "*** retryConnection");
        if (Common.checkNetworkConnect(this)) {
            Intent intent = new Intent(this, SplashScreen.class);
            // With CLEAR_TOP and SINGLE_TOP, a splash screen already in the task is brought
            // forward and the screens above it are closed, instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Closing this screen means back from the splash screen does not return here.
            finish();
        } else {
            Toast.makeText(this, R.string.can_not_connect_server, Toast.LENGTH_SHORT).show();
        }
    }
}
