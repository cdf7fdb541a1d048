// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library), replacing the served
// instabug-core 9.1.4, which lacks members the app's com/instabug/library/network files call and does not
// start under Robolectric. The SDK features the app's code asks about.
package com.instabug.library;

public enum Feature {
    BE_USER_ATTRIBUTES
}
