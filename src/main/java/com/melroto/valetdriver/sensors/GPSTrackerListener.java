package com.melroto.valetdriver.sensors;

import android.location.Location;

/**
 * Receives each new position GPSTracker gets.
 */
public interface GPSTrackerListener {
    void onUpdateLocation(Location location);
}
