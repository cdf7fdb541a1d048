/*
 * Callback that receives an error reported as a message string.
 */
package com.obdera.sdk;

public interface OnErrorListener {
    void onError(String message);
}
