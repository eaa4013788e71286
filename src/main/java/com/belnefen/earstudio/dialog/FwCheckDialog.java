/*
 * Shows a firmware-check prompt with three tappable text views that all use this dialog as their
 * click listener. One opens a web page from a string resource and then closes the dialog, one only
 * closes it, and one calls DeviceUtils to save a hidden flag and a fixed code before closing. The
 * views are looked up in onCreate, so onClick relies on onCreate having run, which Dialog does
 * before it is first shown.
 */
package com.belnefen.earstudio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.prefs.FontUtils;
import com.belnefen.earstudio.view.Custom_TextView;

public class FwCheckDialog extends Dialog implements View.OnClickListener {
    Custom_TextView titleText;
    Custom_TextView contentText;
    Custom_TextView updateButton;
    Custom_TextView cancelButton;
    Custom_TextView notShowButton;

    Context context;

    /**
     * Keeps the given context for fonts, resources and starting the browser activity; it is the
     * same context handed to Dialog.
     */
    public FwCheckDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(2008);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0.0f);
        setContentView(R.layout.dialog_fw_check);
        setCancelable(true);

        titleText = (Custom_TextView) findViewById(R.id.fw_title_txt);
        titleText.setTypeface(FontUtils.getTypeface(this.context), Typeface.BOLD);

        contentText = (Custom_TextView) findViewById(R.id.fw_dialog_txt);

        updateButton = (Custom_TextView) findViewById(R.id.fw_dialog_update);
        updateButton.setOnClickListener(this);

        cancelButton = (Custom_TextView) findViewById(R.id.fw_dialog_cancel);
        cancelButton.setOnClickListener(this);

        notShowButton = (Custom_TextView) findViewById(R.id.fw_dialog_notshow);
        notShowButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the tapped view; only the three text views registered in
        // onCreate route here.
        switch (view.getId()) {
            case R.id.fw_dialog_update:
                // This case has no break, so after the browser activity starts, control runs on
                // into the cancel case and the dialog is dismissed as well.
                Intent mIntent = new Intent();
                mIntent.setAction(Intent.ACTION_VIEW);
                mIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                mIntent.setData(Uri.parse(this.context.getResources().getString(R.string.earstudio_url)));
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is not an
                // Activity, such as an application context.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(mIntent);
            case R.id.fw_dialog_cancel:
                dismiss();
                break;
            case R.id.fw_dialog_notshow:
                // The hidden flag is stored before the code. Then dismiss falls into
                // default, which does nothing more.
                DeviceUtils.setFwCheckHidden(this.context, true);
                DeviceUtils.setFwCheckCode(this.context, 20002);
                dismiss();
            default:
                break;
        }
    }
}
