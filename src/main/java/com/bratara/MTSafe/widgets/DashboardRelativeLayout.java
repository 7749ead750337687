/*
 * A gauge view: a background image, a pointer ImageView turned around a pivot by RotateAnimation,
 * an optional caption and an optional tappable calculator text. The XML constructor reads styled
 * attributes, positions each child (often with fixed pixel values for particular screen sizes) and
 * then calls initIndicator. initIndicator snaps the pointer to startAngle with a zero-length
 * animation. rotate then animates from lastDegree to startAngle + degree. setFillAfter keeps the
 * pointer at each animation's end angle, and lastDegree carries that angle between calls.
 */
package com.bratara.MTSafe.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratara.MTSafe.R;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.widgets.MapFragment.CalculatorTextView;

public class DashboardRelativeLayout extends RelativeLayout {
    private TextView dashboardTextView;
    private CalculatorTextView calculatorTextView;
    private ImageView pointer;
    private RotateAnimation rotateAnimation;
    private int startAngle = 0;
    /**
     * The absolute angle the pointer was last sent to, which is startAngle plus the last degree
     * passed to rotate.
     */
    private float lastDegree = 0;
    /**
     * Pivot of the rotation in the pointer's own pixels, taken from the decoded pointer bitmap.
     */
    private float centerX = 0, centerY = 0;
    /**
     * Animation length in milliseconds. The XML attribute is given in seconds and multiplied by
     * 1000, so rotateSpeed 3 gives 3000 ms.
     */
    private int rotateSpeed = 2000;

    /**
     * This constructor sets no pointer drawable and never calls initIndicator. calculatorTextView
     * stays null here, and also when showCalculatorText is false, so SetCalculateText and
     * SetCalculateClickEvent need that attribute set.
     */
    public DashboardRelativeLayout(Context context) {
        super(context);
        pointer = new ImageView(context);
        dashboardTextView = new ScaleTextView(context);
        addView(pointer);
        addView(dashboardTextView);
    }

    public DashboardRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.DashboardRelativeLayout);

        dashboardTextView = new ScaleTextView(context);
        pointer = new ImageView(context);
        pointer.setImageDrawable(mTypedArray.getDrawable(R.styleable.DashboardRelativeLayout_pointSrc));
        startAngle = mTypedArray.getInteger(R.styleable.DashboardRelativeLayout_startAngle, 0);
        // The default of 2 becomes 2000 ms after the multiplication below, the same as the field
        // default.
        rotateSpeed = mTypedArray.getInteger(R.styleable.DashboardRelativeLayout_rotateSpeed, 2);
        rotateSpeed = rotateSpeed * 1000;

        float pointerTopMargin = mTypedArray.getDimension(R.styleable.DashboardRelativeLayout_pointerTopMargin, 0);
        boolean autoPointer = mTypedArray.getBoolean(R.styleable.DashboardRelativeLayout_autoPointer, false);
        // pointSrc must name a bitmap resource. The decoded size sets the rotation pivot.
        Bitmap bitmap = BitmapFactory.decodeResource(this.getContext()
                        .getResources(),
                mTypedArray.getResourceId(R.styleable.DashboardRelativeLayout_pointSrc, 0));
        // The pivot is the horizontal middle of the bitmap's bottom edge; a 41x120 bitmap gives
        // (20, 120) because the division is on ints.
        centerX = (float) (bitmap.getWidth() / 2);
        centerY = (float) bitmap.getHeight();
        if (autoPointer) {
            // Places the pivot at the vertical middle of the background, so a background is
            // required here. Example: background 400 high and pivot 120 gives a top margin of 80.
            pointerTopMargin = this.getBackground().getIntrinsicHeight() / 2 - centerY;
        }

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_HORIZONTAL);
        layoutParams.setMargins(0, (int) pointerTopMargin, 0, 0);
        pointer.setLayoutParams(layoutParams);

        //Calculator text
        if (mTypedArray.getBoolean(R.styleable.DashboardRelativeLayout_showCalculatorText, false)) {
            LayoutParams layoutParamsForcalculatorText = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // Fixed pixel margins are used for width 800 or 720, or else for height 800. Other
            // screens scale 80 and 220 by mScreenScale, so scale 1.5 gives margins 120 and 330.
            if (SafeApplication.getInstance().mScreenWidth == 800 ||
                    SafeApplication.getInstance().mScreenWidth == 720) {
                layoutParamsForcalculatorText.setMargins(125, 330, 0, 0);
            } else if (SafeApplication.getInstance().mScreenHeight == 800) {
                layoutParamsForcalculatorText.setMargins(67, 192, 0, 0);
            } else {
                layoutParamsForcalculatorText.setMargins((int)(80 * SafeApplication.getInstance().mScreenScale),
                        (int)(220 * SafeApplication.getInstance().mScreenScale),0,0);
            }

            // getDimension converts the attribute to pixels, which matches the COMPLEX_UNIT_PX
            // unit used below.
            float calculateSize = mTypedArray.getDimension(R.styleable.DashboardRelativeLayout_calculatorText, 12);
            calculatorTextView = new CalculatorTextView(context);
            calculatorTextView.setLayoutParams(layoutParamsForcalculatorText);
            calculatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateSize);
            if (SafeApplication.getInstance().mScreenHeight == 1280 && SafeApplication.getInstance().mScreenWidth == 800) {
                calculatorTextView.setTextSize(25);
                calculatorTextView.setTextScaleX(2.5f);

            }


            // On 800x1280 this block runs after the one above, so the text ends at 14sp with a
            // horizontal scale of 1.8.
            if (SafeApplication.getInstance().mScreenHeight == 1280 && SafeApplication.getInstance().mScreenWidth == 800) {
                calculatorTextView.setTextSize(14);
                calculatorTextView.setTextScaleX(1.8f);

            }
            // Children are added as calculator text, then caption, then pointer, so the pointer is
            // drawn on top of both.
            addView(calculatorTextView);
        }

        if (mTypedArray.getBoolean(R.styleable.DashboardRelativeLayout_showDashboardText, false)) {
            // showDashboardText requires the background to be a BitmapDrawable.
            BitmapDrawable bd = (BitmapDrawable) this.getBackground();
            int height = bd.getBitmap().getHeight();
            LayoutParams layoutParamsForDashboardText = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParamsForDashboardText.addRule(CENTER_HORIZONTAL);
            // Puts the text textBottomMargin above the background's bottom edge. Example: height 300,
            // offset 60 gives a top margin of 240.
            int dashboardDisplayZone = height
                    - (int) mTypedArray.getDimension(R.styleable.DashboardRelativeLayout_textBottomMargin, 0);

            // A first placement; the branches below recompute dashboardDisplayZone for two screen
            // sizes and set the margin again.
            layoutParamsForDashboardText.setMargins(0, dashboardDisplayZone, 0, 0);
            dashboardTextView.setLayoutParams(layoutParamsForDashboardText);
            dashboardTextView.setTextColor(getResources().getColor(
                    R.color.white));

            dashboardTextView.setText(mTypedArray.getString(R.styleable.DashboardRelativeLayout_dashboardText));
            if (SafeApplication.getInstance().mScreenHeight == 1280 && SafeApplication.getInstance().mScreenWidth == 800) {
                // On 800x1280 the bottom offset and the text size are both multiplied by
                // mScreenScale. Example: height 300, offset 60 and scale 2 give a top margin of
                // 180.
                dashboardDisplayZone = height
                        - (int) (mTypedArray.getDimension(R.styleable.DashboardRelativeLayout_textBottomMargin, 0) * SafeApplication.getInstance().mScreenScale);
                dashboardTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mTypedArray.getDimension(R.styleable.DashboardRelativeLayout_dashboardTextSize, 12) * SafeApplication.getInstance().mScreenScale);
            }else if(SafeApplication.getInstance().mScreenHeight == 800 && SafeApplication.getInstance().mScreenWidth == 480){
                // For 480x800 the offset is scaled and 10px is added back, while the text size is
                // left unscaled.
                dashboardDisplayZone = height + 10
                        - (int) (mTypedArray.getDimension(R.styleable.DashboardRelativeLayout_textBottomMargin, 0) * SafeApplication.getInstance().mScreenScale);
                dashboardTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mTypedArray.getDimension(R.styleable.DashboardRelativeLayout_dashboardTextSize, 12));
            } else {
                dashboardTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mTypedArray.getDimension(R.styleable.DashboardRelativeLayout_dashboardTextSize, 12));

            }
            layoutParamsForDashboardText.setMargins(0, dashboardDisplayZone, 0, 0);
            dashboardTextView.setLayoutParams(layoutParamsForDashboardText);

            addView(dashboardTextView);

        }
        // The pointer is added last in this constructor, after its layout params and margin are
        // set.
        addView(pointer);
        mTypedArray.recycle();
        // Must run after startAngle, centerX and centerY are read, since the initial animation
        // uses all three.
        initIndicator();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return super.onCheckIsTextEditor();
    }

    /**
     * In the XML constructor dashboardTextView is attached only when showDashboardText is true;
     * otherwise the text goes to a view that is not shown.
     */
    public void SetDashboardText(String text) {
        dashboardTextView.setText(text);
    }

    public void SetCalculateText(String text) {
        calculatorTextView.setText(text);
    }

    public void SetCalculateClickEvent(View.OnClickListener clickListener) {
        calculatorTextView.setOnClickListener(clickListener);

    }


    /**
     * Turns the pointer from 0 to startAngle at once and records startAngle as the current angle.
     */
    private void initIndicator() {
        rotateAnimation = new RotateAnimation(0, startAngle, centerX, centerY);
        rotateAnimation.setDuration(0);
        rotateAnimation.setFillAfter(true); // 设置动画结束后的状态一直保持动画结束状态
        pointer.startAnimation(rotateAnimation);
        lastDegree = startAngle;
    }

    /**
     * degree is relative to startAngle, and a call that targets the current angle is skipped.
     * Example: startAngle -120 and rotate(60) animates from -120 to -60; a second rotate(60) does
     * nothing. Each animation starts from the previous target, so a call made during a running
     * animation begins where that one was heading.
     */
    public void rotate(int degree) {


        if (startAngle + degree != lastDegree) {


            rotateAnimation = new RotateAnimation(lastDegree, startAngle
                    + degree, centerX, centerY);
            rotateAnimation.setDuration(rotateSpeed);
            rotateAnimation.setFillAfter(true); // 设置动画结束后的状态一直保持动画结束状态
            pointer.startAnimation(rotateAnimation);
            lastDegree = startAngle + degree;
        }
    }

}
