/*
 * Callback that receives an Android Context and an untyped data object.
 */
package com.renneren.util;

import android.content.Context;

public interface Handler {

    void handle(Context context, Object data);
}
