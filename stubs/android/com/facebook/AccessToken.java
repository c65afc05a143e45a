// Stand-in for the Facebook Android SDK: the login's token, here the account that logged in.
package com.facebook;

public final class AccessToken {
    final String userId, name, email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }
}
