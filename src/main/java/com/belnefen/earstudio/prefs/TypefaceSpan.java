/*
 * Forces a given typeface onto the spanned text with subpixel positioning enabled. The same
 * changes are applied when the text is measured and when it is drawn, so measured widths match
 * what is rendered.
 */
package com.belnefen.earstudio.prefs;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {

    private Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint drawingState) {
        drawingState.setTypeface(typeface);
        // The OR keeps the paint's existing flags and adds only the subpixel one.
        drawingState.setFlags(drawingState.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint drawingState) {
        drawingState.setTypeface(typeface);
        drawingState.setFlags(drawingState.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
