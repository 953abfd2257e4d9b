/*
 * setHmsScanTypes ORs all given flags into one mode, replacing the default; create copies the
 * Creator's settings out.
 */
package com.huawei.hms.ml.scan;

/**
 * Replacement for Huawei Scan Kit (not served): which code types to look for, and how.
 */
public class HmsScanAnalyzerOptions {
    public final int mode;
    public final int viewType;
    public final boolean photoMode;

    private HmsScanAnalyzerOptions(int mode, int viewType, boolean photoMode) {
        this.mode = mode;
        this.viewType = viewType;
        this.photoMode = photoMode;
    }

    public static class Creator {
        private int mode = 8191;
        private int viewType;
        private boolean photoMode;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            mode = type;
            for (int t : moreTypes) {
                mode |= t;
            }
            return this;
        }

        public Creator setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(mode, viewType, photoMode);
        }
    }
}
