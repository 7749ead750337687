/*
 * Shows a map fragment in controller-monitor mode inside the activity_test layout, through
 * CommonFragmentActivity's initFragment.
 */
package com.bratara.MTSafe;

import android.os.Bundle;

import com.bratara.MTSafe.map.MeiMapType;

public class ShowOnMapActivity extends CommonFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        initFragment(MeiMapType.TYPE_CONTROLLER_MONITOR);
    }
}
