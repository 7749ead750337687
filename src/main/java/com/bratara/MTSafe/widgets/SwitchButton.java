/*
 * Draws the switch itself instead of using a button drawable. It measures to a fixed dp size
 * unless the parent dictates otherwise, and paints a green or grey rounded track with a white
 * thumb from isChecked. A click toggles the state through CompoundButton, and setChecked requests
 * a redraw so the picture follows the state.
 */
package com.bratara.MTSafe.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A two-state switch: a rounded track with a round thumb on the left (off) or right (on). A click
 * toggles it, and setChecked notifies the OnCheckedChangeListener as any CompoundButton does.
 */
public class SwitchButton extends CompoundButton {
    private static final int WIDTH_DP = 52;
    private static final int HEIGHT_DP = 28;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the dp size unless the spec is exact or smaller. At density 2 the
        // default is 104x56 px.
        setMeasuredDimension(resolveSize((int) (WIDTH_DP * density), widthMeasureSpec),
                resolveSize((int) (HEIGHT_DP * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        // Half the height as corner radius gives fully round ends.
        float radius = h / 2f;
        mTrack.set(0, 0, getWidth(), h);
        mPaint.setColor(isChecked() ? Color.rgb(0x4C, 0xAF, 0x50) : Color.rgb(0xBD, 0xBD, 0xBD));
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);
        // A tenth of the height is left around the thumb: at h 56, the radius 28 gives a thumb of
        // 25.2.
        float inset = h / 10f;
        // The thumb sits one radius in from the left end when off and from the right end when on.
        float cx = isChecked() ? getWidth() - radius : radius;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, radius, radius - inset, mPaint);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // onDraw reads isChecked, so each change needs a redraw.
        invalidate();
    }
}
