package com.melroto.valetdriver.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.melroto.valetdriver.R;

/**
 * The loading dialog of a screen, the same custom_progressdialog_process look the tasks show.
 * getInstance keeps one instance and makes a new one when another screen asks.
 */
public class LoadingProgress {
    private static LoadingProgress instance;

    private Context mContext;
    private ProgressDialog progressDialog;

    private LoadingProgress(Context context) {
        this.mContext = context;
    }

    public static LoadingProgress getInstance(Context context) {
        if (instance == null || instance.mContext != context) {
            instance = new LoadingProgress(context);
        }
        return instance;
    }

    /**
     * Shows the dialog; does nothing while it is already showing.
     */
    public void show() {
        if (progressDialog != null && progressDialog.isShowing()) return;

        progressDialog = new ProgressDialog(mContext);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressDialog.show();
        progressDialog.setContentView(R.layout.custom_progressdialog_process);
        TextView loadMessage = progressDialog.findViewById(R.id.cpp_progress_message);
        loadMessage.setText(mContext.getResources().getString(R.string.server_loading_message));
        progressDialog.setCancelable(true);
    }

    public void dismiss() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
