/*
 * Receives decoded scan text with its corner points from GCIPAndroid's worker thread.
 */
package com.obdera.sdk.gcip;

import android.graphics.Point;

public interface ScanCallbackListener {
    void onScan(String scan, Point[][] corners);
}
