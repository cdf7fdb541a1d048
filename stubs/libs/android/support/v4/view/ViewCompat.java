// Stand-in for the Android support library class that SlidingUpPanelLayout 3.4.0 calls (the support
// library is not served): only the members it calls, handing on to the platform.
package android.support.v4.view;
import android.view.View;
public class ViewCompat {
    public static boolean canScrollHorizontally(View v, int d) { return v.canScrollHorizontally(d); }
    public static boolean canScrollVertically(View v, int d) { return v.canScrollVertically(d); }
    public static void postInvalidateOnAnimation(View v) { v.postInvalidateOnAnimation(); }
    public static void setTranslationY(View v, float y) { v.setTranslationY(y); }
}
