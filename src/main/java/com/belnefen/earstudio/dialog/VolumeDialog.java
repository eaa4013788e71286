/*
 * Shows a volume help dialog with two panels, one for analog volume and one for source volume,
 * each with an image from the caller and a notice string chosen by mode. Below them, a reference
 * line has its last five characters underlined and colored. Tapping that line opens a URL from
 * resources in a viewer and leaves the dialog open, while a tap on any other listened view, the
 * root included, dismisses it.
 */
package com.belnefen.earstudio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.prefs.FontUtils;

public class VolumeDialog extends Dialog implements View.OnClickListener{
    TextView titleText;
    View rootView;
    View volumeDialogView;
    View sourceDialogView;
    ImageView infoImage;
    TextView infoText;
    ImageView sourceInfoImage;
    TextView sourceInfoText;
    TextView referenceText;

    String title;
    Drawable image;
    Drawable sourceImage;
    /**
     * Modes 0 and 1 share the analog notice and differ only in the source notice, with 1 using the
     * USB string. Any other value keeps whatever text the layout holds.
     */
    int mode;

    private Context context;

    public VolumeDialog(Context context, String title, Drawable image, Drawable sourceImage, int mode) {
        super(context);
        this.context = context;
        this.title = title;
        this.image = image;
        this.sourceImage = sourceImage;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(2008);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0.0f);
        setContentView(R.layout.dialog_volume);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        rootView = findViewById(R.id.dddd);
        rootView.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.sub_info_title_txt);
        titleText.setText(title);
        titleText.setTypeface(FontUtils.getTypeface(this.context), Typeface.BOLD);
        titleText.setOnClickListener(this);
        volumeDialogView = findViewById(R.id.vol_dialog_view);
        volumeDialogView.setOnClickListener(this);
        infoImage = (ImageView) findViewById(R.id.vol_info_img);
        infoImage.setImageDrawable(image);
        infoImage.setOnClickListener(this);
        infoText = (TextView) findViewById(R.id.vol_info_txt);
        infoText.setTypeface(FontUtils.getTypeface(context));
        infoText.setOnClickListener(this);
        sourceDialogView = findViewById(R.id.vol_source_dialog_view);
        sourceDialogView.setOnClickListener(this);
        sourceInfoImage = (ImageView) findViewById(R.id.vol_source_info_img);
        sourceInfoImage.setImageDrawable(sourceImage);
        sourceInfoImage.setOnClickListener(this);
        sourceInfoText = (TextView) findViewById(R.id.vol_source_info_txt);
        sourceInfoText.setTypeface(FontUtils.getTypeface(context));
        sourceInfoText.setOnClickListener(this);
        referenceText = (TextView) findViewById(R.id.vol_source_info_txt2);
        referenceText.setTypeface(FontUtils.getTypeface(context));
        referenceText.setOnClickListener(this);

        // Underline and color the last five characters of the reference text
        SpannableString spanText = new SpannableString(context.getString(R.string.vol_dialog_refer));
        // The resource string needs at least five characters. For a 20-character string both spans
        // cover indices 15 to 20, while a shorter string gives a negative start that makes setSpan
        // throw.
        spanText.setSpan(new UnderlineSpan(), spanText.toString().length()-5, spanText.toString().length(), 0);
        spanText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.mainPointColor)), spanText.toString().length()-5, spanText.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Passing the SpannableString keeps its spans, so the TextView shows the underline and the
        // color.
        referenceText.setText(spanText);

        switch (mode) {
            case 0:
                infoText.setText(context.getString(R.string.analog_vol_notice));
                sourceInfoText.setText(context.getString(R.string.source_vol_notice));
                break;
            case 1:
                infoText.setText(context.getString(R.string.analog_vol_notice));
                sourceInfoText.setText(context.getString(R.string.source_usb_vol_notice));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The reference text is checked first because it shares this listener; without the check
        // it would dismiss like every other view.
        if(view.getId() == R.id.vol_source_info_txt2) {
            Intent mIntent = new Intent();
            mIntent.setAction(Intent.ACTION_VIEW);
            mIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // setDataAndType marks the URL as text/html so activities that view HTML can handle
            // it; startActivity throws ActivityNotFoundException if none matches.
            mIntent.setDataAndType(Uri.parse(this.context.getResources().getString(R.string.volume_pdf_url)), "text/html");
            // NEW_TASK allows starting the activity from a context that is not an Activity.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(mIntent);
        }
        else {
            dismiss();
        }
    }
}
