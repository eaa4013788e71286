/*
 * Shows a borderless, undimmed two-button prompt and turns the user's choice into a number for an
 * optional listener. Pressing OK reports 1, any other click routed here reports 0, and both paths
 * then dismiss the dialog. The listener must be set with setListener before the click for it to be
 * told.
 */
package com.belnefen.earstudio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.prefs.FontUtils;

public class AudioOutputDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private Button submitButton;
    private Button cancelButton;
    private TextView titleText;

    AudioOutputListener listener;

    public interface AudioOutputListener {
        void onSelected(int result);
    }

    public AudioOutputDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(2008);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0f);
        setContentView(R.layout.dialog_audiooutput);
        // Back presses and outside touches cannot close it, so the two buttons are the only way
        // out.
        setCancelable(false);

        titleText = (TextView) findViewById(R.id.audiooutput_title_txt);
        titleText.setTypeface(FontUtils.getTypeface(context), Typeface.BOLD);

        submitButton = (Button) findViewById(R.id.audiooutput_dialog_submit);
        submitButton.setOnClickListener(this);
        submitButton.setTypeface(FontUtils.getTypeface(context));
        submitButton.setText(context.getString(R.string.ok));

        cancelButton = (Button) findViewById(R.id.audiooutput_dialog_cancel);
        cancelButton.setOnClickListener(this);
        cancelButton.setTypeface(FontUtils.getTypeface(context));
        cancelButton.setText(context.getString(R.string.cancel));
    }

    @Override
    public void onClick(View v) {
        // Only the OK button reports 1; the cancel button, the only other view given this
        // listener, reports 0.
        if (v.getId() == R.id.audiooutput_dialog_submit) {
            if (listener != null) listener.onSelected(1);
            dismiss();
        } else {
            if (listener != null) listener.onSelected(0);
            dismiss();
        }
    }

    public void setListener(AudioOutputListener listener) {
        this.listener = listener;
    }
}
