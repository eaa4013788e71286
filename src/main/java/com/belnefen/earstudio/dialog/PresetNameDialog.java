/*
 * Asks for an equalizer preset name in a text field prefilled with the current name, and passes
 * the result to an optional listener. OK sends 1 with the typed text, and cancel sends 0 with an
 * empty string. Neither button dismisses the dialog, so closing it is left to whoever handles the
 * listener call.
 */
package com.belnefen.earstudio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.prefs.FontUtils;

public class PresetNameDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private EditText nameEdit;
    private TextView messageText;
    private Button submitButton;
    private Button cancelButton;
    private String presetName;

    PresetNameListener listener;

    public interface PresetNameListener {
        void onConfirmed(int result, String name);
    }

    public PresetNameDialog(Context context, String presetName) {
        super(context);
        this.context = context;
        // Must not be null, because onCreate reads its length to place the cursor.
        this.presetName = presetName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(2008);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0f);
        setContentView(R.layout.dialog_eqpreset);
        // Not cancelable, so back presses and outside taps are ignored and only the buttons
        // produce a result.
        setCancelable(false);

        nameEdit = (EditText) findViewById(R.id.eqpreset_edit_txt);
        nameEdit.setTypeface(FontUtils.getTypeface(context));
        nameEdit.setText(presetName);
        // Places the cursor after the last character, for example after the 5th for a 5-letter
        // name, so typing appends to it.
        nameEdit.setSelection(presetName.length());

        messageText = (TextView) findViewById(R.id.eqpreset_dialog_txt);
        messageText.setText(context.getString(R.string.enter_preset_name));

        submitButton = (Button) findViewById(R.id.eqpreset_submit);
        submitButton.setOnClickListener(this);
        submitButton.setText(context.getString(R.string.ok));
        submitButton.setTypeface(FontUtils.getTypeface(context));

        cancelButton = (Button) findViewById(R.id.eqpreset_cancel);
        cancelButton.setOnClickListener(this);
        cancelButton.setText(context.getString(R.string.cancel));
        cancelButton.setTypeface(FontUtils.getTypeface(context));
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by reference rather than by id. The text is read at click time,
        // untrimmed, and may be empty.
        if (v == submitButton) {
            if (listener != null) listener.onConfirmed(1, nameEdit.getText().toString());
        } else if (v == cancelButton) {
            if (listener != null) listener.onConfirmed(0, "");
        }
    }

    public void setListener(PresetNameListener listener) {
        this.listener = listener;
    }
}
