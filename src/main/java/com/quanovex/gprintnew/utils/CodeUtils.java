/*
 * Reports whether the device's location service is on, which CustomAlertDialog's prompt ties to
 * Bluetooth discovery.
 */
package com.quanovex.gprintnew.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

public class CodeUtils {
    /**
     * 位置服务是否开启
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // From API 28, isLocationEnabled gives one answer. Older versions count the service as on
        // when either the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
