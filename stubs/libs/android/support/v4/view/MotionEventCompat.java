// Stand-in for the Android support library class that SlidingUpPanelLayout 3.4.0 calls (the support
// library is not served): only the members it calls, handing on to the platform.
package android.support.v4.view;
import android.view.MotionEvent;
public final class MotionEventCompat {
    public static int findPointerIndex(MotionEvent e, int id) { return e.findPointerIndex(id); }
    public static int getActionIndex(MotionEvent e) { return e.getActionIndex(); }
    public static int getActionMasked(MotionEvent e) { return e.getActionMasked(); }
    public static int getPointerCount(MotionEvent e) { return e.getPointerCount(); }
    public static int getPointerId(MotionEvent e, int i) { return e.getPointerId(i); }
    public static float getX(MotionEvent e, int i) { return e.getX(i); }
    public static float getY(MotionEvent e, int i) { return e.getY(i); }
}
