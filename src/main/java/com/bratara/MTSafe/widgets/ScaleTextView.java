/*
 * A text view whose pixel text size is multiplied once, at construction, by the application's
 * screen scale times 0.7 on an 800 by 1280 screen or any screen 1200 wide. Unlike the edit text
 * and check box versions, it does not change the bold setting. Subclasses that call setTextSize
 * later replace the scaled size.
 */
package com.bratara.MTSafe.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.bratara.MTSafe.SafeApplication;

/**
 * 自适应屏幕宽高的文本框组件<br>
 * 
 */
public class ScaleTextView extends TextView{
	private boolean doScaleSize = false;

	
	public ScaleTextView(Context context){
		super(context);
		doScale();
	}
	
	public ScaleTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		doScale();
	}
	
	private void doScale(){
		if(!doScaleSize){
			if(SafeApplication.getInstance().mScreenHeight == 1280
			&& SafeApplication.getInstance().mScreenWidth == 800){
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * (SafeApplication.getInstance().mScreenScale * 0.7f));
			}
			if(SafeApplication.getInstance().mScreenWidth == 1200){
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * SafeApplication.getInstance().mScreenScale * 0.7f);
			}
			doScaleSize = true;
		}
		
		
	}
}
