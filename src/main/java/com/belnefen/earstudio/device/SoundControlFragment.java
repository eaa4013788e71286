/*
 * Drives a screen of four sound settings, two 0-to-10 levels on custom seek bars and two
 * radio-button choices, and keeps each one in step with fields of the CommandManager singleton.
 * User input goes out through the seek listeners and the two click listeners to CommandManager
 * setters. Nine local broadcast receivers, live between onStart and onStop, read the values back
 * from CommandManager and redraw through the update methods. Controls are built dimmed and
 * disabled in onCreateView and are opened by those update methods, while the mode and codec
 * updates can lock them again during a call or when activeCodec is 4 on audio input 2 or 3. A
 * shared Handler and ProgressDialog keep a radio group locked for 500 ms after each change.
 */
package com.belnefen.earstudio.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.dialog.ProgressDialog;
import com.belnefen.earstudio.dialog.SmallViewerDialog;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.view.Custom_HorizontalSeekBar;

/**
 * This class itself handles clicks only for the four tooltip icons and the two disable overlays.
 * The radio buttons use the inner click listener classes and the seek bars use the seek listener
 * classes, and onCreateView creates and attaches all of them.
 */
public class SoundControlFragment extends Fragment implements View.OnClickListener {
    /**
     * Maps a tap on one of the four filter buttons to filter levels 0 to 3, in the order sharp,
     * slow, sd sharp, sd slow. updateDigitalFilterState uses the same numbers in reverse to check
     * the matching button.
     */
    public class DigitalFilterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // This is the gate used across the fragment: act when CommandManager reports a
            // connection, or when the saved address is null or empty. With a non-empty saved
            // address and no connection, the tap sends nothing.
            if (CommandManager.getInstance(SoundControlFragment.this.getActivity()).connected || DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()) == null || DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()).equals("")) {
                switch (v.getId()) {
                    case R.id.radio_sharp_filter:
                        SoundControlFragment.this.applyDigitalFilter(0);
                        return;
                    case R.id.radio_slow_filter:
                        SoundControlFragment.this.applyDigitalFilter(1);
                        return;
                    case R.id.radio_sd_sharp_filter:
                        SoundControlFragment.this.applyDigitalFilter(2);
                        return;
                    case R.id.radio_sd_slow_filter:
                        SoundControlFragment.this.applyDigitalFilter(3);
                        return;
                    // onCreateView gives every child of the group this listener, so a child whose
                    // id is not one of the four buttons lands here and does nothing.
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Maps the 1x, 2x and 4x buttons to rates 0, 1 and 2, the same numbers updateOversamplingState
     * uses to pick the button to check.
     */
    public class OversamplingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Same connection and saved-address gate as the filter listener, so taps are ignored
            // for a non-empty address while disconnected.
            if (CommandManager.getInstance(SoundControlFragment.this.getActivity()).connected || DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()) == null || DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()).equals("")) {
                switch (v.getId()) {
                    case R.id.radio_1x:
                        SoundControlFragment.this.applyOversamplingRate(0);
                        return;
                    case R.id.radio_2x:
                        SoundControlFragment.this.applyOversamplingRate(1);
                        return;
                    case R.id.radio_4x:
                        SoundControlFragment.this.applyOversamplingRate(2);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Overlay that updateCrossfeedState shows when deviceVersion is below 10200 and the saved
     * address is null or not empty. Every disconnected reset hides it.
     */
    private View crossfeedDisable;
    private View crossfeedGridBottom;
    private View crossfeedGridValue;
    /**
     * Overlay that updateModeState and updateCodecState show when audioIn is 2 or 3 and
     * activeCodec is 4, and only from deviceVersion 10200.
     */
    private View crossfeedLdacDisable;
    private TextView crossfeedTitleText;
    private ImageView crossfeedTooltipIcon;
    private View crossfeedTitleArea;
    private Custom_HorizontalSeekBar crossfeedSeekBar;
    private View dctGridBottom;
    private View dctGridValue;
    /**
     * Matching overlay for the DCT bar. It is shown under the same audioIn and codec condition but
     * with no version check.
     */
    private View dctLdacDisable;
    private TextView dctTitleText;
    private View dctTitleArea;
    private ImageView dctTooltipIcon;
    private Custom_HorizontalSeekBar dctSeekBar;
    private RadioGroup digitalFilterGroup;
    private ImageView digitalFilterTooltipIcon;
    private View digitalFilterTitleArea;
    private View gridviewCrossfeedTop;
    private View gridviewDctTop;
    /**
     * Shown by updateOversamplingState below deviceVersion 10104, at the same time as the group is
     * cleared and disabled.
     */
    private View oversamplingDisable;
    private RadioGroup oversamplingGroup;
    private ImageView oversamplingTooltipIcon;
    private View oversamplingTitleArea;
    /**
     * A single dialog shared by both radio groups. Both apply methods show it, whichever enable
     * task runs next dismisses it, and onDestroy dismisses it as well.
     */
    private ProgressDialog progressDialog;
    private Context context;
    private RadioButton radio1xButton;
    private RadioButton radio2xButton;
    private RadioButton radio4xButton;
    private RadioButton sdSlowFilterButton;
    private RadioButton sdSharpFilterButton;
    private RadioButton slowFilterButton;
    private RadioButton sharpFilterButton;
    /**
     * Holds only the most recent tooltip. Each icon tap builds a new dialog and overwrites this
     * reference.
     */
    private SmallViewerDialog tooltipDialog;
    /**
     * Runs the two enable tasks 500 ms after a radio change.
     */
    private Handler handler = new Handler();
    /**
     * Ignores the intent and reads CommandManager.connected, passing it to setControlsEnabled. The
     * update is skipped when getActivity returns null.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SoundControlFragment.this.getActivity() != null) {
                SoundControlFragment.this.setControlsEnabled(CommandManager.getInstance(SoundControlFragment.this.getActivity()).connected);
            }
        }
    };
    /**
     * Like the receivers after it, this ignores the intent's extras and re-reads one
     * CommandManager field, so a broadcast only signals that the value may have changed. Here
     * dctLevel goes to updateDctState.
     */
    private BroadcastReceiver dctEnableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SoundControlFragment.this.updateDctState(CommandManager.getInstance(SoundControlFragment.this.getActivity()).dctLevel);
        }
    };
    /**
     * Redraws the crossfeed bar and title from crossfeedLevel.
     */
    private BroadcastReceiver crossfeedLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SoundControlFragment.this.updateCrossfeedState(CommandManager.getInstance(SoundControlFragment.this.getActivity()).crossfeedLevel);
        }
    };
    /**
     * Redraws the filter group from dacFilter, which updateDigitalFilterState maps to one of the
     * four buttons.
     */
    private BroadcastReceiver digitalFilterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SoundControlFragment.this.updateDigitalFilterState(CommandManager.getInstance(SoundControlFragment.this.getActivity()).dacFilter);
        }
    };
    /**
     * Redraws the oversampling group from oversampleRate.
     */
    private BroadcastReceiver oversamplingRateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SoundControlFragment.this.updateOversamplingState(CommandManager.getInstance(SoundControlFragment.this.getActivity()).oversampleRate);
        }
    };
    /**
     * Passes activeCallState to updateModeState, which locks the controls when the value is 1 and
     * opens them otherwise.
     */
    private BroadcastReceiver activeCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SoundControlFragment.this.updateModeState(CommandManager.getInstance(SoundControlFragment.this.getActivity()).activeCallState);
        }
    };
    /**
     * Redraws the codec-dependent DCT and crossfeed state from activeCodec.
     */
    private BroadcastReceiver codecReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SoundControlFragment.this.updateCodecState(CommandManager.getInstance(SoundControlFragment.this.getActivity()).activeCodec);
        }
    };
    /**
     * Audio input changes go through the same updateCodecState call, because that method reads
     * audioIn itself alongside the codec.
     */
    private BroadcastReceiver audioInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SoundControlFragment.this.updateCodecState(CommandManager.getInstance(SoundControlFragment.this.getActivity()).activeCodec);
        }
    };
    /**
     * On device removal, all four controls are refreshed only when the saved address is now empty.
     * Any other value, including null, leaves the screen unchanged.
     */
    private BroadcastReceiver removeDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()) != null && DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()).equals("")) {
                SoundControlFragment.this.refreshAllStates();
            }
        }
    };
    /**
     * These are single instances posted again on every change. A second change within 500 ms
     * queues the same task a second time rather than a new one.
     */
    Runnable digitalFilterEnableRunnable = new EnableDigitalFilterTask();
    Runnable oversamplingEnableRunnable = new EnableOversamplingTask();

    /**
     * Ends the 500 ms lock that applyDigitalFilter starts. It closes the shared dialog and
     * re-enables every child of the filter group.
     */
    class EnableDigitalFilterTask implements Runnable {
        EnableDigitalFilterTask() {
        }

        @Override
        public void run() {
            // The dialog is assigned in onCreateView, before any radio button can be tapped and
            // post this task.
            if (SoundControlFragment.this.progressDialog != null) {
                SoundControlFragment.this.progressDialog.dismiss();
            }
            for (int i = 0; i < SoundControlFragment.this.digitalFilterGroup.getChildCount(); i++) {
                SoundControlFragment.this.digitalFilterGroup.getChildAt(i).setEnabled(true);
            }
        }
    }

    /**
     * Counterpart for the oversampling group, posted by applyOversamplingRate. It closes the same
     * shared dialog, so if both locks overlap, the first task to run closes it for both.
     */
    class EnableOversamplingTask implements Runnable {
        EnableOversamplingTask() {
        }

        @Override
        public void run() {
            if (SoundControlFragment.this.progressDialog != null) {
                SoundControlFragment.this.progressDialog.dismiss();
            }
            for (int i = 0; i < SoundControlFragment.this.oversamplingGroup.getChildCount(); i++) {
                SoundControlFragment.this.oversamplingGroup.getChildAt(i).setEnabled(true);
            }
        }
    }

    /**
     * Turns DCT bar movement into a live title and, on release, a level sent to CommandManager.
     * The bar runs from 0 to 100 and each level is one step of 10.
     */
    class DctSeekListener implements Custom_HorizontalSeekBar.OnHorizontalSeekListener {
        DctSeekListener() {
        }

        /**
         * Nothing happens at touch start. The title follows the bar while it moves, and the value
         * is sent only on release.
         */
        @Override
        public void onProgressStart(SeekBar seekBar, int progress) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress) {
            // The title changes only if the connection gate passes and the bar is being dragged,
            // has its thumb touched, or is not animating. While it animates untouched, progress
            // changes leave the title alone.
            if (((CommandManager.getInstance(SoundControlFragment.this.getActivity()).connected || DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()) == null || DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()).equals("")) && (SoundControlFragment.this.dctSeekBar.userDragging || SoundControlFragment.this.dctSeekBar.thumbTouched || !SoundControlFragment.this.dctSeekBar.animating))) {
                int curValue = seekBar.getProgress();
                // Only exact multiples of 10 change the title. Progress 30 shows the dct_val text
                // with 3, progress 0 shows dct_off, and progress 35 keeps the previous text.
                if (seekBar.getProgress() % 10 == 0) {
                    curValue /= 10;
                    if (curValue == 0) {
                        SoundControlFragment.this.dctTitleText.setText(SoundControlFragment.this.getString(R.string.dct_off));
                    } else {
                        SoundControlFragment.this.dctTitleText.setText(SoundControlFragment.this.getString(R.string.dct_val) + "  " + curValue);
                    }
                }
            }
        }

        @Override
        public void onProgressEnd(SeekBar seekBar, int progress) {
            if (CommandManager.getInstance(SoundControlFragment.this.getActivity()).connected || DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()) == null || DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()).equals("")) {
                // Snap to the nearest step of 10 and send the level (0..10)
                seekBar.setProgress(Math.round(((float) seekBar.getProgress()) / 10.0f) * 10);
                // Recomputes the level from the progress just snapped. Releasing at 47 gives 4.7,
                // which rounds to 5, so progress becomes 50 and level 5 is sent. Releasing at 44
                // rounds to 4 and sends 4.
                float newLevel = ((float) (Math.round(((float) seekBar.getProgress()) / 10.0f) * 10)) / 10.0f;
                // The cast to int loses nothing, because the rounding above always leaves a whole
                // number.
                CommandManager.getInstance(SoundControlFragment.this.getActivity()).setDctLevel((int) newLevel);
            }
        }
    }

    /**
     * Behaves the same as DctSeekListener, but uses the crossfeed bar, its title strings and
     * setCrossfeedLevel.
     */
    class CrossfeedSeekListener implements Custom_HorizontalSeekBar.OnHorizontalSeekListener {
        CrossfeedSeekListener() {
        }

        @Override
        public void onProgressStart(SeekBar seekBar, int progress) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress) {
            // Same gate as the DCT listener, checked against the crossfeed bar's own drag, touch
            // and animation flags.
            if (((CommandManager.getInstance(SoundControlFragment.this.getActivity()).connected || DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()) == null || DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()).equals("")) && (SoundControlFragment.this.crossfeedSeekBar.userDragging || SoundControlFragment.this.crossfeedSeekBar.thumbTouched || !SoundControlFragment.this.crossfeedSeekBar.animating))) {
                int curValue = seekBar.getProgress();
                // Progress 60 shows crossfeed_val with 6, progress 0 shows crossfeed_off, and
                // progress 65 keeps the old text.
                if (seekBar.getProgress() % 10 == 0) {
                    curValue /= 10;
                    if (curValue == 0) {
                        SoundControlFragment.this.crossfeedTitleText.setText(SoundControlFragment.this.getString(R.string.crossfeed_off));
                    } else {
                        SoundControlFragment.this.crossfeedTitleText.setText(SoundControlFragment.this.getString(R.string.crossfeed_val) + "  " + curValue);
                    }
                }
            }
        }

        @Override
        public void onProgressEnd(SeekBar seekBar, int progress) {
            if (CommandManager.getInstance(SoundControlFragment.this.getActivity()).connected || DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()) == null || DeviceUtils.getSavedDeviceAddress(SoundControlFragment.this.getActivity()).equals("")) {
                // Snap to the nearest step of 10 and send the level (0..10)
                seekBar.setProgress(Math.round(((float) seekBar.getProgress()) / 10.0f) * 10);
                // Releasing at 85 gives 8.5, which Math.round rounds up to 9, so progress becomes
                // 90 and level 9 is sent.
                float newLevel = ((float) (Math.round(((float) seekBar.getProgress()) / 10.0f) * 10)) / 10.0f;
                CommandManager.getInstance(SoundControlFragment.this.getActivity()).setCrossfeedLevel((int) newLevel);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored so that onCreateView inflates with this context.
        this.context = getContext();
    }

    /**
     * Registers one receiver for one action through LocalBroadcastManager, so it hears only
     * broadcasts sent through that manager in this process.
     */
    private void registerReceiver(String action, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
    }

    /**
     * With true, registers all nine receivers; with false, unregisters the same nine. onStart
     * passes true, and onStop and onDestroy pass false.
     */
    private void setReceiversRegistered(boolean register) {
        if (register) {
            // Each action string must match the one the sending side uses, and each is paired with
            // one receiver field above.
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED", this.connectionReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_SOUNDCONTROL_DCTENABLE", this.dctEnableReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_SOUNDCONTROL_CROSSFEED_LEVEL", this.crossfeedLevelReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_SOUNDCONTROL_DIGITALFILTER", this.digitalFilterReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_SOUNDCONTROL_OVERSAMPLING_RATE", this.oversamplingRateReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL", this.activeCallReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_CODEC", this.codecReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_AUDIOIN", this.audioInReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_REMOVE_DEVICE", this.removeDeviceReceiver);
            return;
        }
        if (this.connectionReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.connectionReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.dctEnableReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.crossfeedLevelReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.digitalFilterReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.oversamplingRateReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.activeCallReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.codecReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.audioInReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.removeDeviceReceiver);
        }
    }

    /**
     * Builds the view with every control dimmed and disabled, wires the listeners and creates the
     * progress dialog. The update methods open the controls later; here that happens only when the
     * saved address is empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the context from onCreate rather than the supplied inflater. The view is
        // not attached to the container, since the fragment manager adds it.
        LayoutInflater lf = LayoutInflater.from(this.context);
        View view = lf.inflate(R.layout.fragment_soundcontrol, container, false);

        this.dctTitleText = (TextView) view.findViewById(R.id.dct_title);
        this.dctTitleText.setText(getString(R.string.dct));
        this.dctTitleArea = view.findViewById(R.id.dct_title_area);
        // Alpha 0.5 for title and value areas and 0.7 for grid lines is the dimmed look. The
        // update methods set 1.0 when a control opens and restore these exact values when it
        // locks.
        this.dctTitleArea.setAlpha(0.5f);
        this.gridviewDctTop = view.findViewById(R.id.gridview_dct_top);
        this.gridviewDctTop.setAlpha(0.7f);
        this.dctGridBottom = view.findViewById(R.id.gridview_dct_bottom);
        this.dctGridBottom.setAlpha(0.7f);
        this.dctGridValue = view.findViewById(R.id.gridview_dct_val);
        this.dctGridValue.setAlpha(0.5f);
        this.dctSeekBar = (Custom_HorizontalSeekBar) view.findViewById(R.id.dct_seekbar);
        this.dctSeekBar.setBackground(null);
        // The range of 0 to 100 lets a level from 0 to 10 sit at progress level × 10. The value 50
        // is only a resting position until the first update sets the real level.
        this.dctSeekBar.setMax(100);
        this.dctSeekBar.setProgress(50);
        this.dctSeekBar.setEnabled(false);
        this.dctSeekBar.setScale(5.0f);
        this.dctSeekBar.setOnHorizontalSeekbarUpListener(new DctSeekListener());
        this.dctTooltipIcon = (ImageView) view.findViewById(R.id.tooltip_dct);
        // The DCT icon also goes to this fragment's onClick. Unlike the other three icons, its
        // drawable is not tinted white here.
        this.dctTooltipIcon.setOnClickListener(this);
        this.dctLdacDisable = view.findViewById(R.id.dct_ldac_disable);
        // Overlays start hidden and the update methods show them.
        this.dctLdacDisable.setVisibility(View.GONE);
        this.crossfeedTitleText = (TextView) view.findViewById(R.id.crossfeed_title);
        this.crossfeedTitleText.setText(getString(R.string.crossfeed));
        this.crossfeedTitleArea = view.findViewById(R.id.crossfeed_title_area);
        this.crossfeedTitleArea.setAlpha(0.5f);
        this.gridviewCrossfeedTop = view.findViewById(R.id.gridview_crossfeed_top);
        this.gridviewCrossfeedTop.setAlpha(0.7f);
        this.crossfeedGridBottom = view.findViewById(R.id.gridview_crossfeed_bottom);
        this.crossfeedGridBottom.setAlpha(0.7f);
        this.crossfeedGridValue = view.findViewById(R.id.gridview_crossfeed_val);
        this.crossfeedGridValue.setAlpha(0.5f);
        this.crossfeedSeekBar = (Custom_HorizontalSeekBar) view.findViewById(R.id.crossfeed_seekbar);
        this.crossfeedSeekBar.setBackground(null);
        this.crossfeedSeekBar.setMax(100);
        this.crossfeedSeekBar.setProgress(50);
        this.crossfeedSeekBar.setEnabled(false);
        this.crossfeedSeekBar.setScale(5.0f);
        this.crossfeedSeekBar.setOnHorizontalSeekbarUpListener(new CrossfeedSeekListener());
        this.crossfeedTooltipIcon = (ImageView) view.findViewById(R.id.tooltip_crossfeed);
        // SRC_ATOP keeps the icon's shape and paints its visible pixels white.
        this.crossfeedTooltipIcon.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        this.crossfeedTooltipIcon.setOnClickListener(this);
        this.crossfeedLdacDisable = view.findViewById(R.id.crossfeed_ldac_disable);
        this.crossfeedLdacDisable.setVisibility(View.GONE);
        this.crossfeedDisable = view.findViewById(R.id.crossfeed_disable);
        // The overlay is given this fragment's click listener, but onClick has no case for it, so
        // a tap on it does nothing.
        this.crossfeedDisable.setOnClickListener(this);
        this.crossfeedDisable.setVisibility(View.GONE);
        this.digitalFilterTitleArea = view.findViewById(R.id.digital_filter_title_area);
        this.digitalFilterTitleArea.setAlpha(0.5f);
        this.digitalFilterGroup = (RadioGroup) view.findViewById(R.id.radio_dac_digital_filter);
        DigitalFilterClickListener digitalFilterClickListener = new DigitalFilterClickListener();
        OversamplingClickListener oversamplingClickListener = new OversamplingClickListener();
        this.sharpFilterButton = (RadioButton) view.findViewById(R.id.radio_sharp_filter);
        this.slowFilterButton = (RadioButton) view.findViewById(R.id.radio_slow_filter);
        this.sdSharpFilterButton = (RadioButton) view.findViewById(R.id.radio_sd_sharp_filter);
        this.sdSlowFilterButton = (RadioButton) view.findViewById(R.id.radio_sd_slow_filter);
        // Every child gets the filter listener, a cleared background and a disabled state. The
        // buttons stay untouchable until an update method or an enable task turns them on.
        for (int i = 0; i < this.digitalFilterGroup.getChildCount(); i++) {
            this.digitalFilterGroup.getChildAt(i).setOnClickListener(digitalFilterClickListener);
            this.digitalFilterGroup.getChildAt(i).setBackground(null);
            this.digitalFilterGroup.getChildAt(i).setEnabled(false);
        }
        this.digitalFilterTooltipIcon = (ImageView) view.findViewById(R.id.tooltip_digitalfilter);
        this.digitalFilterTooltipIcon.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        this.digitalFilterTooltipIcon.setOnClickListener(this);
        this.oversamplingTitleArea = view.findViewById(R.id.oversampling_title_area);
        this.oversamplingTitleArea.setAlpha(0.5f);
        this.oversamplingTooltipIcon = (ImageView) view.findViewById(R.id.tooltip_oversampling);
        this.oversamplingTooltipIcon.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        this.oversamplingTooltipIcon.setOnClickListener(this);
        this.oversamplingGroup = (RadioGroup) view.findViewById(R.id.oversampling_group);
        this.radio1xButton = (RadioButton) view.findViewById(R.id.radio_1x);
        this.radio2xButton = (RadioButton) view.findViewById(R.id.radio_2x);
        this.radio4xButton = (RadioButton) view.findViewById(R.id.radio_4x);
        // Same setup for the oversampling buttons, with the oversampling listener.
        for (int i = 0; i < this.oversamplingGroup.getChildCount(); i++) {
            this.oversamplingGroup.getChildAt(i).setOnClickListener(oversamplingClickListener);
            this.oversamplingGroup.getChildAt(i).setBackground(null);
            this.oversamplingGroup.getChildAt(i).setEnabled(false);
        }
        this.oversamplingDisable = view.findViewById(R.id.oversampling_disable);
        this.oversamplingDisable.setOnClickListener(this);
        this.oversamplingDisable.setVisibility(View.GONE);
        // Built once here and shown by both apply methods. The enable tasks and onDestroy dismiss
        // it.
        this.progressDialog = new ProgressDialog(getActivity(), "", getString(R.string.progress_setting), false, false);
        // With an empty saved address, the controls are filled and enabled at once. onStart then
        // refreshes them again.
        if (DeviceUtils.getSavedDeviceAddress(getActivity()) != null && DeviceUtils.getSavedDeviceAddress(getActivity()).equals("")) {
            refreshAllStates();
        }
        return view;
    }

    /**
     * Opens the tooltip for the tapped icon, and only the digital filter tooltip gets an image.
     * Taps on the crossfeed and oversampling overlays also arrive here and fall to default.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tooltip_digitalfilter:
                this.tooltipDialog = new SmallViewerDialog(getActivity(), getString(R.string.digital_filter_popup), getResources().getDrawable(R.drawable.digital_filter_info_img), 4);
                this.tooltipDialog.show();
                return;
            case R.id.tooltip_oversampling:
                this.tooltipDialog = new SmallViewerDialog(getActivity(), getString(R.string.dac_oversampling_rate), null, 5);
                this.tooltipDialog.show();
                return;
            case R.id.tooltip_dct:
                this.tooltipDialog = new SmallViewerDialog(getActivity(), getString(R.string.dct), null, 1);
                this.tooltipDialog.show();
                return;
            case R.id.tooltip_crossfeed:
                this.tooltipDialog = new SmallViewerDialog(getActivity(), getString(R.string.crossfeed), null, 2);
                this.tooltipDialog.show();
                return;
            default:
                return;
        }
    }

    /**
     * Acts only on a real change. A tap on the rate already stored in CommandManager shows no
     * dialog and sends nothing.
     */
    private void applyOversamplingRate(int level) {
        if (CommandManager.getInstance(getActivity()).oversampleRate != level) {
            // Block the group until the runnable re-enables it
            for (int i = 0; i < this.oversamplingGroup.getChildCount(); i++) {
                this.oversamplingGroup.getChildAt(i).setEnabled(false);
            }
            this.progressDialog.show();
            // The unlock is scheduled before the command is sent. The group therefore reopens
            // after 500 ms whether or not any reply arrives, and the dialog shows for that fixed
            // time.
            this.handler.postDelayed(this.oversamplingEnableRunnable, 500);
            // The rate is sent only after the group is locked and the dialog shown. If the
            // oversampling action is later broadcast, the receiver redraws from
            // CommandManager.oversampleRate.
            CommandManager.getInstance(getActivity()).setOversampleRate(level);
        }
    }

    /**
     * Same flow as applyOversamplingRate for the filter group: compare with dacFilter, lock the
     * buttons, show the dialog, schedule the unlock, then send.
     */
    private void applyDigitalFilter(int level) {
        if (CommandManager.getInstance(getActivity()).dacFilter != level) {
            // Block the group until the runnable re-enables it
            for (int i = 0; i < this.digitalFilterGroup.getChildCount(); i++) {
                this.digitalFilterGroup.getChildAt(i).setEnabled(false);
            }
            this.progressDialog.show();
            this.handler.postDelayed(this.digitalFilterEnableRunnable, 500);
            CommandManager.getInstance(getActivity()).setDacFilter(level);
        }
    }

    /**
     * Sets the DCT title and bar position from a level of 0 to 10. It enables the bar only when
     * the saved address is empty; for a connected device, updateModeState or updateCodecState
     * enables it.
     */
    private void updateDctState(int level) {
        if (CommandManager.getInstance(getActivity()).connected || DeviceUtils.getSavedDeviceAddress(getActivity()) == null || DeviceUtils.getSavedDeviceAddress(getActivity()).equals("")) {
            if (DeviceUtils.getSavedDeviceAddress(getActivity()) != null && DeviceUtils.getSavedDeviceAddress(getActivity()).equals("")) {
                this.dctTitleArea.setAlpha(1.0f);
                this.dctSeekBar.setEnabled(true);
                this.gridviewDctTop.setAlpha(1.0f);
                this.dctGridBottom.setAlpha(1.0f);
                this.dctGridValue.setAlpha(1.0f);
            }
            // Level 0 shows dct_off with progress 0. Level 4 shows dct_val, two spaces and 4, with
            // progress 40.
            if (level == 0) {
                this.dctTitleText.setText(getString(R.string.dct_off));
            } else {
                this.dctTitleText.setText(getString(R.string.dct_val) + "  " + level);
            }
            this.dctSeekBar.setProgress(level * 10);
        }
    }

    /**
     * Unlike updateDctState, this method decides enablement itself from deviceVersion and the
     * saved address. It either shows the disable overlay or enables and sets the bar.
     */
    private void updateCrossfeedState(int level) {
        if (CommandManager.getInstance(getActivity()).connected || DeviceUtils.getSavedDeviceAddress(getActivity()) == null || DeviceUtils.getSavedDeviceAddress(getActivity()).equals("")) {
            // With deviceVersion 10150 and a non-empty address, the overlay is shown. The same
            // version with an empty address takes the else branch and enables the bar.
            if (CommandManager.getInstance(getActivity()).deviceVersion < 10200 && (DeviceUtils.getSavedDeviceAddress(getActivity()) == null || !DeviceUtils.getSavedDeviceAddress(getActivity()).equals(""))) {
                this.crossfeedDisable.setVisibility(View.VISIBLE);
                this.crossfeedTitleArea.setAlpha(0.5f);
                this.crossfeedSeekBar.setEnabled(false);
            } else {
                this.crossfeedDisable.setVisibility(View.GONE);
                this.crossfeedTitleArea.setAlpha(1.0f);
                this.crossfeedSeekBar.setEnabled(true);
                this.gridviewCrossfeedTop.setAlpha(1.0f);
                this.crossfeedGridBottom.setAlpha(1.0f);
                this.crossfeedGridValue.setAlpha(1.0f);
                if (level == 0) {
                    this.crossfeedTitleText.setText(getString(R.string.crossfeed_off));
                } else {
                    this.crossfeedTitleText.setText(getString(R.string.crossfeed_val) + "  " + level);
                }
                // Level 3 puts the bar at 30. In the overlay branch, the bar position and title
                // stay as they were.
                this.crossfeedSeekBar.setProgress(level * 10);
            }
        }
    }

    private void updateDigitalFilterState(int level) {
        if (CommandManager.getInstance(getActivity()).connected || DeviceUtils.getSavedDeviceAddress(getActivity()) == null || DeviceUtils.getSavedDeviceAddress(getActivity()).equals("")) {
            // Buttons are enabled here only when no device is saved. For a connected device they
            // are re-enabled by the enable task or updateModeState.
            if (DeviceUtils.getSavedDeviceAddress(getActivity()) != null && DeviceUtils.getSavedDeviceAddress(getActivity()).equals("")) {
                this.digitalFilterTitleArea.setAlpha(1.0f);
                for (int i = 0; i < this.digitalFilterGroup.getChildCount(); i++) {
                    this.digitalFilterGroup.getChildAt(i).setEnabled(true);
                }
            }
            // Levels 0 to 3 check the matching button by id. Any other level leaves the current
            // check in place.
            switch (level) {
                case 0:
                    this.digitalFilterGroup.check(this.sharpFilterButton.getId());
                    break;
                case 1:
                    this.digitalFilterGroup.check(this.slowFilterButton.getId());
                    break;
                case 2:
                    this.digitalFilterGroup.check(this.sdSharpFilterButton.getId());
                    break;
                case 3:
                    this.digitalFilterGroup.check(this.sdSlowFilterButton.getId());
                    break;
            }
            // Skips the check-change animation so the new selection shows at once.
            this.digitalFilterGroup.jumpDrawablesToCurrentState();
        }
    }

    /**
     * Oversampling counterpart of updateCrossfeedState, with a 10104 threshold. Below it, with a
     * null or non-empty address, the group is cleared, disabled and covered; otherwise every
     * button is enabled and rate 0, 1 or 2 is checked.
     */
    private void updateOversamplingState(int level) {
        int j;
        if (CommandManager.getInstance(getActivity()).connected || DeviceUtils.getSavedDeviceAddress(getActivity()) == null || DeviceUtils.getSavedDeviceAddress(getActivity()).equals("")) {
            if (CommandManager.getInstance(getActivity()).deviceVersion < 10104 && (DeviceUtils.getSavedDeviceAddress(getActivity()) == null || !DeviceUtils.getSavedDeviceAddress(getActivity()).equals(""))) {
                this.oversamplingDisable.setVisibility(View.VISIBLE);
                // Clearing the group leaves no rate shown as selected while the overlay covers it.
                this.oversamplingGroup.clearCheck();
                for (int i = 0; i < this.oversamplingGroup.getChildCount(); i++) {
                    this.oversamplingGroup.getChildAt(i).setEnabled(false);
                }
            } else {
                // This branch also enables the buttons for a connected device. updateModeState
                // must therefore run after it for a call lock to take effect.
                this.oversamplingDisable.setVisibility(View.GONE);
                this.oversamplingTitleArea.setAlpha(1.0f);
                for (j = 0; j < this.oversamplingGroup.getChildCount(); j++) {
                    this.oversamplingGroup.getChildAt(j).setEnabled(true);
                }
                switch (level) {
                    case 0:
                        this.oversamplingGroup.check(this.radio1xButton.getId());
                        break;
                    case 1:
                        this.oversamplingGroup.check(this.radio2xButton.getId());
                        break;
                    case 2:
                        this.oversamplingGroup.check(this.radio4xButton.getId());
                        break;
                }
                this.oversamplingGroup.jumpDrawablesToCurrentState();
            }
        }
    }

    /**
     * Locks or unlocks the controls from the call state, and only while connected. During a call
     * (activeCall 1) it dims every section and returns early. Otherwise it applies the audio input
     * and codec rule to DCT and crossfeed, then enables the filter and oversampling buttons.
     */
    private void updateModeState(int activeCall) {
        if (CommandManager.getInstance(getActivity()).connected) {
            if (activeCall == 1) {
                // During a call only the currently selected options stay enabled
                this.dctTitleArea.setAlpha(0.5f);
                this.dctSeekBar.setEnabled(false);
                this.gridviewDctTop.setAlpha(0.7f);
                this.dctGridBottom.setAlpha(0.7f);
                this.dctGridValue.setAlpha(0.5f);
                // Crossfeed is changed only from deviceVersion 10200 and oversampling only from
                // 10104, the same thresholds the update methods use for their overlays.
                if (CommandManager.getInstance(getActivity()).deviceVersion >= 10200) {
                    this.gridviewCrossfeedTop.setAlpha(0.7f);
                    this.crossfeedGridBottom.setAlpha(0.7f);
                    this.crossfeedGridValue.setAlpha(0.5f);
                    this.crossfeedTitleArea.setAlpha(0.5f);
                    this.crossfeedSeekBar.setEnabled(false);
                }
                this.digitalFilterTitleArea.setAlpha(0.5f);
                // Disables all buttons, then re-enables the current choice below, so no other
                // choice can be made.
                for (int i = 0; i < this.digitalFilterGroup.getChildCount(); i++) {
                    this.digitalFilterGroup.getChildAt(i).setEnabled(false);
                }
                // Relies on each child's index matching the filter level 0 to 3, while
                // updateDigitalFilterState finds buttons by id. The layout's child order must keep
                // that match.
                switch (CommandManager.getInstance(getActivity()).dacFilter) {
                    case 0:
                        this.digitalFilterGroup.getChildAt(0).setEnabled(true);
                        break;
                    case 1:
                        this.digitalFilterGroup.getChildAt(1).setEnabled(true);
                        break;
                    case 2:
                        this.digitalFilterGroup.getChildAt(2).setEnabled(true);
                        break;
                    case 3:
                        this.digitalFilterGroup.getChildAt(3).setEnabled(true);
                        break;
                }
                if (CommandManager.getInstance(getActivity()).deviceVersion >= 10104) {
                    this.oversamplingTitleArea.setAlpha(0.5f);
                    for (int j = 0; j < this.oversamplingGroup.getChildCount(); j++) {
                        this.oversamplingGroup.getChildAt(j).setEnabled(false);
                    }
                    // Same index-equals-rate rule for rates 0 to 2. Every case returns, since
                    // nothing else remains to do for a call.
                    switch (CommandManager.getInstance(getActivity()).oversampleRate) {
                        case 0:
                            this.oversamplingGroup.getChildAt(0).setEnabled(true);
                            return;
                        case 1:
                            this.oversamplingGroup.getChildAt(1).setEnabled(true);
                            return;
                        case 2:
                            this.oversamplingGroup.getChildAt(2).setEnabled(true);
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
            // With audioIn 2 or 3 and activeCodec 4, DCT and crossfeed are locked behind their
            // overlays. Any other audio input or codec hides the overlays and enables both bars.
            if (CommandManager.getInstance(getActivity()).audioIn == 2 || CommandManager.getInstance(getActivity()).audioIn == 3) {
                if (CommandManager.getInstance(getActivity()).activeCodec == 4) {
                    this.dctLdacDisable.setVisibility(View.VISIBLE);
                    this.dctTitleArea.setAlpha(0.5f);
                    this.dctSeekBar.setEnabled(false);
                    this.gridviewDctTop.setAlpha(0.7f);
                    this.dctGridBottom.setAlpha(0.7f);
                    this.dctGridValue.setAlpha(0.5f);
                    if (CommandManager.getInstance(getActivity()).deviceVersion >= 10200) {
                        this.crossfeedLdacDisable.setVisibility(View.VISIBLE);
                        this.gridviewCrossfeedTop.setAlpha(0.7f);
                        this.crossfeedGridBottom.setAlpha(0.7f);
                        this.crossfeedGridValue.setAlpha(0.5f);
                        this.crossfeedTitleArea.setAlpha(0.5f);
                        this.crossfeedSeekBar.setEnabled(false);
                    }
                } else {
                    this.dctLdacDisable.setVisibility(View.GONE);
                    this.dctTitleArea.setAlpha(1.0f);
                    this.dctSeekBar.setEnabled(true);
                    this.gridviewDctTop.setAlpha(1.0f);
                    this.dctGridBottom.setAlpha(1.0f);
                    this.dctGridValue.setAlpha(1.0f);
                    if (CommandManager.getInstance(getActivity()).deviceVersion >= 10200) {
                        this.crossfeedLdacDisable.setVisibility(View.GONE);
                        this.gridviewCrossfeedTop.setAlpha(1.0f);
                        this.crossfeedGridBottom.setAlpha(1.0f);
                        this.crossfeedGridValue.setAlpha(1.0f);
                        this.crossfeedTitleArea.setAlpha(1.0f);
                        this.crossfeedSeekBar.setEnabled(true);
                    }
                }
            } else {
                this.dctLdacDisable.setVisibility(View.GONE);
                this.dctTitleArea.setAlpha(1.0f);
                this.dctSeekBar.setEnabled(true);
                this.gridviewDctTop.setAlpha(1.0f);
                this.dctGridBottom.setAlpha(1.0f);
                this.dctGridValue.setAlpha(1.0f);
                if (CommandManager.getInstance(getActivity()).deviceVersion >= 10200) {
                    this.crossfeedLdacDisable.setVisibility(View.GONE);
                    this.gridviewCrossfeedTop.setAlpha(1.0f);
                    this.crossfeedGridBottom.setAlpha(1.0f);
                    this.crossfeedGridValue.setAlpha(1.0f);
                    this.crossfeedTitleArea.setAlpha(1.0f);
                    this.crossfeedSeekBar.setEnabled(true);
                }
            }
            // Reached for any call state other than 1. The filter buttons open whatever the codec,
            // and oversampling opens only from deviceVersion 10104.
            this.digitalFilterTitleArea.setAlpha(1.0f);
            for (int i = 0; i < this.digitalFilterGroup.getChildCount(); i++) {
                this.digitalFilterGroup.getChildAt(i).setEnabled(true);
            }
            if (CommandManager.getInstance(getActivity()).deviceVersion >= 10104) {
                this.oversamplingTitleArea.setAlpha(1.0f);
                for (int i = 0; i < this.oversamplingGroup.getChildCount(); i++) {
                    this.oversamplingGroup.getChildAt(i).setEnabled(true);
                }
            }
        }
    }

    /**
     * Applies the audio input and codec rule to DCT and crossfeed only. It does nothing while
     * disconnected or when activeCallState is 1, so a codec or audio input broadcast cannot undo
     * the call lock from updateModeState.
     */
    private void updateCodecState(int codec) {
        if (CommandManager.getInstance(getActivity()).connected && CommandManager.getInstance(getActivity()).activeCallState != 1) {
            if (CommandManager.getInstance(getActivity()).audioIn == 2 || CommandManager.getInstance(getActivity()).audioIn == 3) {
                // audioIn 3 with codec 4 shows the DCT overlay and dims the bar. audioIn 1 with
                // codec 4 skips this block and enables both bars below.
                if (codec == 4) {
                    this.dctLdacDisable.setVisibility(View.VISIBLE);
                    this.dctTitleArea.setAlpha(0.5f);
                    this.dctSeekBar.setEnabled(false);
                    this.gridviewDctTop.setAlpha(0.7f);
                    this.dctGridBottom.setAlpha(0.7f);
                    this.dctGridValue.setAlpha(0.5f);
                    if (CommandManager.getInstance(getActivity()).deviceVersion >= 10200) {
                        this.crossfeedLdacDisable.setVisibility(View.VISIBLE);
                        this.gridviewCrossfeedTop.setAlpha(0.7f);
                        this.crossfeedGridBottom.setAlpha(0.7f);
                        this.crossfeedGridValue.setAlpha(0.5f);
                        this.crossfeedTitleArea.setAlpha(0.5f);
                        this.crossfeedSeekBar.setEnabled(false);
                        return;
                    }
                    return;
                }
                // Audio input 2 or 3 with any codec other than 4: hide both overlays and open both
                // bars.
                this.dctLdacDisable.setVisibility(View.GONE);
                this.dctTitleArea.setAlpha(1.0f);
                this.dctSeekBar.setEnabled(true);
                this.gridviewDctTop.setAlpha(1.0f);
                this.dctGridBottom.setAlpha(1.0f);
                this.dctGridValue.setAlpha(1.0f);
                if (CommandManager.getInstance(getActivity()).deviceVersion >= 10200) {
                    this.crossfeedLdacDisable.setVisibility(View.GONE);
                    this.gridviewCrossfeedTop.setAlpha(1.0f);
                    this.crossfeedGridBottom.setAlpha(1.0f);
                    this.crossfeedGridValue.setAlpha(1.0f);
                    this.crossfeedTitleArea.setAlpha(1.0f);
                    this.crossfeedSeekBar.setEnabled(true);
                    return;
                }
                return;
            }
            // Any other audio input: the codec is not checked, and both bars open.
            this.dctLdacDisable.setVisibility(View.GONE);
            this.dctTitleArea.setAlpha(1.0f);
            this.dctSeekBar.setEnabled(true);
            this.gridviewDctTop.setAlpha(1.0f);
            this.dctGridBottom.setAlpha(1.0f);
            this.dctGridValue.setAlpha(1.0f);
            if (CommandManager.getInstance(getActivity()).deviceVersion >= 10200) {
                this.crossfeedLdacDisable.setVisibility(View.GONE);
                this.gridviewCrossfeedTop.setAlpha(1.0f);
                this.crossfeedGridBottom.setAlpha(1.0f);
                this.crossfeedGridValue.setAlpha(1.0f);
                this.crossfeedTitleArea.setAlpha(1.0f);
                this.crossfeedSeekBar.setEnabled(true);
            }
        }
    }

    /**
     * Handles a connection change. With false, every section is reset to dimmed, disabled and
     * unchecked, unless the saved address is empty, in which case the controls are refreshed from
     * CommandManager instead. With true, only the filter and oversampling titles brighten; the
     * buttons and bars wait for the update methods.
     */
    private void setControlsEnabled(boolean enabled) {
        if (!enabled) {
            if (DeviceUtils.getSavedDeviceAddress(getActivity()) != null && DeviceUtils.getSavedDeviceAddress(getActivity()).equals("")) {
                refreshAllStates();
            } else {
                this.dctLdacDisable.setVisibility(View.GONE);
                this.dctTitleArea.setAlpha(0.5f);
                this.gridviewDctTop.setAlpha(0.7f);
                this.dctGridBottom.setAlpha(0.7f);
                this.dctGridValue.setAlpha(0.5f);
                this.dctSeekBar.setEnabled(false);
                this.crossfeedLdacDisable.setVisibility(View.GONE);
                this.crossfeedTitleArea.setAlpha(0.5f);
                this.gridviewCrossfeedTop.setAlpha(0.7f);
                this.crossfeedGridBottom.setAlpha(0.7f);
                this.crossfeedGridValue.setAlpha(0.5f);
                this.crossfeedSeekBar.setEnabled(false);
                this.crossfeedDisable.setVisibility(View.GONE);
                this.digitalFilterTitleArea.setAlpha(0.5f);
                // Clearing the checks removes the last shown selection, and
                // jumpDrawablesToCurrentState shows the change without animation.
                this.digitalFilterGroup.clearCheck();
                this.digitalFilterGroup.jumpDrawablesToCurrentState();
                for (int i = 0; i < this.digitalFilterGroup.getChildCount(); i++) {
                    this.digitalFilterGroup.getChildAt(i).setEnabled(false);
                }
                this.oversamplingTitleArea.setAlpha(0.5f);
                this.oversamplingGroup.clearCheck();
                this.oversamplingGroup.jumpDrawablesToCurrentState();
                for (int j = 0; j < this.oversamplingGroup.getChildCount(); j++) {
                    this.oversamplingGroup.getChildAt(j).setEnabled(false);
                }
                // Every overlay is hidden, so a disconnected screen shows only dimmed controls.
                this.oversamplingDisable.setVisibility(View.GONE);
            }
        } else {
            this.digitalFilterTitleArea.setAlpha(1.0f);
            // The oversampling title brightens only from deviceVersion 10104, the threshold
            // updateOversamplingState uses.
            if (CommandManager.getInstance(getActivity()).deviceVersion >= 10104) {
                this.oversamplingTitleArea.setAlpha(1.0f);
            } else {
                this.oversamplingTitleArea.setAlpha(0.5f);
            }
        }
    }

    /**
     * Registers the receivers before reading state. When connected, the four value updates run
     * first and the mode and codec updates run last, so a call lock or codec lock overrides the
     * enabling done by updateCrossfeedState and updateOversamplingState.
     */
    @Override
    public void onStart() {
        super.onStart();
        setReceiversRegistered(true);
        if (CommandManager.getInstance(getActivity()).connected) {
            this.digitalFilterTitleArea.setAlpha(1.0f);
            if (CommandManager.getInstance(getActivity()).deviceVersion >= 10104) {
                this.oversamplingTitleArea.setAlpha(1.0f);
            } else {
                this.oversamplingTitleArea.setAlpha(0.5f);
            }
            updateDctState(CommandManager.getInstance(getActivity()).dctLevel);
            updateCrossfeedState(CommandManager.getInstance(getActivity()).crossfeedLevel);
            updateDigitalFilterState(CommandManager.getInstance(getActivity()).dacFilter);
            updateOversamplingState(CommandManager.getInstance(getActivity()).oversampleRate);
            updateModeState(CommandManager.getInstance(getActivity()).activeCallState);
            updateCodecState(CommandManager.getInstance(getActivity()).activeCodec);
        } else if (DeviceUtils.getSavedDeviceAddress(getActivity()) != null && DeviceUtils.getSavedDeviceAddress(getActivity()).equals("")) {
            refreshAllStates();
        } else {
            this.dctLdacDisable.setVisibility(View.GONE);
            this.dctTitleArea.setAlpha(0.5f);
            this.gridviewDctTop.setAlpha(0.7f);
            this.dctGridBottom.setAlpha(0.7f);
            this.dctGridValue.setAlpha(0.5f);
            this.dctSeekBar.setEnabled(false);
            this.crossfeedLdacDisable.setVisibility(View.GONE);
            this.crossfeedTitleArea.setAlpha(0.5f);
            this.gridviewCrossfeedTop.setAlpha(0.7f);
            this.crossfeedGridBottom.setAlpha(0.7f);
            this.crossfeedGridValue.setAlpha(0.5f);
            this.crossfeedSeekBar.setEnabled(false);
            this.crossfeedDisable.setVisibility(View.GONE);
            this.digitalFilterTitleArea.setAlpha(0.5f);
            this.digitalFilterGroup.clearCheck();
            this.digitalFilterGroup.jumpDrawablesToCurrentState();
            for (int i = 0; i < this.digitalFilterGroup.getChildCount(); i++) {
                this.digitalFilterGroup.getChildAt(i).setEnabled(false);
            }
            this.oversamplingTitleArea.setAlpha(0.5f);
            this.oversamplingGroup.clearCheck();
            this.oversamplingGroup.jumpDrawablesToCurrentState();
            for (int j = 0; j < this.oversamplingGroup.getChildCount(); j++) {
                this.oversamplingGroup.getChildAt(j).setEnabled(false);
            }
            this.oversamplingDisable.setVisibility(View.GONE);
        }
    }

    /**
     * Hides both codec overlays, then redraws the four controls from CommandManager. It does not
     * call updateModeState or updateCodecState, so no call or codec lock is applied. Every caller
     * uses it only when the saved address is empty.
     */
    private void refreshAllStates() {
        this.dctLdacDisable.setVisibility(View.GONE);
        this.crossfeedLdacDisable.setVisibility(View.GONE);
        updateDctState(CommandManager.getInstance(getActivity()).dctLevel);
        updateCrossfeedState(CommandManager.getInstance(getActivity()).crossfeedLevel);
        updateDigitalFilterState(CommandManager.getInstance(getActivity()).dacFilter);
        updateOversamplingState(CommandManager.getInstance(getActivity()).oversampleRate);
    }

    /**
     * While stopped, no receiver is registered and broadcasts are missed. onStart then re-reads
     * every value from CommandManager.
     */
    @Override
    public void onStop() {
        super.onStop();
        setReceiversRegistered(false);
    }

    /**
     * Unregisters again. This is a repeat of the unregister done in onStop. The 500 ms unlock
     * runnables are dropped and their dialog closed, so neither outlives the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setReceiversRegistered(false);
        this.handler.removeCallbacksAndMessages(null);
        if (this.progressDialog != null)
            this.progressDialog.dismiss();
    }
}
