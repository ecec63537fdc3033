/*
 * Hosts the React Native screen whose JavaScript component is registered as "PatientMRB" and keeps
 * it in the app's shared activity stack. The activity is pushed onto StackManager before base
 * setup and removed after teardown, and analytics calls follow resume and pause.
 */
package com.landatro.mobilemrb.rn;

import android.os.Bundle;
import android.view.KeyEvent;

import com.landatro.mobilemrb.utils.UmengAnalyticsUtils;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.zhuxing.frame.appManager.StackManager;

import javax.annotation.Nullable;

public class MyReactNativeActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pushed before super.onCreate so the stack already holds this activity while the React
        // view starts up.
        StackManager.getAppManager().addActivity(this);  //将当前Activity压栈
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    protected String getMainComponentName() {
        return "PatientMRB";
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengAnalyticsUtils.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengAnalyticsUtils.onPause(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this host from the React instance; the null check skips the call when there is
        // no manager.
        ReactInstanceManager reactInstanceManager = getReactInstanceManager();
        if(reactInstanceManager != null) {
            reactInstanceManager.onHostDestroy(this);
        }
        StackManager.getAppManager().finishActivity(this);  //将当前Activity出栈
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
}
