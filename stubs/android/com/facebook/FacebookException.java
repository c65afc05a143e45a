// Stand-in for the Facebook Android SDK: a failed Facebook call.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException() {
    }
}
