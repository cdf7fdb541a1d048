// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.core), replacing the served
// instabug-core 9.1.4, which lacks members the app's com/instabug/library/network files call and does not
// start under Robolectric. Experimental features are switched on per app by the Instabug service; the
// stand-in service switches none on (the served SDK also answered false here).
package com.instabug.library.core;

import com.instabug.library.Feature;

public class InstabugCore {

    public static boolean isExperimentalFeatureAvailable(Feature feature) {
        return false;
    }
}
