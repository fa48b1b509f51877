/*
 * Maps each download state to the integer stored for it: value() gives the integer to store, and
 * fromValue turns a stored one back into a state.
 */
package com.brivanix.applock.download;

/**
 * State of a download record, stored as its integer value. States before FINISHED have lower
 * values.
 */
public enum DownloadState {
    STOPPED(0), FINISHED(1);

    private final int value;

    DownloadState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * An unknown value reads as STOPPED.
     */
    public static DownloadState fromValue(int value) {
        // A scan over the constants: 1 gives FINISHED, while 7 matches none and falls to the
        // default.
        for (DownloadState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return STOPPED;
    }
}
