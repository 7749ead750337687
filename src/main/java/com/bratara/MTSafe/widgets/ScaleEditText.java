/*
 * An edit text with the same one-time rule as the other scale widgets. On an 800 by 1280 screen,
 * or any screen 1200 wide, its pixel text size is multiplied by the application's screen scale
 * times 0.7, and the text is always drawn fake bold.
 */
package com.bratara.MTSafe.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.bratara.MTSafe.SafeApplication;

/**
 * 自适应屏幕宽高的编辑框组件<br>
 * 
 */
public class ScaleEditText extends EditText{
	private boolean doScaleSize = false;

	
	public ScaleEditText(Context context){
		super(context);
		doScale();
	}
	
	public ScaleEditText(Context context, AttributeSet attrs){
		super(context, attrs);
		doScale();
	}
	
	private void doScale(){
		if(!doScaleSize){
			
			if(SafeApplication.getInstance().mScreenHeight == 1280
			&& SafeApplication.getInstance().mScreenWidth == 800){
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * SafeApplication.getInstance().mScreenScale * 0.7f);
			}
			if(SafeApplication.getInstance().mScreenWidth == 1200){
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * SafeApplication.getInstance().mScreenScale * 0.7f);
			}
			getPaint().setFakeBoldText(true);
			doScaleSize = true;
		}
		
		
	}
	
}
