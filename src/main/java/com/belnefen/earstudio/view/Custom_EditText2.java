/*
 * EditText that tells an optional listener when the Back key is released, before the input method
 * handles it, and then lets the normal pre-IME handling continue.
 */
package com.belnefen.earstudio.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class Custom_EditText2 extends AppCompatEditText {

    /**
     * Null until setOnBackPressListener is called. While it is null, Back passes through
     * unchanged.
     */
    private OnBackPressListener backPressListener;

    public Custom_EditText2(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }

    public Custom_EditText2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Custom_EditText2(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener runs once, on key up. Default handling still follows, so the keyboard
        // still closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backPressListener != null) {
            backPressListener.onBackPress();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Replaces any earlier listener; passing null turns the callback off.
     */
    public void setOnBackPressListener(OnBackPressListener listener) {
        backPressListener = listener;
    }

    public interface OnBackPressListener {
        void onBackPress();
    }
}
