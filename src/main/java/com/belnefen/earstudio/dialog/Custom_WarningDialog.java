/*
 * Shows a transparent, undimmed activity with a bold title and a fixed jack warning message. Its
 * single OK text finishes the activity. The running instance is kept in a public static field.
 */
package com.belnefen.earstudio.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.prefs.FontUtils;

public class Custom_WarningDialog extends Activity implements OnClickListener {

    /**
     * Holds the most recently created instance; this class never resets it.
     */
    public static Activity activeInstance;
    private Context context;
    private TextView titleText;
    private TextView messageText;
    private TextView okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        this.getWindow().setDimAmount(0f);

        activeInstance = this;
        // Fonts and strings come from the application context, assigned before any of the view
        // setup below uses it.
        context = getApplicationContext();

        setContentView(R.layout.dialog_warning);

        titleText = (TextView) this.findViewById(R.id.warning_title_txt);
        titleText.setTypeface(FontUtils.getTypeface(context), Typeface.BOLD);

        messageText = (TextView) this.findViewById(R.id.warning_dialog_txt);
        messageText.setTypeface(FontUtils.getTypeface(context));
        messageText.setText(context.getString(R.string.jack_warning));

        // The view with the cancel id acts as the OK button; onClick checks that same id.
        okButton = (TextView) this.findViewById(R.id.warning_dialog_cancel);
        okButton.setOnClickListener(Custom_WarningDialog.this);
        okButton.setTypeface(FontUtils.getTypeface(context));
        okButton.setText(context.getString(R.string.ok));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.warning_dialog_cancel) {
            finish();
        }
    }
}
