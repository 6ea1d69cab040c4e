/*
 * Draws a bitmap with green 0 and 1 digits that rise above it and fade out, in a view sized to the
 * bitmap plus a top margin. onSizeChanged computes the rectangle the digits move in and creates
 * six Number objects. Each Number owns an endlessly repeating ValueAnimator, staggered by a start
 * delay. Every frame moves a digit up, lowers its alpha and invalidates the view, and every repeat
 * picks a new digit and x position. Attach and detach restart and cancel the animators, and onDraw
 * paints the digits first so the bitmap covers them.
 */
package com.solralor.dailyfeed.api.common;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.solralor.dailyfeed.api.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class BuffaloView extends View {

    private static final int ANIM_DURATION = 3000;
    private static final int AMOUNT_NUMBERS = 6;
    private static final float CROP_LEFT_RATIO = 0.05f;         // How much to crop from the drawing from left
    private static final float CROP_RIGHT_RATIO = 0.02f;        // How much to crop from the drawing from right
    private static final float CROP_BOTTOM_RATIO = 0.5f;        // How much to crop from the drawing from bottom
    private static final int EXPAND_TOP = 25;                   // How much to expand (the space taken from the top) *dp
    private static final int NUMBER_COLOR = 0xFF00AA00;         // Color of the text 1,0
    private static final int NUMBER_SIZE = 10;                  // dp

    private Random mRandom;
    private Bitmap mBuffalo;
    private Rect mDrawRect;
    private List<Number> mNumbers;
    private Paint mNumberPaint;
    private int mNumberWidth;
    private int mExpandTop;

    public BuffaloView(Context context) {
        super(context);
        initialize();
    }

    public BuffaloView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public BuffaloView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        float density = getContext().getResources().getDisplayMetrics().density;
        mBuffalo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_coding_buffalo);
        mNumbers = new LinkedList<>();
        // Seeded from the clock, so the digits and their positions differ from run to run.
        mRandom = new Random(System.currentTimeMillis());

        mNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNumberPaint.setTextSize(NUMBER_SIZE * density);
        mNumberPaint.setColor(NUMBER_COLOR);
        // Width of one digit, subtracted when picking x so the digit fits inside mDrawRect.
        mNumberWidth = (int) mNumberPaint.measureText("0");

        mExpandTop = (int) (EXPAND_TOP * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs: the size is always the bitmap's pixel size, with
        // mExpandTop added to the height.
        setMeasuredDimension(mBuffalo.getWidth(), mBuffalo.getHeight() + mExpandTop);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Digits start at numberBottom, half the bitmap's height above the view bottom, and the
        // rect trims 5% of the width on the left and 2% on the right. Example: w=200, h=150 and a
        // bitmap height of 100 give left 10, top 0, right 196, bottom 100.
        int numberBottom = (int) (h - mBuffalo.getHeight() * CROP_BOTTOM_RATIO);
        mDrawRect = new Rect((int) (w * CROP_LEFT_RATIO), 0,
                (int) (w - CROP_RIGHT_RATIO * w), numberBottom);
        // Old digits are cancelled before they are dropped so their animators stop updating. New
        // digits are built only here because Number reads mDrawRect. The delays are i*3000/6, that
        // is 0, 500, and so on up to 2500 ms, which spreads the six digits over one cycle.
        for (Number number : mNumbers)
            number.cancelAnimation();
        mNumbers.clear();
        for (int i = 0; i < AMOUNT_NUMBERS; i++) {
            mNumbers.add(new Number(i * ANIM_DURATION / AMOUNT_NUMBERS));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the digits a detach cancelled; none exist before the first onSizeChanged.
        for (Number number : mNumbers)
            number.mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The endless animators would otherwise keep invalidating and hold the view and context.
        for (Number number : mNumbers)
            number.cancelAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Number number : mNumbers)
            number.draw(canvas);
        canvas.drawBitmap(mBuffalo, 0, getHeight() - mBuffalo.getHeight(), null);
    }

    /**
     * One animated digit that is its own animator listener: it updates position and alpha on each
     * frame and re-randomizes on each repeat.
     */
    private class Number implements ValueAnimator.AnimatorUpdateListener, ValueAnimator.AnimatorListener {
        private int mY;
        private int mX;
        private int mAlpha = 255;
        private String mNumber;

        private ValueAnimator mAnimator;

        /**
         * Starts at the bottom of mDrawRect and starts its animator at once, so it must be built
         * only after mDrawRect is set.
         */
        private Number(int delay) {
            mY = mDrawRect.bottom;
            randomize();
            mAnimator = ValueAnimator.ofFloat(0, 1f);
            mAnimator.setStartDelay(delay);
            mAnimator.setDuration(ANIM_DURATION);
            mAnimator.setInterpolator(new DecelerateInterpolator());
            mAnimator.setRepeatMode(ValueAnimator.RESTART);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.addUpdateListener(this);
            mAnimator.addListener(this);
            mAnimator.start();
        }

        private void draw(Canvas canvas) {
            mNumberPaint.setAlpha(mAlpha);
            canvas.drawText(mNumber, mX, mY, mNumberPaint);
        }

        public void cancelAnimation() {
            mAnimator.cancel();
        }

        private void randomize() {
            mNumber = String.valueOf(mRandom.nextInt(2));
            // The random x lies in [left, left + width - digit width). nextInt needs that span to
            // be positive, so mDrawRect must be wider than one digit.
            mX = mDrawRect.left + mRandom.nextInt(mDrawRect.width() - mNumberWidth);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // Moves the baseline up from the rect bottom by the height plus the negative ascent,
            // so at fraction 1 the digit's top meets the rect top. Alpha falls from 255 to 0 with
            // the decelerated fraction. Example: bottom 100, height 100 and ascent -15 give a
            // baseline of 100 at fraction 0 and 15 at fraction 1.
            mY = (int) (mDrawRect.bottom - (mDrawRect.height() + mNumberPaint.ascent())
                    * valueAnimator.getAnimatedFraction());
            mAlpha = (int) (255 * (1 - valueAnimator.getAnimatedFraction()));
            invalidate();
        }

        @Override
        public void onAnimationStart(Animator animator) {}

        @Override
        public void onAnimationEnd(Animator animator) {}

        @Override
        public void onAnimationCancel(Animator animator) {}

        @Override
        public void onAnimationRepeat(Animator animator) {
            // Only the digit and x change here; y and alpha reset from the next update's fraction.
            randomize();
        }
    }
}
