/*
 * Fetches the app's feature settings with a conditional GET, sending the stored features hash as
 * an "If-Match" header. A single shared instance holds a NetworkManager and a two-second
 * Debouncer, and each fetch request goes through that debouncer. The request runs on the io
 * scheduler. A 200 reply stores the new hash and passes the body to the caller's success callback,
 * while other codes pass null. Errors from building the request or from the network go to the
 * failure callback.
 */
package com.instabug.library.network.features;

import android.content.Context;

import com.instabug.library.network.NetworkManager;
import com.instabug.library.network.Request;
import com.instabug.library.network.RequestResponse;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.Debouncer;
import com.instabug.library.util.InstabugSDKLogger;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class AppFeaturesFetcher {

    private static volatile AppFeaturesFetcher instance;
    private final Debouncer debouncer;
    private NetworkManager networkManager;

    /**
     * Lazily creates the instance on first call; later calls return the same object, and with it
     * the same debouncer.
     */
    public static AppFeaturesFetcher getInstance() {
        if (instance == null) {
            instance = new AppFeaturesFetcher();
        }
        return instance;
    }

    private AppFeaturesFetcher() {
        networkManager = new NetworkManager();
        debouncer =  new Debouncer(TimeUnit.SECONDS.toMillis(2L));
    }

    /**
     * The request is handed to the debouncer as a Runnable, so nothing is sent from this call
     * directly, and the callbacks fire later from the network side.
     */
    public void fetchFeatures(final Context context, final Request.Callbacks<String, Throwable> callbacks) {
        debouncer.debounce(new Runnable() {
            @Override
            public void run() {
                requestFeatures(context, callbacks);
            }
        });
    }

    /**
     * The stored hash goes out as "If-Match"; a 200 reply replaces it in parseFeaturesResponse.
     */
    Request buildFeaturesRequest(final Context context, final NetworkManager networkManager) throws JSONException {
        String eTag = SettingsManager.getInstance().getFeaturesHash();
        Request.RequestParameter eTagHeader = new Request.RequestParameter("If-Match", eTag);

        Request request = networkManager.buildRequest(context, Request.Endpoint.APP_SETTINGS, Request.RequestMethod.Get);
        request.addHeader(eTagHeader);
        return request;
    }

    private void requestFeatures(final Context context, final Request.Callbacks<String, Throwable> callbacks) {
        try {
            InstabugSDKLogger.d(this, "Getting enabled features for this application");
            final Request request = buildFeaturesRequest(context, networkManager);

            // subscribeOn moves the request onto the io scheduler, so the callbacks run there, not
            // on the caller's thread.
            networkManager
                    .doRequest(request)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new DisposableObserver<RequestResponse>() {
                        @Override
                        public void onStart() {
                            InstabugSDKLogger.d(this, "getAppFeatures request started");
                        }

                        @Override
                        public void onNext(RequestResponse requestResponse) {
                            handleResponse(requestResponse);
                        }

                        @Override
                        public void onError(Throwable e) {
                            InstabugSDKLogger.d(this, "getAppFeatures request got error: " + e.getMessage());
                            callbacks.onFailed(e);
                        }

                        @Override
                        public void onComplete() {
                            InstabugSDKLogger.d(this, "getAppFeatures request completed");
                        }

                        public void handleResponse(RequestResponse requestResponse) {
                            // onSucceeded also gets called for 304 and unhandled codes, with null
                            // as the value, so callers must treat null as "no new features".
                            callbacks.onSucceeded(parseFeaturesResponse(requestResponse));
                        }
                    });

        } catch (JSONException e) {
            // A JSONException while building the request reports failure at once, and no network
            // call is made.
            callbacks.onFailed(e);
        }
    }

    private String parseFeaturesResponse(RequestResponse requestResponse) {

        int responseCode = requestResponse.getResponseCode();
        InstabugSDKLogger.v(this, "getAppFeatures: "+requestResponse.toString());
        // Only 200 changes state: it saves the reply's "If-Match" header as the new hash and
        // returns the body cast to String. A 304 or any other code logs and falls through to
        // return null.
        switch (responseCode) {
            case 200:
                String eTag = requestResponse.getHeaders().get("If-Match");
                SettingsManager.getInstance().setFeaturesHash(eTag);
                return (String) requestResponse.getResponseBody();
            case 304:
                InstabugSDKLogger.d(this, "Features list did not get modified. Moving on...");
                break;
            default:
                InstabugSDKLogger.d(this, "Caught unhandled case with code (" + responseCode + ")");
                break;
        }

        return null;
    }
}
