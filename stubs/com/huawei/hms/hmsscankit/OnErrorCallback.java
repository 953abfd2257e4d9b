package com.huawei.hms.hmsscankit;

/** Replacement for Huawei Scan Kit (not served): a RemoteView's scan failed. */
public interface OnErrorCallback {
    void onError(int errorCode);
}
