/*
 * Stand-in for the game platform's sign-in and billing services, which are not rebuilt here.
 * Sign-in issues a new token for the account it is given. Billing answers unpaid;
 * only a test's own call to setPaid(true) makes it answer paid.
 */
package com.quavizo.sdk.platform;

import java.util.UUID;

public class PlatformService {
    private static boolean paid;

    public static String signIn(String account) {
        return UUID.randomUUID().toString();
    }

    public static boolean charge() {
        return paid;
    }

    public static void setPaid(boolean value) {
        paid = value;
    }
}
