package com.obrilia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cut to the largest circle centred in its content area. The
 * picture is first drawn as a plain ImageView would draw it (scale type, padding), then only the
 * circle of it is put on screen.
 */
public class RoundedImageView extends ImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mBitmap;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // createBitmap throws for a zero side, and without a drawable there is nothing to draw.
        if (getDrawable() == null || width == 0 || height == 0) {
            return;
        }
        // The bitmap is reused while the view keeps its size.
        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // Cleared so pixels of the last frame do not show through transparent parts.
        mBitmap.eraseColor(Color.TRANSPARENT);
        super.onDraw(new Canvas(mBitmap));

        // The bitmap maps one to one onto the view, so the circle shows the same pixels a plain
        // ImageView would.
        mPaint.setShader(new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int contentHeight = height - getPaddingTop() - getPaddingBottom();
        // e.g. 100x80 content gives radius 40.
        float radius = Math.min(contentWidth, contentHeight) / 2f;
        canvas.drawCircle(getPaddingLeft() + contentWidth / 2f, getPaddingTop() + contentHeight / 2f, radius, mPaint);
    }
}
