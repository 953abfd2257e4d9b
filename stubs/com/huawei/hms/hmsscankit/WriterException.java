package com.huawei.hms.hmsscankit;

/**
 * Replacement for Huawei Scan Kit (not served): a code could not be made of that type and content.
 */
public class WriterException extends Exception {
    public WriterException(String message) {
        super(message);
    }
}
