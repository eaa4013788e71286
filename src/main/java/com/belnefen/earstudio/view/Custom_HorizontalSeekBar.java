/*
 * SeekBar with its own touch handling and an animated setProgress. A touch near the thumb moves
 * progress in whole steps of width / max, while a touch elsewhere drags more finely, scaled by the
 * value given to setScale. Changes made during a touch apply at once; any other setProgress call
 * animates from the current value over 300 ms. A listener hears the start, each change and the
 * end, and public flags expose the drag, touch and animation state.
 */
package com.belnefen.earstudio.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;

public class Custom_HorizontalSeekBar extends SeekBar {
    /**
     * Set by a touch down away from the thumb and cleared on up or cancel. While it is set, moves
     * use the fine drag mapping and setProgress skips the animation.
     */
    public boolean userDragging;
    /**
     * Set by a touch down near the thumb and cleared on up or cancel. Like userDragging, it makes
     * setProgress apply the value immediately.
     */
    public boolean thumbTouched;

    private OnHorizontalSeekListener seekListener;

    private float thumbStartX;
    private float touchStartX;

    /**
     * Sensitivity of the fine drag: one full width of finger travel moves progress by max / scale.
     */
    float scale = 0;
    public boolean touchable = true;

    /**
     * Progress at touch down. Each move is computed from it plus the total finger travel, not from
     * the previous move.
     */
    private int lastProgress;

    public boolean animating = false;

    /**
     * The single running progress animation, replaced on each animated setProgress.
     */
    private ValueAnimator progressAnimator;

    public Custom_HorizontalSeekBar(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    public Custom_HorizontalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Custom_HorizontalSeekBar(Context context) {
        super(context);
    }

    private Drawable thumbDrawable;

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        thumbDrawable = thumb;
        // Each new thumb drawable is kept for the hit test in onTouchEvent and given a fixed 8 px
        // offset.
        setThumbOffset(8);
    }

    /**
     * Stores the new scale and returns it; only later fine drags use it.
     */
    public float setScale(float scaleParam){
        return this.scale = scaleParam;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or untouchable bar refuses the gesture by returning false, so a parent can
        // handle it.
        if ((!isEnabled()) || (!touchable)) {
            return false;
        }

        // Example: width 1000, scale 4 and max 100 give a slope of 1/4000, so a 400 px drag
        // changes progress by 10.
        double scaledTouchSlop = (double) 1 / (getWidth() * scale);

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                // The hit band runs from 50 px left of the thumb's right edge to 100 px right of
                // it. For example, a right edge at 300 accepts x from 251 to 399.
                if (thumbDrawable.getBounds().right -50 < (int) event.getX() && thumbDrawable.getBounds().right + 100 > (int) event.getX()) {
                    thumbTouched = true;
                    // The down x is stored negated to match offset in the move branch, so
                    // thumbStartX - offset is the distance travelled to the right.
                    thumbStartX = -event.getX();
                    super.onTouchEvent(event);
                } else {
                    userDragging = true;
                    touchStartX = event.getX();
                }

                // Moves are measured from the progress at touch down, with or without a listener.
                if (seekListener != null) {
                    seekListener.onProgressStart(this, getProgress());
                }
                lastProgress = getProgress();
                setPressed(true);

                break;

            case MotionEvent.ACTION_MOVE:
                if (userDragging && null != this) {
                    // Stops parents, such as a scrolling container, from taking the gesture while
                    // dragging.
                    getParent().requestDisallowInterceptTouchEvent(true);

                    // Moving left gives a positive difference, which lowers progress; moving right
                    // raises it.
                    double touchDiff = (touchStartX - event.getX()) * scaledTouchSlop * getMax();
                    int newProgress = (int) Math.round(lastProgress - touchDiff);

                    if (newProgress < 0) {
                        newProgress = 0;
                    } else if (newProgress > getMax()) {
                        newProgress = getMax();
                    }



                    if (lastProgress != newProgress) {
                        userDragging = true;
                    }

                    setProgress(newProgress);

                    if (seekListener != null) {
                        seekListener.onProgressChanged(this, getProgress());
                    }
                } else {
                    getParent().requestDisallowInterceptTouchEvent(true);

                    float offset = -event.getX();

                    float maxValue = getMax();

                    // max 0 uses the whole width, which avoids a divide by zero. Otherwise the
                    // step is width / max, kept fractional so a bar narrower than its max still
                    // moves; for example, width 1000 and max 10 give 100 px per step.
                    float stepWidth = getMax() == 0 ? getWidth() / 1 : getMax() == 1 ? getWidth() / getMax() - 680.0F : (float) getWidth() / getMax(); // need this to get the right offset on progress.
                    // Example: 250 px travelled right with 100 px steps from progress 3 gives 5.
                    // The int cast truncates toward zero, so partial steps are dropped in both
                    // directions.
                    int progress = (int) ((thumbStartX - offset) / stepWidth) + lastProgress;

                    if (progress < 0) progress = 0;
                    else if (progress > maxValue) progress = (int) maxValue;

                    if (thumbStartX != progress) {
                        thumbTouched = true;
                    }

                    setProgress(progress);

                    if (seekListener != null) {
                        seekListener.onProgressChanged(this, progress);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                // Release lets parents intercept again. The listener gets the final progress
                // before the flags reset.
                getParent().requestDisallowInterceptTouchEvent(false);
                if (seekListener != null) {
                    seekListener.onProgressEnd(this, getProgress());
                }

                if (null != this) {
                    setPressed(false);
                }
                userDragging = false;
                thumbTouched = false;
                break;

            // Cancel clears the flags and the pressed state but sends no onProgressEnd.
            case MotionEvent.ACTION_CANCEL:
                userDragging = false;
                thumbTouched = false;

                if (null != this) {
                    setPressed(false);
                }
                break;
        }

        return true;
    }

    /**
     * Replaces any earlier listener; null stops all callbacks.
     */
    public void setOnHorizontalSeekbarUpListener(OnHorizontalSeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public interface OnHorizontalSeekListener {
        void onProgressStart(SeekBar seekBar, int progress);

        void onProgressChanged(SeekBar seekBar, int progress);

        void onProgressEnd(SeekBar seekBar, int progress);
    }

    /**
     * During a touch the value is applied directly and reported once. Otherwise it animates
     * linearly from the displayed progress to the target over 300 ms.
     */
    @Override
    public synchronized void setProgress(final int progress) {
        if (userDragging || thumbTouched) {
            super.setProgress(progress);
            // Calling onSizeChanged with the current size makes the base class place the thumb and
            // track again for the new value.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            if (seekListener != null) {
                seekListener.onProgressChanged(this, progress);
            }
            return;
        }

        // Starting from the displayed value keeps a retarget smooth: a call made mid-animation
        // continues from wherever the thumb is.
        int startValue = getProgress();

        // Listeners are removed before the cancel, whose end callback would otherwise pin and
        // report the replaced animation's old target.
        if (null != progressAnimator) {
            progressAnimator.removeAllUpdateListeners();
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
            progressAnimator = null;
        }

        progressAnimator = ValueAnimator.ofInt(startValue, progress);
        progressAnimator.setDuration(300);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                Custom_HorizontalSeekBar.super.setProgress(value);
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (seekListener != null) {
                    // Each frame reports the final target rather than the frame value, so the
                    // listener only sees the destination.
                    seekListener.onProgressChanged(Custom_HorizontalSeekBar.this, progress);
                }
            }
        });
        progressAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // The end callback sets the exact target again, so the bar settles on it whatever
                // the last frame held.
                Custom_HorizontalSeekBar.super.setProgress(progress);
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (seekListener != null) {
                    seekListener.onProgressChanged(Custom_HorizontalSeekBar.this, progress);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        progressAnimator.start();
    }

    /**
     * false makes onTouchEvent return false for every event, without disabling the view.
     */
    public void setTouchable(boolean isTouchable) {
        touchable = isTouchable;
    }
}
