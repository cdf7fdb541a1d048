// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library), replacing the served
// instabug-core 9.1.4, which lacks members the app's com/instabug/library/network files call and does not
// start under Robolectric. Instabug.Builder(application, token).build() (from the Application) keeps the
// app token, follows which activity is in front, for BugReporting to show its form over it, and fetches
// the app's features once (AppFeaturesFetcher, which keeps their hash in SettingsManager).
package com.instabug.library;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.instabug.library.network.Request;
import com.instabug.library.network.features.AppFeaturesFetcher;
import com.instabug.library.util.InstabugSDKLogger;

import java.lang.ref.WeakReference;

public class Instabug {

    private static volatile String appToken;
    private static WeakReference<Activity> resumedActivity = new WeakReference<>(null);

    private static void checkBuilt() {
        if (appToken == null) {
            throw new IllegalStateException("Instabug API called before Instabug.Builder().build() was called");
        }
    }

    public static String getAppToken() throws IllegalStateException {
        checkBuilt();
        return appToken;
    }

    /** The activity in front, or null when none is; throws before build(). */
    public static Activity getResumedActivity() {
        checkBuilt();
        return resumedActivity.get();
    }

    public static class Builder {

        private final Application application;
        private final String token;

        public Builder(Application application, String token) {
            this.application = application;
            this.token = token;
        }

        /**
         * No invocation event is set up: the SDK opens its report on a shake by default, this stub
         * only through BugReporting.show.
         */
        public void build() {
            appToken = token;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    resumedActivity = new WeakReference<>(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if (resumedActivity.get() == activity) {
                        resumedActivity = new WeakReference<>(null);
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
            AppFeaturesFetcher.getInstance().fetchFeatures(application, new Request.Callbacks<String, Throwable>() {
                @Override
                public void onSucceeded(String features) {
                    InstabugSDKLogger.d(Instabug.class, features == null ? "Features unchanged" : "Features: " + features);
                }

                @Override
                public void onFailed(Throwable error) {
                    InstabugSDKLogger.d(Instabug.class, "Features not fetched: " + error);
                }
            });
        }
    }
}
