/*
 * Shows a progress or notice dialog whose title, notice text, back-key behaviour and spinner
 * visibility are fixed by the constructor and applied in onCreate. Taps on the dialog body and
 * background dismiss it only when the spinner is hidden, so a dialog showing progress cannot be
 * tapped away. Tapping the close image sends the ACTION_USBT_ERROR local broadcast when the
 * CommandManager singleton reports no connection.
 */
package com.belnefen.earstudio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.prefs.FontUtils;
import com.belnefen.earstudio.view.Custom_TextView;

public class ProgressDialog extends Dialog implements View.OnClickListener {
    Custom_TextView titleText;
    Custom_TextView noticeText;
    ProgressBar progressBar;
    View dialogView;
    View backgroundView;
    ImageView closeButton;

    Context context;
    String title;
    String notice;
    boolean cancelable;
    boolean hideProgress;

    /**
     * cancelable controls only the back key through setCancelable, while hideProgress both hides
     * the spinner and makes taps dismiss the dialog. For example, (false, true) gives a dialog the
     * back key cannot close but a tap can.
     */
    public ProgressDialog(Context context, String title, String notice, boolean cancelable, boolean hideProgress) {
        super(context);
        this.context = context;
        this.title = title;
        this.notice = notice;
        this.cancelable = cancelable;
        this.hideProgress = hideProgress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(2008);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0.0f);
        setContentView(R.layout.dialog_progress);
        if(cancelable) {
            setCancelable(true);
        }
        else {
            setCancelable(false);
        }
        dialogView = findViewById(R.id.progress_dialog);
        dialogView.setOnClickListener(this);
        backgroundView = findViewById(R.id.progress_dialog_background);
        backgroundView.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.setIndeterminate(true);
        // MULTIPLY tints the indeterminate spinner drawable with the white color resource.
        progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        if(hideProgress) progressBar.setVisibility(View.GONE);
        else progressBar.setVisibility(View.VISIBLE);

        titleText = (Custom_TextView) findViewById(R.id.progress_title_txt);
        titleText.setText(title);
        titleText.setTypeface(FontUtils.getTypeface(this.context), Typeface.BOLD);
        noticeText = (Custom_TextView) findViewById(R.id.progress_notice_txt);
        noticeText.setTypeface(FontUtils.getTypeface(this.context));
        noticeText.setText(notice);

        closeButton = (ImageView) findViewById(R.id.progress_close);
        // SRC_ATOP paints the drawable's opaque pixels in the enabled-text color while keeping its
        // shape.
        closeButton.getDrawable().setColorFilter(context.getResources().getColor(R.color.text_enable_color), PorterDuff.Mode.SRC_ATOP);
        closeButton.setOnClickListener(this);
        closeButton.setVisibility(View.GONE);

        backgroundView.setBackgroundColor(context.getResources().getColor(R.color.trans));
        titleText.setTextColor(context.getResources().getColor(R.color.mainPointColor));
        noticeText.setTextColor(context.getResources().getColor(R.color.white));
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.progress_close) {
            // The connected field is read at tap time. When a connection is present the tap does
            // nothing, and the dialog stays open either way.
            if(!CommandManager.getInstance(this.getContext()).connected) {
                Intent broad = new Intent("com.belnefen.earstudio.ACTION_USBT_ERROR");
                android.support.v4.content.LocalBroadcastManager.getInstance(this.context).sendBroadcast(broad);
            }
        }
        else if(hideProgress) {
            dismiss();
        }
    }
}
