package com.taobao.weex.bridge;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Stand-in for the Weex host (uni-app, not served): hands a result back to the page's JavaScript,
 * as uni-app's own callback does.
 */
public interface JSCallback extends UniJSCallback {
}
