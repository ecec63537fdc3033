/*
 * A settings screen with an empty widget setup whose layout resource id is 0.
 */
package com.landatro.mobilemrb.ui;

import com.landatro.mobilemrb.common.base.BaseActivity;

/**
 * 设置
 */

public class SettingActivity extends BaseActivity{



    @Override
    public void initWidget() {

    }

    @Override
    protected int getLayoutView() {
        return 0;
    }
}
