/*
 * Adds nothing to ListView; it only offers the XML-inflation constructor.
 */
package com.bratara.MTSafe.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the popup main menu; a plain ListView.
 */
public class SimpleListView extends ListView {

    public SimpleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
