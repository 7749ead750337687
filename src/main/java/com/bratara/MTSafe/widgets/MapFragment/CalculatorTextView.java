/*
 * A text view that stretches its glyphs horizontally by a factor picked from exact screen
 * dimensions, shows white centered placeholder text, and pads itself by five scaled pixels.
 */
package com.bratara.MTSafe.widgets.MapFragment;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.bratara.MTSafe.R;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.widgets.ScaleTextView;

public class CalculatorTextView extends ScaleTextView {

	public CalculatorTextView(Context context) {
		super(context);
		init();
	}

	public CalculatorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		RelativeLayout.LayoutParams layoutParamsForcalculatorText = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		

		setLayoutParams(layoutParamsForcalculatorText);

		// These are separate ifs, not else-ifs, so later matches overwrite earlier ones: a
		// 1080x1800 screen first gets 2.8 and then 3.1, and any width not listed keeps the view's
		// default scale.
		if (SafeApplication.getInstance().mScreenWidth == 480) {
			this.setTextScaleX(2.2f);
		}

		if (SafeApplication.getInstance().mScreenWidth == 720) {
			this.setTextScaleX(2.5f);
		}

		if (SafeApplication.getInstance().mScreenWidth == 800) {
			this.setTextScaleX(2.5f);
		}

		if (SafeApplication.getInstance().mScreenWidth == 1080) {
			this.setTextScaleX(2.8f);
		}

		if (SafeApplication.getInstance().mScreenWidth == 1080
				&& SafeApplication.getInstance().mScreenHeight == 1800) {
			this.setTextScaleX(3.1f);
		}

		setTextColor(getResources().getColor(R.color.white));
		setLayoutParams(layoutParamsForcalculatorText);
		setGravity(Gravity.CENTER);

		setText("000000");

		// Only on 800x1280 is the text size also multiplied by the screen scale, in pixels.
		if (SafeApplication.getInstance().mScreenHeight == 1280
				&& SafeApplication.getInstance().mScreenWidth == 800) {
			// For example, a 20 px text size with a screen scale of 2.0 becomes 40 px.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getTextSize()
					* SafeApplication.getInstance().mScreenScale);
		}

		// The cast truncates, so a screen scale of 1.5 gives 7 px on each side.
		int padding = (int) (5 * SafeApplication.getInstance().mScreenScale);

		setPadding(padding, padding, padding, padding);
	}
}
