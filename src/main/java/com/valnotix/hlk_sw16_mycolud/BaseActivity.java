/*
 * Base for the app's screens: it stores the activity as mContext, so subclasses can use it only
 * after calling super.onCreate.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class BaseActivity extends Activity {
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }
}
