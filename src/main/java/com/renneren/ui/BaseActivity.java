/*
 * Contract for activities that show alerts and progress, check for an app update and read the
 * installed version code; DRActivity implements it through its UIManager.
 */
package com.renneren.ui;

import android.content.DialogInterface;

public interface BaseActivity {
    void showAlert(String title, String message);
    void showAlert(String title, String message, String actionTitle1, DialogInterface.OnClickListener handler1);
    void showAlert(String title, String message, String actionTitle1, DialogInterface.OnClickListener handler1, String actionTitle2, DialogInterface.OnClickListener handler2);
    void showProgress();
    void showProgress(String message);
    void dismissProgress();
    void checkForUpdate(Runnable continueWork);
    void update();
    int getVersion();
}
