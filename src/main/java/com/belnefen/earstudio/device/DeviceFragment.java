/*
 * Drives the device home screen for a Bluetooth audio device. It reads cached device state from
 * the CommandManager singleton and paints battery, audio input, codec, sample rate, output mode
 * and several volume bars from it. Local broadcasts are registered in onStart and dropped in
 * onStop; each receiver re-reads CommandManager fields instead of intent extras, and onStart
 * replays the cached state because broadcasts sent while stopped are lost. The update methods
 * chain: updateOutputMode leads to updateInputSource, which calls updateCodec and
 * updateSampleRate, and updateCodec hands an active call to updateInputMode. Seek-bar listeners
 * turn drag positions into dB and send them through CommandManager, while a content observer keeps
 * the source bar in step with the system music volume.
 */
package com.belnefen.earstudio.device;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.activity.AudioInActivity;
import com.belnefen.earstudio.activity.AudioOutActivity;
import com.belnefen.earstudio.activity.BatteryActivity;
import com.belnefen.earstudio.activity.DeviceSearchActivity;
import com.belnefen.earstudio.activity.PairingOptionActivity;
import com.belnefen.earstudio.activity.VolumeControlActivity;
import com.belnefen.earstudio.broadcast.VolumeObserver;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.dialog.FwCheckDialog;
import com.belnefen.earstudio.dialog.SmallViewerDialog;
import com.belnefen.earstudio.dialog.VolumeDialog;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.util.BusProvider;
import com.belnefen.earstudio.prefs.FontUtils;
import com.belnefen.earstudio.prefs.TypefaceSpan;
import com.belnefen.earstudio.prefs.VolumeTable;
import com.belnefen.earstudio.view.Custom_HorizontalSeekBar;

/**
 * Acts as its own click, touch and check-change listener: onClick dispatches on the clicked view's
 * id, while onTouch and onCheckedChanged act only on the mic switch. Three screen states recur
 * across the methods: connected; disconnected with a saved device address; and an empty saved
 * address, which is treated as no device at all.
 */
public class DeviceFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Static, so every instance shares it. onTouch sets it only while connected and in an active
	 * call, and the next onCheckedChanged for the mic switch clears it and sends the mic command,
	 * which lets a user toggle be told apart from setChecked calls made by updateMicToggle.
	 */
	private static Boolean micToggleTouched 	= false;

	/**
	 * Last level computed by the analog or call bar's onProgressChanged, clamped to -60..6 dB, and
	 * read by the matching onProgressEnd to send the level. Being static, it is shared by both
	 * bars, so it holds whichever bar moved last.
	 */
	private static float currentDb = 0.0f;

	/**
	 * Public and static, so any other class and any later instance of this fragment see the same
	 * flag; onDestroy clears it.
	 */
	public static boolean firmwareDialogShown = false;

	/**
	 * Captured in onCreate and used by onCreateView to inflate the layout, so onCreate has to run
	 * first.
	 */
	private Context context;

	private TextView titleText, fwVersionText;
	private ImageView searchIcon;
	private ImageView pairingIcon;
	private View searchTouch;
	private View pairingTouch;
	private View titleArea;

	private ProgressBar batteryBar;
	/**
	 * Battery level the bar was last animated to. The level receiver animates from this value to
	 * the new level, and the reset and disconnect paths set it to 0 so the next level broadcast
	 * animates up from empty.
	 */
	private int batteryProgress = 0;
	private TextView batteryTxt0, batteryTxt1, batteryTxt2;
	private ImageView chargeIcon;
	private Handler handler = null;
	private TextView audioInHeader, audioOutHeader;
	private ImageView lockIcon;
	private ImageView inputButton;
	private ImageView inputImage;
	private TextView audioInStateText, codecText, bitsSampleText, strokeText, oversampleText, outputDeviceNameText, outputMmText, oversamplingText;
	private ImageView outputButton;
	private ImageView outputImage;

	/**
	 * Created on first need and then reused, so repeated version broadcasts show the same dialog
	 * object.
	 */
	private FwCheckDialog firmwareDialog = null;

	private View analogEstimationGroup;
	private TextView analogEstimation1, analogEstimation2, analogEstimation3;
	private TextView analogEstimation1Title, analogEstimation2Title, analogEstimation3Title;
	private TextView analogOverdrivenText;

	private TextView analogVolumeText;
	private View analogVolumeTitleArea;
	private View analogTopGrid;
	private View analogBottomGrid;
	private View analogValGrid;
	/**
	 * Progress runs 0..132 in half-dB steps: dB = progress / 2 - 60, so 0 is -60 dB, 66 is -27 dB
	 * and 132 is +6 dB. updateAnalogVolume may lower its max from maxLimitVolume.
	 */
	private Custom_HorizontalSeekBar analogSeekBar;
	private int analogSeekProgress;

	private View sourceVolumeTitleArea;
	private ImageView volControlIcon;
	private View volControlTouch;

	private TextView analogValMiddleText;
	private TextView analogValMaxText;

	/**
	 * Replaces the analog bar during an active call; it uses the same progress-to-dB scale but is
	 * fed from callVolume and callMute instead of sysVolume and sysMute.
	 */
	private Custom_HorizontalSeekBar callSeekBar;

	private TextView sourceVolumeTitle;
	private TextView sourceVolumeText;
	private View sourceTopGrid;
	private View sourceBottomGrid;
	private View sourceValGrid;
	private TextView sourceVolMaxText;
	/**
	 * Progress is ten times the music stream index, so the thumb can sit between stream steps
	 * while dragged and is snapped back to a multiple of ten on release.
	 */
	private Custom_HorizontalSeekBar sourceVolumeSeekBar;
	/**
	 * Runs the delayed volume sync and battery reset runnables; onDestroy removes all of its
	 * pending callbacks and messages.
	 */
	Handler uiHandler = new Handler();
	private BluetoothAdapter bluetoothAdapter;
	private AudioManager audioManager;
	/**
	 * Content observer that pushes system volume changes into the source bar; registered in
	 * onCreateView, where an earlier one is dropped first, and unregistered in onDestroy.
	 */
	private VolumeObserver volumeObserver;
	private ImageView sourceVolTooltip;
	private VolumeDialog sourceTooltipPopup;
	private View usbTopGrid;
	private View usbBottomGrid;
	private View usbValGrid;
	/**
	 * Display-only bar whose progress is 2 * usbVolume + 120, so 0..120 spans -60..0 dB;
	 * updateUsbVolume is the only code that moves it.
	 */
	private Custom_HorizontalSeekBar usbVolumeSeekBar;

	private View micVolToggleArea;
	private TextView micValLeftText, micValCenterText, micValRightText;
	private SwitchCompat micToggle;
	private View micTopGrid;
	private View micBottomGrid;
	private View micValGrid;
	/**
	 * Shown only while connected during an active call; the switch next to it adds 21 dB to every
	 * level it displays and sends.
	 */
	private Custom_HorizontalSeekBar micVolumeSeekBar;

	private View micLoopbackArea;
	private View micLoopbackTop;
	private TextView micLoopbackText;
	private ImageView micLoopbackTooltip;
	/**
	 * Progress 0..120 maps to -60..0 dB by dB = progress / 2 - 60; progress 0 is labelled mute and
	 * sent as -60 dB.
	 */
	private Custom_HorizontalSeekBar micLoopbackSeekBar;
	/**
	 * Overlay shown over the loopback area while deviceVersion is below 10200, with the area's top
	 * dimmed to half alpha.
	 */
	private View micLoopbackDisable;

	/**
	 * Captures the context, tries to connect the paired device when Bluetooth is on, and fetches
	 * the AudioManager before any view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getContext();

		checkBluetooth();

		// Has to be set before onCreateView, which reads the music stream's max and current volume
		// while building the source bar.
		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Registers the receiver for one action only; a receiver used for several actions gets one
	 * registration per call.
	 */
	private void registerReceiver(String key, BroadcastReceiver receiver) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(key);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
	}

	/**
	 * With on true, registers each receiver for its actions. Some receivers listen to several
	 * actions, the analog volume one to three and the battery state one to two, and two actions
	 * reach two receivers each, so one VOLUME broadcast updates both the analog and USB bars and
	 * one AUDIOOUT broadcast updates both the lock icon and the output panel. With on false, one
	 * unregisterReceiver call per receiver is enough, because LocalBroadcastManager drops every
	 * registration of that receiver at once.
	 */
	private void registerReceivers(boolean on) {
		if (on) {
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED", connectionReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_DEVICE_VERSION", firmwareReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_VOLUME", analogVolumeReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_VOLUME", usbVolumeReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_VOLUME_MUTE", analogVolumeReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL_MUTE", analogVolumeReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_AUDIOOUT", outputReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_SOUNDCONTROL_OUTPUTSAMPLERATE", sampleRateReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_BATTERYLEVEL", batteryLevelReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_BATTERYSTATE", batteryStateReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_SYS_CHARGER", batteryStateReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_AUDIOIN", audioInReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_CODEC", codecReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_AUDIOOUT", outputModeReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL", activeCallReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL_MIC_VOL", micVolumeReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL_MIC_LOOPBACK", micLoopbackReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_ERROR", errorReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_REMOVE_DEVICE", removeDeviceReceiver);
		} else if (connectionReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(firmwareReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(analogVolumeReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(usbVolumeReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(outputReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sampleRateReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(batteryLevelReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(batteryStateReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(audioInReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(codecReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(outputModeReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(activeCallReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(micVolumeReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(micLoopbackReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(errorReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(removeDeviceReceiver);
		}
	}

	/**
	 * Puts the screen in the state for no saved device: controls enabled with cached
	 * CommandManager values, the source bar shown, and the USB and mic controls hidden. Called
	 * when the saved device address is empty.
	 */
	private void resetDisconnectedUi() {
		// The saved address is empty here, so these four calls pass their own
		// connected-or-no-device guards and paint the output mode, sample rate, analog bar and
		// lock icon from the cached CommandManager values.
		updateOutputMode(CommandManager.getInstance(getActivity()).audioOutputType);
		updateSampleRate(CommandManager.getInstance(getActivity()).outputSampleRate);
		updateAnalogVolume(CommandManager.getInstance(getActivity()).sysVolume,
				CommandManager.getInstance(getActivity()).callVolume);
		setLockVisible(CommandManager.getInstance(getActivity()).singleEndedOutput);

		batteryTxt0.setText("");
		batteryTxt0.setTextColor(getResources().getColor(R.color.text_enable_color));

		batteryTxt1.setText(getString(R.string.device_init_battery));
		batteryTxt1.setTextColor(getResources().getColor(R.color.text_enable_color));
		// chargerState 0 shows the mode label, the same rule updateBatteryState applies while
		// connected.
		if (CommandManager.getInstance(getActivity()).chargerState == 0)
			batteryTxt2.setText(getString(R.string.battery_mode_sel));
		else
			batteryTxt2.setText("");
		batteryTxt2.setTextColor(getResources().getColor(R.color.text_enable_color));

		chargeIcon.setVisibility(View.GONE);

		// Animates from the bar's current value to the cached level over 300 ms, then sets the end
		// value directly. batteryProgress goes to 0 so the next level broadcast animates from
		// empty, and the switch to the normal drawable is posted at 300 ms, the length of the
		// animation.
		animateProgress(batteryBar, "progress", batteryBar.getProgress(), CommandManager.getInstance(getActivity()).batteryLevel);
		batteryBar.setProgress(CommandManager.getInstance(getActivity()).batteryLevel);
		batteryProgress = 0;
		uiHandler.postDelayed(batteryResetRunnable, 300);

		inputImage.setImageResource(R.drawable.ic_off);
		inputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), Mode.SRC_ATOP);
		audioInStateText.setText(getResources().getString(R.string.device_init_audioin));
		audioInStateText.setTextColor(getResources().getColor(R.color.text_enable_color));
		audioInHeader.setTextColor(getResources().getColor(R.color.text_enable_color));
		audioOutHeader.setTextColor(getResources().getColor(R.color.text_enable_color));
		inputButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_button_selector));
		codecText.setText(getString(R.string.device_init_codec));
		codecText.setTextColor(getResources().getColor(R.color.text_enable_color));
		bitsSampleText.setText(getString(R.string.device_init_bits));
		bitsSampleText.setTextColor(getResources().getColor(R.color.text_enable_color));
		strokeText.setTextColor(getResources().getColor(R.color.text_enable_color));
		strokeText.setText("/");
		oversampleText.setText(getString(R.string.device_init_samplerate));
		oversampleText.setTextColor(getResources().getColor(R.color.text_enable_color));
		outputDeviceNameText.setTextColor(getResources().getColor(R.color.text_enable_color));
		oversamplingText.setText(getString(R.string.device_init_bits)+"/"+getResources().getString(R.string.device_init_samplerate));
		oversamplingText.setTextColor(getResources().getColor(R.color.text_enable_color));
		outputMmText.setTextColor(getResources().getColor(R.color.text_enable_color));

		// The analog bar is enabled even with no device, because the analog bar's onProgressEnd
		// sends the level whenever the saved address is empty.
		analogSeekBar.setVisibility(View.VISIBLE);
		analogSeekBar.setEnabled(true);
		analogTopGrid.setAlpha(1f);
		analogBottomGrid.setAlpha(1f);
		analogValGrid.setAlpha(1f);

		// updateInputMode shows the call bar only while connected, so it is hidden here.
		callSeekBar.setVisibility(View.GONE);

		outputButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_button_selector));
		outputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), Mode.SRC_ATOP);

		sourceVolumeTitle.setTextColor(getResources().getColor(R.color.text_enable_color));
		sourceVolumeText.setTextColor(getResources().getColor(R.color.text_enable_color));
		sourceVolumeTitleArea.setAlpha(1f);
		sourceBottomGrid.setAlpha(1f);
		sourceTopGrid.setAlpha(1f);
		sourceVolumeSeekBar.setEnabled(true);
		sourceVolTooltip.setVisibility(View.VISIBLE);
		sourceVolumeSeekBar.setVisibility(View.VISIBLE);
		sourceTopGrid.setVisibility(View.VISIBLE);
		sourceBottomGrid.setVisibility(View.VISIBLE);
		sourceValGrid.setVisibility(View.VISIBLE);
		sourceVolumeTitle.setText(getString(R.string.source_volume));

		usbVolumeSeekBar.setVisibility(View.GONE);
		usbTopGrid.setVisibility(View.GONE);
		usbBottomGrid.setVisibility(View.GONE);
		usbValGrid.setVisibility(View.GONE);

		micVolToggleArea.setVisibility(View.GONE);
		micVolumeSeekBar.setVisibility(View.GONE);
		micTopGrid.setVisibility(View.GONE);
		micBottomGrid.setVisibility(View.GONE);
		micValGrid.setVisibility(View.GONE);
		micLoopbackArea.setVisibility(View.GONE);

		// The estimation readout is shown for any estimation type other than 0, the same test used
		// after a call ends and on disconnect.
		if (DeviceUtils.getEstimationType(getActivity()) != 0)
			analogEstimationGroup.setVisibility(View.VISIBLE);
		else
			analogEstimationGroup.setVisibility(View.GONE);
	}

	/**
	 * Builds the view in its disconnected look: dimmed title, greyed texts, disabled analog bar,
	 * hidden source, USB and mic panels. onStart then repaints everything from CommandManager. It
	 * inflates with the context captured in onCreate rather than the inflater passed in, wires the
	 * listeners and the volume observer, and ends with the unpaired reset when the saved address
	 * is empty.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflate = LayoutInflater.from(context).inflate(R.layout.fragment_device, container, false);

		inflate.setFocusableInTouchMode(true);
		inflate.requestFocus();

		// Get title.
		titleText = (TextView) inflate.findViewById(R.id.device_title);
		fwVersionText = (TextView) inflate.findViewById(R.id.devicehome_fwversion);
		titleText.setText(getString(R.string.device_init_nofw));
		fwVersionText.setText("");

		// Get Bluetooth Search.
		searchIcon = (ImageView) inflate.findViewById(R.id.device_search_quickicon);
		searchIcon.getDrawable().setColorFilter(getResources().getColor(R.color.white), Mode.SRC_ATOP);

		searchTouch = inflate.findViewById(R.id.device_search_quickicon_touch);
		searchTouch.setOnClickListener(this);

		// Get Pairing Option.
		pairingIcon = (ImageView) inflate.findViewById(R.id.pairing_option_quickicon);
		pairingIcon.getDrawable().setColorFilter(getResources().getColor(R.color.white), Mode.SRC_ATOP);

		pairingTouch = inflate.findViewById(R.id.pairing_option_quickicon_touch);
		pairingTouch.setOnClickListener(this);

		titleArea = inflate.findViewById(R.id.device_title_area);
		// Alpha 0.5 is the dimmed state used while disconnected; onConnectionChanged and onStart
		// raise it to 1 on connection.
		titleArea.setAlpha(0.5f);

		// Battery.
		batteryBar = (ProgressBar) inflate.findViewById(R.id.devicehome_battery);
		batteryBar.setOnClickListener(this);
		batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_disconnect));
		// Max 100, so the battery level from CommandManager is used as the progress value with no
		// scaling.
		batteryBar.setMax(100);

		batteryTxt0 = (TextView) inflate.findViewById(R.id.devicehome_battery_txt_0);
		batteryTxt0.setTextColor(getResources().getColor(R.color.text_disable_color));
		batteryTxt0.setText("");

		batteryTxt1 = (TextView) inflate.findViewById(R.id.devicehome_battery_txt_1);
		batteryTxt1.setTextColor(getResources().getColor(R.color.text_disable_color));
		batteryTxt1.setText(getString(R.string.device_init_battery));

		batteryTxt2 = (TextView) inflate.findViewById(R.id.devicehome_battery_txt_2);
		batteryTxt2.setTextColor(getResources().getColor(R.color.text_disable_color));
		batteryTxt2.setText("");

		chargeIcon = (ImageView) inflate.findViewById(R.id.devicehome_charge);
		chargeIcon.getDrawable().setColorFilter(getResources().getColor(R.color.mainPointColor), Mode.SRC_ATOP);
		chargeIcon.setVisibility(View.GONE);

		audioInHeader = (TextView) inflate.findViewById(R.id.audioin_header);
		audioInHeader.setTextColor(getResources().getColor(R.color.text_disable_color));
		audioOutHeader = (TextView) inflate.findViewById(R.id.audioout_header);
		audioOutHeader.setTextColor(getResources().getColor(R.color.text_disable_color));

		lockIcon = (ImageView) inflate.findViewById(R.id.audioout_lock_img);
		lockIcon.getDrawable().setColorFilter(getResources().getColor(R.color.white), Mode.SRC_ATOP);
		lockIcon.setVisibility(View.GONE);      // Default..

		// audio in === start
		inputButton = (ImageView) inflate.findViewById(R.id.devicehome_inputbtn);
		inputButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_button_disconnect));
		inputButton.setOnClickListener(this);

		inputImage = (ImageView) inflate.findViewById(R.id.devicehome_inputimg);
		inputImage.setImageResource(R.drawable.ic_off);
		inputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_disconnect), Mode.SRC_ATOP);

		audioInStateText = (TextView) inflate.findViewById(R.id.devicehome_audioin_state_txt);
		audioInStateText.setText(getString(R.string.device_init_audioin));
		audioInStateText.setTextColor(getResources().getColor(R.color.text_disable_color));

		codecText = (TextView) inflate.findViewById(R.id.devicehome_codec_txt);
		codecText.setText(getString(R.string.device_init_codec));
		codecText.setTextColor(getResources().getColor(R.color.text_disable_color));
		bitsSampleText = (TextView) inflate.findViewById(R.id.devicehome_bitssample_txt);
		bitsSampleText.setText(getString(R.string.device_init_bits));
		bitsSampleText.setTextColor(getResources().getColor(R.color.text_disable_color));
		strokeText = (TextView) inflate.findViewById(R.id.devicehome_stroke_txt);
		strokeText.setText("/");
		strokeText.setTextColor(getResources().getColor(R.color.text_disable_color));
		oversampleText = (TextView) inflate.findViewById(R.id.devicehome_oversample_txt);
		oversampleText.setText(getString(R.string.device_init_samplerate));
		oversampleText.setTextColor(getResources().getColor(R.color.text_disable_color));

		// output === start
		outputButton = (ImageView) inflate.findViewById(R.id.devicehome_outputbtn);
		outputButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_button_disconnect));
		outputButton.setOnClickListener(this);

		outputImage = (ImageView) inflate.findViewById(R.id.devicehome_outputimg);
		outputImage.setImageResource(R.drawable.differential);
		outputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), Mode.SRC_ATOP);
		outputDeviceNameText = (TextView) inflate.findViewById(R.id.devicehome_output_device_name);
		outputDeviceNameText.setText(getString(R.string.device_init_imp_device));
		outputDeviceNameText.setTextColor(getResources().getColor(R.color.text_disable_color));
		oversamplingText = (TextView) inflate.findViewById(R.id.devicehome_oversampling_txt);
		oversamplingText.setText(getString(R.string.device_init_bits)+"/"+getResources().getString(R.string.device_init_samplerate));
		oversamplingText.setTextColor(getResources().getColor(R.color.text_disable_color));
		outputMmText = (TextView) inflate.findViewById(R.id.devicehome_output_mm_txt);
		outputMmText.setText(getString(R.string.device_init_audioout));
		outputMmText.setTextColor(getResources().getColor(R.color.text_disable_color));

		analogEstimationGroup = inflate.findViewById(R.id.analog_estimation_group);
		if (DeviceUtils.getEstimationType(getActivity()) != 0)
			analogEstimationGroup.setVisibility(View.VISIBLE);
		else
			analogEstimationGroup.setVisibility(View.GONE);

		analogEstimation1 = (TextView) inflate.findViewById(R.id.analog_estimation_1);
		analogEstimation2 = (TextView) inflate.findViewById(R.id.analog_estimation_2);
		analogEstimation3 = (TextView) inflate.findViewById(R.id.analog_estimation_3);

		analogEstimation1Title = (TextView) inflate.findViewById(R.id.analog_estimation_1_title);
		analogEstimation2Title = (TextView) inflate.findViewById(R.id.analog_estimation_2_title);
		analogEstimation3Title = (TextView) inflate.findViewById(R.id.analog_estimation_3_title);

		analogOverdrivenText = (TextView) inflate.findViewById(R.id.analog_overdriven_txt);
		// Hidden until the analog bar's onProgressChanged finds the level past the limit for the
		// current output type.
		analogOverdrivenText.setVisibility(View.GONE);

		// Get Analog.
		analogVolumeText = (TextView) inflate.findViewById(R.id.analog_volume_txt);

		analogVolumeTitleArea = inflate.findViewById(R.id.analog_volume_title_area);
		analogVolumeTitleArea.setAlpha(0.5f);

		analogTopGrid = inflate.findViewById(R.id.gridview_analog_top);
		analogTopGrid.setAlpha(0.7f);
		analogBottomGrid = inflate.findViewById(R.id.gridview_analog_bottom);
		analogBottomGrid.setAlpha(0.7f);
		analogValGrid = inflate.findViewById(R.id.gridview_analog_val);
		analogValGrid.setAlpha(0.5f);

		analogSeekBar = (Custom_HorizontalSeekBar) inflate.findViewById(R.id.style_1_seekbar);
		// Max 132 with progress 66 gives -27 dB at start, matching the middle axis label set
		// further down.
		analogSeekBar.setMax(132);
		analogSeekBar.setScale(10f);
		analogSeekBar.setEnabled(false);
		analogSeekBar.setProgress(66);
		analogSeekBar.setBackground(null);

		analogSeekBar.setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
			@Override
			public void onProgressStart(SeekBar seekBar, int progress) {
				if (!CommandManager.getInstance(getContext()).connected) {
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress) {
				// Maps progress to dB: (progress * 5 - 600) / 10 = progress / 2 - 60, so 0 gives
				// -60, 100 gives -10 and 132 gives 6. The clamps hold the result to -60..6
				// whatever the bar's max is.
				float analogFixDb = (seekBar.getProgress()*5 - 600f)/10f;
				if (analogFixDb <= -60) analogFixDb = -60;
				else if (analogFixDb >= 6) analogFixDb = 6;

				currentDb = analogFixDb;

				Boolean isOverdriven = false;
				double powerMw, splDb, dbuVolt, dbvVolt;
				float opAmpFactor = 1;

				// Output type sets the overdrive threshold and the gain factor: types 0 and 1 flag
				// levels above 2 dB with factor 1, type 2 flags above -3 dB with factor 2, and
				// type 3 flags above 2 dB with factor 2. Any other type keeps factor 1 and is not
				// flagged.
				switch (CommandManager.getInstance(getActivity()).audioOutputType) {
					case 0:
					case 1:
						if (analogFixDb > 2)
							isOverdriven = true;
						break;
					case 2:
						opAmpFactor = 2f;
						if (analogFixDb > -3)
							isOverdriven = true;
						break;
					case 3:
						opAmpFactor = 2f;
						if (analogFixDb > 2)
							isOverdriven = true;
						break;
					default:
						break;
				}

				// During an active call the overdrive warning stays hidden even past the
				// threshold.
				if (isOverdriven) {
					if (CommandManager.getInstance(getActivity()).activeCallState == 1)
						analogOverdrivenText.setVisibility(View.GONE);
					else
						analogOverdrivenText.setVisibility(View.VISIBLE);
				} else
					analogOverdrivenText.setVisibility(View.GONE);

				// Estimated output voltage: 10^((dB - 2) / 20) * (factor * 3.2) / sqrt(2) / 2. At
				// 2 dB with factor 1 this is 3.2 * 0.35355 = 1.131 Vrms; factor 2 doubles it to
				// 2.263 Vrms, and every 20 dB lower divides it by ten.
				double outputVrms = Math.pow(10.0, (analogFixDb - 2f)/20.0) * (opAmpFactor * 3.2f) * (1.0/Math.sqrt(2.0)/2.0);

				// Power in mW across the stored load impedance, then SPL as the stored sensitivity
				// plus 10 * log10(mW). With 1.131 Vrms and an impedance value of 32: 1.28 / 32 *
				// 1000 = 40 mW, and SPL is sensitivity + 16.0 dB.
				powerMw = (Math.pow(outputVrms, 2) / DeviceUtils.getLoadImpedance(getActivity())) * 1000;
				splDb = DeviceUtils.getSensitivityDb(getActivity()) + (10.0 * Math.log10(powerMw));
				// dBu takes 0.77459667 V, the square root of 0.6, as its reference and dBV takes 1
				// V, so 1.131 Vrms is 3.29 dBu and 1.07 dBV.
				dbuVolt =  20 * Math.log10(outputVrms / 0.77459667);
				dbvVolt =  20 * Math.log10(outputVrms / 1.0);

				// Labels are rewritten only while the user drags or touches the thumb, or when the
				// bar's animating flag is clear; otherwise they keep their last text.
				if (analogSeekBar.userDragging || analogSeekBar.thumbTouched || !analogSeekBar.animating) {
					// Estimation type 1 shows Vrms, dBu and dBV; type 2 shows Vrms, mW and dB SPL;
					// any other type clears all six labels. Values print with three decimals and
					// the level with one. The connected and disconnected paths print the same
					// numbers, differing only under sysMute.
					if (CommandManager.getInstance(getActivity()).connected) {
						if (CommandManager.getInstance(getActivity()).sysMute == 1) {
							// Only the exact -60 dB floor reads as mute, and only when the device
							// reports sysMute == 1. With sysMute 0 the floor shows "-60.0
							// dB" and the usual estimates.
							if (analogFixDb == -60) {
								analogVolumeText.setText(R.string.device_init_mute);

								if (DeviceUtils.getEstimationType(getActivity()) == 1) {
									// (V)
									analogEstimation1.setText("-");
									analogEstimation1Title.setText("Vrms");
									analogEstimation2.setText("-");
									analogEstimation2Title.setText("dBu");
									analogEstimation3.setText("-");
									analogEstimation3Title.setText("dBV");
								} else if (DeviceUtils.getEstimationType(getActivity()) == 2) {
									// dB SPL..
									analogEstimation1.setText("-");
									analogEstimation1Title.setText("Vrms");
									analogEstimation2.setText("-");
									analogEstimation2Title.setText("mWatt");
									analogEstimation3.setText("-");
									analogEstimation3Title.setText("dB SPL");
								} else {
									analogEstimation1.setText("");
									analogEstimation1Title.setText("");
									analogEstimation2.setText("");
									analogEstimation2Title.setText("");
									analogEstimation3.setText("");
									analogEstimation3Title.setText("");
								}
							} else {
								analogVolumeText.setText(String.format("%.1f", analogFixDb) + " " + getString(R.string.db));

								if (DeviceUtils.getEstimationType(getActivity()) == 1) {
									analogEstimation1.setText(String.format("%.3f", outputVrms));
									analogEstimation1Title.setText("Vrms");
									analogEstimation2.setText(String.format("%.3f", dbuVolt));
									analogEstimation2Title.setText("dBu");
									analogEstimation3.setText(String.format("%.3f", dbvVolt));
									analogEstimation3Title.setText("dBV");
								} else if (DeviceUtils.getEstimationType(getActivity()) == 2) {
									analogEstimation1.setText(String.format("%.3f", outputVrms));
									analogEstimation1Title.setText("Vrms");
									analogEstimation2.setText(String.format("%.3f", powerMw));
									analogEstimation2Title.setText("mWatt");
									analogEstimation3.setText(String.format("%.3f", splDb));
									analogEstimation3Title.setText("dB SPL");
								} else {
									analogEstimation1.setText("");
									analogEstimation1Title.setText("");
									analogEstimation2.setText("");
									analogEstimation2Title.setText("");
									analogEstimation3.setText("");
									analogEstimation3Title.setText("");
								}
							}
						} else {
							analogVolumeText.setText(String.format("%.1f", analogFixDb) + " " + getString(R.string.db));

							if (DeviceUtils.getEstimationType(getActivity()) == 1) {
								analogEstimation1.setText(String.format("%.3f", outputVrms));
								analogEstimation1Title.setText("Vrms");
								analogEstimation2.setText(String.format("%.3f", dbuVolt));
								analogEstimation2Title.setText("dBu");
								analogEstimation3.setText(String.format("%.3f", dbvVolt));
								analogEstimation3Title.setText("dBV");
							} else if (DeviceUtils.getEstimationType(getActivity()) == 2) {
								analogEstimation1.setText(String.format("%.3f", outputVrms));
								analogEstimation1Title.setText("Vrms");
								analogEstimation2.setText(String.format("%.3f", powerMw));
								analogEstimation2Title.setText("mWatt");
								analogEstimation3.setText(String.format("%.3f", splDb));
								analogEstimation3Title.setText("dB SPL");
							} else {
								analogEstimation1.setText("");
								analogEstimation1Title.setText("");
								analogEstimation2.setText("");
								analogEstimation2Title.setText("");
								analogEstimation3.setText("");
								analogEstimation3Title.setText("");
							}
						}
					} else {
						analogVolumeText.setText(String.format("%.1f", analogFixDb) + " " + getString(R.string.db));

						if (DeviceUtils.getEstimationType(getActivity()) == 1) {
							// (V)
							analogEstimation1.setText(String.format("%.3f", outputVrms));
							analogEstimation1Title.setText("Vrms");
							analogEstimation2.setText(String.format("%.3f", dbuVolt));
							analogEstimation2Title.setText("dBu");
							analogEstimation3.setText(String.format("%.3f", dbvVolt));
							analogEstimation3Title.setText("dBV");
						} else if (DeviceUtils.getEstimationType(getActivity()) == 2) {
							// dB SPL..
							analogEstimation1.setText(String.format("%.3f", outputVrms));
							analogEstimation1Title.setText("Vrms");
							analogEstimation2.setText(String.format("%.3f", powerMw));
							analogEstimation2Title.setText("mWatt");
							analogEstimation3.setText(String.format("%.3f", splDb));
							analogEstimation3Title.setText("dB SPL");
						} else {
							analogEstimation1.setText("");
							analogEstimation1Title.setText("");
							analogEstimation2.setText("");
							analogEstimation2Title.setText("");
							analogEstimation3.setText("");
							analogEstimation3Title.setText("");
						}
					}
				}
			}

			@Override
			public void onProgressEnd(SeekBar seekBar, int progress) {
				// The level is sent while connected, or while no device address is saved (null or
				// empty). With a saved address and no connection, the drag is not sent. The mute
				// command goes out only when connected and the bar sits at the -60 dB floor.
				if (CommandManager.getInstance(getActivity()).connected || DeviceUtils.getSavedDevice(getActivity()) == null || DeviceUtils.getSavedDevice(getActivity()).equals("")) {
					CommandManager.getInstance(getActivity()).setSysVolume(currentDb);

					if (CommandManager.getInstance(getActivity()).connected) {
						if (currentDb == -60) {
							CommandManager.getInstance(getActivity()).setSysMute(true);
						}
					}
				}
			}
		});

		volControlIcon = (ImageView) inflate.findViewById(R.id.vol_control_setting);
		volControlIcon.getDrawable().setColorFilter(getResources().getColor(R.color.text_enable_color), Mode.SRC_ATOP);

		volControlTouch = inflate.findViewById(R.id.vol_control_setting_touch);
		volControlTouch.setOnClickListener(this);

		analogValMiddleText = (TextView) inflate.findViewById(R.id.grid_analog_val_middle);
		analogValMiddleText.setText("-27.0 dB");
		analogValMaxText = (TextView) inflate.findViewById(R.id.grid_analog_val_max);
		analogValMaxText.setText("6.0 dB");

		callSeekBar = (Custom_HorizontalSeekBar) inflate.findViewById(R.id.call_1_seekbar);
		callSeekBar.setMax(132);
		callSeekBar.setBackground(null);

		callSeekBar.setScale(10f);
		callSeekBar.setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
			@Override
			public void onProgressStart(SeekBar seekBar, int progress) {
				if (!CommandManager.getInstance(getContext()).connected) {

				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress) {
				// Unlike the analog bar, the call bar computes nothing while disconnected, so
				// currentDb keeps whatever value was computed last.
				if (CommandManager.getInstance(getActivity()).connected) {
					float analogFixDb = (seekBar.getProgress()*5 - 600f)/10f;
					if (analogFixDb <= -60) analogFixDb = -60;
					else if (analogFixDb >= 6) analogFixDb = 6;

					currentDb = analogFixDb;

					if (callSeekBar.thumbTouched || callSeekBar.userDragging || !callSeekBar.animating) {
						// Here the mute label depends on callMute, not sysMute.
						if (CommandManager.getInstance(getActivity()).callMute == 1) {
							if (analogFixDb == -60) {
								analogVolumeText.setText(R.string.device_init_mute);
							} else {
								analogVolumeText.setText(String.format("%.1f", analogFixDb) + " " + getString(R.string.db));
							}
						} else {
							analogVolumeText.setText(String.format("%.1f", analogFixDb) + " " + getString(R.string.db));
						}
					}
				}
			}

			@Override
			public void onProgressEnd(SeekBar seekBar, int progress) {
				if (CommandManager.getInstance(getContext()).connected) {
					// The call bar's level goes out through setSysVolume and setSysMute, the same
					// calls the analog bar's release uses, and only while connected.
					CommandManager.getInstance(getActivity()).setSysVolume(currentDb);

					if (currentDb == -60) {
						CommandManager.getInstance(getActivity()).setSysMute(true);
					}
				}
			}
		});

		handler = new Handler();

		sourceVolumeTitle = (TextView) inflate.findViewById(R.id.source_volume_title);
		sourceVolumeText = (TextView) inflate.findViewById(R.id.source_volume_txt);

		sourceVolumeTitleArea = inflate.findViewById(R.id.source_volume_title_area);
		sourceVolumeTitleArea.setAlpha(0.5f);

		sourceTopGrid = inflate.findViewById(R.id.gridview_source_top);
		sourceTopGrid.setAlpha(0.7f);
		sourceTopGrid.setVisibility(View.GONE);
		sourceBottomGrid = inflate.findViewById(R.id.gridview_source_bottom);
		sourceBottomGrid.setAlpha(0.7f);
		sourceBottomGrid.setVisibility(View.GONE);
		sourceValGrid = inflate.findViewById(R.id.gridview_source_val);
		sourceValGrid.setVisibility(View.GONE);

		sourceVolMaxText = (TextView) inflate.findViewById(R.id.source_vol_max_txt);
		// The stream's max index fills the max label and the bar spans ten times that: a max of 15
		// gives a bar max of 150, and a current index of 7 gives progress 70.
		sourceVolMaxText.setText(String.valueOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));

		sourceVolumeSeekBar = (Custom_HorizontalSeekBar) inflate.findViewById(R.id.source_volume_seekbar);
		sourceVolumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 10);
		sourceVolumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 10);
		sourceVolumeSeekBar.setBackground(null);
		sourceVolumeSeekBar.setScale(5f);
		sourceVolumeSeekBar.setVisibility(View.GONE);
		// Progress / 10 is the stream index, so the label starts at the current music volume.
		sourceVolumeText.setText(String.valueOf(sourceVolumeSeekBar.getProgress()/10));
		sourceVolumeSeekBar.setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
			@Override
			public void onProgressStart(SeekBar seekBar, int progress) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress) {
				// The source label is left alone while a connected device has USB input or during
				// an active call, because the USB and mic bars write their own levels into
				// sourceVolumeText.
				if ((!CommandManager.getInstance(getActivity()).connected || CommandManager.getInstance(getActivity()).audioIn != 1)
						&& CommandManager.getInstance(getActivity()).activeCallState != 1) {

					if (sourceVolumeSeekBar.thumbTouched || sourceVolumeSeekBar.userDragging || !sourceVolumeSeekBar.animating) {
						// Only whole stream steps update the label: progress 47 leaves it
						// unchanged, 50 shows 5, and 0 shows the mute label.
						if (seekBar.getProgress() % 10 == 0) {
							int streamIndex = seekBar.getProgress() / 10;
							if (streamIndex == 0)
								sourceVolumeText.setText(getString(R.string.device_init_mute));
							else
								sourceVolumeText.setText(String.valueOf(streamIndex));
						}
					}
				}
			}

			@Override
			public void onProgressEnd(SeekBar seekBar, int progress) {
				// Snaps to the nearest step: progress 47 rounds to 50, index 5, which is written
				// to the music stream with no flags, so the system volume panel is not shown.
				seekBar.setProgress(Math.round(seekBar.getProgress()/10.0f)*10);

				float streamIndex = (Math.round(seekBar.getProgress()/10.0f)*10) / 10;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) streamIndex, 0);
			}
		});

		// The observer of an earlier view is dropped before this view's takes its place.
		if (volumeObserver != null)
			getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
		// Watches everything under Settings.System, descendants included; the listener gets a
		// volume value and mirrors it into the source bar at ten times scale.
		volumeObserver = new VolumeObserver(getActivity(), new Handler(), new VolumeObserver.VolumeListener() {
			@Override
			public void onVolumeChanged(int volume) {
				// The && binds first: the bar follows the system volume when disconnected, or when
				// connected with neither an active call nor USB input.
				if (!CommandManager.getInstance(getActivity()).connected
						|| CommandManager.getInstance(getActivity()).activeCallState != 1
						&& CommandManager.getInstance(getActivity()).audioIn != 1) {

					// volume * 10 keeps the ten-times scale; volume 0 shows the mute label instead
					// of a number.
					sourceVolumeSeekBar.setProgress(volume * 10);

					if (volume > 0)
						sourceVolumeText.setText(String.valueOf(sourceVolumeSeekBar.getProgress() / 10));
					else
						sourceVolumeText.setText(getString(R.string.device_init_mute));
				}
			}
		});
		getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);

		sourceVolTooltip = (ImageView) inflate.findViewById(R.id.tooltip_source_vol);
		sourceVolTooltip.setOnClickListener(this);

		usbTopGrid = inflate.findViewById(R.id.gridview_usb_top);
		usbTopGrid.setVisibility(View.GONE);
		usbTopGrid.setAlpha(0.7f);
		usbBottomGrid = inflate.findViewById(R.id.gridview_usb_bottom);
		usbBottomGrid.setVisibility(View.GONE);
		usbBottomGrid.setAlpha(0.7f);
		usbValGrid = inflate.findViewById(R.id.gridview_usb_val);
		usbValGrid.setVisibility(View.GONE);
		usbValGrid.setAlpha(0.5f);

		usbVolumeSeekBar = (Custom_HorizontalSeekBar) inflate.findViewById(R.id.usb_volume_seekbar);
		// Touch and enable are both off, so this bar only reflects the device's USB volume set
		// through updateUsbVolume.
		usbVolumeSeekBar.setTouchable(false);
		usbVolumeSeekBar.setMax(120);
		usbVolumeSeekBar.setBackground(null);
		usbVolumeSeekBar.setEnabled(false);
		usbVolumeSeekBar.setVisibility(View.GONE);

		usbVolumeSeekBar.setScale(5f);
		usbVolumeSeekBar.setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
			@Override
			public void onProgressStart(SeekBar seekBar, int progress) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress) {
				// USB labels follow the bar only while connected with USB input, audioIn 1.
				if (!CommandManager.getInstance(getActivity()).connected || CommandManager.getInstance(getActivity()).audioIn != 1)
					return;

				if (usbVolumeSeekBar.userDragging || usbVolumeSeekBar.thumbTouched || !usbVolumeSeekBar.animating) {
					if (seekBar.getProgress() <= 0)
						sourceVolumeText.setText(getString(R.string.device_init_mute));
					else {
						// dB = (progress * 5 - max / 2 * 10) / 10; with max 120 this is progress /
						// 2 - 60, so 100 gives -10.0 dB and 120 gives 0.0 dB. Progress 0 shows the
						// mute label instead.
						float usbDb = (seekBar.getProgress()*5 - (seekBar.getMax() / 2 * 10))/10f;
						sourceVolumeText.setText(String.valueOf(usbDb) + " dB");
					}
				}
			}

			@Override
			public void onProgressEnd(SeekBar seekBar, int progress) {

			}
		});

		micVolToggleArea = inflate.findViewById(R.id.mic_vol_toggle_area);
		micVolToggleArea.setVisibility(View.GONE);

		micValLeftText = (TextView) inflate.findViewById(R.id.grid_mic_val_l);
		micValCenterText = (TextView) inflate.findViewById(R.id.grid_mic_val_c);
		micValRightText = (TextView) inflate.findViewById(R.id.grid_mic_val_r);

		micToggle = (SwitchCompat) inflate.findViewById(R.id.mic_vol_toggle);
		// The touch listener runs before the switch toggles, so the flag it sets is already in
		// place when onCheckedChanged fires.
		micToggle.setOnTouchListener(this);
		micToggle.setOnCheckedChangeListener(this);
		micToggle.setBackground(null);
		FontUtils.applySwitchStyle(micToggle);

		micTopGrid = inflate.findViewById(R.id.gridview_mic_top);
		micTopGrid.setVisibility(View.GONE);
		micBottomGrid = inflate.findViewById(R.id.gridview_mic_bottom);
		micBottomGrid.setVisibility(View.GONE);
		micValGrid = inflate.findViewById(R.id.gridview_mic_val);
		micValGrid.setVisibility(View.GONE);

		micVolumeSeekBar = (Custom_HorizontalSeekBar) inflate.findViewById(R.id.mic_volume_seekbar);
		// A max of 220 in steps of ten gives indices 0..22 into VolumeTable.MIC_LEVELS, so that
		// table needs at least 23 entries.
		micVolumeSeekBar.setMax(220);
		micVolumeSeekBar.setBackground(null);
		micVolumeSeekBar.setVisibility(View.GONE);

		micVolumeSeekBar.setScale(5f);
		micVolumeSeekBar.setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
			@Override
			public void onProgressStart(SeekBar seekBar, int progress) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress) {
				// Mic labels and commands apply only while connected and in an active call.
				if (!CommandManager.getInstance(getActivity()).connected || CommandManager.getInstance(getActivity()).activeCallState != 1)
					return;

				float micLevels[] = VolumeTable.MIC_LEVELS;  // Mic volume db.
				if (micVolumeSeekBar.userDragging || micVolumeSeekBar.thumbTouched || !micVolumeSeekBar.animating) {
					if (seekBar.getProgress()%10 == 0) {
						// The level comes from the table at index progress / 10; with the switch
						// checked 21 dB is added, so a table value of 6.0 would show 27.0 dB. Only
						// multiples of ten reach the label.
						float micDb = micToggle.isChecked() ? micLevels[seekBar.getProgress()/10] + 21 : micLevels[seekBar.getProgress()/10];
						sourceVolumeText.setText(String.valueOf(micDb) + " dB");
					}
				}
			}

			@Override
			public void onProgressEnd(SeekBar seekBar, int progress) {
				if (!CommandManager.getInstance(getActivity()).connected || CommandManager.getInstance(getActivity()).activeCallState != 1)
					return;

				// Snaps to the nearest step and sends it with the switch state: progress 134
				// becomes 130, step 13.
				seekBar.setProgress(Math.round(seekBar.getProgress()/10.0f)*10);

				float micStep = (Math.round(seekBar.getProgress()/10.0f)*10) / 10;
				CommandManager.getInstance(getActivity()).setHfpMic(micToggle.isChecked(), (int) micStep);
			}
		});

		micLoopbackArea = inflate.findViewById(R.id.mic_loopback_area);
		micLoopbackArea.setVisibility(View.GONE);

		micLoopbackTop = inflate.findViewById(R.id.mic_loopback_top);
		micLoopbackText = (TextView) inflate.findViewById(R.id.mic_loopback_txt);

		micLoopbackTooltip =  (ImageView) inflate.findViewById(R.id.tooltip_mic_loopback);
		micLoopbackTooltip.setOnClickListener(this);

		micLoopbackSeekBar = (Custom_HorizontalSeekBar) inflate.findViewById(R.id.mic_loopback_seekbar);
		micLoopbackSeekBar.setMax(120);
		micLoopbackSeekBar.setBackground(null);

		micLoopbackSeekBar.setScale(10f);
		micLoopbackSeekBar.setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
			@Override
			public void onProgressStart(SeekBar seekBar, int progress) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress) {
				if (CommandManager.getInstance(getActivity()).connected && CommandManager.getInstance(getActivity()).activeCallState == 1) {
					if (micLoopbackSeekBar.userDragging || micLoopbackSeekBar.thumbTouched || !micLoopbackSeekBar.animating) {
						if (seekBar.getProgress() <= 0)
							micLoopbackText.setText(getString(R.string.device_init_mute));
						else {
							// Same half-dB scale as the USB bar: with max 120, progress 90 shows
							// -15.0 dB.
							float loopbackDb = (seekBar.getProgress() * 5 - (seekBar.getMax() / 2 * 10)) / 10f;
							micLoopbackText.setText(String.valueOf(loopbackDb) + " dB");
						}
					}
				}
			}

			@Override
			public void onProgressEnd(SeekBar seekBar, int progress) {
				if (CommandManager.getInstance(getActivity()).connected && CommandManager.getInstance(getActivity()).activeCallState == 1) {
					// Progress 0 sends -60 dB, the bottom of the scale, while the label shows
					// mute; any other progress sends the value the label shows.
					float fixDb = -60.0f;

					if (seekBar.getProgress() <= 0)
						fixDb = -60.0f;
					else
						fixDb = (seekBar.getProgress() * 5 - (seekBar.getMax() / 2 * 10)) / 10f;

					CommandManager.getInstance(getActivity()).setMicLoopbackVolume(fixDb);
				}
			}
		});

		micLoopbackDisable = inflate.findViewById(R.id.mic_loopback_disable);
		micLoopbackDisable.setOnClickListener(this);

		// Only an empty saved address, not null, triggers the reset here.
		if (DeviceUtils.getSavedDevice(getActivity()) != null && DeviceUtils.getSavedDevice(getActivity()).equals("")) {
			resetDisconnectedUi();
		}

		return inflate;
	}

	/**
	 * Each shortcut starts its screen with FLAG_ACTIVITY_NEW_TASK and a slide-in transition. The
	 * source volume tooltip picks the USB text and images when audioIn is 1 and the source ones
	 * otherwise, and the loopback tooltip opens a small viewer with its own text.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.device_search_quickicon_touch:
				Intent searchIntent = new Intent(getActivity(), DeviceSearchActivity.class);
				searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(searchIntent);
				getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				break;
			case R.id.pairing_option_quickicon_touch:
				Intent pairingIntent = new Intent(getActivity(), PairingOptionActivity.class);
				pairingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(pairingIntent);
				getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				break;
			case R.id.devicehome_inputbtn:
				Intent audioInIntent = new Intent(getActivity(), AudioInActivity.class);
				audioInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(audioInIntent);
				getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				break;
			case R.id.devicehome_battery:
				Intent batteryIntent = new Intent(getActivity(), BatteryActivity.class);
				batteryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(batteryIntent);
				getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				break;
			case R.id.devicehome_outputbtn:
				Intent audioOutIntent = new Intent(getActivity(), AudioOutActivity.class);
				audioOutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(audioOutIntent);
				getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				break;
			case R.id.vol_control_setting_touch:
				Intent volumeIntent = new Intent(getActivity(), VolumeControlActivity.class);
				volumeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(volumeIntent);
				getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				break;
			case R.id.tooltip_source_vol:
				if (CommandManager.getInstance(getActivity()).audioIn != 1)
					sourceTooltipPopup = new VolumeDialog(getActivity(),
							getString(R.string.source_vol_popup),
							getResources().getDrawable(R.drawable.analog_vol_info_img),
							getResources().getDrawable(R.drawable.source_vol_info_img), 0);
				else
					sourceTooltipPopup = new VolumeDialog(getActivity(),
							getString(R.string.usb_vol_popup),
							getResources().getDrawable(R.drawable.analog_usb_vol_info_img),
							getResources().getDrawable(R.drawable.source_usb_vol_info_img), 1);
				sourceTooltipPopup.show();
				break;
			case R.id.tooltip_mic_loopback:
				SmallViewerDialog viewer = new SmallViewerDialog(getActivity(), getString(R.string.mic_loopback_popup), null, 3);
				viewer.show();
				break;
		}
	}

	/**
	 * Bus registration is tied to the view's lifetime and paired with the unregister in
	 * onDestroyView.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDestroyView() {
		BusProvider.getInstance().unregister(this);
		super.onDestroyView();
	}

	/**
	 * The title changes only while connected; errorReceiver and onStart both go through here.
	 */
	private void setTitleText(String titleText) {
		if (CommandManager.getInstance(getActivity()).connected) {
			this.titleText.setText(titleText);
		}
	}

	/**
	 * Builds a major.minor.patch string and, for a nonzero fwCode, prefixes it with fwCode in
	 * hexadecimal: fwCode 26 with 1, 2 and 3 shows "(F/W ver.1a 1.2.3)". A zero fwCode leaves the
	 * previous text in place. Nothing happens while disconnected.
	 */
	private void updateFirmwareInfo(int fwCode, int major, int minor, int patch) {
		if (CommandManager.getInstance(getActivity()).connected) {
			String uVersion = major + "." + minor + "." + patch;
			if (fwCode != 0)
				fwVersionText.setText("(F/W ver." + Integer.toString(fwCode, 16) + " " + uVersion + ")");

			// The firmware dialog shows when the device reports a version below 20002. Once the
			// user has hidden it, the stored check code must also be below 20002.
			// firmwareDialogShown limits it to once until onDestroy resets the flag.
			if (!DeviceUtils.isFwCheckHidden(getActivity())) {
				if (CommandManager.getInstance(getActivity()).deviceVersion < 20002 && firmwareDialogShown == false) {
					if (firmwareDialog == null) {
						firmwareDialog = new FwCheckDialog(getActivity());
					}

					firmwareDialog.show();
					firmwareDialogShown = true;
				}
			} else {
				if (DeviceUtils.getFwCheckCode(getActivity()) < 20002 && CommandManager.getInstance(getActivity()).deviceVersion < 20002 && firmwareDialogShown == false) {
					if (firmwareDialog == null) {
						firmwareDialog = new FwCheckDialog(getActivity());
					}

					firmwareDialog.show();
					firmwareDialogShown = true;
				}
			}
		}
	}

	/**
	 * Repaints the input panel and volume area from inputSource while connected. Input 0 outside a
	 * call keeps the source bar, input 1 swaps it for the USB bar, inputs 2 and 3 show Bluetooth
	 * with the source bar, and any active call shows the mic panels. It ends by refreshing codec
	 * and sample rate. While disconnected it restores the source bar and hides the USB and mic
	 * panels.
	 */
	private void updateInputSource(int inputSource) {
		if (CommandManager.getInstance(getActivity()).connected){
			audioInStateText.setTextColor(getResources().getColor(R.color.text_enable_color));

			if (inputSource == 0) {
				// In a call only the mic panels are set here; updateCodec, called at the end,
				// passes the call to updateInputMode, which lays out the rest.
				if (CommandManager.getInstance(getActivity()).activeCallState == 1) {
					sourceVolTooltip.setVisibility(View.GONE);

					micVolToggleArea.setVisibility(View.VISIBLE);
					micVolumeSeekBar.setVisibility(View.VISIBLE);
					micTopGrid.setVisibility(View.VISIBLE);
					micBottomGrid.setVisibility(View.VISIBLE);
					micValGrid.setVisibility(View.VISIBLE);

					// Mic axis labels: checked runs -6 to 60.5 dB, unchecked -27 to 39.5 dB, a 21
					// dB shift matching the gain added when checked.
					if (micToggle.isChecked()) {
						micValLeftText.setText("-6.0 dB");
						micValCenterText.setText("27.0 dB");
						micValRightText.setText("60.5 dB");
					} else {
						micValLeftText.setText("-27.0 dB");
						micValCenterText.setText("6.0 dB");
						micValRightText.setText("39.5 dB");
					}

					micLoopbackArea.setVisibility(View.VISIBLE);
					// Loopback needs deviceVersion 10200 or later; below that its top is dimmed to
					// 0.5 and covered by the disable overlay.
					if (CommandManager.getInstance(getActivity()).deviceVersion >= 10200) {
						micLoopbackTop.setAlpha(1.0f);
						micLoopbackDisable.setVisibility(View.GONE);
					} else {
						micLoopbackTop.setAlpha(0.5f);
						micLoopbackDisable.setVisibility(View.VISIBLE);
					}
				} else {
					inputImage.setImageResource(R.drawable.ic_off);
					inputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), Mode.SRC_ATOP);
					outputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), Mode.SRC_ATOP);
					audioInStateText.setText(getString(R.string.device_init_audioin));

					sourceBottomGrid.setAlpha(1f);
					sourceTopGrid.setAlpha(1f);
					sourceVolumeSeekBar.setEnabled(true);
					sourceVolTooltip.setVisibility(View.VISIBLE);
					sourceVolumeSeekBar.setVisibility(View.VISIBLE);
					sourceTopGrid.setVisibility(View.VISIBLE);
					sourceBottomGrid.setVisibility(View.VISIBLE);
					sourceValGrid.setVisibility(View.VISIBLE);
					sourceVolumeTitle.setText(getString(R.string.source_volume));
					sourceVolumeTitle.setTextColor(getResources().getColor(R.color.text_enable_color));
					sourceVolumeText.setTextColor(getResources().getColor(R.color.text_enable_color));
					sourceVolumeTitleArea.setAlpha(1f);

					usbVolumeSeekBar.setVisibility(View.GONE);
					usbTopGrid.setVisibility(View.GONE);
					usbBottomGrid.setVisibility(View.GONE);
					usbValGrid.setVisibility(View.GONE);

					micVolToggleArea.setVisibility(View.GONE);
					micVolumeSeekBar.setVisibility(View.GONE);
					micTopGrid.setVisibility(View.GONE);
					micBottomGrid.setVisibility(View.GONE);
					micValGrid.setVisibility(View.GONE);
					micLoopbackArea.setVisibility(View.GONE);

					// Stream index 0 shows the mute label rather than 0.
					if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0)
						sourceVolumeText.setText(getString(R.string.device_init_mute));
					else
						sourceVolumeText.setText(String.valueOf(sourceVolumeSeekBar.getProgress() / 10));
				}

				// Input 0 uses the normal battery drawable; the other inputs switch to the play
				// drawable, but only outside a call.
				batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_normal));

				// Re-fetches the AudioManager and resyncs the source bar to ten times the current
				// stream index.
				audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
				sourceVolumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*10);
			} else {
				if (CommandManager.getInstance(getActivity()).activeCallState == 1) {
					sourceVolTooltip.setVisibility(View.GONE);

					micVolToggleArea.setVisibility(View.VISIBLE);
					micVolumeSeekBar.setVisibility(View.VISIBLE);
					micTopGrid.setVisibility(View.VISIBLE);
					micBottomGrid.setVisibility(View.VISIBLE);
					micValGrid.setVisibility(View.VISIBLE);

					if (micToggle.isChecked()) {
						micValLeftText.setText("-6.0 dB");
						micValCenterText.setText("27.0 dB");
						micValRightText.setText("60.5 dB");
					} else {
						micValLeftText.setText("-27.0 dB");
						micValCenterText.setText("6.0 dB");
						micValRightText.setText("39.5 dB");
					}

					micLoopbackArea.setVisibility(View.VISIBLE);
					if (CommandManager.getInstance(getActivity()).deviceVersion >= 10200) {
						micLoopbackTop.setAlpha(1.0f);
						micLoopbackDisable.setVisibility(View.GONE);
					} else {
						micLoopbackTop.setAlpha(0.5f);
						micLoopbackDisable.setVisibility(View.VISIBLE);
					}
				} else {
					sourceVolTooltip.setVisibility(View.VISIBLE);

					micVolToggleArea.setVisibility(View.GONE);
					micVolumeSeekBar.setVisibility(View.GONE);
					micTopGrid.setVisibility(View.GONE);
					micBottomGrid.setVisibility(View.GONE);
					micValGrid.setVisibility(View.GONE);
					micLoopbackArea.setVisibility(View.GONE);

					// USB input hides the source bar and shows the device-driven USB bar; the
					// title becomes the USB label and sourceVolumeText then carries the USB dB
					// written by that bar's listener.
					if (inputSource == 1) {
						inputImage.setImageResource(R.drawable.ic_usb_black);
						inputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_usb), Mode.SRC_ATOP);
						outputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_usb), Mode.SRC_ATOP);
						audioInStateText.setText(getString(R.string.usb));

						sourceBottomGrid.setAlpha(0.7f);
						sourceTopGrid.setAlpha(0.7f);
						sourceVolumeSeekBar.setEnabled(false);
						sourceVolumeSeekBar.setVisibility(View.GONE);
						sourceTopGrid.setVisibility(View.GONE);
						sourceBottomGrid.setVisibility(View.GONE);
						sourceValGrid.setVisibility(View.GONE);
						sourceVolumeTitle.setText(getString(R.string.usb_volume));
						sourceVolumeTitle.setTextColor(getResources().getColor(R.color.text_enable_color));
						sourceVolumeText.setTextColor(getResources().getColor(R.color.text_enable_color));
						sourceVolumeTitleArea.setAlpha(0.5f);

						usbVolumeSeekBar.setVisibility(View.VISIBLE);
						usbTopGrid.setVisibility(View.VISIBLE);
						usbBottomGrid.setVisibility(View.VISIBLE);
						usbValGrid.setVisibility(View.VISIBLE);
					} else if (inputSource == 2 || inputSource == 3) {
						inputImage.setImageResource(R.drawable.ic_bluetooth);
						inputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_bluetooth), Mode.SRC_ATOP);
						outputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_bluetooth), Mode.SRC_ATOP);
						audioInStateText.setText(getString(R.string.bluetooth));

						sourceBottomGrid.setAlpha(1f);
						sourceTopGrid.setAlpha(1f);
						sourceVolumeSeekBar.setEnabled(true);
						sourceVolumeSeekBar.setVisibility(View.VISIBLE);
						sourceTopGrid.setVisibility(View.VISIBLE);
						sourceBottomGrid.setVisibility(View.VISIBLE);
						sourceValGrid.setVisibility(View.VISIBLE);
						sourceVolumeTitle.setText(getString(R.string.source_volume));
						sourceVolumeTitle.setTextColor(getResources().getColor(R.color.text_enable_color));
						sourceVolumeText.setTextColor(getResources().getColor(R.color.text_enable_color));
						sourceVolumeTitleArea.setAlpha(1f);

						usbVolumeSeekBar.setVisibility(View.GONE);
						usbTopGrid.setVisibility(View.GONE);
						usbBottomGrid.setVisibility(View.GONE);
						usbValGrid.setVisibility(View.GONE);

						if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0)
							sourceVolumeText.setText(getString(R.string.device_init_mute));
						else
							sourceVolumeText.setText(String.valueOf(sourceVolumeSeekBar.getProgress() / 10));

						audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
						sourceVolumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 10);
					}

					// Outside a call with a nonzero input, the analog bar is refreshed from the
					// cached sysVolume and the USB bar from usbVolume; updateUsbVolume acts only
					// when the input is USB.
					updateAnalogVolume(CommandManager.getInstance(getActivity()).sysVolume, CommandManager.getInstance(getActivity()).callVolume);
					updateUsbVolume(CommandManager.getInstance(getActivity()).usbVolume);

					batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_play));
				}
			}
			// Runs for every connected input and call state, so the codec and rate labels follow
			// the new input.
			updateCodec(CommandManager.getInstance(getActivity()).activeCodec);
			updateSampleRate(CommandManager.getInstance(getActivity()).outputSampleRate);
		} else {
			// While disconnected the source bar is restored and the USB and mic panels hidden,
			// whatever inputSource holds.
			sourceBottomGrid.setAlpha(1f);
			sourceTopGrid.setAlpha(1f);
			sourceVolumeSeekBar.setEnabled(true);
			sourceVolTooltip.setVisibility(View.VISIBLE);
			sourceVolumeSeekBar.setVisibility(View.VISIBLE);
			sourceTopGrid.setVisibility(View.VISIBLE);
			sourceBottomGrid.setVisibility(View.VISIBLE);
			sourceValGrid.setVisibility(View.VISIBLE);
			sourceVolumeTitle.setText(getString(R.string.source_volume));
			sourceVolumeTitle.setTextColor(getResources().getColor(R.color.text_enable_color));
			sourceVolumeText.setTextColor(getResources().getColor(R.color.text_enable_color));
			sourceVolumeTitleArea.setAlpha(1f);

			usbVolumeSeekBar.setVisibility(View.GONE);
			usbTopGrid.setVisibility(View.GONE);
			usbBottomGrid.setVisibility(View.GONE);
			usbValGrid.setVisibility(View.GONE);

			micVolToggleArea.setVisibility(View.GONE);
			micVolumeSeekBar.setVisibility(View.GONE);
			micTopGrid.setVisibility(View.GONE);
			micBottomGrid.setVisibility(View.GONE);
			micValGrid.setVisibility(View.GONE);
			micLoopbackArea.setVisibility(View.GONE);

			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0)
				sourceVolumeText.setText(getString(R.string.device_init_mute));
			else
				sourceVolumeText.setText(String.valueOf(sourceVolumeSeekBar.getProgress()/10));
		}
	}

	// During an active call the call mode is shown instead of the codec
	private void updateCodec(int codec) {
		if (CommandManager.getInstance(getActivity()).connected) {
			if (CommandManager.getInstance(getActivity()).activeCallState == 1) {
				updateInputMode(CommandManager.getInstance(getActivity()).activeCallState, CommandManager.getInstance(getActivity()).activeCallCodec);
			} else {
				// audioIn 0 shows placeholders and audioIn 1 the USB label, 24-bit when usbDacMode
				// is 1 and 16-bit otherwise. Other inputs map codec 0 to 4 to a codec label,
				// 16-bit for 0 to 2 and 24-bit for 3 and 4; any other codec value leaves both
				// labels as they were.
				strokeText.setText("/");

				if (CommandManager.getInstance(getActivity()).audioIn == 0) {
					codecText.setText(getString(R.string.device_init_codec));
					bitsSampleText.setText(getString(R.string.device_init_bits));
				} else if (CommandManager.getInstance(getActivity()).audioIn == 1) {   // USB Audio
					codecText.setText(getString(R.string.codec_usb));

					if (CommandManager.getInstance(getActivity()).usbDacMode == 1)
						bitsSampleText.setText(getString(R.string.codec_24bit));
					else
						bitsSampleText.setText(getString(R.string.codec_16bit));
				} else {
					if (codec == 0) {
						codecText.setText(getString(R.string.codec_sbc));
						bitsSampleText.setText(getString(R.string.codec_16bit));
					} else if (codec == 1) {
						codecText.setText(getString(R.string.codec_aac));
						bitsSampleText.setText(getString(R.string.codec_16bit));
					} else if (codec == 2) {
						codecText.setText(getString(R.string.codec_aptx));
						bitsSampleText.setText(getString(R.string.codec_16bit));
					} else if (codec == 3) {
						codecText.setText(getString(R.string.codec_aptx_hd));
						bitsSampleText.setText(getString(R.string.codec_24bit));
					} else if (codec == 4) {
						codecText.setText(getString(R.string.codec_ldac));
						bitsSampleText.setText(getString(R.string.codec_24bit));
					}
				}
			}
		}
	}

	private void updateOutputMode(int outputMode) {
		// These update methods also run while disconnected if no device address is saved (null or
		// empty), so the unpaired screen shows the cached values.
		if (CommandManager.getInstance(getActivity()).connected || DeviceUtils.getSavedDevice(getActivity()) == null || DeviceUtils.getSavedDevice(getActivity()).equals("")) {
			// Types 0 and 1 use the single-ended image and unbalanced label, types 2 and 3 the
			// differential image and balanced label, each with its own mode text; other values
			// change nothing. The same type also sets the analog bar's overdrive threshold and
			// gain factor.
			switch (outputMode) {
				case 0:
					outputImage.setImageResource(R.drawable.singleended);
					outputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), Mode.SRC_ATOP);
					outputMmText.setText(getString(R.string.output_audio_unbal));
					outputDeviceNameText.setText(getString(R.string.output_mode_1xcurrent_val));
					break;
				case 1:
					outputImage.setImageResource(R.drawable.singleended);
					outputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), Mode.SRC_ATOP);
					outputMmText.setText(getString(R.string.output_audio_unbal));
					outputDeviceNameText.setText(getString(R.string.output_mode_2xcurrent_val));
					break;
				case 2:
					outputImage.setImageResource(R.drawable.differential);
					outputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), Mode.SRC_ATOP);
					outputMmText.setText(getString(R.string.output_audio_bal));
					outputDeviceNameText.setText(getString(R.string.output_mode_voltage_val));
					break;
				case 3:
					outputImage.setImageResource(R.drawable.differential);
					outputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_none), Mode.SRC_ATOP);
					outputMmText.setText(getString(R.string.output_audio_bal));
					outputDeviceNameText.setText(getString(R.string.output_mode_voltage_2_val));
					break;
			}

			// When connected the input panel is repainted too, so a changed output mode cascades
			// through updateInputSource, updateCodec and updateSampleRate.
			if (CommandManager.getInstance(getActivity()).connected)
				updateInputSource(CommandManager.getInstance(getActivity()).audioIn);
		}
	}

	private void updateSampleRate(int sampleRate) {
		if (CommandManager.getInstance(getActivity()).connected || DeviceUtils.getSavedDevice(getActivity()) == null || DeviceUtils.getSavedDevice(getActivity()).equals("")) {
			// audioIn 0 outside a call shows placeholders; during a call updateInputMode owns
			// these labels, so nothing changes here.
			if (CommandManager.getInstance(getActivity()).audioIn == 0) {
				if (CommandManager.getInstance(getActivity()).activeCallState != 1) {
					oversampleText.setText(getResources().getString(R.string.device_init_samplerate));
					oversamplingText.setText(getString(R.string.device_init_bits) + "/" + getResources().getString(R.string.device_init_samplerate));
				}
			} else {
				// sampleRate 0 to 3 picks a rate label; any other value keeps the previous label
				// text, which is then parsed below.
				switch (sampleRate) {
					case 0:
						oversampleText.setText(getString(R.string.oversample_441));
						break;
					case 1:
						oversampleText.setText(getString(R.string.oversample_48));
						break;
					case 2:
						oversampleText.setText(getString(R.string.oversample_882));
						break;
					case 3:
						oversampleText.setText(getString(R.string.oversample_96));
						break;
				}

				// The displayed rate is parsed back after removing "khz", so every text reaching
				// this line has to be a number followed by that suffix; anything else makes
				// parseFloat throw NumberFormatException.
				float fSampleRate = Float.parseFloat(oversampleText.getText().toString().replace("khz", ""));
				// oversampleRate 0 keeps the rate and 1 doubles it. Rate 2 fixes sampleRate 2 at
				// 192, doubles sampleRate 3 and quadruples the rest: a label of 48khz gives 192
				// and 44.1khz gives 176.4. Other oversampleRate values keep the rate.
				switch (CommandManager.getInstance(getActivity()).oversampleRate) {
					case 0:
						fSampleRate *= 1;
						break;
					case 1:
						fSampleRate *= 2;
						break;
					case 2:
						if (sampleRate == 2) {
							fSampleRate = 192f;
						} else if (sampleRate == 3) {
							fSampleRate *= 2;
						} else {    // 44.1 || 48khz
							fSampleRate *= 4;
						}
						break;
				}

				String strSampleRate;
				int intSampleRate = (int) fSampleRate;
				// Whole results print without a decimal, so 192.0 becomes "192khz" while 176.4
				// keeps its fraction.
				if (fSampleRate - intSampleRate == 0f) {
					strSampleRate = String.valueOf(intSampleRate);
				} else {
					strSampleRate = String.valueOf(fSampleRate);
				}

				oversamplingText.setText(getString(R.string.codec_24bit) + "/" + strSampleRate + "khz");
			}
		}
	}

	private void updateInputMode(int activeCall, int mode) {
		if (CommandManager.getInstance(getActivity()).connected) {
			// The call branch swaps the analog bar for the call bar, refreshes the volumes, mic
			// switch and loopback level, and turns the source area into the mic panel. Mode 1
			// shows the narrow label at 8khz, mode 2 the wide label at 16khz and mode 0 the
			// calling label with placeholders; bit depth and the stroke are blanked.
			if (activeCall == 1) {         // Active call..
				analogSeekBar.setVisibility(View.GONE);
				callSeekBar.setVisibility(View.VISIBLE);
				updateAnalogVolume(CommandManager.getInstance(getActivity()).sysVolume, CommandManager.getInstance(getActivity()).callVolume);

				updateMicToggle(CommandManager.getInstance(getActivity()).hfpMicPreamp, CommandManager.getInstance(getActivity()).hfpMicVolume);
				updateLoopbackVolume(CommandManager.getInstance(getActivity()).micLoopbackVolume);
				inputImage.setImageResource(R.drawable.ic_activecall);
				inputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_call), Mode.SRC_ATOP);
				outputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_call), Mode.SRC_ATOP);
				audioInStateText.setText(getResources().getString(R.string.activecall_calling));
				switch (mode) {
					case 0:
						codecText.setText(getString(R.string.activecall_calling));
						oversampleText.setText(getResources().getString(R.string.device_init_samplerate));
						oversamplingText.setText(getResources().getString(R.string.device_init_samplerate));
						break;
					case 1:
						codecText.setText(getString(R.string.activecall_narrow));
						oversampleText.setText("8khz");
						oversamplingText.setText("8khz");
						break;
					case 2:
						codecText.setText(getString(R.string.activecall_wide));
						oversampleText.setText("16khz");
						oversamplingText.setText("16khz");
						break;
				}
				bitsSampleText.setText("");

				strokeText.setText("");


				sourceBottomGrid.setAlpha(0.7f);
				sourceTopGrid.setAlpha(0.7f);
				sourceVolumeSeekBar.setEnabled(false);
				sourceVolTooltip.setVisibility(View.GONE);
				sourceVolumeSeekBar.setVisibility(View.GONE);
				sourceTopGrid.setVisibility(View.GONE);
				sourceBottomGrid.setVisibility(View.GONE);
				sourceValGrid.setVisibility(View.GONE);
				// sourceVolumeText now shows the mic level, written by the mic bar's listener.
				sourceVolumeTitle.setText(getString(R.string.mic_volume));
				sourceVolumeTitle.setTextColor(getResources().getColor(R.color.text_enable_color));
				sourceVolumeText.setTextColor(getResources().getColor(R.color.text_enable_color));
				sourceVolumeTitleArea.setAlpha(1f);

				usbVolumeSeekBar.setVisibility(View.GONE);
				usbTopGrid.setVisibility(View.GONE);
				usbBottomGrid.setVisibility(View.GONE);
				usbValGrid.setVisibility(View.GONE);

				micVolToggleArea.setVisibility(View.VISIBLE);
				micVolumeSeekBar.setVisibility(View.VISIBLE);
				micTopGrid.setVisibility(View.VISIBLE);
				micBottomGrid.setVisibility(View.VISIBLE);
				micValGrid.setVisibility(View.VISIBLE);

				if (micToggle.isChecked()) {
					micValLeftText.setText("-6.0 dB");
					micValCenterText.setText("27.0 dB");
					micValRightText.setText("60.5 dB");
				} else {
					micValLeftText.setText("-27.0 dB");
					micValCenterText.setText("6.0 dB");
					micValRightText.setText("39.5 dB");
				}

				micLoopbackArea.setVisibility(View.VISIBLE);
				// The estimation readout stays hidden for the whole call.
				analogEstimationGroup.setVisibility(View.GONE);
			} else {
				// Leaving a call puts the analog bar back and rebuilds the source area through
				// updateInputSource.
				analogSeekBar.setVisibility(View.VISIBLE);
				callSeekBar.setVisibility(View.GONE);

				updateAnalogVolume(CommandManager.getInstance(getActivity()).sysVolume, CommandManager.getInstance(getActivity()).callVolume);

				// updateInputSource calls updateCodec, which re-enters updateInputMode only when
				// CommandManager.activeCallState is 1. This branch runs for the non-call case, so no
				// loop follows.
				updateInputSource(CommandManager.getInstance(getActivity()).audioIn);
				if (DeviceUtils.getEstimationType(getActivity()) != 0)
					analogEstimationGroup.setVisibility(View.VISIBLE);
				else
					analogEstimationGroup.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Inverse of the bars' scale: progress = 120 + 2 * dB clamped to 0..132, so 0 dB gives 120,
	 * -10 dB gives 100 and 6 dB gives 132; mute forces 0. In a call the call bar takes callVolume
	 * and callMute, otherwise the analog bar takes sysVolume and sysMute. The max cap from
	 * maxLimitVolume uses the same formula.
	 */
	private void updateAnalogVolume(float Db, float Atten) {
		if (CommandManager.getInstance(getActivity()).connected || DeviceUtils.getSavedDevice(getActivity()) == null || DeviceUtils.getSavedDevice(getActivity()).equals("")) {

			if (CommandManager.getInstance(getActivity()).activeCallState == 1) {
				int progressCalc;
				if (CommandManager.getInstance(getActivity()).callMute == 1) {     // Mute
					progressCalc = 0;
				} else {
					// The int cast truncates toward zero: -10.3 dB gives 120 - 20.6 = 99.4, stored
					// as 99.
					progressCalc = (int) (120 + (Atten * 2));

					if (progressCalc <= 0) progressCalc = 0;
					else if (progressCalc >= 132) progressCalc = 132;
				}

				if (CommandManager.getInstance(getActivity()).deviceVersion >= 10400) {
					// From firmware 10400 the device's maxLimitVolume caps the bar: maxLimitVolume 0
					// gives a max of 120, and 6 gives 132. The middle label is halfway between
					// -60 dB and maxLimitVolume, e.g. (-60 + 0) / 2 = -30.0 dB.
					int progressMaxCalc = (int) (120 + (CommandManager.getInstance(getActivity()).maxLimitVolume * 2));

					if (progressMaxCalc <= 0) progressMaxCalc = 0;
					else if (progressMaxCalc >= 132) progressMaxCalc = 132;

					callSeekBar.setMax(progressMaxCalc);

					float middleDb = (-60 + CommandManager.getInstance(getActivity()).maxLimitVolume)/2;
					analogValMiddleText.setText(String.valueOf(middleDb) + " dB");
					analogValMaxText.setText(String.valueOf(CommandManager.getInstance(getActivity()).maxLimitVolume) + " dB");
				}

				analogSeekProgress = progressCalc;
				callSeekBar.setProgress(progressCalc);
			} else {
				int progressCalc;
				if (CommandManager.getInstance(getActivity()).sysMute == 1) {     // Mute
					progressCalc = 0;
				} else {
					progressCalc = (int) (120 + (Db * 2));

					if (progressCalc <= 0) progressCalc = 0;
					else if (progressCalc >= 132) progressCalc = 132;
				}

				// The cap is also applied when the saved device address is empty, so the unpaired
				// screen follows the cached maxLimitVolume.
				if (CommandManager.getInstance(getActivity()).deviceVersion >= 10400 || (DeviceUtils.getSavedDevice(getActivity()) != null && DeviceUtils.getSavedDevice(getActivity()).equals(""))) {
					int progressMaxCalc = (int) (120 + (CommandManager.getInstance(getActivity()).maxLimitVolume * 2));

					if (progressMaxCalc <= 0) progressMaxCalc = 0;
					else if (progressMaxCalc >= 132) progressMaxCalc = 132;

					analogSeekBar.setMax(progressMaxCalc);

					float middleDb = (-60 + CommandManager.getInstance(getActivity()).maxLimitVolume)/2;
					analogValMiddleText.setText(String.valueOf(middleDb) + " dB");
					analogValMaxText.setText(String.valueOf(CommandManager.getInstance(getActivity()).maxLimitVolume) + " dB");
				}

				analogSeekProgress = progressCalc;
				analogSeekBar.setProgress(progressCalc);
			}
		}
	}

	/**
	 * singleEndedOutput 0 shows the lock icon and any other value hides it, under the same
	 * connected-or-no-saved-device guard as the other cached updates.
	 */
	private void setLockVisible(int lock) {
		if (CommandManager.getInstance(getActivity()).connected || DeviceUtils.getSavedDevice(getActivity()) == null || DeviceUtils.getSavedDevice(getActivity()).equals("")) {
			if (lock == 0)
				lockIcon.setVisibility(View.VISIBLE);
			else
				lockIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the bar to the argument, while the text reads batteryLevel from CommandManager, then
	 * re-applies the charge state, which picks the drawable and the status labels.
	 */
	private void updateBatteryLevel(int progressValue) {
		if (CommandManager.getInstance(getActivity()).connected) {
			batteryBar.setProgress(progressValue);
			batteryTxt1.setText(String.valueOf(CommandManager.getInstance(getActivity()).batteryLevel) + "%");

			updateBatteryState(CommandManager.getInstance(getActivity()).batteryLow, CommandManager.getInstance(getActivity()).charging,
					CommandManager.getInstance(getActivity()).chargerConnected, CommandManager.getInstance(getActivity()).chargerState);
		}
	}

	/**
	 * Called with batteryLow, charging, chargerConnected and chargerState. Low battery takes
	 * priority: warning drawable, no charge icon. Otherwise a connected charger shows the charging
	 * drawable, label and icon while charging is 1; when not charging it shows charging_dis under
	 * chargerState 0 and charging_com otherwise. With no charger the label is cleared. The normal
	 * drawable is used when audioIn is 0, the play drawable otherwise.
	 */
	private void updateBatteryState(boolean batteryLow, int sysCharger, int sysChargerCnt, int BatteryPwrCtrlMode) {
		if (CommandManager.getInstance(getActivity()).connected) {
			if (BatteryPwrCtrlMode == 0) {
				batteryTxt2.setText(getString(R.string.battery_mode_sel));
			} else {
				batteryTxt2.setText("");
			}

			if (batteryLow) {
				batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_warning));
				batteryTxt1.setText(String.valueOf(CommandManager.getInstance(getActivity()).batteryLevel) + "%");
				chargeIcon.setVisibility(View.GONE);
			} else if (sysChargerCnt == 1) {  // In charging..
				if (BatteryPwrCtrlMode == 0) {
					if (sysCharger == 1) {
						batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_charging));
						batteryTxt0.setText(getString(R.string.charging));
						chargeIcon.setVisibility(View.VISIBLE);
					} else {
						if (CommandManager.getInstance(getActivity()).audioIn == 0)
							batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_normal));
						else
							batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_play));

						batteryTxt0.setText(getString(R.string.charging_dis));
						chargeIcon.setVisibility(View.GONE);
					}
				} else {
					if (sysCharger == 1) {
						batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_charging));
						batteryTxt0.setText(getString(R.string.charging));
						chargeIcon.setVisibility(View.VISIBLE);
					} else {
						if (CommandManager.getInstance(getActivity()).audioIn == 0)
							batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_normal));
						else
							batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_play));

						batteryTxt0.setText(getString(R.string.charging_com));
						chargeIcon.setVisibility(View.GONE);
					}
				}
			} else {
				if (CommandManager.getInstance(getActivity()).audioIn == 0)
					batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_normal));
				else
					batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_play));

				batteryTxt0.setText("");
				chargeIcon.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the connection state from CommandManager, not from the intent; the activity check
	 * skips broadcasts arriving after the fragment has left its activity.
	 */
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (DeviceFragment.this.getActivity() != null) {
				boolean bConnected = CommandManager.getInstance(DeviceFragment.this.getActivity()).connected;
				onConnectionChanged(bConnected);
			}
		}
	};

	/**
	 * Connected enables all panels and syncs the source bar after 4 s. Disconnected with an empty
	 * saved address resets to the unpaired screen. Disconnected with a saved address greys
	 * everything out and syncs after 2 s.
	 */
	private void onConnectionChanged(boolean isConnected) {
		// The connected branch sets the title, colors and enabled state but calls no update
		// method; the data labels keep their values until the matching broadcasts arrive.
		if (isConnected) {
			titleText.setText(CommandManager.getInstance(getActivity()).deviceName);

			titleArea.setAlpha(1f);
			audioInHeader.setTextColor(getResources().getColor(R.color.text_enable_color));
			audioOutHeader.setTextColor(getResources().getColor(R.color.text_enable_color));
			inputButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_button_selector));
			outputButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_button_selector));

			batteryTxt1.setTextColor(getResources().getColor(R.color.text_enable_color));
			batteryTxt2.setTextColor(getResources().getColor(R.color.text_enable_color));
			batteryTxt0.setTextColor(getResources().getColor(R.color.text_enable_color));
			codecText.setTextColor(getResources().getColor(R.color.text_enable_color));
			bitsSampleText.setTextColor(getResources().getColor(R.color.text_enable_color));
			strokeText.setTextColor(getResources().getColor(R.color.text_enable_color));
			oversampleText.setTextColor(getResources().getColor(R.color.text_enable_color));
			outputDeviceNameText.setTextColor(getResources().getColor(R.color.text_enable_color));
			oversamplingText.setTextColor(getResources().getColor(R.color.text_enable_color));
			outputMmText.setTextColor(getResources().getColor(R.color.text_enable_color));

			analogVolumeTitleArea.setAlpha(1f);
			analogSeekBar.setEnabled(true);
			analogTopGrid.setAlpha(1f);
			analogBottomGrid.setAlpha(1f);
			analogValGrid.setAlpha(1f);

			sourceVolumeTitle.setTextColor(getResources().getColor(R.color.text_enable_color));
			sourceVolumeTitle.setText(getString(R.string.source_volume));
			sourceVolumeText.setTextColor(getResources().getColor(R.color.text_enable_color));
			sourceVolumeTitleArea.setAlpha(1f);

			audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			uiHandler.postDelayed(volumeSyncRunnable, 4000);      // 4 sec. Delay...
		} else {
			if (DeviceUtils.getSavedDevice(getActivity()) != null && DeviceUtils.getSavedDevice(getActivity()).equals("")) {
				resetDisconnectedUi();

				titleText.setText(getString(R.string.device_init_nofw));
				fwVersionText.setText("");
			} else {
				// Clears the shared call state in CommandManager, so later update calls take their
				// non-call branches.
				CommandManager.getInstance(getActivity()).activeCallState = 0;
				titleText.setText(getString(R.string.device_init_device));
				fwVersionText.setText("Disconnected");

				titleArea.setAlpha(0.5f);
				batteryTxt1.setTextColor(getResources().getColor(R.color.text_disable_color));
				batteryTxt2.setTextColor(getResources().getColor(R.color.text_disable_color));
				batteryTxt0.setTextColor(getResources().getColor(R.color.text_disable_color));

				chargeIcon.setVisibility(View.GONE);

				batteryProgress = 0;
				// The bar keeps its last level; only the drawable changes to the disconnect style.
				batteryBar.setProgress(batteryBar.getProgress());
				batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_disconnect));

				inputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_disconnect), Mode.SRC_ATOP);
				audioInStateText.setTextColor(getResources().getColor(R.color.text_disable_color));
				audioInHeader.setTextColor(getResources().getColor(R.color.text_disable_color));
				audioOutHeader.setTextColor(getResources().getColor(R.color.text_disable_color));

				lockIcon.setVisibility(View.GONE);
				inputButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_button_disconnect));

				codecText.setTextColor(getResources().getColor(R.color.text_disable_color));
				bitsSampleText.setTextColor(getResources().getColor(R.color.text_disable_color));
				strokeText.setTextColor(getResources().getColor(R.color.text_disable_color));
				strokeText.setText("/");
				oversampleText.setTextColor(getResources().getColor(R.color.text_disable_color));

				outputDeviceNameText.setTextColor(getResources().getColor(R.color.text_disable_color));
				oversamplingText.setTextColor(getResources().getColor(R.color.text_disable_color));
				outputMmText.setTextColor(getResources().getColor(R.color.text_disable_color));

				analogVolumeTitleArea.setAlpha(0.5f);
				analogSeekBar.setVisibility(View.VISIBLE);
				analogSeekBar.setEnabled(false);
				analogTopGrid.setAlpha(0.7f);
				analogBottomGrid.setAlpha(0.7f);
				analogValGrid.setAlpha(0.5f);

				callSeekBar.setVisibility(View.GONE);

				if (DeviceUtils.getEstimationType(getActivity()) != 0)
					analogEstimationGroup.setVisibility(View.VISIBLE);
				else
					analogEstimationGroup.setVisibility(View.GONE);

				outputButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_button_disconnect));
				outputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_disconnect), Mode.SRC_ATOP);
				sourceVolumeTitle.setTextColor(getResources().getColor(R.color.text_enable_color));
				sourceVolumeText.setTextColor(getResources().getColor(R.color.text_enable_color));
				sourceVolumeTitleArea.setAlpha(1f);
				sourceBottomGrid.setAlpha(1f);
				sourceTopGrid.setAlpha(1f);
				sourceVolumeSeekBar.setEnabled(true);
				sourceVolTooltip.setVisibility(View.VISIBLE);
				sourceVolumeSeekBar.setVisibility(View.VISIBLE);
				sourceTopGrid.setVisibility(View.VISIBLE);
				sourceBottomGrid.setVisibility(View.VISIBLE);
				sourceValGrid.setVisibility(View.VISIBLE);
				sourceVolumeTitle.setText(getString(R.string.source_volume));

				usbVolumeSeekBar.setVisibility(View.GONE);
				usbTopGrid.setVisibility(View.GONE);
				usbBottomGrid.setVisibility(View.GONE);
				usbValGrid.setVisibility(View.GONE);

				micVolToggleArea.setVisibility(View.GONE);
				micVolumeSeekBar.setVisibility(View.GONE);
				micTopGrid.setVisibility(View.GONE);
				micBottomGrid.setVisibility(View.GONE);
				micValGrid.setVisibility(View.GONE);
				micLoopbackArea.setVisibility(View.GONE);

				// On deviceVersion 10400 or later the maxes may have been lowered from
				// maxLimitVolume, so both bars go back to 132 with the default -27.0 and 6.0 dB
				// labels.
				if (CommandManager.getInstance(getActivity()).deviceVersion >= 10400) {
					callSeekBar.setMax(132);
					analogSeekBar.setMax(132);
					analogValMiddleText.setText("-27.0 dB");
					analogValMaxText.setText("6.0 dB");
				}

				uiHandler.postDelayed(volumeSyncRunnable, 2000);
			}
		}

		// The search shortcut is shown only with no connection and an empty saved device address;
		// otherwise the pairing shortcut is shown.
		if (!CommandManager.getInstance(getActivity()).connected && DeviceUtils.getSavedDevice(getActivity()) != null && DeviceUtils.getSavedDevice(getActivity()).equals("")) {
			searchTouch.setVisibility(View.VISIBLE);
			pairingTouch.setVisibility(View.GONE);
		} else {
			searchTouch.setVisibility(View.GONE);
			pairingTouch.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Sets the source bar to ten times the music stream index; posted 2 or 4 s after a connection
	 * change and dropped by onDestroy if still pending.
	 */
	Runnable volumeSyncRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioManager != null)
				sourceVolumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 10);       // x10
		}
	};
	/**
	 * Switches the battery bar to the normal drawable; resetDisconnectedUi posts it 300 ms after
	 * starting the battery animation, the animation's length.
	 */
	public Runnable batteryResetRunnable = new Runnable() {
		@Override
		public void run() {
			batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_normal));
		}
	};

	/**
	 * deviceId is what updateFirmwareInfo prints in hexadecimal.
	 */
	private BroadcastReceiver firmwareReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			updateFirmwareInfo(
					CommandManager.getInstance(getActivity()).deviceId,
					CommandManager.getInstance(getActivity()).versionMajor,
					CommandManager.getInstance(getActivity()).versionMinor,
					CommandManager.getInstance(getActivity()).versionPatch);
		}
	};

	/**
	 * Registered for the volume, volume mute and call mute actions, since updateAnalogVolume reads
	 * sysMute and callMute as well as the two levels.
	 */
	private BroadcastReceiver analogVolumeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			updateAnalogVolume(CommandManager.getInstance(getActivity()).sysVolume,
					CommandManager.getInstance(getActivity()).callVolume);
		}
	};

	private BroadcastReceiver usbVolumeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			updateUsbVolume(CommandManager.getInstance(getActivity()).usbVolume);
		}
	};

	private BroadcastReceiver outputReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			setLockVisible(CommandManager.getInstance(getActivity()).singleEndedOutput);
		}
	};

	private BroadcastReceiver activeCallReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (DeviceFragment.this.getActivity() != null) {
				updateInputMode(CommandManager.getInstance(getActivity()).activeCallState, CommandManager.getInstance(getActivity()).activeCallCodec);
			}
		}
	};

	private BroadcastReceiver micVolumeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (DeviceFragment.this.getActivity() != null) {
				updateMicToggle(CommandManager.getInstance(getActivity()).hfpMicPreamp, CommandManager.getInstance(getActivity()).hfpMicVolume);
			}
		}
	};

	private BroadcastReceiver micLoopbackReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (DeviceFragment.this.getActivity() != null) {
				updateLoopbackVolume(CommandManager.getInstance(getActivity()).micLoopbackVolume);
			}
		}
	};

	/**
	 * Animates from the last level only when it changed, then sets the bar and text;
	 * batteryProgress then records the new level as the next animation's start. A level of 40
	 * after a reset animates 0 to 40 over 300 ms.
	 */
	private BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (DeviceFragment.this.getActivity() != null) {
				if (batteryProgress != CommandManager.getInstance(getActivity()).batteryLevel)
					animateProgress(batteryBar, "progress", batteryProgress, CommandManager.getInstance(getActivity()).batteryLevel);

				updateBatteryLevel(CommandManager.getInstance(getActivity()).batteryLevel);
				batteryProgress = CommandManager.getInstance(getActivity()).batteryLevel;
			}
		}
	};

	private BroadcastReceiver batteryStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (DeviceFragment.this.getActivity() != null) {
				updateBatteryState(
						CommandManager.getInstance(getActivity()).batteryLow,
						CommandManager.getInstance(getActivity()).charging,
						CommandManager.getInstance(getActivity()).chargerConnected,
						CommandManager.getInstance(getActivity()).chargerState);
			}
		}
	};

	private BroadcastReceiver audioInReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (DeviceFragment.this.getActivity() != null) {
				updateInputSource(CommandManager.getInstance(getActivity()).audioIn);
			}
		}
	};

	private BroadcastReceiver codecReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (DeviceFragment.this.getActivity() != null) {
				updateCodec(CommandManager.getInstance(getActivity()).activeCodec);
			}
		}
	};

	/**
	 * Shares the AUDIOOUT action with outputReceiver, so one broadcast updates both the lock icon
	 * and the output mode panel.
	 */
	private BroadcastReceiver outputModeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			updateOutputMode(CommandManager.getInstance(getActivity()).audioOutputType);
		}
	};

	private BroadcastReceiver sampleRateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			updateSampleRate(CommandManager.getInstance(getActivity()).outputSampleRate);
		}
	};

	/**
	 * Re-applies the device name as title; setTitleText ignores it while disconnected.
	 */
	private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (DeviceFragment.this.getActivity() != null) {
				setTitleText(CommandManager.getInstance(getActivity()).deviceName);
			}
		}
	};

	/**
	 * Connection state 0 with an empty saved address means no device, so the search shortcut and
	 * placeholder title are shown. Otherwise the pairing shortcut and "Disconnected" are shown.
	 */
	private BroadcastReceiver removeDeviceReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (DeviceUtils.getConnectionState(getActivity()) == 0
					&& DeviceUtils.getSavedDevice(getActivity()) != null && DeviceUtils.getSavedDevice(getActivity()).equals("")) {
				searchTouch.setVisibility(View.VISIBLE);
				pairingTouch.setVisibility(View.GONE);

				titleText.setText(getString(R.string.device_init_nofw));
				fwVersionText.setText("");
			} else {
				searchTouch.setVisibility(View.GONE);
				pairingTouch.setVisibility(View.VISIBLE);

				titleText.setText(getString(R.string.device_init_device));
				fwVersionText.setText("Disconnected");
			}

			// The unpaired reset runs whenever the saved address is empty, independent of the
			// connection state tested above.
			if (DeviceUtils.getSavedDevice(getActivity()) != null && DeviceUtils.getSavedDevice(getActivity()).equals("")) {
				resetDisconnectedUi();
			}
		}
	};

	/**
	 * progress = 2 * usbVolume + max, the inverse of the USB bar's label scale: with max 120,
	 * usbVolume -10 gives 100, labelled -10.0 dB, and -60 gives 0, labelled mute. Acts only when
	 * connected with USB input.
	 */
	private void updateUsbVolume(float usbVolume) {
		if (CommandManager.getInstance(getActivity()).connected) {
			if (CommandManager.getInstance(getActivity()).audioIn == 1) {
				float usbProgress = (2 * usbVolume) + usbVolumeSeekBar.getMax();
				usbVolumeSeekBar.setProgress((int)usbProgress);
			}
		}
	}

	/**
	 * Any nonzero toggleState checks the switch. These setChecked calls reach onCheckedChanged,
	 * but without a prior touch the flag is false, so no command is sent back. The mic step
	 * becomes progress at ten per step.
	 */
	private void updateMicToggle(int toggleState, int toggleValue) {
		if (toggleState == 0) {
			micToggle.setChecked(false);
		} else {
			micToggle.setChecked(true);
		}

		micVolumeSeekBar.setProgress(toggleValue * 10);
	}

	/**
	 * Maps the loopback level to progress as 2 * dB + max, so -15 dB gives 90 with max 120. Below
	 * deviceVersion 10200 the bar is left unchanged and the overlay covers it.
	 */
	private void updateLoopbackVolume(float loopbackFixDb) {
		if (CommandManager.getInstance(getActivity()).connected) {
			if (CommandManager.getInstance(getActivity()).deviceVersion >= 10200) {
				micLoopbackTop.setAlpha(1.0f);
				micLoopbackDisable.setVisibility(View.GONE);

				float loopbackProgress = (2 * loopbackFixDb) + micLoopbackSeekBar.getMax();
				micLoopbackSeekBar.setProgress((int)loopbackProgress);
			} else {
				micLoopbackTop.setAlpha(0.5f);
				micLoopbackDisable.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Applies the full cached device state, since broadcasts sent while stopped were not received.
	 * Output mode and analog volume come first because they also apply when no device address is
	 * saved.
	 */
	@Override
	public void onStart() {
		super.onStart();
		registerReceivers(true);
		// The search shortcut shows only when disconnected with an empty saved address, the same
		// rule onConnectionChanged applies.
		if (!CommandManager.getInstance(getActivity()).connected && DeviceUtils.getSavedDevice(getActivity()) != null && DeviceUtils.getSavedDevice(getActivity()).equals("")) {
			searchTouch.setVisibility(View.VISIBLE);
			pairingTouch.setVisibility(View.GONE);
		} else {
			searchTouch.setVisibility(View.GONE);
			pairingTouch.setVisibility(View.VISIBLE);
		}
		updateOutputMode(CommandManager.getInstance(getActivity()).audioOutputType);
		updateAnalogVolume(CommandManager.getInstance(getActivity()).sysVolume, CommandManager.getInstance(getActivity()).callVolume);

		if (CommandManager.getInstance(getActivity()).connected) {
			setTitleText(CommandManager.getInstance(getActivity()).deviceName);

			updateFirmwareInfo(
					CommandManager.getInstance(getActivity()).deviceId,
					CommandManager.getInstance(getActivity()).versionMajor,
					CommandManager.getInstance(getActivity()).versionMinor,
					CommandManager.getInstance(getActivity()).versionPatch);

			updateUsbVolume(CommandManager.getInstance(getActivity()).usbVolume);
			setLockVisible(CommandManager.getInstance(getActivity()).singleEndedOutput);

			updateSampleRate(CommandManager.getInstance(getActivity()).outputSampleRate);
			updateBatteryLevel(CommandManager.getInstance(getActivity()).batteryLevel);

			updateInputSource(CommandManager.getInstance(getActivity()).audioIn);
			updateCodec(CommandManager.getInstance(getActivity()).activeCodec);

			// Runs after updateInputSource, so in a call the call layout is applied last and
			// overrides the source panel that updateInputSource set.
			updateInputMode(CommandManager.getInstance(getActivity()).activeCallState, CommandManager.getInstance(getActivity()).activeCallCodec);

			updateBatteryState(
					CommandManager.getInstance(getActivity()).batteryLow,
					CommandManager.getInstance(getActivity()).charging,
					CommandManager.getInstance(getActivity()).chargerConnected,
					CommandManager.getInstance(getActivity()).chargerState);

			titleText.setText(CommandManager.getInstance(getActivity()).deviceName);

			titleArea.setAlpha(1f);
			audioInHeader.setTextColor(getResources().getColor(R.color.text_enable_color));
			audioOutHeader.setTextColor(getResources().getColor(R.color.text_enable_color));
			inputButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_button_selector));
			outputButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_button_selector));

			batteryTxt1.setTextColor(getResources().getColor(R.color.text_enable_color));
			batteryTxt2.setTextColor(getResources().getColor(R.color.text_enable_color));
			batteryTxt0.setTextColor(getResources().getColor(R.color.text_enable_color));
			codecText.setTextColor(getResources().getColor(R.color.text_enable_color));
			bitsSampleText.setTextColor(getResources().getColor(R.color.text_enable_color));
			strokeText.setTextColor(getResources().getColor(R.color.text_enable_color));
			oversampleText.setTextColor(getResources().getColor(R.color.text_enable_color));
			outputDeviceNameText.setTextColor(getResources().getColor(R.color.text_enable_color));
			oversamplingText.setTextColor(getResources().getColor(R.color.text_enable_color));
			outputMmText.setTextColor(getResources().getColor(R.color.text_enable_color));

			analogVolumeTitleArea.setAlpha(1f);
			analogSeekBar.setEnabled(true);
			analogTopGrid.setAlpha(1f);
			analogBottomGrid.setAlpha(1f);
			analogValGrid.setAlpha(1f);

			audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			uiHandler.postDelayed(volumeSyncRunnable, 4000);      // 4 sec. Delay...
		} else {
			// The disconnected replay mirrors onConnectionChanged: an empty saved address resets
			// to the unpaired screen, a saved one greys everything out and schedules the 2 s
			// volume sync.
			if (DeviceUtils.getSavedDevice(getActivity()) != null && DeviceUtils.getSavedDevice(getActivity()).equals("")) {
				resetDisconnectedUi();

				titleText.setText(getString(R.string.device_init_nofw));
				fwVersionText.setText("");
			} else {
				CommandManager.getInstance(getActivity()).activeCallState = 0;
				titleText.setText(getString(R.string.device_init_device));
				fwVersionText.setText("Disconnected");

				titleArea.setAlpha(0.5f);
				batteryTxt1.setTextColor(getResources().getColor(R.color.text_disable_color));
				batteryTxt2.setTextColor(getResources().getColor(R.color.text_disable_color));
				batteryTxt0.setTextColor(getResources().getColor(R.color.text_disable_color));

				chargeIcon.setVisibility(View.GONE);
				batteryBar.setProgressDrawable(getResources().getDrawable(R.drawable.battery_disconnect));
				batteryBar.setProgress(batteryBar.getProgress());
				inputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_disconnect), Mode.SRC_ATOP);
				audioInStateText.setTextColor(getResources().getColor(R.color.text_disable_color));
				audioInHeader.setTextColor(getResources().getColor(R.color.text_disable_color));
				audioOutHeader.setTextColor(getResources().getColor(R.color.text_disable_color));

				lockIcon.setVisibility(View.GONE);
				inputButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_button_disconnect));

				codecText.setTextColor(getResources().getColor(R.color.text_disable_color));
				bitsSampleText.setTextColor(getResources().getColor(R.color.text_disable_color));
				strokeText.setTextColor(getResources().getColor(R.color.text_disable_color));
				strokeText.setText("/");
				oversampleText.setTextColor(getResources().getColor(R.color.text_disable_color));

				outputDeviceNameText.setTextColor(getResources().getColor(R.color.text_disable_color));
				oversamplingText.setTextColor(getResources().getColor(R.color.text_disable_color));
				outputMmText.setTextColor(getResources().getColor(R.color.text_disable_color));

				analogVolumeTitleArea.setAlpha(0.5f);
				analogSeekBar.setVisibility(View.VISIBLE);
				analogSeekBar.setEnabled(false);
				analogTopGrid.setAlpha(0.7f);
				analogBottomGrid.setAlpha(0.7f);
				analogValGrid.setAlpha(0.5f);

				callSeekBar.setVisibility(View.GONE);

				if (DeviceUtils.getEstimationType(getActivity()) != 0)
					analogEstimationGroup.setVisibility(View.VISIBLE);
				else
					analogEstimationGroup.setVisibility(View.GONE);

				outputButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_button_disconnect));
				outputImage.getDrawable().setColorFilter(getResources().getColor(R.color.audioin_disconnect), Mode.SRC_ATOP);
				sourceVolumeTitle.setTextColor(getResources().getColor(R.color.text_enable_color));
				sourceVolumeText.setTextColor(getResources().getColor(R.color.text_enable_color));
				sourceVolumeTitleArea.setAlpha(1f);
				sourceBottomGrid.setAlpha(1f);
				sourceTopGrid.setAlpha(1f);
				sourceVolumeSeekBar.setEnabled(true);
				sourceVolTooltip.setVisibility(View.VISIBLE);
				sourceVolumeSeekBar.setVisibility(View.VISIBLE);
				sourceTopGrid.setVisibility(View.VISIBLE);
				sourceBottomGrid.setVisibility(View.VISIBLE);
				sourceValGrid.setVisibility(View.VISIBLE);
				sourceVolumeTitle.setText(getString(R.string.source_volume));

				usbVolumeSeekBar.setVisibility(View.GONE);
				usbTopGrid.setVisibility(View.GONE);
				usbBottomGrid.setVisibility(View.GONE);
				usbValGrid.setVisibility(View.GONE);

				micVolToggleArea.setVisibility(View.GONE);
				micVolumeSeekBar.setVisibility(View.GONE);
				micTopGrid.setVisibility(View.GONE);
				micBottomGrid.setVisibility(View.GONE);
				micValGrid.setVisibility(View.GONE);
				micLoopbackArea.setVisibility(View.GONE);

				if (CommandManager.getInstance(getActivity()).deviceVersion >= 10400) {
					callSeekBar.setMax(132);
					analogSeekBar.setMax(132);
					analogValMiddleText.setText("-27.0 dB");
					analogValMaxText.setText("6.0 dB");
				}

				uiHandler.postDelayed(volumeSyncRunnable, 2000);
			}
		}
	}

	/**
	 * ObjectAnimator finds the setter from the property name, so "progress" calls setProgress on
	 * the bar for each frame of the 300 ms run.
	 */
	private void animateProgress(Object object, String property, int start, int end) {
		ValueAnimator valueAnimation = ObjectAnimator.ofInt(object, property, start, end);
		valueAnimation.setDuration(300);
		valueAnimation.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart.
		registerReceivers(false);
	}

	@Override
	public void onDestroy() {
		// Cleared before the superclass call, so a later instance can show the firmware dialog
		// again.
		firmwareDialogShown = false;
		super.onDestroy();
		registerReceivers(false);
		// The battery reset and volume sync runnables read resources the detached fragment lacks.
		uiHandler.removeCallbacksAndMessages(null);

		// The observer comes from onCreateView but is removed here, in onDestroy.
		if (volumeObserver != null)
			getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
	}

	/**
	 * Below API 18 only a toast is shown. From 18 on, the adapter from BluetoothManager triggers
	 * connectPairedDevice when it exists and is enabled. Runs from onCreate, where the fragment is
	 * already attached and getActivity() is available.
	 */
	private void checkBluetooth() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {  // Check Android version.
			showFontToast(getString(R.string.android_version_check));
		} else {
			bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.isEnabled()) {
				CommandManager.getInstance(getActivity()).connectPairedDevice();
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (CommandManager.getInstance(getActivity()).connected) {
			if (view == micToggle) {
				if (CommandManager.getInstance(getActivity()).activeCallState == 1) {
					micToggleTouched = true;
				}
			}
		}

		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// Both the switch and the touch flag must match, and the flag is cleared first, so one
		// touch sends at most one mic command.
		if (compoundButton == micToggle && micToggleTouched) {
			micToggleTouched = false;

			// Checked adds 21 dB of mic gain.
			CommandManager.getInstance(getActivity()).setHfpMic(isChecked, micVolumeSeekBar.getProgress()/10);
			micVolumeSeekBar.setProgress(micVolumeSeekBar.getProgress());

			if (isChecked) {
				micValLeftText.setText("-6.0 dB");
				micValCenterText.setText("27.0 dB");
				micValRightText.setText("60.5 dB");
			} else {
				micValLeftText.setText("-27.0 dB");
				micValCenterText.setText("6.0 dB");
				micValRightText.setText("39.5 dB");
			}
		}
	}

	/**
	 * Loads the font asset on each call and spans the whole message with it before showing a short
	 * toast.
	 */
	private void showFontToast(String str) {
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/SanFranciscoText-Regular.ttf");
		SpannableString title = new SpannableString(str);
		title.setSpan(new TypefaceSpan(font), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		Toast.makeText(getActivity(), title, Toast.LENGTH_SHORT).show();
	}
}
