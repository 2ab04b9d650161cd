/*
 * Contract through which a host pushes searches, location moves, list results and valet requests
 * into a fragment.
 */
package com.melroto.valetdriver;

import android.location.Location;

import com.melroto.valetdriver.data.ValetData;
import com.melroto.valetdriver.data.ValetListResponse;

public interface UpdateableFragment {

    void search(int position, Location location);
    void movePosition(Location location);

    void setList(ValetListResponse data);

    void requestValet(ValetData data, boolean isOnlySave);

}
