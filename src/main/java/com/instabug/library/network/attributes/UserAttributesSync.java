/*
 * Public entry point for syncing user attributes: create wires a repository over a fresh
 * NetworkManager and the "instabug" preferences into a syncer with a store. syncUserAttributes
 * checks preconditions and then hands the current user's details to that syncer.
 */
package com.instabug.library.network.attributes;

import android.content.Context;

import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.internal.preferences.PreferencesStorage;
import com.instabug.library.network.NetworkManager;
import com.instabug.library.user.UserManager;

import io.reactivex.Completable;

public class UserAttributesSync {

    private final UserAttributesSyncer syncer;

    UserAttributesSync(UserAttributesSyncer syncer) {
        this.syncer = syncer;
    }

    /**
     * Each call builds a new object graph, so repository instances, and their debouncers, are not
     * shared between results of separate create calls.
     */
    public static UserAttributesSync create(Context context) {
        NetworkManager networkManager = new NetworkManager();
        PreferencesStorage preferences = new PreferencesStorage(context, "instabug");
        UserAttributesRepository repository = new UserAttributesRepository(networkManager, preferences);
        UserAttributesStore store = new UserAttributesStore();
        UserAttributesSyncer syncer = new UserAttributesSyncer(repository, store);
        return new UserAttributesSync(syncer);
    }

    /**
     * Fetches the set of user attributes for the current user
     * and stores them.
     * */
    public Completable syncUserAttributes() {
        // Fails through the returned Completable rather than by throwing. Identification is
        // checked first, so an unidentified user gets that error even when the feature is also
        // off.
        if (!isUserIdentified()) {
            return Completable.error(new UnsupportedOperationException("current user is not identified"));
        }

        if (!isSyncFeatureAvailable()) {
            return Completable.error(new UnsupportedOperationException("sync feature is not available"));
        }

        // The token, user id and email are read at the moment of the call and passed along as
        // plain values.
        String appToken = Instabug.getAppToken();
        String userId = UserManager.getUserId();
        String userEmail = UserManager.getUserEmail();

        return syncer.syncAttributes(appToken, userId, userEmail);
    }

    boolean isUserIdentified() {
        return UserManager.isIdentified();
    }

    boolean isSyncFeatureAvailable() {
        return InstabugCore.isExperimentalFeatureAvailable(Feature.BE_USER_ATTRIBUTES);
    }
}
