/*
 * Lets a caller ask whether a new frame should be submitted.
 */
package com.obdera.sdk;

public interface ScanReadyCallbackListener {
    boolean isReadyToScan();
}
