package io.dcloud.feature.uniapp.common;

import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app host (not served): base class of a uni module, a Weex module with its
 * uni-app page instance. The host sets mUniSDKInstance and passes the page Activity's results,
 * permission results, resume and destroy on.
 */
public abstract class UniModule extends WXModule {
    public UniSDKInstance mUniSDKInstance;
}
