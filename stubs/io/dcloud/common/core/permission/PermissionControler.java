package io.dcloud.common.core.permission;

import android.app.Activity;

/**
 * Stand-in for the uni-app host (not served): asks Android for the permissions; the answer reaches
 * the Activity's onRequestPermissionsResult, which the host passes on to the module.
 */
public class PermissionControler {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
