// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.util), replacing the served
// instabug-core 9.1.4 (see Instabug.java). The SDK's clock.
package com.instabug.library.util;

public final class TimeUtils {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
