/*
 * A Robolectric shadow that makes GoogleApiAvailability report Play services as present and
 * current, so code that checks them goes on as it would on a phone that has them.
 */
package com.norvinia.time_and_attendance

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's Play services (robolectric.properties applies it to every run): Robolectric's device has no signed
 * Play services package, so this shadow reports them present and current, as on a phone that has them.
 */
@Implements(GoogleApiAvailability::class)
class DevicePlayServices {
    /**
     * Returns ConnectionResult.SUCCESS for every context, so no caller ever sees a missing or
     * outdated result.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}
