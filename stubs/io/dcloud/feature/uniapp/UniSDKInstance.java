package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Stand-in for the uni-app host (not served): the page instance a uni module belongs to.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
