package com.dorreno.pos.utils;

import android.location.Location;

/**
 * Receives the results of RawLocationHelper on the main thread.
 */
public abstract class LocationHandler {

    /**
     * A fix: the last known one at once, then each new one.
     */
    public abstract void onSuccess(Location location);

    /**
     * No fix arrived within the time given to startLocationUpdates.
     */
    public abstract void onTimeout();
}
