package com.melroto.valetdriver.sensors;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.melroto.valetdriver.widget.myLog;

/**
 * Positions from Android's LocationManager. getFastLocation gives the newest last-known fix at
 * once; requestUpdateGPS asks the GPS and network providers for updates, which go to the listener
 * until stopUsingGPS. Without the location permission nothing is started and getFastLocation
 * returns null.
 */
public class GPSTracker implements LocationListener {
    private static final String TAG = GPSTracker.class.getSimpleName();

    // At most one update a second, and only after 5 m of movement.
    private static final long MIN_TIME_UPDATES = 1000;
    private static final float MIN_DISTANCE_UPDATES = 5;

    private static GPSTracker instance;

    private LocationManager locationManager;
    private GPSTrackerListener listener;
    private Location location;

    public static synchronized GPSTracker getInstance(Context context) {
        if (instance == null) {
            instance = new GPSTracker(context.getApplicationContext(), null);
        }
        return instance;
    }

    public GPSTracker(Context context, GPSTrackerListener listener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    public void requestUpdateGPS() {
        if (locationManager == null) return;
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, this);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, this);
            }
        } catch (SecurityException e) {
            myLog.e(TAG, "*** requestUpdateGPS: " + e.getMessage());
        }
    }

    /**
     * The newest last-known fix of the GPS and network providers, or the last update received;
     * null when there is none.
     */
    public Location getFastLocation() {
        if (locationManager != null) {
            try {
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null && (location == null || last.getTime() > location.getTime())) {
                        location = last;
                    }
                }
            } catch (SecurityException e) {
                myLog.e(TAG, "*** getFastLocation: " + e.getMessage());
            } catch (IllegalArgumentException e) {
                myLog.e(TAG, "*** getFastLocation: " + e.getMessage());
            }
        }
        return location;
    }

    public void stopUsingGPS() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        if (listener != null) {
            listener.onUpdateLocation(location);
        }
    }

    // Abstract in LocationListener before API 30, so they are kept for older devices.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
