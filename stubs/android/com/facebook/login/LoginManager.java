// Stand-in for the Facebook Android SDK. A login starts ACTION_LOGIN with startActivityForResult;
// whoever plays the Facebook login screen answers with RESULT_OK and a result Intent carrying the
// account as the EXTRA_* extras (EXTRA_ID is required). The CallbackManager then calls onSuccess;
// any other answer calls onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_ID = "facebookLogin.id";
    public static final String EXTRA_NAME = "facebookLogin.name";
    public static final String EXTRA_EMAIL = "facebookLogin.email";
    public static final int REQUEST_CODE = 0xface;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, (resultCode, data) -> {
            String id = data == null ? null : data.getStringExtra(EXTRA_ID);
            if (resultCode == Activity.RESULT_OK && id != null)
                callback.onSuccess(new LoginResult(new AccessToken(id, data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL))));
            else
                callback.onCancel();
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }
}
