// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.util), replacing the served
// instabug-core 9.1.4 (see Instabug.java). Writes the SDK's messages to logcat, tagged with the class of
// the object that logs them (or the class itself, when given one).
package com.instabug.library.util;

import android.util.Log;

public final class InstabugSDKLogger {

    private static String tag(Object object) {
        String name = (object instanceof Class ? (Class<?>) object : object.getClass()).getName();
        return "IB-" + name.substring(name.lastIndexOf('.') + 1);
    }

    public static void v(Object object, String message) {
        Log.v(tag(object), message);
    }

    public static void d(Object object, String message) {
        Log.d(tag(object), message);
    }
}
