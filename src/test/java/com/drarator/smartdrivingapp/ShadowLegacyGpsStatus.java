package com.drarator.smartdrivingapp;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The system's part for CarService's GPS: Android still accepts GpsStatus listeners from apps that
 * target API 30 or lower (this app targets 22), but Robolectric's LocationManager refuses them on
 * every API above 30. This shadow keeps them as the system does; nothing here fires them, as no
 * satellites are simulated. Named in src/test/resources/robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowLegacyGpsStatus extends ShadowLocationManager {

    private final Set<GpsStatus.Listener> mGpsStatusListeners = new HashSet<GpsStatus.Listener>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return mGpsStatusListeners.add(listener) || true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        mGpsStatusListeners.remove(listener);
    }
}
