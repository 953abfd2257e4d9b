package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

/** Replacement for Huawei Scan Kit (not served): codes found by a RemoteView. */
public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
