/*
 * Fetches a user's attributes over the network, but only once the stored time-to-live since the
 * last sync has passed, and records sync state in preferences as it goes. A response below 400
 * stamps the last sync time. Only a 200 response carries on: its hash header, body, TTL and
 * attribute map are pulled out in turn and turned into a list of UserAttribute. The stored hash,
 * TTL and sync time feed back into the next request and the next due check.
 */
package com.instabug.library.network.attributes;

import com.instabug.library.internal.preferences.PreferencesStorage;
import com.instabug.library.internal.repository.Repository;
import com.instabug.library.model.UserAttribute;
import com.instabug.library.model.UserAttributesResponse;
import com.instabug.library.network.NetworkManager;
import com.instabug.library.network.Request;
import com.instabug.library.network.RequestResponse;
import com.instabug.library.util.Debouncer;
import com.instabug.library.util.TimeUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Repository front-end for user attributes related ops.
 */
class UserAttributesRepository extends Repository<List<UserAttribute>, Request> {

    private final NetworkManager networkManager;
    private final PreferencesStorage preferences;
    /**
     * A single two-second Debouncer per repository instance, so it sits over every
     * fetchUserAttributes call made on this object.
     */
    private final Debouncer throttler = new Debouncer(TimeUnit.SECONDS.toMillis(2));

    UserAttributesRepository(NetworkManager networkManager, PreferencesStorage preferences) {
        this.preferences = preferences;
        this.networkManager = networkManager;
    }

    /**
     * Returns an empty stream when no sync is due or the reply is not a 200. A parse failure in
     * the mapping steps reaches subscribers as an error.
     */
    public Observable<List<UserAttribute>> fetchUserAttributes(final Request request) {
        // doRequestIfDue runs right here, when the chain is built, not on subscription. So the due
        // check uses the clock at the moment fetchUserAttributes is called.
        return throttler
                .debounce(doRequestIfDue(request))
                .filter(new Predicate<RequestResponse>() {
                    @Override
                    public boolean test(RequestResponse response) throws Exception {
                        return isErrorFree(response);
                    }

                    boolean isErrorFree(RequestResponse response) {
                        // Codes below 400 pass, including 304, so a not-modified reply still
                        // counts as a successful contact.
                        return response.getResponseCode() < 400;
                    }
                })
                .doOnNext(new Consumer<RequestResponse>() {
                    @Override
                    public void accept(RequestResponse response) throws Exception {
                        // Runs before the 200-only filter, so a 304 also restarts the TTL window.
                        // Without this, every later call would hit the network again.
                        updateLastSyncTime(response);
                    }

                    private void updateLastSyncTime(RequestResponse response) {
                        saveLastSyncTime(TimeUtils.currentTimeMillis());
                    }
                })
                .filter(new Predicate<RequestResponse>() {
                    @Override
                    public boolean test(RequestResponse response) throws Exception {
                        return isOk(response);
                    }

                    private boolean isOk(RequestResponse response) {
                        // Only a 200 has a body to parse; a 304 stops here and the stream ends
                        // with no values.
                        return response.getResponseCode() == 200;
                    }
                })
                .doOnNext(new Consumer<RequestResponse>() {
                    @Override
                    public void accept(RequestResponse response) throws Exception {
                        saveHashFromResponse(response);
                    }

                    private void saveHashFromResponse(RequestResponse response) {
                        // Reads the response's "If-Match" header; buildRequest later sends
                        // whatever is stored here.
                        String hash = response.getHeaders().get("If-Match");
                        saveHash(hash);

                    }
                })
                .map(new Function<RequestResponse, String>() {
                    @Override
                    public String apply(RequestResponse response) throws Exception {
                        return extractBody(response);
                    }

                    private String extractBody(RequestResponse response) {
                        return UserAttributesUtils.getResponseBody(response);
                    }
                })
                .map(new Function<String, UserAttributesResponse>() {
                    @Override
                    public UserAttributesResponse apply(String body) throws Exception {
                        return parseUserAttributes(body);
                    }

                    private UserAttributesResponse parseUserAttributes(String body) throws Exception {
                        return UserAttributesUtils.parseResponse(body);
                    }
                })
                .doOnNext(new Consumer<UserAttributesResponse>() {
                    @Override
                    public void accept(UserAttributesResponse userAttrsResponse) throws Exception {
                        updateTtl(userAttrsResponse);
                    }

                    private void updateTtl(UserAttributesResponse userAttrsResponse) {
                        long ttlInSeconds = userAttrsResponse.getTtl();
                        // The server TTL is in seconds but isSyncDue compares milliseconds, so,
                        // for example, a TTL of 3600 is stored as 3,600,000.
                        long ttlInMillis = TimeUnit.SECONDS.toMillis(ttlInSeconds);
                        saveTtl(ttlInMillis);
                    }
                })
                .map(new Function<UserAttributesResponse, Map<String, String>>() {
                    @Override
                    public Map<String, String> apply(UserAttributesResponse response) throws Exception {
                        return extractAttributes(response);
                    }

                    private Map<String, String> extractAttributes(UserAttributesResponse response) {
                        return response.getAttributes();
                    }
                })
                .map(new Function<Map<String, String>, List<UserAttribute>>() {
                    @Override
                    public List<UserAttribute> apply(Map<String, String> attrs) throws Exception {
                        return parseAttributeList(attrs);
                    }

                    private List<UserAttribute> parseAttributeList(Map<String, String> attrs) {
                        return UserAttributesUtils.toUserAttributes(attrs);
                    }
                });
    }

    /**
     * The hash is read from preferences at call time, so it reflects the last 200 response saved
     * before this call.
     */
    Request buildRequest(String appToken, String userId, String userEmail) {
        return UserAttributesUtils.buildRequest(appToken, userId, userEmail, getHash());
    }

    Observable<RequestResponse> doRequestIfDue(Request request) {
        if (isSyncDue(TimeUtils.currentTimeMillis())) {
            return networkManager.doRequest(request);
        } else {
            // Not due, so no request is made and the downstream steps see nothing.
            return Observable.empty();
        }
    }

    /**
     * Last sync time, TTL and hash each live under a fixed key in the injected preferences. The
     * pipeline writes them, and isSyncDue and buildRequest read them back.
     */
    void saveLastSyncTime(long lastSyncTime) {
        preferences.putLong("key_user_attrs_last_sync", lastSyncTime);
    }

    long getLastSyncTime() {
        return preferences.getLong("key_user_attrs_last_sync");

    }

    void saveTtl(long ttl) {
        preferences.putLong("key_user_attrs_ttl", ttl);
    }

    long getTtl() {
        return preferences.getLong("key_user_attrs_ttl");
    }

    void saveHash(String hash) {
        preferences.putString("key_user_attrs_hash", hash);
    }


    String getHash() {
        return preferences.getString("key_user_attrs_hash");
    }

    /**
     * Due only when strictly more than the TTL has passed. For example, with the last sync at
     * 10,000 and a TTL of 5,000, a time of 15,000 gives 5,000, which is not above 5,000, so it is
     * not due; 15,001 is due.
     */
    boolean isSyncDue(long timeNow) {
        long prevSync = getLastSyncTime();
        long ttl = getTtl();

        return (timeNow - prevSync) > ttl;
    }

}
