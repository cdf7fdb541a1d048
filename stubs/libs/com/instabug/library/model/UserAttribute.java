// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.model), replacing the served
// instabug-core 9.1.4, which has no UserAttribute. One key/value attribute of a user with its sync
// bookkeeping (owner's user id, whether it is synced, its dirty state); immutable, changed through a Builder.
package com.instabug.library.model;

public class UserAttribute {

    private final String key;
    private final String value;
    private final String userId;
    private final boolean synced;
    private final int dirtyState;

    private UserAttribute(Builder builder) {
        key = builder.key;
        value = builder.value;
        userId = builder.userId;
        synced = builder.synced;
        dirtyState = builder.dirtyState;
    }

    public Builder toBuilder() {
        return new Builder(key, value).setUserId(userId).setSynced(synced).setDirtyState(dirtyState);
    }

    public static class Builder {

        private final String key;
        private final String value;
        private String userId;
        private boolean synced;
        private int dirtyState;

        public Builder(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setSynced(boolean synced) {
            this.synced = synced;
            return this;
        }

        public Builder setDirtyState(int dirtyState) {
            this.dirtyState = dirtyState;
            return this;
        }

        public UserAttribute build() {
            return new UserAttribute(this);
        }
    }
}
