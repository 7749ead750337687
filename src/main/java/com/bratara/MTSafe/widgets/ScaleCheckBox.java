/*
 * A check box whose text size is enlarged once, at construction, on two screen layouts: 800 by
 * 1280, or any layout 1200 wide. In both cases the size is multiplied by the application's screen
 * scale times 0.7, and the text is drawn fake bold. The doScaleSize flag keeps the scaling from
 * being applied twice to the same instance. For example, 20 px text with a scale of 1.5 becomes 21
 * px.
 */
package com.bratara.MTSafe.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;

import com.bratara.MTSafe.SafeApplication;

/**
 * 自适应屏幕宽高的复选框组件<br>
 * 
 */
public class ScaleCheckBox extends CheckBox{
	private boolean doScaleSize = false;
	private boolean inited =false;
	
	public ScaleCheckBox(Context context){
		super(context);
		doScale();
	}
	
	public ScaleCheckBox(Context context, AttributeSet attrs){
		super(context, attrs);
		doScale();
	}
	
	private void doScale(){
		if(!doScaleSize){
			
			if(SafeApplication.getInstance().mScreenHeight == 1280
			&& SafeApplication.getInstance().mScreenWidth == 800){
				// getTextSize returns pixels, so the new size is also given in pixels. This way
				// the current size is multiplied rather than read in another unit.
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * SafeApplication.getInstance().mScreenScale * 0.7f);
			}
			if(SafeApplication.getInstance().mScreenWidth == 1200){
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * SafeApplication.getInstance().mScreenScale * 0.7f);
			}
			getPaint().setFakeBoldText(true);
			doScaleSize = true;
		}
		
		
	}
	
	private void initImage() {  
	    ViewTreeObserver vto = getViewTreeObserver();  
	    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()  
	    {    
	        @Override  
	        public boolean onPreDraw() {    
	            // 按屏幕比例缩放文字大小
	            if(!inited){
	            	inited = false;
	            	setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * 
	            			SafeApplication.getInstance().mScreenScale);
	            }
	            // Returning false from a pre-draw listener cancels the current drawing pass.
	            return false;    
	        }  
	    });  
	}
}
