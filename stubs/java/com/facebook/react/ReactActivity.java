// Stand-in for React Native, written from this app's calls; no JavaScript engine or bundle runs here.
package com.facebook.react;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zhuxing.frame.utils.SPUtils;

import javax.annotation.Nullable;

/**
 * The host screen of a React Native component. With no JavaScript engine it shows a plain screen
 * that names the component and the module it was opened for: the app names the module in the
 * "RNModuleEnter" preference before each start, and may pass launch options as intent extras.
 */
public abstract class ReactActivity extends Activity {

    private ReactInstanceManager reactInstanceManager;

    @Nullable
    protected String getMainComponentName() {
        return null;
    }

    @Nullable
    protected Bundle getLaunchOptions() {
        return getIntent().getExtras();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactInstanceManager = new ReactInstanceManager();
        StringBuilder text = new StringBuilder("React Native is not available here.\n\n");
        text.append("Component: ").append(getMainComponentName()).append('\n');
        text.append("Module: ").append(SPUtils.get(this, "RNModuleEnter", "")).append('\n');
        Bundle options = getLaunchOptions();
        if (options != null) {
            for (String key : options.keySet()) {
                text.append("Launch option ").append(key).append(": ").append(options.get(key)).append('\n');
            }
        }
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        view.setPadding(32, 32, 32, 32);
        setContentView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    protected ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }
}
