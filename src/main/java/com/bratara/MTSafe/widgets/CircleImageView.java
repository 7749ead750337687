/*
 * Draws the drawable as a centre-cropped circle with an optional border ring. The drawable becomes
 * a bitmap and a clamped BitmapShader only when the drawable object changes. Every draw recomputes
 * the shader matrix from the padded content size, so the view needs no size-change handling.
 */
package com.bratara.MTSafe.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bratara.MTSafe.R;

/**
 * An ImageView that draws its image centre-cropped to a circle, with an optional ring of
 * border_width in border_color. Bitmaps and drawables may be set at any time.
 */
public class CircleImageView extends ImageView {
    /**
     * Pixels from border_width, 0 when unset; it also sets the stroke width and shrinks the image
     * circle.
     */
    private final int mBorderWidth;
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    /**
     * The drawable the current shader was made from; a new drawable makes a new shader.
     */
    private Drawable mShaderDrawable;
    private Bitmap mBitmap;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
        a.recycle();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        // The check compares object identity, so setting a different drawable rebuilds the bitmap
        // and shader.
        if (drawable != mShaderDrawable) {
            mBitmap = toBitmap(drawable, width, height);
            mShaderDrawable = drawable;
            mBitmapPaint.setShader(new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // The smaller side sets the circle: 100x80 of content gives radius 40.
        float radius = Math.min(width, height) / 2f;
        float innerRadius = radius - mBorderWidth;

        // Centre-crop the bitmap onto the inner circle.
        float scale = Math.max(2 * innerRadius / mBitmap.getWidth(), 2 * innerRadius / mBitmap.getHeight());
        mShaderMatrix.setScale(scale, scale);
        // Moves the scaled bitmap's centre onto the circle centre.
        mShaderMatrix.postTranslate(cx - mBitmap.getWidth() * scale / 2f, cy - mBitmap.getHeight() * scale / 2f);
        mBitmapPaint.getShader().setLocalMatrix(mShaderMatrix);
        canvas.drawCircle(cx, cy, innerRadius, mBitmapPaint);

        if (mBorderWidth > 0) {
            // A stroke straddles its path, so radius - border/2 puts the ring exactly between the
            // inner circle and the outer edge. Border 4 and radius 40 give a path at 38 covering
            // 36 to 40.
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }

    private static Bitmap toBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // The drawable's own bitmap is used as it is, at its own size; the matrix in onDraw
            // does the scaling.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, which report -1, are drawn at the view's content
        // size.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable's own bounds belong to ImageView, so they are put back afterwards.
        Rect old = drawable.copyBounds();
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        drawable.setBounds(old);
        return bitmap;
    }
}
