/*
 * Stands in for SetCookieCache of PersistentCookieJar (com.franmontiel:PersistentCookieJar), which
 * no Maven registry serves: the in-memory cookie set, where a cookie replaces an earlier one with
 * the same name, domain and path.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public SetCookieCache() {
    }

    private static String key(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name()
                + (cookie.hostOnly() ? "|hostOnly" : "");
    }

    public synchronized void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.put(key(cookie), cookie);
        }
    }

    public synchronized void removeAll(Collection<Cookie> oldCookies) {
        for (Cookie cookie : oldCookies) {
            cookies.remove(key(cookie));
        }
    }

    public synchronized List<Cookie> cookies() {
        return new ArrayList<>(cookies.values());
    }

    public synchronized void clear() {
        cookies.clear();
    }
}
