/*
 * Lets the user choose one of four audio output types, numbered 0 to 3 in the order current 1,
 * current 2, voltage 1, voltage 2, and lock or unlock that choice. The screen stays in step with
 * fields on the CommandManager singleton: connected, audioOutputType, singleEndedOutput and
 * activeCallState. Radio taps go through RadioOptionListener, which sends setAudioOutputType,
 * disables the radios behind a progress dialog and restores them 500 ms later through
 * enableRadiosTask; the toggle sends setOutputLock. Four local broadcasts, registered in onStart
 * and dropped in onStop, redraw the screen through updateToggleState, updateOutputMode,
 * applyOutputState or updateAudioOut, each reading the singleton when the broadcast arrives.
 */
package com.belnefen.earstudio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.dialog.AudioOutputDialog;
import com.belnefen.earstudio.dialog.ButtonDialog;
import com.belnefen.earstudio.dialog.ProgressDialog;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.prefs.FontUtils;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is its own listener for the back arrow and the warning link (clicks) and for the
 * lock toggle (touch and checked change); the radios get a separate RadioOptionListener built in
 * onCreate.
 */
public class AudioOutActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    // Set when the user touches the toggle, so only user-driven check changes are handled
    private static Boolean touched = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructed it;
     * enableRadiosTask runs there.
     */
    private Handler handler = new Handler();
    private TextView toolbarText;
    private ImageView backButton;

    private RadioGroup outputGroup;
    private RadioButton current1Radio;
    private RadioButton current2Radio;
    private RadioButton voltage1Radio;
    private RadioButton voltage2Radio;
    private SwitchCompat outputToggle;
    private ProgressDialog progressDialog;
    private ButtonDialog warningDialog;
    private ImageView outputImage, lockIcon;

    /**
     * Posted 500 ms after each output-type change. It closes the progress dialog and re-enables
     * all four radios whatever the lock state, so enabled states set by a redraw inside that 500
     * ms are overwritten.
     */
    Runnable enableRadiosTask = new Runnable() {
        public void run() {
            if (progressDialog != null) progressDialog.dismiss();
            current1Radio.setEnabled(true);
            current2Radio.setEnabled(true);
            voltage1Radio.setEnabled(true);
            voltage2Radio.setEnabled(true);
        }
    };

    /**
     * One description per output type, stored in channelTexts by type number.
     */
    private TextView current1Description,
            current2Description, voltage1Description, voltage2Description;

    private TextView mainTitle, mainDescription;
    private TextView singleDescription, diffDescription, limitDescription;
    private TextView warningText, warningHref, outputWarningText, pinMapTitle,outputWarningText1;
    private TextView pinMapDescription, audioOutWarningText1, audioOutWarningText2;
    private ImageView unbalancedImage, balanceImage, pinMapImage;

    /**
     * Container whose alpha marks the whole screen as dimmed (0.5) or active (1).
     */
    private View audioOutTextArea;
    /**
     * Four general description texts that the redraw methods grey or restore together, independent
     * of the selected type.
     */
    private ArrayList<TextView> mainTexts;
    /**
     * Indexed by audioOutputType: 0 current 1, 1 current 2, 2 voltage 1, 3 voltage 2. The redraw
     * code calls channelTexts.get(audioOutputType), so the type must be 0 to 3 there or the lookup
     * throws IndexOutOfBoundsException.
     */
    private ArrayList<TextView> channelTexts;

    /**
     * Handles taps on every child of outputGroup. A change is sent only when the tapped type
     * differs from audioOutputType and the phone is connected or no device is saved (null or
     * empty); with a saved device while disconnected the tap sends nothing. While connected, a
     * move between the current family (0, 1) and the voltage family (2, 3) is not sent: the old
     * type is redrawn and a ButtonDialog is shown instead.
     */
    public class RadioOptionListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // While connected with singleEndedOutput at 0, the state in which the redraw methods
            // show the toggle checked, every radio tap is ignored.
            if(CommandManager.getInstance(getApplicationContext()).connected &&
                    CommandManager.getInstance(getApplicationContext()).singleEndedOutput == 0){
                return;
            }

            // Example: connected, type 1, user taps radio_voltage. 1 is not 2 and the phone is
            // connected, and 1 is in the current family, so updateOutputMode(1) re-checks the
            // current 2 radio and ButtonDialog(this, 2, 4) opens; nothing is sent to the device.
            switch (view.getId()) {
                case R.id.radio_current_1:
                    // Already on type 0: nothing to send.
                    if (CommandManager.getInstance(getApplicationContext()).audioOutputType != 0) {
                        if(CommandManager.getInstance(getApplicationContext()).connected
                                || DeviceUtils.getSavedDevice(getApplicationContext()) == null
                                || DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                            if(CommandManager.getInstance(getApplicationContext()).connected) {
                                // Moving from the voltage family to current while connected:
                                // redrawing the old type re-checks its radio, undoing the tapped
                                // selection, and the dialog replaces the command.
                                if(CommandManager.getInstance(getApplicationContext()).audioOutputType == 2 ||
                                        CommandManager.getInstance(getApplicationContext()).audioOutputType == 3){
                                    updateOutputMode(CommandManager.getInstance(getApplicationContext()).audioOutputType);
                                    warningDialog = new ButtonDialog(AudioOutActivity.this, 0,4);
                                    warningDialog.show();
                                }else {
                                    // Same-family change: all radios are disabled before the
                                    // command goes out, so no second tap can start another change
                                    // until enableRadiosTask re-enables them.
                                    current1Radio.setEnabled(false);
                                    current2Radio.setEnabled(false);
                                    voltage1Radio.setEnabled(false);
                                    voltage2Radio.setEnabled(false);
                                    CommandManager.getInstance(getApplicationContext()).setAudioOutputType(0);
                                    progressDialog.show();
                                    // Re-enabling is timed by postDelayed, not by any reply from
                                    // the device.
                                    handler.postDelayed(enableRadiosTask, 500);
                                    // The image follows the new type at once; the radio check
                                    // itself comes from the tap.
                                    outputImage.setImageResource(R.drawable.x1_current_description);

                                }
                            }else {
                                // Disconnected with no saved device: the type is set without the
                                // family check.
                                current1Radio.setEnabled(false);
                                current2Radio.setEnabled(false);
                                voltage1Radio.setEnabled(false);
                                voltage2Radio.setEnabled(false);
                                CommandManager.getInstance(getApplicationContext()).setAudioOutputType(0);
                                progressDialog.show();
                                handler.postDelayed(enableRadiosTask, 500);
                                outputImage.setImageResource(R.drawable.x1_current_description);
                            }
                        }
                    }
                    break;
                case R.id.radio_current_2:
                    // Same flow as current 1, for type 1 with the x2 current image.
                    if (CommandManager.getInstance(getApplicationContext()).audioOutputType != 1) {
                        if(CommandManager.getInstance(getApplicationContext()).connected
                                || DeviceUtils.getSavedDevice(getApplicationContext()) == null
                                || DeviceUtils.getSavedDevice(getApplicationContext()).equals("")){

                            if(CommandManager.getInstance(getApplicationContext()).connected) {
                                if(CommandManager.getInstance(getApplicationContext()).audioOutputType == 2 ||
                                        CommandManager.getInstance(getApplicationContext()).audioOutputType == 3){
                                    updateOutputMode(CommandManager.getInstance(getApplicationContext()).audioOutputType);
                                    warningDialog = new ButtonDialog(AudioOutActivity.this, 1,4);
                                    warningDialog.show();
                                }else {
                                    current1Radio.setEnabled(false);
                                    current2Radio.setEnabled(false);
                                    voltage1Radio.setEnabled(false);
                                    voltage2Radio.setEnabled(false);
                                    CommandManager.getInstance(getApplicationContext()).setAudioOutputType(1);
                                    progressDialog.show();
                                    handler.postDelayed(enableRadiosTask, 500);
                                    outputImage.setImageResource(R.drawable.x2_current_description);
                                }
                            }else {
                                current1Radio.setEnabled(false);
                                current2Radio.setEnabled(false);
                                voltage1Radio.setEnabled(false);
                                voltage2Radio.setEnabled(false);
                                CommandManager.getInstance(getApplicationContext()).setAudioOutputType(1);
                                progressDialog.show();
                                handler.postDelayed(enableRadiosTask, 500);
                                outputImage.setImageResource(R.drawable.x2_current_description);
                            }
                        }
                    }
                    break;
                case R.id.radio_voltage:
                    // Voltage 1 uses the opposite family test: the warning appears when the
                    // connected device is on type 0 or 1.
                    if (CommandManager.getInstance(getApplicationContext()).audioOutputType != 2) {
                        if(CommandManager.getInstance(getApplicationContext()).connected
                                || DeviceUtils.getSavedDevice(getApplicationContext()) == null
                                || DeviceUtils.getSavedDevice(getApplicationContext()).equals("")){

                            if(CommandManager.getInstance(getApplicationContext()).connected) {
                                if(CommandManager.getInstance(getApplicationContext()).audioOutputType == 0 ||
                                        CommandManager.getInstance(getApplicationContext()).audioOutputType == 1){
                                    updateOutputMode(CommandManager.getInstance(getApplicationContext()).audioOutputType);
                                    warningDialog = new ButtonDialog(AudioOutActivity.this, 2,4);
                                    warningDialog.show();
                                }else {
                                    current1Radio.setEnabled(false);
                                    current2Radio.setEnabled(false);
                                    voltage1Radio.setEnabled(false);
                                    voltage2Radio.setEnabled(false);
                                    CommandManager.getInstance(getApplicationContext()).setAudioOutputType(2);
                                    progressDialog.show();
                                    handler.postDelayed(enableRadiosTask, 500);
                                    outputImage.setImageResource(R.drawable.x1_voltage_description);
                                }
                            }else {
                                current1Radio.setEnabled(false);
                                current2Radio.setEnabled(false);
                                voltage1Radio.setEnabled(false);
                                voltage2Radio.setEnabled(false);
                                CommandManager.getInstance(getApplicationContext()).setAudioOutputType(2);
                                progressDialog.show();
                                handler.postDelayed(enableRadiosTask, 500);
                                outputImage.setImageResource(R.drawable.x1_voltage_description);
                            }
                        }
                    }
                    break;
                case R.id.radio_voltage_2:
                    // Voltage 2 asks for confirmation first. AudioOutputDialog reports a result,
                    // and only result 1 continues with the same checks as the other types, for
                    // type 3.
                    AudioOutputDialog dialog = new AudioOutputDialog(AudioOutActivity.this);
                    dialog.show();
                    // The listener is attached after show(); onSelected runs later, when the user
                    // picks an option.
                    dialog.setListener(new AudioOutputDialog.AudioOutputListener() {
                        @Override
                        public void onSelected(int result) {
                            if(result ==1) {
                                if (CommandManager.getInstance(getApplicationContext()).audioOutputType != 3) {
                                    if(CommandManager.getInstance(getApplicationContext()).connected
                                            || DeviceUtils.getSavedDevice(getApplicationContext()) == null
                                            || DeviceUtils.getSavedDevice(getApplicationContext()).equals("")){

                                        if(CommandManager.getInstance(getApplicationContext()).connected) {
                                            if(CommandManager.getInstance(getApplicationContext()).audioOutputType == 0 ||
                                                    CommandManager.getInstance(getApplicationContext()).audioOutputType == 1){
                                                updateOutputMode(CommandManager.getInstance(getApplicationContext()).audioOutputType);
                                                warningDialog = new ButtonDialog(AudioOutActivity.this, 3,4);
                                                warningDialog.show();
                                            }else {
                                                current1Radio.setEnabled(false);
                                                current2Radio.setEnabled(false);
                                                voltage1Radio.setEnabled(false);
                                                voltage2Radio.setEnabled(false);
                                                CommandManager.getInstance(getApplicationContext()).setAudioOutputType(3);
                                                progressDialog.show();
                                                handler.postDelayed(enableRadiosTask, 500);
                                                outputImage.setImageResource(R.drawable.x2_voltage_description);
                                            }
                                        }else {
                                            current1Radio.setEnabled(false);
                                            current2Radio.setEnabled(false);
                                            voltage1Radio.setEnabled(false);
                                            voltage2Radio.setEnabled(false);
                                            CommandManager.getInstance(getApplicationContext()).setAudioOutputType(3);
                                            progressDialog.show();
                                            handler.postDelayed(enableRadiosTask, 500);
                                            outputImage.setImageResource(R.drawable.x2_voltage_description);
                                        }
                                    }
                                }
                            }else {
                                // Any other result redraws the stored type, which re-checks its
                                // radio and drops the tapped selection.
                                updateOutputMode(CommandManager.getInstance(getApplicationContext()).audioOutputType);

                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioout);

        audioOutTextArea = findViewById(R.id.audio_output_text_area);
        toolbarText = (TextView)findViewById(R.id.audioout_toolbar_txt);
        toolbarText.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        lockIcon = (ImageView)findViewById(R.id.audioout_lock);
        lockIcon.setImageResource(R.drawable.ic_lock);
        lockIcon.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        mainTitle = (TextView)findViewById(R.id.audio_output_main_title);
        mainTitle.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        outputImage = (ImageView)findViewById(R.id.audio_output_img);

        outputImage.setImageResource(R.drawable.x2_current_description);

        outputToggle = (SwitchCompat)findViewById(R.id.audio_output_toggle);
        // The touch listener goes with the checked listener: onTouch marks a change as user-made,
        // so setChecked calls from the redraw methods do not send setOutputLock.
        outputToggle.setOnTouchListener(this);
        outputToggle.setOnCheckedChangeListener(this);
        outputToggle.setBackground(null);
        // Stays disabled until a connection broadcast or a redraw enables it.
        outputToggle.setEnabled(false);
        FontUtils.applyFont(outputToggle);

        backButton = (ImageView)findViewById(R.id.audio_output_back);

        backButton.setImageResource(R.drawable.ic_vector_left);
        backButton.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        backButton.setOnClickListener(this);
        outputGroup = (RadioGroup)findViewById(R.id.audio_output_group);

        RadioOptionListener optionListener = new RadioOptionListener();
        current1Radio = (RadioButton)findViewById(R.id.radio_current_1);
        current2Radio = (RadioButton)findViewById(R.id.radio_current_2);
        voltage1Radio = (RadioButton)findViewById(R.id.radio_voltage);
        voltage2Radio = (RadioButton)findViewById(R.id.radio_voltage_2);



        // Every child of the group gets the same listener; RadioOptionListener tells them apart by
        // view id and ignores unknown ids.
        for (int index = 0; index < outputGroup.getChildCount(); ++index) {
            outputGroup.getChildAt(index).setOnClickListener(optionListener);
            outputGroup.getChildAt(index).setBackground(null);
        }

        outputWarningText = (TextView)findViewById(R.id.output_warning_txt);
        outputWarningText.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);
        outputWarningText1= (TextView)findViewById(R.id.output_warning_txt_1);
        pinMapTitle = (TextView)findViewById(R.id.pin_map_title);
        pinMapTitle.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);
        pinMapDescription = (TextView)findViewById(R.id.pin_map_des);

        mainDescription = (TextView)findViewById(R.id.audio_output_main_dis);

        singleDescription = (TextView)findViewById(R.id.audio_output_single_dis);
        singleDescription.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        diffDescription = (TextView)findViewById(R.id.audio_output_diff_dis);
        diffDescription.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        limitDescription = (TextView)findViewById(R.id.audio_output_limit_dis);

        warningText = (TextView)findViewById(R.id.audioout_warning_txt);
        warningText.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);
        warningHref = (TextView)findViewById(R.id.audioout_warning_href);
        // Wraps the link text in <u> tags so Html.fromHtml draws it underlined; the click handler
        // opens the same string as a URL.
        String warningUrl = "<u>"+getResources().getString(R.string.audioout_warning_url)+"</u>";
        warningHref.setText(Html.fromHtml(warningUrl));
        warningHref.setOnClickListener(this);
        audioOutWarningText1= (TextView)findViewById(R.id.audioout_warning_txt_1);
        audioOutWarningText2 = (TextView)findViewById(R.id.audioout_warning_txt_2);

        mainTexts = new ArrayList<>();
        mainTexts.add(0,mainDescription);
        mainTexts.add(1,singleDescription);
        mainTexts.add(2,diffDescription);
        mainTexts.add(3,limitDescription);

        current1Description = (TextView)findViewById(R.id.current_1_dis);
        current2Description = (TextView)findViewById(R.id.current_2_dis);
        voltage1Description = (TextView)findViewById(R.id.voltage_1_dis);
        voltage2Description = (TextView)findViewById(R.id.voltage_2_dis);

        // Filled with explicit indexes so each position matches the audioOutputType numbering used
        // by the redraw switches.
        channelTexts = new ArrayList<>();
        channelTexts.add(0,current1Description);
        channelTexts.add(1,current2Description);
        channelTexts.add(2,voltage1Description);
        channelTexts.add(3,voltage2Description);

        unbalancedImage = (ImageView)findViewById(R.id.unbalanced_des_img);
        unbalancedImage.setBackground(getResources().getDrawable(R.drawable.unbalance_des_img));

        balanceImage = (ImageView)findViewById(R.id.balance_des_img);
        balanceImage.setBackground(getResources().getDrawable(R.drawable.balance_des_img));

        pinMapImage = (ImageView)findViewById(R.id.pin_map_img);
        pinMapImage.setBackground(getResources().getDrawable(R.drawable.balanced_pin_map));

        // Built once and reused for every type change; RadioOptionListener shows it and
        // enableRadiosTask dismisses it.
        progressDialog = new ProgressDialog(AudioOutActivity.this, "", getString(R.string.progress_setting), false,  false);

        // Draws early only when the saved device is an empty string; a null saved device skips
        // this. onStart draws again in either case.
        if(DeviceUtils.getSavedDevice(getApplicationContext()) != null
                && DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
            updateAudioOut();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.audio_output_back:
                finish();
                // The slide animation is set right after finish() so the exit uses it instead of
                // the default transition.
                overridePendingTransition(R.anim.anim_slide_in_left,
                        R.anim.anim_slide_out_right);
                break;
            case R.id.audioout_warning_href:
                // Opens the warning URL in an external browsable app; FLAG_ACTIVITY_NEW_TASK
                // starts it in its own task.
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse(getResources().getString(R.string.audioout_warning_url)));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        touched = true;
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A checked change with no touch before it, such as setChecked from updateOutputMode or
        // applyOutputState, falls through without sending anything.
        if (touched) {
            // Cleared at once so the next programmatic change is not taken as a user change.
            touched = false;
            // Checking the toggle locks the output. The device is told setOutputLock(true),
            // the lock icon is lit, and only the active type's radio stays enabled.
            if(isChecked){
                CommandManager.getInstance(getApplicationContext()).setOutputLock(true);
                lockIcon.getDrawable().setColorFilter(getResources().getColor(R.color.text_enable_color), PorterDuff.Mode.SRC_ATOP);
                for(int i = 0;i<channelTexts.size();i++){
                    channelTexts.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
                }

                // Maps audioOutputType to its radio; a value outside 0 to 3 leaves the radios as
                // they were.
                switch (CommandManager.getInstance(getApplicationContext()).audioOutputType){
                    case 0:
                        current1Radio.setEnabled(true);
                        current2Radio.setEnabled(false);
                        voltage1Radio.setEnabled(false);
                        voltage2Radio.setEnabled(false);
                        break;
                    case 1:
                        current1Radio.setEnabled(false);
                        current2Radio.setEnabled(true);
                        voltage1Radio.setEnabled(false);
                        voltage2Radio.setEnabled(false);
                        break;
                    case 2:
                        current1Radio.setEnabled(false);
                        current2Radio.setEnabled(false);
                        voltage1Radio.setEnabled(true);
                        voltage2Radio.setEnabled(false);
                        break;
                    case 3:
                        current1Radio.setEnabled(false);
                        current2Radio.setEnabled(false);
                        voltage1Radio.setEnabled(false);
                        voltage2Radio.setEnabled(true);
                        break;
                }

                // All four descriptions were greyed above; this relights the active type's one.
                channelTexts.get(CommandManager.getInstance(getApplicationContext()).audioOutputType).setTextColor(getResources().getColor(R.color.text_enable_color));
            }else {
                // Unlocking sends setOutputLock(false), dims the lock icon and re-enables all four
                // radios and their descriptions.
                CommandManager.getInstance(getApplicationContext()).setOutputLock(false);
                lockIcon.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), PorterDuff.Mode.SRC_ATOP);

                current1Radio.setEnabled(true);
                current2Radio.setEnabled(true);
                voltage1Radio.setEnabled(true);
                voltage2Radio.setEnabled(true);

                for(int i = 0;i<channelTexts.size();i++){
                    channelTexts.get(i).setTextColor(getResources().getColor(R.color.text_enable_color));
                }
            }
        }
    }

    /**
     * connected is the flag from connectionReceiver. true only enables the toggle and leaves
     * radios and colours as they are. false either redraws from the stored type or greys the whole
     * screen out.
     */
    private void updateToggleState(boolean connected) {
        if(connected ==true) {
            outputToggle.setEnabled(true);
        }else {
            // Disconnected: an empty saved-device string redraws from the stored type as onStart
            // does; any other value, null included, greys the screen.
            if(DeviceUtils.getSavedDevice(getApplicationContext()) != null
                    && DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                updateAudioOut();
            }else {
                // Greyed screen: half alpha on the text area, disabled colour on every text,
                // toggle and radios disabled.
                audioOutTextArea.setAlpha(0.5f);

                mainTitle.setTextColor(getResources().getColor(R.color.text_disable_color));
                outputWarningText.setTextColor(getResources().getColor(R.color.text_disable_color));
                outputWarningText1.setTextColor(getResources().getColor(R.color.text_disable_color));
                pinMapTitle.setTextColor(getResources().getColor(R.color.text_disable_color));
                pinMapDescription.setTextColor(getResources().getColor(R.color.text_disable_color));
                warningText.setTextColor(getResources().getColor(R.color.text_disable_color));
                audioOutWarningText1.setTextColor(getResources().getColor(R.color.text_disable_color));
                audioOutWarningText2.setTextColor(getResources().getColor(R.color.text_disable_color));
                lockIcon.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), PorterDuff.Mode.SRC_ATOP);

                outputToggle.setEnabled(false);
                for(int i = 0;i<mainTexts.size();i++){
                    mainTexts.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
                }

                current1Radio.setEnabled(false);
                current2Radio.setEnabled(false);
                voltage1Radio.setEnabled(false);
                voltage2Radio.setEnabled(false);
                // Leaves no radio selected while greyed; the next updateOutputMode checks one
                // again.
                outputGroup.clearCheck();
                for(int i = 0;i<channelTexts.size();i++){
                    channelTexts.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
                }
            }
        }

    }

    /**
     * Redraws for the call state passed in, which activeCallReceiver takes from activeCallState,
     * and does nothing while disconnected. State 1 dims the screen and disables the toggle but
     * keeps the active type's radio enabled. Any other value restores the normal colours and then
     * draws the lock from singleEndedOutput. Unlike updateOutputMode it neither checks a radio nor
     * changes the image or the lock icon.
     */
    private void applyOutputState(int state) {
        if(CommandManager.getInstance(getApplicationContext()).connected) {
            if (state == 1) {
                audioOutTextArea.setAlpha(0.5f);

                outputToggle.setEnabled(false);
                for(int i = 0;i<mainTexts.size();i++){
                    mainTexts.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
                }

                mainTitle.setTextColor(getResources().getColor(R.color.text_disable_color));
                outputWarningText.setTextColor(getResources().getColor(R.color.text_disable_color));
                outputWarningText1.setTextColor(getResources().getColor(R.color.text_disable_color));
                pinMapTitle.setTextColor(getResources().getColor(R.color.text_disable_color));
                pinMapDescription.setTextColor(getResources().getColor(R.color.text_disable_color));
                warningText.setTextColor(getResources().getColor(R.color.text_disable_color));
                audioOutWarningText1.setTextColor(getResources().getColor(R.color.text_disable_color));
                audioOutWarningText2.setTextColor(getResources().getColor(R.color.text_disable_color));

                // All channel texts are greyed first; the active one is relit after the switch.
                for(int i = 0;i<channelTexts.size();i++){
                    channelTexts.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
                }

                switch (CommandManager.getInstance(getApplicationContext()).audioOutputType){
                    case 0:
                        current1Radio.setEnabled(true);
                        current2Radio.setEnabled(false);
                        voltage1Radio.setEnabled(false);
                        voltage2Radio.setEnabled(false);
                        break;
                    case 1:
                        current1Radio.setEnabled(false);
                        current2Radio.setEnabled(true);
                        voltage1Radio.setEnabled(false);
                        voltage2Radio.setEnabled(false);
                        break;
                    case 2:
                        current1Radio.setEnabled(false);
                        current2Radio.setEnabled(false);
                        voltage1Radio.setEnabled(true);
                        voltage2Radio.setEnabled(false);
                        break;
                    case 3:
                        current1Radio.setEnabled(false);
                        current2Radio.setEnabled(false);
                        voltage1Radio.setEnabled(false);
                        voltage2Radio.setEnabled(true);
                        break;
                }
                channelTexts.get(CommandManager.getInstance(getApplicationContext()).audioOutputType).setTextColor(getResources().getColor(R.color.text_enable_color));
            } else {
                audioOutTextArea.setAlpha(1f);

                outputToggle.setEnabled(true);
                for(int i = 0;i<mainTexts.size();i++){
                    mainTexts.get(i).setTextColor(getResources().getColor(R.color.text_enable_color));
                }

                mainTitle.setTextColor(getResources().getColor(R.color.mainPointColor));
                outputWarningText.setTextColor(getResources().getColor(R.color.mainPointColor));
                outputWarningText1.setTextColor(getResources().getColor(R.color.text_enable_color));
                pinMapTitle.setTextColor(getResources().getColor(R.color.mainPointColor));
                pinMapDescription.setTextColor(getResources().getColor(R.color.text_enable_color));
                warningText.setTextColor(getResources().getColor(R.color.mainPointColor));
                audioOutWarningText1.setTextColor(getResources().getColor(R.color.text_enable_color));
                audioOutWarningText2.setTextColor(getResources().getColor(R.color.text_enable_color));

                for(int i = 0;i<channelTexts.size();i++){
                    channelTexts.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
                }

                // singleEndedOutput 0 shows the toggle checked with only the active radio enabled.
                // Unless a touch has set touched, setChecked here reaches onCheckedChanged without
                // sending setOutputLock.
                if (CommandManager.getInstance(getApplicationContext()).singleEndedOutput == 0){
                    outputToggle.setChecked(true);

                    switch (CommandManager.getInstance(getApplicationContext()).audioOutputType){
                        case 0:
                            current1Radio.setEnabled(true);
                            current2Radio.setEnabled(false);
                            voltage1Radio.setEnabled(false);
                            voltage2Radio.setEnabled(false);
                            break;
                        case 1:
                            current1Radio.setEnabled(false);
                            current2Radio.setEnabled(true);
                            voltage1Radio.setEnabled(false);
                            voltage2Radio.setEnabled(false);
                            break;
                        case 2:
                            current1Radio.setEnabled(false);
                            current2Radio.setEnabled(false);
                            voltage1Radio.setEnabled(true);
                            voltage2Radio.setEnabled(false);
                            break;
                        case 3:
                            current1Radio.setEnabled(false);
                            current2Radio.setEnabled(false);
                            voltage1Radio.setEnabled(false);
                            voltage2Radio.setEnabled(true);
                            break;
                    }

                    channelTexts.get(CommandManager.getInstance(getApplicationContext()).audioOutputType).setTextColor(getResources().getColor(R.color.text_enable_color));
                }else {
                    // Any other singleEndedOutput shows the toggle unchecked with every radio and
                    // description enabled.
                    outputToggle.setChecked(false);
                    current1Radio.setEnabled(true);
                    current2Radio.setEnabled(true);
                    voltage1Radio.setEnabled(true);
                    voltage2Radio.setEnabled(true);
                    for(int i = 0;i<channelTexts.size();i++){
                        channelTexts.get(i).setTextColor(getResources().getColor(R.color.text_enable_color));
                    }

                }
            }
        }
    }

    /**
     * The first part follows activeCallState and singleEndedOutput read from CommandManager, not
     * outputMode; only the closing switch uses outputMode, to check its radio and pick the image.
     * Every caller in this class passes audioOutputType.
     */
    private void updateOutputMode(int outputMode) {

        // Active call: dim everything and disable the toggle, while still showing the lock state
        // and keeping the active type's radio enabled.
        if(CommandManager.getInstance(getApplicationContext()).activeCallState ==1){
            audioOutTextArea.setAlpha(0.5f);
            outputToggle.setEnabled(false);
            for(int i = 0;i<mainTexts.size();i++){
                mainTexts.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
            }

            mainTitle.setTextColor(getResources().getColor(R.color.text_disable_color));
            outputWarningText.setTextColor(getResources().getColor(R.color.text_disable_color));
            outputWarningText1.setTextColor(getResources().getColor(R.color.text_disable_color));
            pinMapTitle.setTextColor(getResources().getColor(R.color.text_disable_color));
            pinMapDescription.setTextColor(getResources().getColor(R.color.text_disable_color));
            warningText.setTextColor(getResources().getColor(R.color.text_disable_color));
            audioOutWarningText1.setTextColor(getResources().getColor(R.color.text_disable_color));
            audioOutWarningText2.setTextColor(getResources().getColor(R.color.text_disable_color));

            // The toggle and the lock icon mirror singleEndedOutput: 0 shows the toggle checked
            // and the icon in text_enable_color.
            if(CommandManager.getInstance(getApplicationContext()).singleEndedOutput ==0){
                lockIcon.getDrawable().setColorFilter(getResources().getColor(R.color.text_enable_color), PorterDuff.Mode.SRC_ATOP);
                outputToggle.setChecked(true);
            }else {
                lockIcon.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), PorterDuff.Mode.SRC_ATOP);
                outputToggle.setChecked(false);
            }

            for(int i = 0;i<channelTexts.size();i++){
                channelTexts.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
            }

            switch (CommandManager.getInstance(getApplicationContext()).audioOutputType){
                case 0:
                    current1Radio.setEnabled(true);
                    current2Radio.setEnabled(false);
                    voltage1Radio.setEnabled(false);
                    voltage2Radio.setEnabled(false);
                    break;
                case 1:
                    current1Radio.setEnabled(false);
                    current2Radio.setEnabled(true);
                    voltage1Radio.setEnabled(false);
                    voltage2Radio.setEnabled(false);
                    break;
                case 2:
                    current1Radio.setEnabled(false);
                    current2Radio.setEnabled(false);
                    voltage1Radio.setEnabled(true);
                    voltage2Radio.setEnabled(false);
                    break;
                case 3:
                    current1Radio.setEnabled(false);
                    current2Radio.setEnabled(false);
                    voltage1Radio.setEnabled(false);
                    voltage2Radio.setEnabled(true);
                    break;
            }

            channelTexts.get(CommandManager.getInstance(getApplicationContext()).audioOutputType).setTextColor(getResources().getColor(R.color.text_enable_color));

        }else {
            // No active call: normal colours and an enabled toggle; the radios follow the lock
            // state.
            audioOutTextArea.setAlpha(1f);
            outputToggle.setEnabled(true);
            for(int i = 0;i<mainTexts.size();i++){
                mainTexts.get(i).setTextColor(getResources().getColor(R.color.text_enable_color));
            }

            mainTitle.setTextColor(getResources().getColor(R.color.mainPointColor));
            outputWarningText.setTextColor(getResources().getColor(R.color.mainPointColor));
            outputWarningText1.setTextColor(getResources().getColor(R.color.text_enable_color));
            pinMapTitle.setTextColor(getResources().getColor(R.color.mainPointColor));
            pinMapDescription.setTextColor(getResources().getColor(R.color.text_enable_color));
            warningText.setTextColor(getResources().getColor(R.color.mainPointColor));
            audioOutWarningText1.setTextColor(getResources().getColor(R.color.text_enable_color));
            audioOutWarningText2.setTextColor(getResources().getColor(R.color.text_enable_color));

            // Example: singleEndedOutput 0 and type 2 give a checked toggle, only voltage1Radio
            // enabled and only voltage1Description relit.
            if(CommandManager.getInstance(getApplicationContext()).singleEndedOutput ==0){
                lockIcon.getDrawable().setColorFilter(getResources().getColor(R.color.text_enable_color), PorterDuff.Mode.SRC_ATOP);
                outputToggle.setChecked(true);

                for(int i = 0;i<channelTexts.size();i++){
                    channelTexts.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
                }

                switch (CommandManager.getInstance(getApplicationContext()).audioOutputType){
                    case 0:
                        current1Radio.setEnabled(true);
                        current2Radio.setEnabled(false);
                        voltage1Radio.setEnabled(false);
                        voltage2Radio.setEnabled(false);
                        break;
                    case 1:
                        current1Radio.setEnabled(false);
                        current2Radio.setEnabled(true);
                        voltage1Radio.setEnabled(false);
                        voltage2Radio.setEnabled(false);
                        break;
                    case 2:
                        current1Radio.setEnabled(false);
                        current2Radio.setEnabled(false);
                        voltage1Radio.setEnabled(true);
                        voltage2Radio.setEnabled(false);
                        break;
                    case 3:
                        current1Radio.setEnabled(false);
                        current2Radio.setEnabled(false);
                        voltage1Radio.setEnabled(false);
                        voltage2Radio.setEnabled(true);
                        break;
                }

                channelTexts.get(CommandManager.getInstance(getApplicationContext()).audioOutputType).setTextColor(getResources().getColor(R.color.text_enable_color));
            }else {
                lockIcon.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), PorterDuff.Mode.SRC_ATOP);
                outputToggle.setChecked(false);

                current1Radio.setEnabled(true);
                current2Radio.setEnabled(true);
                voltage1Radio.setEnabled(true);
                voltage2Radio.setEnabled(true);
                for(int i = 0;i<channelTexts.size();i++){
                    channelTexts.get(i).setTextColor(getResources().getColor(R.color.text_enable_color));
                }
            }
        }

        // check() sets the radio without a click, so RadioOptionListener is not re-entered. A mode
        // outside 0 to 3 checks nothing and keeps the old image.
        switch (outputMode) {
            case 0:
                outputGroup.check(current1Radio.getId());
                outputImage.setImageResource(R.drawable.x1_current_description);
                break;
            case 1:
                outputGroup.check(current2Radio.getId());
                outputImage.setImageResource(R.drawable.x2_current_description);
                break;
            case 2:
                outputGroup.check(voltage1Radio.getId());
                outputImage.setImageResource(R.drawable.x1_voltage_description);
                break;
            case 3:
                outputGroup.check(voltage2Radio.getId());
                outputImage.setImageResource(R.drawable.x2_voltage_description);
                break;
        }
    }

    /**
     * Reads connected from CommandManager when the broadcast arrives, not from the intent.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = CommandManager.getInstance(getApplicationContext()).connected;
            updateToggleState(connected);
        }
    };

    /**
     * Redraws from the stored audioOutputType whenever an audio-out broadcast arrives.
     */
    private BroadcastReceiver audioOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int outputType = CommandManager.getInstance(getApplicationContext()).audioOutputType;
            updateOutputMode(outputType);
        }
    };

    /**
     * Passes activeCallState to applyOutputState, which acts only while connected.
     */
    private BroadcastReceiver activeCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyOutputState(CommandManager.getInstance(getApplicationContext()).activeCallState);
        }
    };

    /**
     * After a device-removal broadcast, redraws from the stored type.
     */
    private BroadcastReceiver removeDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAudioOut();
        }
    };

    /**
     * Shorthand for updateOutputMode with the stored type, used where the screen is drawn without
     * checking the connection.
     */
    private void updateAudioOut() {
        int outputType = CommandManager.getInstance(getApplicationContext()).audioOutputType;
        updateOutputMode(outputType);
    }

    /**
     * true registers the four receivers for their actions and false unregisters all four. It is
     * called from onStart, onStop and onDestroy, so the receivers are live between onStart and
     * onStop.
     */
    private void registerReceivers(boolean registerState) {
        if (registerState) {
            registerAction("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED", connectionReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_AUDIOOUT", audioOutReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL", activeCallReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_REMOVE_DEVICE", removeDeviceReceiver);
        } else {
            if(connectionReceiver != null){
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(audioOutReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(activeCallReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(removeDeviceReceiver);
            }
        }
    }

    /**
     * One filter per action, registered with LocalBroadcastManager, so only broadcasts sent
     * through that manager inside this app process arrive.
     */
    private void registerAction(String action, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceivers(true);
        if(CommandManager.getInstance(getApplicationContext()).connected){
            updateOutputMode(CommandManager.getInstance(getApplicationContext()).audioOutputType);
        }else {
            if(DeviceUtils.getSavedDevice(getApplicationContext()) != null
                    && DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                updateAudioOut();
            }else {
                // Same greyed layout that updateToggleState uses for a disconnected phone with a
                // non-empty or null saved device.
                audioOutTextArea.setAlpha(0.5f);

                mainTitle.setTextColor(getResources().getColor(R.color.text_disable_color));
                outputWarningText.setTextColor(getResources().getColor(R.color.text_disable_color));
                outputWarningText1.setTextColor(getResources().getColor(R.color.text_disable_color));
                pinMapTitle.setTextColor(getResources().getColor(R.color.text_disable_color));
                pinMapDescription.setTextColor(getResources().getColor(R.color.text_disable_color));
                warningText.setTextColor(getResources().getColor(R.color.text_disable_color));
                audioOutWarningText1.setTextColor(getResources().getColor(R.color.text_disable_color));
                audioOutWarningText2.setTextColor(getResources().getColor(R.color.text_disable_color));
                lockIcon.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), PorterDuff.Mode.SRC_ATOP);

                outputToggle.setEnabled(false);
                for(int i = 0;i<mainTexts.size();i++){
                    mainTexts.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
                }

                current1Radio.setEnabled(false);
                current2Radio.setEnabled(false);
                voltage1Radio.setEnabled(false);
                voltage2Radio.setEnabled(false);
                outputGroup.clearCheck();
                for(int i = 0;i<channelTexts.size();i++){
                    channelTexts.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
                }
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // No broadcasts arrive while stopped; onStart re-registers and redraws, so changes made
        // meanwhile are read from CommandManager then.
        registerReceivers(false);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Runs after onStop, so the receivers are unregistered a second time here.
        registerReceivers(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left,
                    R.anim.anim_slide_out_right);
        }

        // The audio service and current music volume are read again on every key press.
        AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int STREAM_TYPE = AudioManager.STREAM_MUSIC;
        int currVolume = audioManager.getStreamVolume(STREAM_TYPE);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Raise the volume
                if (currVolume < audioManager.getStreamMaxVolume(STREAM_TYPE)) {
                    ++currVolume;
                    audioManager.setStreamVolume(STREAM_TYPE, currVolume, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Lower the volume
                if (currVolume > 0) {
                    --currVolume;
                    audioManager.setStreamVolume(STREAM_TYPE, currVolume, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            default:
                break;
        }

        // super.onKeyDown is never called, so keys not consumed above get no default handling from
        // the Activity class here.
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
