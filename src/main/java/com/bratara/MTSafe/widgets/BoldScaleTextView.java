/*
 * A TextView that, once at construction, enlarges its text on some screen sizes using the app-wide
 * screen metrics from SafeApplication, then draws it in fake bold.
 */
package com.bratara.MTSafe.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.bratara.MTSafe.SafeApplication;

public class BoldScaleTextView extends TextView {
    /**
     * Set at the end of the first doScale run, so another call never scales the size a second
     * time.
     */
    private boolean doScaleSize = false;

    public BoldScaleTextView(Context context) {
        super(context);
        doScale();
    }

    public BoldScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doScale();
    }

    private void doScale() {
        if (!this.doScaleSize) {
            if (SafeApplication.getInstance().mScreenHeight == 1280 &&
                    SafeApplication.getInstance().mScreenWidth == 800) {
                // Example: scale 2.0 and 20px text gives 20 * 1.6 = 32px.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * (SafeApplication.getInstance().mScreenScale * 0.8f));
            }
            // This check does not exclude the one above, so width 1200 scales by mScreenScale *
            // 0.8 whatever the height is.
            if (SafeApplication.getInstance().mScreenWidth == 1200) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * SafeApplication.getInstance().mScreenScale * 0.8f);
            }
            getPaint().setFakeBoldText(true);
            this.doScaleSize = true;
        }
    }
}
