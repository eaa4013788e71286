/*
 * SeekBar measured and drawn sideways so that it runs from bottom to top. Width and height are
 * swapped during measuring and sizing, and the canvas is rotated -90 degrees before the base class
 * draws. Touches near the thumb move in whole steps of height / max, while touches elsewhere drag
 * slowly, one full max per 18 bar heights. setProgress refreshes the thumb and notifies the
 * listener; setProgressUp reports an end value instead.
 */
package com.belnefen.earstudio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class Custom_VerticalSeekBar extends SeekBar {
    private OnVerticalSeekListener seekListener;
    /**
     * Y of the latest touch down. Both move mappings measure travel from it.
     */
    private float touchStartY;
    /**
     * Set by a touch down outside the thumb band and cleared on up or cancel; it selects the slow
     * drag mapping.
     */
    private boolean userDragging;
    /**
     * Captured at touch down only when a listener is set. Moves add their travel to it.
     */
    private int lastProgress;
    /**
     * Only ever true in this class, so setProgress notifies whenever a listener is set.
     */
    private boolean notifyOnProgress = true;
    /**
     * Raised when a move lands on a value other than the touch-down progress, and cleared on up or
     * cancel.
     */
    public boolean changed;

    public Custom_VerticalSeekBar(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    public Custom_VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Custom_VerticalSeekBar(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swaps width and height so the base class lays out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the result back. For example, a 40 x 300
        // view is measured as a 300 x 40 bar.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating -90 degrees, then shifting by -height, maps horizontal x 0 to the bottom edge
        // and x height to the top, so progress grows upward.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    private Drawable thumbDrawable;

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        // Kept for the hit test in onTouchEvent.
        thumbDrawable = thumb;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A disabled bar returns false on down, so it receives no further events of this
                // gesture.
                if (isEnabled()) {
                    // Converts the thumb's horizontal bounds to a y band, widened by 70 px on each
                    // side. A touch inside the band leaves userDragging false and moves use the
                    // step mapping. A touch outside sets it and moves use the slow relative
                    // mapping.
                    if (getHeight() - thumbDrawable.getBounds().left + 70 > (int) event.getY() && getHeight() - thumbDrawable.getBounds().right - 70 < (int) event.getY()) {
                        // progress from the previous touch start, taken before it is replaced
                        int newProgress = (int) ((touchStartY - event.getY()) / ((float) getHeight() / getMax())) + lastProgress;

                        touchStartY = event.getY();

                        // lastProgress and the pressed state are updated only when a listener is
                        // set.
                        if (seekListener != null) {
                            seekListener.onProgressStart(this, newProgress);
                            lastProgress = getProgress();
                            setPressed(true);
                        }
                    } else {
                        userDragging = true;
                        touchStartY = event.getY();

                        if (seekListener != null) {
                            seekListener.onProgressStart(this, getProgress());
                            lastProgress = getProgress();
                            setPressed(true);
                        }
                    }
                    break;
                } else {
                    return false;
                }

            case MotionEvent.ACTION_MOVE:
                if (isEnabled()) {
                    if (userDragging && null != this) {
                        getParent().requestDisallowInterceptTouchEvent(true);

                        // Example: height 500 and max 100 give 1/9000 per px, so a 90 px move up
                        // adds 1.
                        double scaledTouchSlop = (double) 1 / (18 * getHeight());
                        // The -1 makes upward travel, where y shrinks, raise progress.
                        double touchDiff = (touchStartY - event.getY()) * scaledTouchSlop * getMax() * -1;

                        int newProgress = (int) Math.round(lastProgress - touchDiff);

                        if (newProgress < 0) {
                            newProgress = 0;
                        } else if (newProgress > getMax()) {
                            newProgress = getMax();
                        }

                        if (lastProgress != newProgress) {
                            changed = true;
                        }

                        setProgress(newProgress);

                    } else {
                        getParent().requestDisallowInterceptTouchEvent(true);

                        // The step is height / max in pixels, kept fractional so a bar shorter than
                        // its max still moves. For example, height 500 and max 10 give 50 px per
                        // step, so a 120 px move up adds 2.
                        int progress = (int) ((touchStartY - event.getY()) / ((float) getHeight() / getMax())) + lastProgress;
                        int maxValue = getMax();

                        if (progress < 0) progress = 0;
                        else if (progress > maxValue) progress = maxValue;

                        if (lastProgress != progress) {
                            changed = true;
                        }

                        setProgress(progress);
                    }

                    if (seekListener != null) {
                        seekListener.onProgressChanged(this, getProgress());
                    }
                    break;

                } else {
                    return false;
                }

            case MotionEvent.ACTION_UP:
                // Up ends drag mode and reports the final value before the pressed and changed
                // flags are cleared.
                userDragging = false;

                getParent().requestDisallowInterceptTouchEvent(false);

                if (seekListener != null) {
                    seekListener.onProgressEnd(this, getProgress());
                }

                if (null != this) {
                    setPressed(false);
                }

                changed = false;

                break;

            // Cancel clears the state but sends no onProgressEnd.
            case MotionEvent.ACTION_CANCEL:
                userDragging = false;
                changed = false;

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
    public void setOnVerticalSeekbarUpListener(OnVerticalSeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public interface OnVerticalSeekListener {
        void onProgressStart(SeekBar seekBar, int progress);

        void onProgressChanged(SeekBar seekBar, int progress);

        void onProgressEnd(SeekBar seekBar, int progress);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // onSizeChanged with the current size is swapped again by the override, so the thumb is
        // placed for the new value along the vertical track.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (seekListener != null && notifyOnProgress) {
            seekListener.onProgressChanged(this, progress);
        }
    }

    /**
     * Sets progress and reports it as an end event. It sends no onProgressChanged and skips the
     * onSizeChanged refresh.
     */
    public synchronized void setProgressUp(int progress) {
        super.setProgress(progress);
        if (seekListener != null) {
            seekListener.onProgressEnd(this, progress);
        }
    }

}
