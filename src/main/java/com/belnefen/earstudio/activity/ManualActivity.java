/*
 * Lists manual topics as underlined, accent-coloured labels and opens each topic's web page when
 * it is tapped. onCreate styles every label over its full length through applyLinkStyle and routes
 * all clicks to one onClick. onClick maps the view id to a URL string resource and passes it to
 * openUrl. openUrl builds a browsable VIEW intent, so the page opens in whatever app handles the
 * link. The back arrow and back key finish with a slide animation, and the volume keys step the
 * music stream.
 */
package com.belnefen.earstudio.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.prefs.FontUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ManualActivity extends AppCompatActivity implements View.OnClickListener {

    TextView manualText;
    TextView quickStartGuideText;

    TextView enText;
    TextView jpText;
    TextView krText;

    TextView btReceiverStateText;
    TextView dualDriveText;
    TextView analogVolumeText;
    TextView dacFilterText;
    TextView preamplifierText;
    TextView bluetoothCodecText;
    TextView ldacPerformanceText;
    TextView performanceEvaluationText;

    ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);

        manualText = (TextView)findViewById(R.id.manual_txt);
        // Toolbar title in the app font, bold, matching the other screens.
        manualText.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        backButton = (ImageView) findViewById(R.id.manual_back);
        backButton.setImageResource(R.drawable.ic_vector_left);
        // SRC_ATOP recolours the arrow's visible pixels white while keeping its shape.
        backButton.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        backButton.setOnClickListener(this);

        quickStartGuideText = (TextView)findViewById(R.id.quick_start_guide);
        // The string resource is read twice, once for the text and once for its length, so the
        // spans always run from 0 to the end; a 10-character label gets both spans over [0, 10).
        quickStartGuideText.setText(applyLinkStyle(getResources().getString(R.string.manual_quick_start_guide), 0,
                getResources().getString(R.string.manual_quick_start_guide).length()));
        // Each label gets its own click listener because the whole TextView acts as the link; no
        // movement method or URL span is set.
        quickStartGuideText.setOnClickListener(this);

        enText = (TextView)findViewById(R.id.manual_en);
        enText.setText(applyLinkStyle(getResources().getString(R.string.manual_en), 0,
                getResources().getString(R.string.manual_en).length()));
        enText.setOnClickListener(this);

        jpText = (TextView)findViewById(R.id.manual_jp);
        jpText.setText(applyLinkStyle(getResources().getString(R.string.manual_jp), 0,
                getResources().getString(R.string.manual_jp).length()));
        jpText.setOnClickListener(this);

        krText = (TextView)findViewById(R.id.manual_kr);
        krText.setText(applyLinkStyle(getResources().getString(R.string.manual_kr), 0,
                getResources().getString(R.string.manual_kr).length()));
        krText.setOnClickListener(this);

        btReceiverStateText = (TextView)findViewById(R.id.state_bt_receiver);
        btReceiverStateText.setText(applyLinkStyle(getResources().getString(R.string.manual_state_of_bt_receiver), 0,
                getResources().getString(R.string.manual_state_of_bt_receiver).length()));
        btReceiverStateText.setOnClickListener(this);

        dualDriveText = (TextView)findViewById(R.id.dualdrive);
        dualDriveText.setText(applyLinkStyle(getResources().getString(R.string.manual_dualdrive), 0,
                getResources().getString(R.string.manual_dualdrive).length()));
        dualDriveText.setOnClickListener(this);

        analogVolumeText = (TextView)findViewById(R.id.analog_vol_con);
        analogVolumeText.setText(applyLinkStyle(getResources().getString(R.string.manual_analog_volume), 0,
                getResources().getString(R.string.manual_analog_volume).length()));
        analogVolumeText.setOnClickListener(this);

        dacFilterText = (TextView)findViewById(R.id.dac_filter);
        dacFilterText.setText(applyLinkStyle(getResources().getString(R.string.manual_digitalfilter), 0,
                getResources().getString(R.string.manual_digitalfilter).length()));
        dacFilterText.setOnClickListener(this);

        preamplifierText = (TextView)findViewById(R.id.preamplifier);
        preamplifierText.setText(applyLinkStyle(getResources().getString(R.string.manual_preamplifier), 0,
                getResources().getString(R.string.manual_preamplifier).length()));
        preamplifierText.setOnClickListener(this);

        bluetoothCodecText = (TextView)findViewById(R.id.bluetooth_codec);
        bluetoothCodecText.setText(applyLinkStyle(getResources().getString(R.string.manual_mac_bt_codec), 0,
                getResources().getString(R.string.manual_mac_bt_codec).length()));
        bluetoothCodecText.setOnClickListener(this);

        ldacPerformanceText = (TextView)findViewById(R.id.ldac_performance);
        ldacPerformanceText.setText(applyLinkStyle(getResources().getString(R.string.manual_ldac_performance), 0,
                getResources().getString(R.string.manual_ldac_performance).length()));
        ldacPerformanceText.setOnClickListener(this);

        performanceEvaluationText = (TextView)findViewById(R.id.performance_evaluation);
        performanceEvaluationText.setText(applyLinkStyle(getResources().getString(R.string.manual_performance_evaluation), 0,
                getResources().getString(R.string.manual_performance_evaluation).length()));
        performanceEvaluationText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every label and the back arrow share this listener; each case maps one view id to its
        // own URL resource, and an id without a case does nothing.
        switch(v.getId()){
            case R.id.manual_back :
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            break;

            case R.id.quick_start_guide :
                openUrl(getResources().getString(R.string.manual_url_quickstart_guide));
            break;

            case R.id.manual_en :
                openUrl(getResources().getString(R.string.manual_url_en));
            break;

            case R.id.manual_jp :
                openUrl(getResources().getString(R.string.manual_url_jp));
            break;

            case R.id.manual_kr :
                openUrl(getResources().getString(R.string.manual_url_kr));
            break;

            case R.id.state_bt_receiver :
                openUrl(getResources().getString(R.string.manual_url_state_of_bt_receiver));
            break;

            case R.id.dualdrive :
                openUrl(getResources().getString(R.string.manual_url_dualdrive));
            break;

            case R.id.analog_vol_con :
                openUrl(getResources().getString(R.string.manual_url_analog_volume));
            break;

            case R.id.dac_filter :
                openUrl(getResources().getString(R.string.manual_url_digitalfilter));
            break;

            case R.id.preamplifier :
                openUrl(getResources().getString(R.string.manual_url_preamplifier));
            break;

            case R.id.bluetooth_codec :
                openUrl(getResources().getString(R.string.manual_url_mac_bt_codec));
            break;

            case R.id.ldac_performance :
                openUrl(getResources().getString(R.string.manual_url_ldac_performance));
            break;

            case R.id.performance_evaluation :
                openUrl(getResources().getString(R.string.manual_url_performance_evaluation));
            break;
        }
    }

    /**
     * Builds an ACTION_VIEW intent in the BROWSABLE category, so only activities that accept
     * browsable links can receive it. FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task. If
     * no installed app matches, startActivity throws ActivityNotFoundException.
     */
    private void openUrl(String url){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // URLs containing this substring carry an explicit text/html type; setDataAndType is
        // required because setType alone would clear the data and setData alone would clear the
        // type.
        if(url.contains("dropbox")){
            intent.setDataAndType(Uri.parse(url), "text/html");
        } else {
            // Without a type, the resolver infers one from the URI when matching handlers.
            intent.setData(Uri.parse(url));
        }
        // setFlags replaces the whole flag set with this single flag; the action and category set
        // above are unaffected.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        }

        AudioManager am = (AudioManager)this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int curVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        switch(keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                if(curVol < am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)){
                    ++curVol;
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, curVol, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(curVol > 0){
                    --curVol;
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, curVol, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Covers [makeStart, makeEnd) of the text with an underline and the mainPointColor resource
     * colour; indices outside the string make setSpan throw. The colour span is
     * SPAN_EXCLUSIVE_EXCLUSIVE, while the underline passes flags 0. The method reads resources, so
     * it can only run once the activity has a context.
     */
    public SpannableString applyLinkStyle(String sourceString, int makeStart, int makeEnd){
        SpannableString styledText = new SpannableString(sourceString);
        styledText.setSpan(new UnderlineSpan(), makeStart, makeEnd, 0);
        styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mainPointColor)), makeStart, makeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styledText;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
