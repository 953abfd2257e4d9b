package com.taobao.weex.bridge;

/**
 * Stand-in for the Weex host (uni-app, not served): hands a result back to the page's JavaScript.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
