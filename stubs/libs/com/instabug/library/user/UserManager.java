// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.user), replacing the served
// instabug-core 9.1.4, which has no UserManager. The SDK's user: an anonymous id made once per process, and
// the e-mail of an identified user; the app never identifies one, so the e-mail stays empty.
package com.instabug.library.user;

import java.util.UUID;

public class UserManager {

    private static final String userId = UUID.randomUUID().toString();
    private static final String userEmail = "";

    public static String getUserId() {
        return userId;
    }

    public static String getUserEmail() {
        return userEmail;
    }

    public static boolean isIdentified() {
        return !userEmail.isEmpty();
    }
}
