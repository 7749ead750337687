/*
 * A vertical LinearLayout whose first child is a title bar built in code: a RelativeLayout holding
 * a left image button, a tinted toolbar strip, a centered bold title and a right image button. The
 * XML constructor reads the title, icon visibility, icon drawables and background color from
 * styled attributes, both before and after the bar is built. The one-argument constructor keeps
 * the field defaults instead. Children declared in XML are added after the constructor has run, so
 * the title bar is always index 0. The public setters and click hooks need the views that
 * initCommonComponent creates.
 */
package com.bratara.MTSafe.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratara.MTSafe.R;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.common.Utility;

public class CommonLinearLayout extends LinearLayout {
    private RelativeLayout m_titleRelativeLayout;
    /**
     * Holds a color resource id, not a color value; initCommonComponent resolves it through
     * getResources().
     */
    private int m_titleBackgroundColor = R.color.main_color;
    private ImageView m_btnLeft, m_btnRight;
    private LinearLayout m_toolBar;
    private LinearLayout m_centerLinearLayout;
    private String m_titleName = "Title";
    private boolean m_showLeftIcon = false;
    private boolean m_showRightIcon = false;
    private TextView m_tvTitle;

    public CommonLinearLayout(Context context) {

        super(context);
        initCommonComponent(context);

    }

    public CommonLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is built, so the title bar is missing and m_tvTitle and
        // both buttons stay null.
        if (!isInEditMode()) {
            TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.CommonLinearLayout);
            // TypedArray.getString returns null when toolbarTitle is absent, which replaces
            // "Title" and leaves the title text empty.
            m_titleName = mTypedArray.getString(R.styleable.CommonLinearLayout_toolbarTitle);
            // The defaults differ by constructor: here the left icon is shown unless the attribute
            // says otherwise, while the one-argument constructor keeps it GONE.
            m_showLeftIcon = mTypedArray.getBoolean(R.styleable.CommonLinearLayout_showLeftIcon, true);
            m_showRightIcon = mTypedArray.getBoolean(R.styleable.CommonLinearLayout_showRightIcon, false);

            // Must come after the three reads above, because it applies m_titleName and both
            // visibility flags. It must also come before the icon code below, which needs the
            // buttons it creates.
            initCommonComponent(context);

            // Replaces the default left arrow only when leftIcon is set; the background is set
            // again to the same pressed-state drawable.
            if (mTypedArray.getDrawable(R.styleable.CommonLinearLayout_leftIcon) != null) {
                m_btnLeft.setImageDrawable(mTypedArray.getDrawable(R.styleable.CommonLinearLayout_leftIcon));
                m_btnLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_style_main_function_item));

            }
            if (mTypedArray.getDrawable(R.styleable.CommonLinearLayout_rightIcon) != null) {
                // rightIcon must be a BitmapDrawable, or this cast throws.
                m_btnRight.setImageBitmap(((BitmapDrawable) mTypedArray.getDrawable(R.styleable.CommonLinearLayout_rightIcon)).getBitmap());
            }


            // Overrides the main_color background set in initCommonComponent; with no
            // titleBackground attribute the color stays the same.
            m_titleRelativeLayout.setBackgroundColor(mTypedArray.getColor(R.styleable.CommonLinearLayout_titleBackground,
                    getResources().getColor(R.color.main_color)));

        }
    }

    public void SetTitle(String title) {
        m_titleName = title;
        m_tvTitle.setText(title);
    }

    public void hideToolButtons() {
        m_btnLeft.setVisibility(View.INVISIBLE);
        m_btnRight.setVisibility(View.INVISIBLE);
    }

    public void hideRightButton() {
        m_btnRight.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads the measured height, so it returns 0 until the layout has been measured.
     */
    public int getTitleHeight() {
        return m_titleRelativeLayout.getMeasuredHeight();
    }

    /**
     * Returns the right button itself, so callers can change its image or visibility directly.
     */
    public ImageView getFunctionButton() {
        return m_btnRight;
    }

    /**
     * Also forces the left button visible, even when showLeftIcon hid it.
     */
    public void setOnLeftIconClick(final View.OnClickListener c) {
        m_btnLeft.setVisibility(View.VISIBLE);
        m_btnLeft.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                c.onClick(v);
            }
        });
    }

    /**
     * Visibility is left unchanged, so the right button stays GONE unless showRightIcon showed it.
     */
    public void setOnFunctionIconClick(final OnClickListener c) {

        m_btnRight.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                c.onClick(v);
            }
        });
    }

    /**
     * Builds a 42dp square image button with 10px padding. alignParent is any RelativeLayout rule,
     * and it is added alongside CENTER_VERTICAL.
     */
    private ImageView getImageButton(Context context, int drawableResource,
                                     int alignParent) {
        ImageView imageButton = new ImageView(context);
        imageButton.setPadding(10, 10, 10, 10);
        imageButton.setImageDrawable(getResources().getDrawable(drawableResource));
        imageButton.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.button_style_main_function_item));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                Utility.dip2px(context, 42), Utility.dip2px(context, 42));
        lp.addRule(alignParent);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        imageButton.setLayoutParams(lp);

        return imageButton;
    }

    public void setTitle(String title) {
        m_titleName = title;
        m_tvTitle.setText(m_titleName);
    }

    /**
     * Besides returning the centered container, this assigns m_tvTitle, which SetTitle and
     * setTitle depend on.
     */
    private LinearLayout getLinearLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        linearLayout.setLayoutParams(lp);
        m_tvTitle = new BoldScaleTextView(context);
        m_tvTitle.setTextColor(getResources().getColor(R.color.white));
        // Replaces the size scaled by the BoldScaleTextView constructor, so on 800x1280 only the
        // mScreenScale multiplication below applies to the 18sp size.
        m_tvTitle.setTextSize(18);
        m_tvTitle.setText(m_titleName);
        m_tvTitle.setSingleLine();
        m_tvTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        m_tvTitle.getPaint().setFakeBoldText(true);// 加粗显示
        if (SafeApplication.getInstance().mScreenWidth == 800 && SafeApplication.getInstance().mScreenHeight == 1280) {
            m_tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_tvTitle
                    .getTextSize() * SafeApplication.getInstance().mScreenScale);
        }

        linearLayout.addView(m_tvTitle);

        return linearLayout;
    }

    /**
     * The strip is placed right of m_btnLeft by that view's id, so m_btnLeft must exist before
     * this runs.
     */
    private LinearLayout getToolbarLinearLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.RIGHT_OF, m_btnLeft.getId());
        lp.setMargins(10, 0, 0, 0);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.main_color_80percent));
        linearLayout.setLayoutParams(lp);
        return linearLayout;

    }

    /**
     * Builds the bar and adds it as this layout's first child. The order matters: m_btnLeft before
     * the toolbar that refers to it, and the visibility flags as they stand at the moment of the
     * call.
     */
    private void initCommonComponent(Context context) {
        this.setOrientation(VERTICAL);
        m_titleRelativeLayout = new RelativeLayout(context);
        m_titleRelativeLayout.setBackgroundColor(getResources().getColor(
                m_titleBackgroundColor));
        m_titleRelativeLayout.setGravity(Gravity.CENTER_VERTICAL);
        // CENTER_VERTICAL is passed as the alignment rule, so the left button takes
        // RelativeLayout's default left position.
        m_btnLeft = getImageButton(context, R.drawable.arrow_left,
                RelativeLayout.CENTER_VERTICAL);
        m_toolBar = getToolbarLinearLayout(context);
        m_centerLinearLayout = getLinearLayout(context);
        m_btnRight = getImageButton(context,
                R.drawable.toolbar_home_function,
                RelativeLayout.ALIGN_PARENT_RIGHT);

        m_titleRelativeLayout.addView(m_btnLeft);
        m_titleRelativeLayout.addView(m_toolBar);
        m_titleRelativeLayout.addView(m_centerLinearLayout);
        m_titleRelativeLayout.addView(m_btnRight);

        m_btnLeft.setVisibility(m_showLeftIcon ? VISIBLE : GONE);
        m_btnRight.setVisibility(m_showRightIcon ? VISIBLE : GONE);

        addView(m_titleRelativeLayout);


    }

}
