package com.obrilia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrilia.app.R;

/**
 * A row of stars showing a power (rating). Each of the {@code size} stars (default 5) is worth
 * {@code weight} power points (default 1, so the power runs 0..5 as the server's stars; with 2 an
 * odd power ends in a half star): a star is drawn with the {@code selected} drawable when the
 * power covers it fully, with
 * {@code halfselected} when it covers it in part, else with {@code unselected}. A
 * {@code selectable} view sets its power from where it is touched (one point per
 * 1/weight of a star, rounded up) and tells its OnPowerChangedListener; the others only show it.
 * Attributes: selected, unselected, halfselected (reference), weight, size (integer), selectable
 * (boolean).
 */
public class PowerView extends View {

    public interface OnPowerChangedListener {
        void onPowerChanged(int power);
    }

    private Drawable mSelected, mUnselected, mHalfselected;
    private int mWeight;
    private int mSize;
    private boolean mSelectable;
    private int mPower;
    private OnPowerChangedListener mListener;

    public PowerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PowerView);
        mSelected = typedArray.getDrawable(R.styleable.PowerView_selected);
        mUnselected = typedArray.getDrawable(R.styleable.PowerView_unselected);
        mHalfselected = typedArray.getDrawable(R.styleable.PowerView_halfselected);
        // Clamped to at least 1: with 0, every star would be drawn as fully covered.
        mWeight = Math.max(1, typedArray.getInt(R.styleable.PowerView_weight, 1));
        mSize = typedArray.getInt(R.styleable.PowerView_size, 5);
        mSelectable = typedArray.getBoolean(R.styleable.PowerView_selectable, false);
        typedArray.recycle();

        if (mSelected == null) {
            mSelected = getResources().getDrawable(R.drawable.power_selected);
        }
        if (mUnselected == null) {
            mUnselected = getResources().getDrawable(R.drawable.power_unselected);
        }
        if (mHalfselected == null) {
            // Without a half star a partly covered star shows as not selected.
            mHalfselected = mUnselected;
        }
    }

    /**
     * Not clamped and not reported to the listener. A power at or above size*weight fills every
     * star; one at or below 0 fills none.
     */
    public void setPower(int power) {
        mPower = power;
        invalidate();
    }

    public void setOnPowerChangedListener(OnPowerChangedListener listener) {
        mListener = listener;
    }

    /**
     * All three drawables are drawn at the selected drawable's size.
     */
    private int getStarWidth() {
        return mSelected.getIntrinsicWidth();
    }

    private int getStarHeight() {
        return mSelected.getIntrinsicHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // e.g. 5 stars 20px wide with no padding measure 100px. resolveSize lets an exact or
        // at-most spec from the parent win.
        int width = getPaddingLeft() + getPaddingRight() + getStarWidth() * mSize;
        int height = getPaddingTop() + getPaddingBottom() + getStarHeight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int starWidth = getStarWidth();
        int starHeight = getStarHeight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < mSize; i++) {
            // Points of the power that fall on this star.
            int points = mPower - i * mWeight;
            Drawable star;
            // With weight 1 a star is always full or empty, never half.
            if (points >= mWeight) {
                star = mSelected;
            } else if (points > 0) {
                star = mHalfselected;
            } else {
                star = mUnselected;
            }
            star.setBounds(left, top, left + starWidth, top + starHeight);
            star.draw(canvas);
            left += starWidth;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSelectable) {
            // A view that is not selectable keeps the default touch handling.
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        // Other actions, such as CANCEL, leave the power as it is.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            int starWidth = getStarWidth();
            // Avoids dividing by zero when the drawable reports no positive intrinsic width.
            if (starWidth > 0) {
                float x = event.getX() - getPaddingLeft();
                // e.g. with weight 2, a touch on the left half of the third star gives 5.
                int power = (int) Math.ceil(x * mWeight / starWidth);
                // Keeps the power in 0..size*weight: a touch left of the stars gives 0, and one
                // past them gives 10 for 5 stars of weight 2.
                power = Math.max(0, Math.min(power, mSize * mWeight));
                // The listener hears only changes, so a drag within one step reports nothing.
                if (power != mPower) {
                    setPower(power);
                    if (mListener != null) {
                        mListener.onPowerChanged(power);
                    }
                }
            }
        }
        // Consuming every event keeps MOVE and UP coming to this view.
        return true;
    }
}
