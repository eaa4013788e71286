/*
 * Fragment for the ambient-sound tab: a shortcut-key switch, an ambient on/off switch with a 0–100
 * ambient level bar, and a sidetone switch with a stepped mic level bar, all kept in step with the
 * shared CommandManager state. Device state reaches the views through four local broadcasts
 * registered in onStart and dropped in onStop and onDestroy; their receivers lead to
 * onConnectionChanged, applyMode, applySettings or enableControls, and applySettings copies the
 * five-entry ambientParams array onto the controls. User input goes the other way: switch changes
 * and seek-bar releases write the matching ambientParams slot, then send a command through
 * CommandManager. Most paths act only while the device is connected or the stored device address
 * is empty, with several checks also accepting null. A static touch flag keeps programmatic
 * setChecked calls from sending commands.
 */
package com.belnefen.earstudio.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.prefs.FontUtils;
import com.belnefen.earstudio.prefs.VolumeTable;
import com.belnefen.earstudio.view.Custom_HorizontalSeekBar;

/**
 * Declare Ambient TAB
 */
public class AmbientFragment extends Fragment implements
		View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener{

	/**
	 * Overlay over the shortcut row: applySettings makes it visible only when the device version
	 * is below 10104 and the stored address is not exactly "", and hides it otherwise.
	 */
	private View shortcutKeyDisable;

	private SwitchCompat ambientShortcutToggle;
	private View ambientShortcutTitleArea;

	private SwitchCompat ambientVolToggle;
	private View ambientVolumeTitleArea;
	private View ambientGridTop;
	private View ambientGridBottom;
	private View ambientGridValue;
	/**
	 * Progress runs 0..200 and is snapped to multiples of 10 on release; the shown value and
	 * ambientParams[4] are half the progress.
	 */
	private Custom_HorizontalSeekBar ambientVolumeBar;
	private TextView ambientVolumeText;
	private TextView ambientInfoText;
	private TextView ambientInfoText2;

	private SwitchCompat micVolToggle;
	private View micVolumeTitleArea;
	private View micGridTop;
	private View micGridBottom;
	private View micGridValue;
	/**
	 * Progress runs 0..220 and is snapped to multiples of 10 on release; progress / 10 (0..22) is
	 * both the sidetone level in ambientParams[3] and the index into VolumeTable.values.
	 */
	private Custom_HorizontalSeekBar micVolumeBar;
	private TextView micVolumeText;
	/**
	 * The three grid labels hold one of two fixed triples chosen by the sidetone switch; each "on"
	 * label is its "off" label plus 21, the same offset as the seek-bar readout.
	 */
	private TextView micValueLeft;
	private TextView micValueCenter;
	private TextView micValueRight;

	/**
	 * Set by onTouch on any of the three switches and cleared by the next onCheckedChanged, so
	 * only a change that follows a touch sends a command; setChecked calls from applySettings or
	 * setPanelEnabled stay local. Being static, it is shared by every instance of this fragment.
	 */
	private static Boolean userTouched = false;

	/**
	 * When fragment onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * When Ambient TAB is create
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_ambientsound, container, false);

		/* Ambient Shortcut Key Enable */
		ambientShortcutToggle = (SwitchCompat)v.findViewById(R.id.ambient_shortcut_toggle);
		ambientShortcutToggle.setOnTouchListener(this);
		ambientShortcutToggle.setOnCheckedChangeListener(this);
		ambientShortcutToggle.setBackground(null);
		FontUtils.applyFont(ambientShortcutToggle);
		ambientShortcutTitleArea = v.findViewById(R.id.ambient_shortcut_title_area);
		// Starts dimmed; applySettings and setPanelEnabled raise it to 1.0 only for device version
		// 10104 or above, or in applySettings when the stored address is "".
		ambientShortcutTitleArea.setAlpha(0.5f);

		/* Ambient Sound Enable */
		ambientVolToggle = (SwitchCompat)v.findViewById(R.id.ambient_vol_toggle);
		ambientVolToggle.setOnTouchListener(this);
		ambientVolToggle.setOnCheckedChangeListener(this);
		ambientVolToggle.setBackground(null);
		// setPanelEnabled(true) enables the sliders from this checked state until applySettings
		// overwrites it from ambientParams[0].
		ambientVolToggle.setChecked(true);
		FontUtils.applyFont(ambientVolToggle);
		ambientVolumeText = (TextView)v.findViewById(R.id.ambient_volume_txt);
		ambientVolumeTitleArea = v.findViewById(R.id.ambient_volume_title_area);
		ambientVolumeTitleArea.setAlpha(0.5f);
		ambientGridTop = v.findViewById(R.id.gridview_ambient_top);
		ambientGridBottom = v.findViewById(R.id.gridview_ambient_bottom);
		ambientGridValue = v.findViewById(R.id.gridview_ambient_val);
		/* Ambient Volume SeekBar */
		ambientVolumeBar = (Custom_HorizontalSeekBar)v.findViewById(R.id.ambient_volume_seekbar);
		// With max 200 and midpoint 100, the readout starts at 100 * 5 / 10 = 50.
		ambientVolumeBar.setMax(200);
		ambientVolumeBar.setProgress(100);
		ambientVolumeBar.setBackground(null);
		ambientVolumeBar.setScale(5.0f);
		ambientVolumeBar.setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
			@Override
			public void onProgressStart(SeekBar seekBar, int progress) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress) {
				// The readout changes only while the bar reports userDragging or thumbTouched, or
				// is not animating, and only under the connected-or-empty-address condition.
				if (CommandManager.getInstance(getActivity()).connected || (DeviceUtils.getDeviceAddress(getActivity()) == null || DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
					if (ambientVolumeBar.userDragging || ambientVolumeBar.thumbTouched || !ambientVolumeBar.animating) {
						// Only multiples of 10 rewrite the text, e.g. 130 → 130 * 5 / 10 = 65; a
						// value such as 135 leaves the previous text in place.
						if (seekBar.getProgress() % 10 == 0) {
							int value = seekBar.getProgress() * 5 / 10;
							ambientVolumeText.setText((String.valueOf(value)));
						}
					}
				}
			}

			@Override
			public void onProgressEnd(SeekBar seekBar, int progress) {
				if (CommandManager.getInstance(getActivity()).connected || DeviceUtils.getDeviceAddress(getActivity()) == null || DeviceUtils.getDeviceAddress(getActivity()).equals("")) {
					// Snaps to the nearest 10: 137 → 13.7 rounds to 14 → 140, then 14 * 10 / 2 =
					// 70 is the ambient level; Math.round sends 13.5 up to 14.
					int newProgress = Math.round((float) seekBar.getProgress() / 10) * 10;
					seekBar.setProgress(newProgress);
					float value = (float) (Math.round((float) seekBar.getProgress() / 10) * 10 / 2);
					// The local copy is written before the send, so a later applySettings reads 70
					// back and sets progress 70 * 2 = 140, the same thumb position.
					CommandManager.getInstance(getActivity()).ambientParams[4] = (int) value;
					CommandManager.getInstance(getActivity()).setAmbientRatio((int) value);
				}
			}
		});
		/* Mic Volume SeekBar */
		micVolumeText = (TextView)v.findViewById(R.id.mic_volume_txt);
		micVolumeTitleArea = v.findViewById(R.id.mic_volume_title_area);
		micVolumeTitleArea.setAlpha(0.5f);
		micValueLeft = (TextView)v.findViewById(R.id.grid_mic_val_l);
		micValueCenter = (TextView)v.findViewById(R.id.grid_mic_val_c);
		micValueRight = (TextView)v.findViewById(R.id.grid_mic_val_r);
		micVolToggle = (SwitchCompat)v.findViewById(R.id.mic_vol_toggle);
		micVolToggle.setOnTouchListener(this);
		micVolToggle.setOnCheckedChangeListener(this);
		micVolToggle.setBackground(null);
		FontUtils.applyFont(micVolToggle);
		micGridTop = v.findViewById(R.id.gridview_mic_top);
		micGridBottom = v.findViewById(R.id.gridview_mic_bottom);
		micGridValue = v.findViewById(R.id.gridview_mic_val);
		micVolumeBar = (Custom_HorizontalSeekBar)v.findViewById(R.id.mic_volume_seekbar);
		// Max 220 gives 23 stops, indices 0..22; the starting progress of 110 is index 11.
		micVolumeBar.setMax(220);
		micVolumeBar.setBackground(null);
		micVolumeBar.setProgress(110);
		micVolumeBar.setScale(5.0f);
		micVolumeBar.setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
			@Override
			public void onProgressStart(SeekBar seekBar, int progress) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress) {
				if (CommandManager.getInstance(getActivity()).connected || (DeviceUtils.getDeviceAddress(getActivity()) == null || DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
					if (micVolumeBar.userDragging || micVolumeBar.thumbTouched || !micVolumeBar.animating) {
						// progress / 10 picks the VolumeTable entry, e.g. 140 → index 14; progress
						// off a multiple of 10 leaves the text as it was.
						if (seekBar.getProgress() % 10 == 0) {
							// sidetone on shifts the displayed level by 21 dB
							float value = micVolToggle.isChecked() ? VolumeTable.values[(seekBar.getProgress() / 10)] + 21.0f : VolumeTable.values[(seekBar.getProgress() / 10)];
							micVolumeText.setText(String.valueOf(value) + " dB");
						}
					}
				}
			}

			@Override
			public void onProgressEnd(SeekBar seekBar, int progress) {
				if (CommandManager.getInstance(getActivity()).connected || (DeviceUtils.getDeviceAddress(getActivity()) == null || DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
					// Same snapping as the ambient bar, but the level is progress / 10, e.g. 137 →
					// 140 → 14, stored in ambientParams[3] and sent with the sidetone switch's
					// current state.
					int newProgress = Math.round((float) seekBar.getProgress() / 10) * 10;
					seekBar.setProgress(newProgress);
					float value = (float) (Math.round((float) seekBar.getProgress() / 10) * 10 / 10);
					CommandManager.getInstance(getActivity()).ambientParams[3] = (int) value;
					CommandManager.getInstance(getActivity()).setMicSidetone(micVolToggle.isChecked(), (int) value);
				}
			}
		});

		/* ambient description */
		ambientInfoText = (TextView)v.findViewById(R.id.ambient_info_txt);
		ambientInfoText.setText(getActivity().getString(R.string.ambient_info));
		// Both info texts start in the disable color; enableControls and setPanelEnabled(true)
		// switch them to the enable color.
		ambientInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
		ambientInfoText2 = (TextView)v.findViewById(R.id.ambient_info_txt2);
		ambientInfoText2.setTextColor(getResources().getColor(R.color.text_disable_color));

		shortcutKeyDisable = v.findViewById(R.id.sortcutkey_disable);
		shortcutKeyDisable.setOnClickListener(this);
		// Hidden at first; only applySettings shows it.
		shortcutKeyDisable.setVisibility(View.GONE);

		// Only an address that is exactly "" enables the controls here; null or any other address
		// disables the panel. onStart then re-evaluates the same state once receivers are
		// registered.
		if (DeviceUtils.getDeviceAddress(getActivity()) != null && (DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
			enableControls();

		} else {
			setPanelEnabled(false);
		}

		return v;
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Receive device connection changed
	 */
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receivers can fire while the fragment has no activity, so this one returns early
			// then. The intent's extras are not read; the connection flag comes from
			// CommandManager.
			if (getActivity() != null) {
				boolean connected = CommandManager.getInstance(getActivity()).connected;
				onConnectionChanged(connected);
			}
		}
	};

	/**
	 * Called when the device connection has changed. The panel will be disabled if
	 * {@code connected} is {@code false}, unless the stored address is exactly "".
	 *
	 * @param connected The connection state
	 */
	private void onConnectionChanged(boolean connected) {
		// When disconnected, an empty stored address keeps the controls usable through
		// enableControls; any other address hides the overlay and disables the panel. When
		// connected, setPanelEnabled(true) does not itself read ambientParams.
		if (!connected) {
			if (DeviceUtils.getDeviceAddress(getActivity()) != null && (DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
				enableControls();
			} else {
				shortcutKeyDisable.setVisibility(View.GONE);

				setPanelEnabled(false);
			}
		} else {
			setPanelEnabled(true);
		}
	}

	/**
	 * Receive active call state changed
	 */
	private BroadcastReceiver activeCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The call state is read from CommandManager rather than from the intent.
			applyMode(CommandManager.getInstance(getActivity()).activeCallState);
		}
	};

	/**
	 * Change control based on ACTIVE_CALL_STATE
	 *
	 * @param activecall The call state
	 */
	private void applyMode(int activecall) {
		// Does nothing while disconnected. State 1 disables every control and dims the grids; any
		// other state re-enables the ambient switch and, at version 10104 or above, the shortcut
		// switch. In both cases applySettings then sets the checked states and slider positions
		// from ambientParams.
		if (CommandManager.getInstance(getActivity()).connected) {
			if (activecall == 1) {
				ambientShortcutToggle.setEnabled(false);
				ambientShortcutTitleArea.setAlpha(0.5f);
				ambientVolToggle.setEnabled(false);
				ambientVolumeBar.setEnabled(false);
				micVolToggle.setEnabled(false);
				micVolumeBar.setEnabled(false);

				ambientVolumeTitleArea.setAlpha(0.5f);
				ambientGridTop.setAlpha(0.7f);
				ambientGridBottom.setAlpha(0.7f);
				ambientGridValue.setAlpha(0.5f);
				micVolumeTitleArea.setAlpha(0.5f);
				micGridTop.setAlpha(0.7f);
				micGridBottom.setAlpha(0.7f);
				micGridValue.setAlpha(0.5f);

			} else {
				if (CommandManager.getInstance(getActivity()).deviceVersion >= 10104) {
					ambientShortcutToggle.setEnabled(true);
				} else {
					ambientShortcutToggle.setEnabled(false);
				}
				ambientVolToggle.setEnabled(true);
			}

			applySettings(CommandManager.getInstance(getActivity()).ambientParams);
		}
	}

	/**
	 * Receive ambient parameters
	 */
	private BroadcastReceiver ambientReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads every control from the current ambientParams array in CommandManager.
			applySettings(CommandManager.getInstance(getActivity()).ambientParams);
		}
	};

	/**
	 * Control panel based on ambient parameters
	 */
	private void applySettings(int[] ambientParams) {
		// prepare to display on UI
		if (CommandManager.getInstance(getActivity()).connected || (DeviceUtils.getDeviceAddress(getActivity()) == null || DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
			// Layout of ambientParams: [0] ambient on, [1] shortcut key on, [2] sidetone on, [3]
			// sidetone level 0..22, [4] ambient level 0..100; for the three flags, zero means off
			// and any other value means on.
			try {
				int ambientEnable = ambientParams[0];
				int shortcutKeyEnable = ambientParams[1];
				int sidetoneEnable = ambientParams[2];
				int sidetoneLevel = ambientParams[3];
				int ambientLevel = ambientParams[4];

				// With no active call (state 0), the mic controls and the ambient slider follow
				// the ambient switch. With any other state, the switch still shows
				// ambientParams[0], but all four controls are disabled.
				if (CommandManager.getInstance(getActivity()).activeCallState == 0) {
					if (CommandManager.getInstance(getActivity()).deviceVersion >= 10104) {
						ambientShortcutTitleArea.setAlpha(1.0f);
					} else {
						ambientShortcutTitleArea.setAlpha(0.5f);
					}
					ambientVolumeTitleArea.setAlpha(1.0f);

					if (ambientEnable == 0) {
						ambientVolToggle.setChecked(false);

						ambientVolumeBar.setEnabled(false);
						micVolToggle.setEnabled(false);
						micVolumeBar.setEnabled(false);

						ambientGridTop.setAlpha(0.7f);
						ambientGridBottom.setAlpha(0.7f);
						ambientGridValue.setAlpha(0.5f);
						micVolumeTitleArea.setAlpha(0.5f);
						micGridTop.setAlpha(0.7f);
						micGridBottom.setAlpha(0.7f);
						micGridValue.setAlpha(0.5f);

					} else {
						ambientVolToggle.setChecked(true);

						ambientVolumeBar.setEnabled(true);
						micVolToggle.setEnabled(true);
						micVolumeBar.setEnabled(true);

						ambientGridTop.setAlpha(1.0f);
						ambientGridBottom.setAlpha(1.0f);
						ambientGridValue.setAlpha(1.0f);
						micVolumeTitleArea.setAlpha(1.0f);
						micGridTop.setAlpha(1.0f);
						micGridBottom.setAlpha(1.0f);
						micGridValue.setAlpha(1.0f);
					}
				} else {
					if (ambientEnable == 0)
						ambientVolToggle.setChecked(false);
					else ambientVolToggle.setChecked(true);

					ambientVolToggle.setEnabled(false);
					ambientVolumeBar.setEnabled(false);
					micVolToggle.setEnabled(false);
					micVolumeBar.setEnabled(false);

					ambientGridTop.setAlpha(0.7f);
					ambientGridBottom.setAlpha(0.7f);
					ambientGridValue.setAlpha(0.5f);
					micVolumeTitleArea.setAlpha(0.5f);
					micGridTop.setAlpha(0.7f);
					micGridBottom.setAlpha(0.7f);
					micGridValue.setAlpha(0.5f);
				}
				// ambientLevel * 2 reverses the halving done on release, e.g. 70 → progress 140.
				ambientVolumeBar.setProgress(ambientLevel * 2);

				// The label triple follows the sidetone flag, like the switch.
				if (sidetoneEnable == 0) {
					micVolToggle.setChecked(false);
					micValueLeft.setText("-27.0 dB");
					micValueCenter.setText("6.0 dB");
					micValueRight.setText("39.5 dB");
				}
				else {
					micVolToggle.setChecked(true);
					micValueLeft.setText("-6.0 dB");
					micValueCenter.setText("27.0 dB");
					micValueRight.setText("60.5 dB");
				}
				// sidetoneLevel * 10 reverses the division done on release, e.g. 14 → progress
				// 140.
				micVolumeBar.setProgress(sidetoneLevel * 10);

				// The shortcut state is shown at version 10104 or above, or when the stored
				// address is exactly ""; otherwise the overlay appears and the switch is unchecked
				// whatever ambientParams[1] holds.
				if (CommandManager.getInstance(getActivity()).deviceVersion >= 10104) {
					shortcutKeyDisable.setVisibility(View.GONE);
					if (shortcutKeyEnable == 0) {
						ambientShortcutToggle.setChecked(false);
					} else ambientShortcutToggle.setChecked(true);
				} else if (DeviceUtils.getDeviceAddress(getActivity()) != null && (DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
					ambientShortcutTitleArea.setAlpha(1.0f);
					shortcutKeyDisable.setVisibility(View.GONE);
					if (shortcutKeyEnable == 0) {
						ambientShortcutToggle.setChecked(false);
					} else ambientShortcutToggle.setChecked(true);
				}else {
					shortcutKeyDisable.setVisibility(View.VISIBLE);
					ambientShortcutToggle.setChecked(false);
				}

			} catch (Exception e) {
				// Any exception, such as an array shorter than five entries, ends the update here,
				// and the controls keep whatever was already applied; a null array only prints the
				// stack trace.
				if (ambientParams == null) {
					ambientParams = CommandManager.getInstance(getActivity()).ambientParams;
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Receive remove device
	 */
	private BroadcastReceiver removeDeviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only an address that is exactly "" re-enables the controls; any other address leaves
			// the panel as it is.
			if (DeviceUtils.getDeviceAddress(getActivity()) != null && (DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
				enableControls();
			}
		}
	};

	/**
	 * When fragment on start
	 */
	@Override
	public void onStart() {
		super.onStart();
		// register to receive broadcast

		registerReceivers(true);

		// Receivers are registered first, then the current CommandManager state is applied, so
		// changes made while the fragment was stopped are picked up.
		if (CommandManager.getInstance(getActivity()).connected) {
			if (CommandManager.getInstance(getActivity()).activeCallState == 0) {
				applySettings(CommandManager.getInstance(getActivity()).ambientParams);
				// applySettings runs first so that setPanelEnabled(true) enables the sliders from
				// the ambient switch state it just loaded.
				setPanelEnabled(true);
			} else {
				applyMode(CommandManager.getInstance(getActivity()).activeCallState);
			}
		} else {
			if (DeviceUtils.getDeviceAddress(getActivity()) != null && (DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
				enableControls();
			} else {
				shortcutKeyDisable.setVisibility(View.GONE);
				setPanelEnabled(false);
			}
		}
	}

	/**
	 * Function to enable control
	 */
	private void enableControls() {
		// Enables both switches without the version check that setPanelEnabled applies. The
		// applySettings call then still only acts under its connected-or-empty-address condition.
		ambientVolToggle.setEnabled(true);
		ambientShortcutToggle.setEnabled(true);
		ambientInfoText.setTextColor(getResources().getColor(R.color.text_enable_color));
		ambientInfoText2.setTextColor(getResources().getColor(R.color.text_enable_color));
		applySettings(CommandManager.getInstance(getActivity()).ambientParams);
	}

	/**
	 * Function used to set Ambient panel enabled
	 *
	 * @param enabled The enabled state
	 */
	private void setPanelEnabled(boolean enabled) {
		// The enabled branch changes no grid alpha and leaves that to applySettings and
		// onCheckedChanged. The disabled branch dims everything but keeps each switch's checked
		// state, refreshing the mic labels from it.
		if (enabled) {
			if (CommandManager.getInstance(getActivity()).deviceVersion >= 10104) {
				ambientShortcutToggle.setEnabled(true);
				ambientShortcutTitleArea.setAlpha(1.0f);
			} else {
				ambientShortcutToggle.setEnabled(false);
				ambientShortcutTitleArea.setAlpha(0.5f);
			}

			ambientVolToggle.setEnabled(true);
			// Slider enabled state follows the ambient switch's existing checked state; the
			// setChecked calls keep that same state.
			if (ambientVolToggle.isChecked()) {
				ambientVolToggle.setChecked(true);
				ambientVolumeBar.setEnabled(true);

				micVolToggle.setEnabled(true);
				micVolumeBar.setEnabled(true);
			} else {
				ambientVolToggle.setChecked(false);
				ambientVolumeBar.setEnabled(false);

				micVolToggle.setEnabled(false);
				micVolumeBar.setEnabled(false);
			}
			ambientInfoText.setTextColor(getResources().getColor(R.color.text_enable_color));
			ambientInfoText2.setTextColor(getResources().getColor(R.color.text_enable_color));

		} else {
			ambientShortcutToggle.setEnabled(false);
			ambientShortcutTitleArea.setAlpha(0.5f);
			ambientVolToggle.setEnabled(false);
			ambientVolumeBar.setEnabled(false);
			ambientVolumeTitleArea.setAlpha(0.5f);
			ambientGridTop.setAlpha(0.7f);
			ambientGridBottom.setAlpha(0.7f);
			ambientGridValue.setAlpha(0.5f);
			micVolToggle.setEnabled(false);
			micVolumeBar.setEnabled(false);
			micVolumeTitleArea.setAlpha(0.5f);
			micGridTop.setAlpha(0.7f);
			micGridBottom.setAlpha(0.7f);
			micGridValue.setAlpha(0.5f);

			if (micVolToggle.isChecked()) {
				micValueLeft.setText("-6.0 dB");
				micValueCenter.setText("27.0 dB");
				micValueRight.setText("60.5 dB");
			}
			else {
				micValueLeft.setText("-27.0 dB");
				micValueCenter.setText("6.0 dB");
				micValueRight.setText("39.5 dB");
			}
			ambientInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
			ambientInfoText2.setTextColor(getResources().getColor(R.color.text_disable_color));
		}
	}

	/**
	 * Function used to register a broadcast receiver
	 *
	 * @param action 		The broadcast action
	 * @param receiver 	The broadcast receiver
	 */
	private void registerReceiver(String action, BroadcastReceiver receiver) {
		// Each receiver gets its own filter with a single action. Registration goes through
		// LocalBroadcastManager, so only broadcasts sent in this process through that same manager
		// arrive.
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
	}

	/**
	 * Registers the broadcast receivers.
	 *
	 * @param register If {@code true} the receivers will be registered, otherwise they'll be
	 *                 unregistered.
	 */
	private void registerReceivers(boolean register) {
		if (register) {
			// These action strings must match the ones the senders use, or the receivers never
			// fire.
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED", connectionReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL", activeCallReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_AMBIENT", ambientReceiver);
			registerReceiver("com.belnefen.earstudio.ACTION_USBT_REMOVE_DEVICE", removeDeviceReceiver);

		} else if (connectionReceiver != null) {

			// All four receivers are removed from the same LocalBroadcastManager they were added
			// to.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(activeCallReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ambientReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(removeDeviceReceiver);
		}
	}

	@Override
	public void onStop() {
		// Unregistering on stop keeps broadcasts from reaching a stopped fragment; onStart
		// registers them again.
		super.onStop();

		// unregister to receive broadcast
		registerReceivers(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// unregister to receive broadcast
		registerReceivers(false);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the switch handle the touch itself, so the toggle still flips and
		// reaches onCheckedChanged with the flag set.
		userTouched = true;
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The flag is consumed by this one change, so a following programmatic setChecked is
		// treated as local.
		if (userTouched) {
			userTouched = false;

			if (buttonView == ambientShortcutToggle) {
				// The first condition gates on connection or an empty address; the comment below
				// covers the inner version check. The local slot is set to 1 or 0 before
				// setShortcutKey sends the new state.
				if (CommandManager.getInstance(getActivity()).connected || (DeviceUtils.getDeviceAddress(getActivity()) == null || DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
					// Shortcut changes go out only at version 10104 or above, or with an empty
					// stored address.
					if ((CommandManager.getInstance(getActivity()).deviceVersion >= 10104) || (DeviceUtils.getDeviceAddress(getActivity()) != null && DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
						if (isChecked) {
							CommandManager.getInstance(getActivity()).ambientParams[1] = 1;
							CommandManager.getInstance(getActivity()).setShortcutKey(isChecked);
						} else {
							CommandManager.getInstance(getActivity()).ambientParams[1] = 0;
							CommandManager.getInstance(getActivity()).setShortcutKey(isChecked);
						}
					}
				}
			} else if (buttonView == ambientVolToggle) {
				// Writes ambientParams[0] before setAmbientEnable. It then enables or dims the mic
				// controls and grids the same way applySettings does for that flag.
				if (CommandManager.getInstance(getActivity()).connected || (DeviceUtils.getDeviceAddress(getActivity()) == null || DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
					if (isChecked) {
						CommandManager.getInstance(getActivity()).ambientParams[0] = 1;
						CommandManager.getInstance(getActivity()).setAmbientEnable(isChecked);

						ambientVolumeBar.setEnabled(true);
						micVolToggle.setEnabled(true);
						micVolumeBar.setEnabled(true);

						ambientVolumeTitleArea.setAlpha(1.0f);
						ambientGridTop.setAlpha(1.0f);
						ambientGridBottom.setAlpha(1.0f);
						ambientGridValue.setAlpha(1.0f);
						micVolumeTitleArea.setAlpha(1.0f);
						micGridTop.setAlpha(1.0f);
						micGridBottom.setAlpha(1.0f);
						micGridValue.setAlpha(1.0f);

					} else {
						CommandManager.getInstance(getActivity()).ambientParams[0] = 0;
						CommandManager.getInstance(getActivity()).setAmbientEnable(isChecked);

						ambientVolumeBar.setEnabled(false);
						micVolToggle.setEnabled(false);
						micVolumeBar.setEnabled(false);

						ambientGridTop.setAlpha(0.7f);
						ambientGridBottom.setAlpha(0.7f);
						ambientGridValue.setAlpha(0.5f);
						micVolumeTitleArea.setAlpha(0.5f);
						micGridTop.setAlpha(0.7f);
						micGridBottom.setAlpha(0.7f);
						micGridValue.setAlpha(0.5f);
					}
				}
			} else if (buttonView == micVolToggle) {
				if (CommandManager.getInstance(getActivity()).connected || (DeviceUtils.getDeviceAddress(getActivity()) == null || DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
					if (isChecked) {
						CommandManager.getInstance(getActivity()).ambientParams[2] = 1;
						// The level sent is the bar's current progress / 10, e.g. 140 → 14, so the
						// device keeps its sidetone level when only the switch changes.
						CommandManager.getInstance(getActivity()).setMicSidetone(isChecked, (micVolumeBar.getProgress() / 10));
						micVolumeBar.setProgress(micVolumeBar.getProgress());
						// The labels switch to the "on" triple; the "off" branch below restores
						// the other triple.
						micValueLeft.setText("-6.0 dB");
						micValueCenter.setText("27.0 dB");
						micValueRight.setText("60.5 dB");

					} else {
						CommandManager.getInstance(getActivity()).ambientParams[2] = 0;
						CommandManager.getInstance(getActivity()).setMicSidetone(isChecked, (micVolumeBar.getProgress() / 10));
						micVolumeBar.setProgress(micVolumeBar.getProgress());
						micValueLeft.setText("-27.0 dB");
						micValueCenter.setText("6.0 dB");
						micValueRight.setText("39.5 dB");
					}
				}
			}
		}
	}
}
