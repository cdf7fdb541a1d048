// Stand-in for the Android support library class that SlidingUpPanelLayout 3.4.0 calls (the support
// library is not served): only the members it calls, handing on to the platform.
package android.support.v4.view;
import android.view.VelocityTracker;
public final class VelocityTrackerCompat {
    public static float getXVelocity(VelocityTracker t, int id) { return t.getXVelocity(id); }
    public static float getYVelocity(VelocityTracker t, int id) { return t.getYVelocity(id); }
}
