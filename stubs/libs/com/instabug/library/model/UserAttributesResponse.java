// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.model), replacing the served
// instabug-core 9.1.4, which has no UserAttributesResponse. The user-attributes answer of the service:
// how long it stays fresh (seconds) and the attributes by key.
package com.instabug.library.model;

import java.util.Map;

public class UserAttributesResponse {

    private final long ttl;
    private final Map<String, String> attributes;

    public UserAttributesResponse(long ttl, Map<String, String> attributes) {
        this.ttl = ttl;
        this.attributes = attributes;
    }

    public long getTtl() {
        return ttl;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
