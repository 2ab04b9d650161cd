// Stand-in for the TMap SDK's TMapGpsManager (not served by any registry): it hands on to Android's
// LocationManager and delivers each fix, on the main thread, to the Context that created it when
// that Context implements onLocationChangedCallback.
package com.skt.Tmap;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class TMapGpsManager implements LocationListener {

    public interface onLocationChangedCallback {
        void onLocationChange(Location location);
    }

    private final Context context;
    private final LocationManager locationManager;
    private long minTime;
    private float minDistance;
    private String provider = LocationManager.GPS_PROVIDER;
    private Location lastLocation;

    public TMapGpsManager(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /** Starts location updates; the caller must hold a location permission. */
    public void OpenGps() {
        locationManager.requestLocationUpdates(provider, minTime, minDistance, this, Looper.getMainLooper());
    }

    /** Stops the location updates OpenGps started. */
    public void CloseGps() {
        locationManager.removeUpdates(this);
    }

    /** The last fix received, else the provider's last known one; null when there is none. */
    public TMapPoint getLocation() {
        Location location = lastLocation != null ? lastLocation : locationManager.getLastKnownLocation(provider);
        if (location == null) {
            return null;
        }
        return new TMapPoint(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        if (context instanceof onLocationChangedCallback) {
            ((onLocationChangedCallback) context).onLocationChange(location);
        }
    }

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
