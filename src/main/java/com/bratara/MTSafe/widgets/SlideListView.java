/*
 * Adds no behaviour to ListView; only the constructor used when inflating from XML exists.
 */
package com.bratara.MTSafe.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The tracker list of the device manager; a plain ListView (trackers are removed on the device
 * info screen, not by swiping).
 */
public class SlideListView extends ListView {

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
