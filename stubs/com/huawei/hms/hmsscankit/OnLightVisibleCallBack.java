package com.huawei.hms.hmsscankit;

/** Replacement for Huawei Scan Kit (not served): whether the torch can be offered. */
public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
