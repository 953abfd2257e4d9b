package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host (not served): hands a result back to the page's JavaScript.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
