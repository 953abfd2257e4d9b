package com.taobao.weex;

import android.app.Application;

/**
 * Stand-in for the Weex host (uni-app, not served): the host sets the Application when it starts.
 */
public class WXEnvironment {
    public static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
