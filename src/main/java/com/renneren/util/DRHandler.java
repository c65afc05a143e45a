/*
 * Callback for handling a text message with an Android Context.
 */
package com.renneren.util;

import android.content.Context;

public interface DRHandler {
    void handle(Context context, String message);
}
