/*
 * TextView that loads one bundled font from assets and applies it when inflated from XML. The
 * code-only constructor keeps the default typeface.
 */
package com.belnefen.earstudio.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class Custom_TextView extends TextView {
    public Custom_TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context, attrs);
    }

    public Custom_TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    public Custom_TextView(Context context) {
        super(context);
    }


    private void applyFont(final Context context, final AttributeSet attrs) {
        // A missing or unreadable font file is logged, and the view keeps its current typeface.
        try {
            Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/SanFranciscoText-Regular.ttf");
            setTypeface(customFont);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
