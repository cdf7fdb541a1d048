// Stand-in for the Android support library class that SlidingUpPanelLayout 3.4.0 calls (the support
// library is not served): only the members it calls, handing on to the platform.
package android.support.v7.widget;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
/**
 * Abstract here, unlike the library's concrete RecyclerView.
 */
public abstract class RecyclerView extends ViewGroup {
    public RecyclerView(Context c) { super(c); }
    public abstract Adapter getAdapter();
    public abstract LayoutManager getLayoutManager();
    public abstract int getChildLayoutPosition(View v);
    public abstract static class Adapter { public abstract int getItemCount(); }
    public abstract static class LayoutManager {
        public abstract int getDecoratedBottom(View v);
        public abstract int getDecoratedMeasuredHeight(View v);
        public abstract int getDecoratedTop(View v);
    }
}
