package com.melroto.valetdriver.task;

import android.os.AsyncTask;

import com.melroto.valetdriver.widget.myLog;
import com.skt.Tmap.TMapData;
import com.skt.Tmap.TMapPoint;

/**
 * 좌표를 주소로 변환하는 Task (TMap 역지오코딩)
 * Callers either override onPostExecute to take the address on the main thread or wait for it
 * with get(). A failed lookup gives "".
 */
public class GetAddressTask extends AsyncTask<TMapPoint, Void, String> {
    private String TAG = GetAddressTask.class.getSimpleName();

    @Override
    protected String doInBackground(TMapPoint... params) {
        String address = "";

        if (params.length > 0 && params[0] != null) {
            try {
                address = new TMapData().convertGpsToAddress(params[0].getLatitude(), params[0].getLongitude());
            } catch (Exception e) {
                e.printStackTrace();
                myLog.e(TAG, "*** convertGpsToAddress: " + e.getMessage());
            }
        }

        myLog.d(TAG, "*** address: " + address);
        return address;
    }
}
