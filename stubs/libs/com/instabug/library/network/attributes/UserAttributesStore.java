// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.network.attributes): the local
// store of user attributes that the app's UserAttributesSync and UserAttributesSyncer call, absent from the
// served instabug-core 9.1.4. One table for the whole process, kept in memory; each operation runs when its
// Completable is subscribed.
package com.instabug.library.network.attributes;

import com.instabug.library.model.UserAttribute;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.functions.Action;

class UserAttributesStore {

    private static final List<UserAttribute> table = new ArrayList<>();

    Completable deleteAll() {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                synchronized (table) {
                    table.clear();
                }
            }
        });
    }

    Completable insertAll(final List<UserAttribute> attributes) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                synchronized (table) {
                    table.addAll(attributes);
                }
            }
        });
    }
}
