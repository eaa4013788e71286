/*
 * Shows a small info dialog with a title and either a text from string resources or an image from
 * the caller, chosen by infoType in onCreate. Every view given a listener, the root included,
 * routes to onClick, which dismisses. As a result any tap closes the dialog, as do the back key
 * and touches outside it.
 */
package com.belnefen.earstudio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.prefs.FontUtils;

public class SmallViewerDialog extends Dialog implements View.OnClickListener {
    TextView titleText;
    View rootView;
    View dialogView;
    ImageView infoImage;
    TextView infoText;

    String title;
    Drawable image;
    /**
     * Selects the content in onCreate. Values 0, 1, 2, 3, 5 and 6 show a fixed string and hide the
     * image, 4 and 7 show the image at a set height and hide the text, and any other value leaves
     * both views as the layout declares them.
     */
    int infoType;

    private Context context;

    /**
     * image is read only when infoType is 4 or 7; for the other types it is never set on a view.
     */
    public SmallViewerDialog(Context context, String title, Drawable image, int infoType) {
        super(context);
        this.context = context;
        this.title = title;
        this.image = image;
        this.infoType = infoType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(2008);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0.0f);
        setContentView(R.layout.dialog_small_viewer);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        rootView = findViewById(R.id.dddd);
        rootView.setOnClickListener(this);

        dialogView = findViewById(R.id.sub_dialog_view);
        dialogView.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.sub_info_title_txt);
        titleText.setText(title);
        titleText.setTypeface(FontUtils.getTypeface(this.context), Typeface.BOLD);
        titleText.setOnClickListener(this);

        infoImage = (ImageView) findViewById(R.id.sub_info_img);
        infoImage.setOnClickListener(this);
        infoText = (TextView) findViewById(R.id.dct_txt);
        infoText.setTypeface(FontUtils.getTypeface(this.context));
        infoText.setOnClickListener(this);

        // The params object is fetched once so that cases 4 and 7 can change its height in place.
        ViewGroup.LayoutParams lp = infoImage.getLayoutParams();

        switch (infoType) {
            case 0: // BT Setting
                infoImage.setVisibility(View.GONE);
                infoText.setText(context.getString(R.string.btsetting_title));
                infoText.setVisibility(View.VISIBLE);
                break;
            case 1: // DCT
                infoImage.setVisibility(View.GONE);
                infoText.setText(context.getString(R.string.dct_info));
                infoText.setVisibility(View.VISIBLE);
                break;
            case 2: // Cross Feed
                infoImage.setVisibility(View.GONE);
                infoText.setText(context.getString(R.string.crossfeed_info));
                infoText.setVisibility(View.VISIBLE);
                break;
            case 3: // Mic Loopback
                infoImage.setVisibility(View.GONE);
                infoText.setText(context.getString(R.string.mic_loopback_info));
                infoText.setVisibility(View.VISIBLE);
                break;
            case 4:
                // Converts 500 dp to pixels by the screen density and truncates the result: at
                // density 2.0 the image is 1000 px high, and at 1.5 it is 750 px.
                lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, context.getResources().getDisplayMetrics());
                infoImage.setVisibility(View.VISIBLE);
                infoImage.setImageDrawable(image);
                // FIT_CENTER scales the drawable to fit within that height, keeps its aspect ratio
                // and centers it.
                infoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                infoText.setVisibility(View.GONE);
                break;
            case 5: // Oversampling
                infoImage.setVisibility(View.GONE);
                infoText.setText(context.getString(R.string.oversampling_info));
                infoText.setVisibility(View.VISIBLE);
                break;
            case 6: // Codec Option
                infoImage.setVisibility(View.GONE);
                infoText.setText(context.getString(R.string.codecoption_info));
                infoText.setVisibility(View.VISIBLE);
                break;
            case 7:
                // Same as case 4 but with 400 dp, which gives 800 px at density 2.0 and 600 px at
                // 1.5.
                lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, context.getResources().getDisplayMetrics());
                infoImage.setVisibility(View.VISIBLE);
                infoImage.setImageDrawable(image);
                infoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                infoText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Ignores which view was tapped; every listener registered in onCreate ends here.
        dismiss();
    }
}
