package com.dorreno.pos.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Location through Android's LocationManager (GPS and network providers), delivered to a
 * LocationHandler on the main thread.
 */
public class RawLocationHelper {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationHandler handler;
    private Location lastLocation;
    private boolean delivered;

    private final Runnable timeoutRunnable = () -> {
        if (!delivered && handler != null) {
            handler.onTimeout();
        }
    };

    /**
     * Hands the last known fix over after the caller's current main-thread work, so a screen
     * that starts updates before building its views gets it once they exist.
     */
    private final Runnable lastFixRunnable = () -> {
        if (handler != null && lastLocation != null) {
            handler.onSuccess(lastLocation);
        }
    };

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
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
    };

    public RawLocationHelper(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Updates with no time limit.
     */
    public void startLocationUpdates(LocationHandler handler) {
        startLocationUpdates(handler, 0);
    }

    /**
     * Starts (or restarts) updates for handler. The last known fix, if any, is delivered at once
     * (posted to the main thread); without one, handler.onTimeout runs if no fix has arrived after
     * timeoutSeconds (when above 0). Updates go on until stopLocationUpdates.
     */
    public void startLocationUpdates(LocationHandler handler, int timeoutSeconds) {
        stopLocationUpdates();
        this.handler = handler;
        this.delivered = false;
        if (locationManager != null) {
            for (String provider : PROVIDERS) {
                try {
                    locationManager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    Logger.e("RawLocationHelper", provider + ": " + e.getMessage());
                }
            }
        }
        Location last = getLastKnownLocation();
        if (last != null) {
            lastLocation = last;
            delivered = true;
            mainHandler.post(lastFixRunnable);
        } else if (timeoutSeconds > 0) {
            mainHandler.postDelayed(timeoutRunnable, timeoutSeconds * 1000L);
        }
    }

    public void stopLocationUpdates() {
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.removeCallbacks(lastFixRunnable);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(listener);
            } catch (SecurityException e) {
                Logger.e("RawLocationHelper", e.getMessage());
            }
        }
        handler = null;
    }

    /**
     * "longitude,latitude" of the last fix with six decimals, or "" without one.
     */
    public String getLastLocationFmt() {
        Location location = lastLocation != null ? lastLocation : getLastKnownLocation();
        if (location == null) {
            return "";
        }
        return String.format(Locale.CHINESE, "%.6f,%.6f", location.getLongitude(), location.getLatitude());
    }

    private void deliver(Location location) {
        lastLocation = location;
        delivered = true;
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.removeCallbacks(lastFixRunnable);
        if (handler != null) {
            handler.onSuccess(location);
        }
    }

    /**
     * The newer of the providers' last known fixes.
     */
    private Location getLastKnownLocation() {
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Logger.e("RawLocationHelper", provider + ": " + e.getMessage());
            }
        }
        return best;
    }
}
