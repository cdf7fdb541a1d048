/*
 * Turns one fetch of a user's attributes into a replacement of the local store's contents. It
 * builds the request, asks the repository for the list, and stamps each attribute with the user
 * id, an unsynced flag and a dirty state. It then deletes everything in the store before inserting
 * the new list. When the repository emits nothing, the store steps never run and the Completable
 * just completes.
 */
package com.instabug.library.network.attributes;

import com.instabug.library.model.UserAttribute;
import com.instabug.library.network.Request;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

class UserAttributesSyncer {

    private final UserAttributesRepository repository;
    private final UserAttributesStore store;

    UserAttributesSyncer(UserAttributesRepository repository, UserAttributesStore store) {
        this.repository = repository;
        this.store = store;
    }

    Completable syncAttributes(final String appToken, final String userId, final String userEmail) {
        // buildRequest runs eagerly inside just, so the stored hash is read when syncAttributes is
        // called, not when it is subscribed.
        return Observable
                .just(repository.buildRequest(appToken, userId, userEmail))
                .flatMap(new Function<Request, ObservableSource<List<UserAttribute>>>() {
                    @Override
                    public ObservableSource<List<UserAttribute>> apply(Request request) throws Exception {
                        return queryAttributes(request);
                    }

                    private ObservableSource<List<UserAttribute>> queryAttributes(Request request) {
                        return repository.fetchUserAttributes(request);
                    }
                })
                .map(new Function<List<UserAttribute>, List<UserAttribute>>() {
                    @Override
                    public List<UserAttribute> apply(List<UserAttribute> attributes) throws Exception {
                        return attachMetadata(attributes);
                    }

                    private List<UserAttribute> attachMetadata(List<UserAttribute> attributes) {
                        // Every fetched attribute is marked as not synced with dirty state 1 and
                        // tied to the userId given to syncAttributes.
                        return attachSyncMetadata(attributes, userId, false, 1);
                    }
                })
                .flatMapCompletable(new Function<List<UserAttribute>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(List<UserAttribute> attributes) throws Exception {
                        return toCompletable(attributes);
                    }

                    private CompletableSource toCompletable(List<UserAttribute> attributes) {
                        // concatArray subscribes to the insert only after the delete completes, so
                        // the old rows are gone before the new ones go in. An error in the delete
                        // skips the insert.
                        return Completable.concatArray(
                                store.deleteAll(),
                                store.insertAll(attributes)
                        );
                    }
                });
    }


    /**
     * Rebuilds each attribute through its builder with the three values and adds it to a new list,
     * in input order. An empty input gives an empty list.
     */
    List<UserAttribute> attachSyncMetadata(List<UserAttribute> attrs, String
            userId, boolean synced, int dirtyState) {
        List<UserAttribute> syncedAttributes = new ArrayList<>();
        for (UserAttribute attr : attrs) {
            attr = attr.toBuilder()
                    .setSynced(synced)
                    .setUserId(userId)
                    .setDirtyState(dirtyState)
                    .build();
            syncedAttributes.add(attr);
        }
        return syncedAttributes;
    }

}
