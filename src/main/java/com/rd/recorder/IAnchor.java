package com.rd.recorder;

/**
 * 主播: decides whether a failed live may be pushed again.
 */
public interface IAnchor {
    boolean canRepush();
}
