package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the Weex host (uni-app, not served): the page instance a module belongs to.
 * The host creates it on the page's Activity.
 */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
