/*
 * Drives a graphic equalizer screen made of eleven vertical sliders (preamp plus ten bands), a
 * grid of 26 preset buttons and an OpenGL response curve that is redrawn on demand. Preset taps
 * and slider drags push gains into the audio engine and into CommandManager. Local broadcasts
 * rebuild slider positions, button highlights and engine settings from CommandManager's fields.
 * Band gains reach the engine one per 10 ms handler message, which reads presetIndex and
 * currentGains, so both must be set before a sequence starts. Static fields keep the current
 * preset tag, the saved curve and preamp, and the surface size across fragment instances.
 */
package com.belnefen.earstudio.device;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.dialog.PresetNameDialog;
import com.belnefen.earstudio.dialog.ProgressDialog;
import com.belnefen.earstudio.prefs.WaveState;
import com.belnefen.earstudio.prefs.AppConstants;
import com.belnefen.earstudio.prefs.WaveRenderer;
import com.belnefen.earstudio.prefs.VolumeTable;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.prefs.EqQOptions;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.view.Custom_VerticalSeekBar;
import com.belnefen.library.BelnefenEngine;

import java.util.ArrayList;

public class EqualizerFragment extends Fragment {
	
    /**
     * Tag of the preset last applied: a button index 0 to 25 (7 is the flat button in
     * presetButtons), or 99 once the user drags a slider. It is boxed, and PresetClickListener
     * compares it by reference.
     */
    public static Object currentPresetTag = 7;

    /**
     * Preamp in dB kept while the stored device address is empty. refreshPresetMode restores it
     * when the equalizer is re-enabled, and a device removal resets it to 0.
     */
    public static float savedPreamp;

	/**
	 * Static, so only the first layout of the wave view in the process records the surface size
	 * and runs initPresets; later fragment instances skip both.
	 */
	private static boolean firstLayout = true;
	
	private ScrollView scrollView;

	private GLSurfaceView waveView;
	
	private TextView topValueView;
	private TextView centerValueView;
	private TextView bottomValueView;

	/**
	 * Size of the curve surface in pixels, read once at first layout and passed to
	 * WaveState.initSize by transitionPreset.
	 */
	public static int surfaceWidth = 0;
	public static int surfaceHeight = 0;

	WaveState waveState;
	
    BelnefenEngine equalizer;
    /**
     * Ten band gains in dB, without the preamp. The update handler reads them only for user
     * presets (22 to 25) or the custom marker 99; otherwise it uses the engine's own preset table.
     */
    static float[] currentGains = new float[10];
    /**
     * Preset index the update handler reads when it takes the engine's built-in levels.
     */
    static int presetIndex = 0;

    /**
     * Index 0 is the preamp slider and 1 to 10 are the bands. setupSeekBar inserts them by index,
     * so they must be set up in that order.
     */
    private ArrayList<Custom_VerticalSeekBar> seekBars;
	private ArrayList<TextView> labelViews, valueViews;
	
	private View eqAreaView;
	private View seekBarsView;
	private View rootView;

	// Pushes one band per message to the engine, then redraws the response curve
	Handler updateHandler = new Handler() {
	    public void handleMessage(Message msg) {
	        if (updateIndex < 10) {
	            // User slots and the custom curve come from currentGains; built-in presets are
	            // re-read from the engine's table for presetIndex. The test uses
	            // CommandManager.eqPresetIndex but also the static presetIndex.
	            if ((CommandManager.getInstance(getActivity()).eqPresetIndex >= 22 && CommandManager.getInstance(getActivity()).eqPresetIndex <= 25) || presetIndex == 99)
	            	equalizer.setGeqBandGain(updateIndex, currentGains[updateIndex]);
	            else
	            	equalizer.setGeqBandGain(updateIndex, equalizer.getGeqPresetLevels(presetIndex)[updateIndex]);
	            
	            // With an empty stored device address and the equalizer enabled, each step copies
	            // the engine's levels and the current preamp into the saved fields, so the last
	            // step leaves the complete curve there.
	            if (DeviceUtils.getDeviceAddress(getActivity()) != null && DeviceUtils.getDeviceAddress(getActivity()).equals(""))
	            	if (CommandManager.getInstance(getActivity()).eqEnabled == 1) {
	                    savedGains = equalizer.getGeqLevels();
	                    savedPreamp = CommandManager.getInstance(getActivity()).eqPreamp;
	            	}
	            
	            // Advance before redrawing so that the next message handles the next band. Ten
	            // bands at 10 ms each finish in about 100 ms.
	            updateIndex++;
	            waveView.requestRender();
	            updateHandler.sendEmptyMessageDelayed(0, 10);
	        } else {
	        	// After band 9 the index goes back to 0 and pending messages are dropped, so a
	        	// later sendEmptyMessage starts a fresh sweep.
	        	updateIndex = 0;
	        	updateHandler.removeCallbacksAndMessages(null);
	        }
	    }
	};
	private Handler handler = new Handler();
	
	/**
	 * Band position of the current sweep, shared between updateHandler and the two methods that
	 * restart it.
	 */
	int updateIndex = 0;
	
	private ProgressDialog progressDialog;

	/**
	 * The connection state is taken from CommandManager and not from the intent, and the broadcast
	 * is ignored once the fragment has no activity.
	 */
	private BroadcastReceiver usbConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() != null) {
				final boolean connected = CommandManager.getInstance(getActivity()).connected;

				onConnectionChanged(connected);
			}
		}
	};
	
	private Context appContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept from onCreate; onCreateView inflates with it, and applyBandGains reads user presets
		// through it.
		appContext = getContext();
	}
	
	private void sendLocalBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void registerLocalReceiver(String action, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
    }

    /**
     * Registers or removes all nine local receivers as a set; onStart passes true, onStop and
     * onDestroy pass false.
     */
    private void toggleReceivers(boolean on) {
		if (on) {
			registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED", usbConnectionReceiver);
			registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_EQ_ENABLE", eqEnableReceiver);
			registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_EQ_PREAMP", preampReceiver);
			registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_EQ_GAIN", gainReceiver);
			registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL", activeCallReceiver);
			registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_AUDIOIN", audioInReceiver);
			registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_Q_OPTION", qOptionReceiver);
			registerLocalReceiver("com.belnefen.earstudio.ACTION_EQ_PRESET_SHOW", presetShowReceiver);
			registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_REMOVE_DEVICE", removeDeviceReceiver);
		} else {
			if (usbConnectionReceiver != null) {
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(usbConnectionReceiver);
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eqEnableReceiver);
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(preampReceiver);
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gainReceiver);
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(activeCallReceiver);
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(audioInReceiver);
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(qOptionReceiver);
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presetShowReceiver);
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(removeDeviceReceiver);
			}
		}
	}
	
	/**
	 * Like every receiver here, it reads no intent extras and takes the new value from the
	 * matching CommandManager field.
	 */
	private BroadcastReceiver eqEnableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshPresetMode(CommandManager.getInstance(getActivity()).eqEnabled);
		}
		
	};
	
	private BroadcastReceiver preampReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			applyPreamp(CommandManager.getInstance(getActivity()).eqPreamp);
		}
		
	};
	
	private BroadcastReceiver gainReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			applyBandGains(CommandManager.getInstance(getActivity()).geqParams);
		}
		
	};
	
	private BroadcastReceiver activeCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onActiveCallChanged(CommandManager.getInstance(getActivity()).activeCallState);
		}
		
	};
	
	private BroadcastReceiver audioInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateSampleRate(CommandManager.getInstance(getActivity()).audioIn);
		}
		
	};
	
	private BroadcastReceiver qOptionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setFilterMode(CommandManager.getInstance(getActivity()).geqQ);
		}
		
	};
	
	private BroadcastReceiver removeDeviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Removing the device returns to flat, with default saved gains and a 0 dB preamp. The
			// remaining settings are then re-read from CommandManager.
			savedGains = AppConstants.DEFAULT_GAIN;
			savedPreamp = 0f;
			transitionPreset(7, 7);
			applyPreamp(CommandManager.getInstance(getActivity()).eqPreamp);
			setFilterMode(CommandManager.getInstance(getActivity()).geqQ);
			refreshPresetMode(CommandManager.getInstance(getActivity()).eqEnabled);
		}
		
	};
	
	private BroadcastReceiver presetShowReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Four equal columns fill the width left over after the area's side margins. For
			// example, width 1000 with 40 px margins on each side gives columns of 230, and (1000
			// − 920) / 4 / 2 gives a vertical margin of 10 px on each button.
			scrollWidth = scrollView.getWidth();
			ViewGroup.MarginLayoutParams areaParams = (ViewGroup.MarginLayoutParams) presetButtonArea.getLayoutParams();
			columnWidth = (scrollWidth - (areaParams.leftMargin + areaParams.rightMargin)) / 4f;

			int margin = ((int) scrollWidth - (int) (columnWidth * 4)) / (4) / 2;
			
			for(int i=0;i< presetButtons.size();i++) {
		        ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) presetButtons.get(i).getLayoutParams();
		        buttonParams.topMargin = margin;
		        buttonParams.bottomMargin = margin;
			}
	    	
			// Only the custom marker 99 is re-highlighted here, before the overlay is shown.
			if (CommandManager.getInstance(getActivity()).eqPresetIndex == 99)
				highlightPreset(CommandManager.getInstance(getActivity()).eqPresetIndex);

			// Each broadcast toggles the overlay: it fades in when gone and fades out when shown.
			if (presetButtonView.getVisibility() == View.GONE)
				fadeIn(presetButtonView);
			else
				fadeOut(presetButtonView);
		}
		
	};
	
	/**
	 * Last Q mode handed to setFilterMode, which skips any call whose mode equals it.
	 */
	int lastMode = 0;
	
	/**
	 * Saved band curve used while the stored device address is empty. It is restored when the
	 * equalizer is switched back on and reset to AppConstants.DEFAULT_GAIN when a device is
	 * removed.
	 */
	public static float savedGains[] = new float[10];
	private boolean needsRestore = true;
	
	private Button user1Button, user2Button, user3Button, user4Button, flatButton, 
	acousticButton, bassBoostButton, brightButton, classicalButton, danceButton, 
	deepButton, electronicButton, hipHopButton, jazzButton, latinButton, 
	loudnessButton, loungeButton, pianoButton, popButton, rnbButton, 
	rockButton, smallSpeakerButton, spokenWordButton, trebleBoostButton, 
	trebleReduceButton, vocalBoosterButton;
	
	private View presetButtonView, presetButtonArea;
	
	/**
	 * List position equals preset id: 0 to 21 are built-ins in alphabetical order with flat at 7,
	 * and 22 to 25 are the user slots.
	 */
	private ArrayList<Button> presetButtons;
	
	/**
	 * Measured on each preset-overlay broadcast and used to compute the button margins.
	 */
	float scrollWidth, columnWidth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = LayoutInflater.from(appContext).inflate(R.layout.fragment_eq, container, false);
		
        equalizer = BelnefenEngine.getInstance(); 
        
        equalizer.setEqType(0);
        
		equalizer.setFreqRspXScale(1);
		
		this.rootView = rootView;
        
        topValueView = (TextView)rootView.findViewById(R.id.geq_top_val);
        centerValueView = (TextView)rootView.findViewById(R.id.geq_center_val);
        bottomValueView = (TextView)rootView.findViewById(R.id.geq_bottom_val);
        
        eqAreaView = rootView.findViewById(R.id.geq_area);
        ViewGroup.LayoutParams par = eqAreaView.getLayoutParams();
        // The multi-window check exists only from API 24 (N). Older devices always get a
        // full-height equalizer area, and multi-window gets a fixed 350 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (getActivity().isInMultiWindowMode()) {
				//in multi window mode
				par.height =
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								350, getResources().getDisplayMetrics());
			} else {
				par.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
		} else {
        	par.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
        eqAreaView.setLayoutParams(par);
        
        seekBarsView = rootView.findViewById(R.id.geq_seekbars);
        seekBars = new ArrayList<Custom_VerticalSeekBar>();
        labelViews = new ArrayList<TextView>();
        valueViews = new ArrayList<TextView>();

        // Called in band order 0 to 10 because each call inserts at its band index into the three
        // lists.
        setupSeekBar(R.id.geq_preamp, getResources().getString(R.string.eq_preamp), 0);
        
        setupSeekBar(R.id.geq1, getResources().getString(R.string.geq31_5), 1);
        
        setupSeekBar(R.id.geq2, getResources().getString(R.string.geq63), 2);
        
        setupSeekBar(R.id.geq3, getResources().getString(R.string.geq125), 3);

        setupSeekBar(R.id.geq4, getResources().getString(R.string.geq250), 4);

        setupSeekBar(R.id.geq5, getResources().getString(R.string.geq500), 5);

        setupSeekBar(R.id.geq6, getResources().getString(R.string.geq1k), 6);

        setupSeekBar(R.id.geq7, getResources().getString(R.string.geq2k), 7);

        setupSeekBar(R.id.geq8, getResources().getString(R.string.geq4k), 8);

        setupSeekBar(R.id.geq9, getResources().getString(R.string.geq8k), 9);

        setupSeekBar(R.id.geq10, getResources().getString(R.string.geq16k), 10);

		// Shown for 500 ms after each preset tap while the buttons are disabled; refreshPresetMode
		// also dismisses it once a connected device reports.
		progressDialog = new ProgressDialog(getActivity(), "",
				getString(R.string.progress_setting), false, false);
        
        presetButtonView = rootView.findViewById(R.id.preset_button_view);
        
        // Tapping the overlay outside the buttons hides it at once, without the fade used by the
        // broadcast toggle.
        presetButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getVisibility() == View.VISIBLE) {
					view.setVisibility(View.GONE);
				}
			}
		});

        presetButtonView.setVisibility(View.GONE);
        
        presetButtonArea = rootView.findViewById(R.id.preset_button_area);
        
    	PresetClickListener clickListener = new PresetClickListener();
    	
    	PresetLongClickListener longClickListener = new PresetLongClickListener();
        
        user1Button = (Button) rootView.findViewById(R.id.eq_preset_user1);
        user2Button = (Button) rootView.findViewById(R.id.eq_preset_user2);
        user3Button = (Button) rootView.findViewById(R.id.eq_preset_user3);
        user4Button = (Button) rootView.findViewById(R.id.eq_preset_user4);
        flatButton = (Button) rootView.findViewById(R.id.eq_preset_flat);
        
        user1Button.setText(DeviceUtils.getPreset1Name(getActivity()));
        user2Button.setText(DeviceUtils.getPreset2Name(getActivity()));
        user3Button.setText(DeviceUtils.getPreset3Name(getActivity()));
        user4Button.setText(DeviceUtils.getPreset4Name(getActivity()));
        
        acousticButton = (Button) rootView.findViewById(R.id.eq_preset_acoustic);
        bassBoostButton = (Button) rootView.findViewById(R.id.eq_preset_bb);
        brightButton = (Button) rootView.findViewById(R.id.eq_preset_br);
        classicalButton = (Button) rootView.findViewById(R.id.eq_preset_classical);
        danceButton = (Button) rootView.findViewById(R.id.eq_preset_dance);
        deepButton = (Button) rootView.findViewById(R.id.eq_preset_deep);
        electronicButton = (Button) rootView.findViewById(R.id.eq_preset_electronic);
        hipHopButton = (Button) rootView.findViewById(R.id.eq_preset_hiphop);
        jazzButton = (Button) rootView.findViewById(R.id.eq_preset_jazz);
        latinButton = (Button) rootView.findViewById(R.id.eq_preset_latin);
        loudnessButton = (Button) rootView.findViewById(R.id.eq_preset_loudness);
        loungeButton = (Button) rootView.findViewById(R.id.eq_preset_lounge);
        pianoButton = (Button) rootView.findViewById(R.id.eq_preset_piano);
        popButton = (Button) rootView.findViewById(R.id.eq_preset_pop);
        rnbButton = (Button) rootView.findViewById(R.id.eq_preset_rnb);
        rockButton = (Button) rootView.findViewById(R.id.eq_preset_rock);
        smallSpeakerButton = (Button) rootView.findViewById(R.id.eq_preset_smallspeaker);
        spokenWordButton = (Button) rootView.findViewById(R.id.eq_preset_spokenword);
        trebleBoostButton = (Button) rootView.findViewById(R.id.eq_preset_tb);
        trebleReduceButton = (Button) rootView.findViewById(R.id.eq_preset_tr);
        vocalBoosterButton = (Button) rootView.findViewById(R.id.eq_preset_vocalbooster);
        
        presetButtons = new ArrayList<Button>();
        
        presetButtons.add(0, acousticButton);
        presetButtons.add(1, bassBoostButton);
        presetButtons.add(2, brightButton);
        presetButtons.add(3, classicalButton);
        presetButtons.add(4, danceButton);
        presetButtons.add(5, deepButton);
        presetButtons.add(6, electronicButton);
        presetButtons.add(7, flatButton);
        presetButtons.add(8, hipHopButton);
        presetButtons.add(9, jazzButton);
        presetButtons.add(10, latinButton);
        presetButtons.add(11, loudnessButton);
        presetButtons.add(12, loungeButton);
        presetButtons.add(13, pianoButton);
        presetButtons.add(14, popButton);
        presetButtons.add(15, rnbButton);
        presetButtons.add(16, rockButton);
        presetButtons.add(17, smallSpeakerButton);
        presetButtons.add(18, spokenWordButton);
        presetButtons.add(19, trebleBoostButton);
        presetButtons.add(20, trebleReduceButton);
        presetButtons.add(21, vocalBoosterButton);
        presetButtons.add(22, user1Button);
        presetButtons.add(23, user2Button);
        presetButtons.add(24, user3Button);
        presetButtons.add(25, user4Button);
        
        // Each button's tag starts as its list index. PresetClickListener later overwrites it with
        // the mapped preset id, which is the same number.
        for(int i=0;i< presetButtons.size();i++) {
        	presetButtons.get(i).setTag(i);
        	presetButtons.get(i).setOnClickListener(clickListener);
        	presetButtons.get(i).setSelected(false);
        }

        // Only the four user slots accept a long press, which saves the current sliders into that
        // slot.
        presetButtons.get(22).setOnLongClickListener(longClickListener);
        presetButtons.get(23).setOnLongClickListener(longClickListener);
        presetButtons.get(24).setOnLongClickListener(longClickListener);
        presetButtons.get(25).setOnLongClickListener(longClickListener);
        
        scrollView = (ScrollView) rootView.findViewById(R.id.eq_scroll_view);
        
        waveState = new WaveState(getActivity());
		
		waveView = (GLSurfaceView) rootView.findViewById(R.id.soundwave_view);
        waveView.setEGLContextClientVersion(1);
        waveView.setRenderer(new WaveRenderer(getActivity()));
        // Frames are drawn only on requestRender, which the slider listeners and the band-update
        // handler call after each change.
        waveView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// Sizes are known only after layout, so the first preset transition (to flat, 7) waits for
		// this callback.
		waveView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (firstLayout) {
					surfaceWidth = waveView.getWidth();
					surfaceHeight = waveView.getHeight();
					initPresets(7);
					firstLayout = false;
				}
			}
		});

		return rootView;
	}
	
    /**
     * Chooses the controls' state from the connection, the enable flag and the call state.
     * Connected: enabled only when eqEnable is 1 and no call is active, and disabling resets the
     * sliders to flat. Disconnected with an empty stored address: the saved curve is restored or
     * saved. Any other disconnected case simply disables. The user slot names are refreshed in all
     * cases.
     */
    private void refreshPresetMode(int eqEnable) {
		if (CommandManager.getInstance(getActivity()).connected) {
			if (eqEnable == 1) {
				if (CommandManager.getInstance(getActivity()).activeCallState == 1) {
					setControlsEnabled(false);
				} else {
					setControlsEnabled(true);
					highlightPreset(CommandManager.getInstance(getActivity()).eqPresetIndex);
				}
			} else {
				setControlsEnabled(false);
				transitionPreset(7, 7);
			}
			
			// The connected branch also ends any preset-tap progress dialog, because the device
			// has answered.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
		} else {
			if (DeviceUtils.getDeviceAddress(getActivity()) != null && DeviceUtils.getDeviceAddress(getActivity()).equals("")) {
				if (eqEnable == 1) {
					setControlsEnabled(true);
					applyBandGains(savedGains);
					applyPreamp(savedPreamp);
				} else {
					setControlsEnabled(false);
					// The engine levels are saved only if some band is nonzero, so a flat engine
					// does not overwrite the saved curve. For example, all ten at 0 leaves
					// savedGains unchanged.
					boolean savegain = false;
		        	for (int i=0;i<equalizer.getGeqLevels().length;i++)
		        		if (equalizer.getGeqLevels()[i] != 0)
		        			savegain = true;
		        	
		        	if (savegain == true)
		        		savedGains = equalizer.getGeqLevels();
					savedPreamp = CommandManager.getInstance(getActivity()).eqPreamp;
					// Progress 120 is 0 dB on the 0 to 240 scale. Start and end are both 120, so
					// the slider jumps there without animating.
					animateProgress(seekBars.get(0), "progress", 120, 120);
					seekBars.get(0).setProgressUp(120);
					for (int i = 0; i < 10; i++) {
						animateProgress(seekBars.get(i+1), "progress", 120, 120);
						seekBars.get(i+1).setProgressUp(120);
					}
					waveState.refresh();
					waveView.requestRender();
				}
			} else {
				setControlsEnabled(false);
			}
		}
		
		// User slot names may have changed while the fragment was away, so they are read again
		// here.
		user1Button.setText(DeviceUtils.getPreset1Name(getActivity()));
        user2Button.setText(DeviceUtils.getPreset2Name(getActivity()));
        user3Button.setText(DeviceUtils.getPreset3Name(getActivity()));
        user4Button.setText(DeviceUtils.getPreset4Name(getActivity()));
	}
    
    /**
     * Maps dB to slider progress as 10 × preamp + 120. For example, −3.5 dB gives progress 85, and
     * the animation starts from the slider's current position.
     */
    private void applyPreamp(float preamp) {
    	animateProgress(seekBars.get(0), "progress", seekBars.get(0).getProgress(), (int)(10*preamp) + 120);
        seekBars.get(0).setProgressUp((int) (10*preamp + 120));
    }
    
	/**
	 * Matches the ten incoming band gains against each preset in index order and stores the first
	 * hit in eqPresetIndex. Built-ins 0 to 21 count only when the preamp is exactly 0 dB. User
	 * slots 22 to 25 must also match their stored preamp. If nothing matches, the result is 99,
	 * the custom marker. The sliders, engine and highlight are then updated from that result.
	 */
	private void applyBandGains(float[] gains) {
		if (CommandManager.getInstance(getActivity()).eqEnabled == 1) { 
			boolean done = false;
			int i = 0;
			int counter = 0;
			
			// Find which preset (built-in or user) the gains match
			while (i<26 && done == false) {
				switch (i) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
					// counter counts matching bands; reaching gains.length means every band of
					// built-in preset i matched, and only then is the preamp checked.
					for (int j=0;j<gains.length+1;j++) {
						if (gains[j] != equalizer.getGeqPresetLevels(i)[j]) {
							Log.d("geqpresetval", "NOT : " + i);
							i++;
							counter = 0;
							done = false;
							break;
						}
						counter++;
						if (counter == gains.length) {
							if (CommandManager.getInstance(getActivity()).eqPreamp == 0f) {
								Log.d("geqpresetval", "FOUND PRESET : " + i);
								done = true;
								CommandManager.getInstance(getActivity()).eqPresetIndex = i;
							} else {
								Log.d("geqpresetval", "FOUND PRESET : " + i + " BUT NOT PREAMP CORRECT");
								i++;
								counter = 0;
								done = false;
							}
							break;
						}
					}
					
					break;
				case 22:
					for (int j=0;j<gains.length;j++) {
						// Stored user presets hold the preamp at [0] and the ten bands at [1] to
						// [10], the layout PresetLongClickListener saves, so band j is compared
						// with [j+1].
						if (gains[j] != DeviceUtils.loadPreset(appContext, "belnefen_eq_pre1")[j+1]) {
							Log.d("geqpresetval", "NOT 1.4 USER1 / RESULT CURRENT RANGE");
							i++;
							counter = 0;
							done = false;
							break;
						}
						counter++;
						if (counter == gains.length) {
							if (CommandManager.getInstance(getActivity()).eqPreamp == DeviceUtils.loadPreset(appContext, "belnefen_eq_pre1")[0]) {
								Log.d("geqpresetval", "FOUND 1.4 USER1");
								done = true;
								CommandManager.getInstance(getActivity()).eqPresetIndex = i;
								
							} else {
								i++;
								counter = 0;
								done = false;
							}
							break;
						}
					}
					break;
				case 23:
					for (int j=0;j<gains.length;j++) {
						if (gains[j] != DeviceUtils.loadPreset(appContext, "belnefen_eq_pre2")[j+1]) {
							Log.d("geqpresetval", "NOT 1.4 USER2");
							i++;
							counter = 0;
							done = false;
							break;
						}
						counter++;
						if (counter == gains.length) {
							if (CommandManager.getInstance(getActivity()).eqPreamp == DeviceUtils.loadPreset(appContext, "belnefen_eq_pre2")[0]) {
								Log.d("geqpresetval", "FOUND 1.4 USER2");
								done = true;
								CommandManager.getInstance(getActivity()).eqPresetIndex = i;
								
							} else {
								i++;
								counter = 0;
								done = false;
							}
							break;
						}
					}
					break;
				case 24:
					for (int j=0;j<gains.length;j++) {
						if (gains[j] != DeviceUtils.loadPreset(appContext, "belnefen_eq_pre3")[j+1]) {
							Log.d("geqpresetval", "NOT 1.4 USER3");
							i++;
							counter = 0;
							done = false;
							
							break;
						}
						counter++;
						if (counter == gains.length) {
							if (CommandManager.getInstance(getActivity()).eqPreamp == DeviceUtils.loadPreset(appContext, "belnefen_eq_pre3")[0]) {
								Log.d("geqpresetval", "FOUND 1.4 USER3");
								done = true;
								CommandManager.getInstance(getActivity()).eqPresetIndex = i;
								
							} else {
								i++;
								counter = 0;
								done = false;
							}
							break;
						}
					}
					break;
				case 25:
					for (int j=0;j<gains.length;j++) {
						// Slot 25 is the last candidate, so a mismatch here ends the search with
						// the custom marker rather than trying another index.
						if (gains[j] != DeviceUtils.loadPreset(appContext, "belnefen_eq_pre4")[j+1]) {
							Log.d("geqpresetval", "NOT 1.4 USER4");
							done = true;
							CommandManager.getInstance(getActivity()).eqPresetIndex = 99;
							break;
						}
						counter++;
						if (counter == gains.length) {
							if (CommandManager.getInstance(getActivity()).eqPreamp == DeviceUtils.loadPreset(appContext, "belnefen_eq_pre4")[0]) {
								Log.d("geqpresetval", "FOUND 1.4 USER4");
								done = true;
								CommandManager.getInstance(getActivity()).eqPresetIndex = i;
							} else {
								done = true;
								CommandManager.getInstance(getActivity()).eqPresetIndex = 99;
							}
							break;
						}
					}
					break;
				}
			}
	
			// Each band moves from its current position to 10 × gain + 120. For example, a gain of
			// 4.5 dB becomes progress 165.
			for (i = 0; i < gains.length; i++) {
				float level = 10*gains[i] + 120;
				animateProgress(seekBars.get(i+1), "progress", seekBars.get(i+1).getProgress(), (int)(10*gains[i]) + 120);
				seekBars.get(i+1).setProgressUp((int) (level));
			}
			
			// The tag, the highlight and the engine state below all follow the index that the
			// search just chose.
			currentPresetTag = CommandManager.getInstance(getActivity()).eqPresetIndex;
			
			highlightPreset(CommandManager.getInstance(getActivity()).eqPresetIndex);
			
			if (equalizer != null) {
				
	        	presetIndex = CommandManager.getInstance(getActivity()).eqPresetIndex;
				
	        	// A copy: transitionPreset writes into currentGains, and gains may be the device's
	        	// cached levels, the saved curve or the default constant.
	        	currentGains = gains.clone();

				// User slots and the custom curve keep the device's preamp; built-in presets run
				// the engine at 0 dB preamp.
				if ((CommandManager.getInstance(getActivity()).eqPresetIndex >= 22 && CommandManager.getInstance(getActivity()).eqPresetIndex <= 25) || CommandManager.getInstance(getActivity()).eqPresetIndex == 99)
					equalizer.setGeqPreampGain(CommandManager.getInstance(getActivity()).eqPreamp);
				else
					equalizer.setGeqPreampGain(0f);
				
				// Any sweep still running is cancelled and restarted from band 0 so that the new
				// currentGains reach all ten bands.
				if (updateHandler != null) {
					updateHandler.removeCallbacksAndMessages(null);
					updateIndex = 0;
				}
				updateHandler.sendEmptyMessage(0);
			}

			// Marks link information as pending while connected; onStart skips its own preamp and
			// gain replay while this flag is set.
			if (CommandManager.getInstance(getActivity()).connected)
				CommandManager.getInstance(getActivity()).linkInfoPending = true;
			
			// Other screens learn of the newly resolved preset index through this broadcast.
			sendLocalBroadcast("com.belnefen.earstudio.ACTION_EQ_CURRENT_PRESET");
		} else {
			// With the equalizer off, the controls go through the disabled path instead of showing
			// the incoming gains.
			refreshPresetMode(CommandManager.getInstance(getActivity()).eqEnabled);
		}
	}

	/**
	 * Only acts while connected. A call disables the controls, and the end of a call re-runs the
	 * full enable logic.
	 */
	private void onActiveCallChanged(int activeCallState) {
		if (CommandManager.getInstance(getActivity()).connected) {
			if (activeCallState == 1) {
				setControlsEnabled(false);
			} else {
				refreshPresetMode(CommandManager.getInstance(getActivity()).eqEnabled);
			}
		}
	}

	/**
	 * Only a disconnect is handled here. Connect-side updates arrive through the other receivers.
	 */
	private void onConnectionChanged(boolean connected) {
		if (!connected) {
			if (DeviceUtils.getDeviceAddress(getActivity()) != null && DeviceUtils.getDeviceAddress(getActivity()).equals("")) {
				if (CommandManager.getInstance(getActivity()).eqEnabled == 1) {
					setControlsEnabled(true);
				} else {
					setControlsEnabled(false);
					transitionPreset(7, 7);
				}
			} else {
				setControlsEnabled(false);
			}
			user1Button.setText(DeviceUtils.getPreset1Name(getActivity()));
	        user2Button.setText(DeviceUtils.getPreset2Name(getActivity()));
	        user3Button.setText(DeviceUtils.getPreset3Name(getActivity()));
	        user4Button.setText(DeviceUtils.getPreset4Name(getActivity()));
		}
	}
	
	/**
	 * A disconnected device or audioIn 0 gives 44.1 kHz. Otherwise outputSampleRate 0 to 3 picks
	 * 44.1, 48, 88.2 or 96 kHz, and any other value leaves the session as it was.
	 */
	private void updateSampleRate( int audioIn) {
		if (equalizer != null) {
			if (CommandManager.getInstance(getActivity()).connected) {
				if (audioIn == 0)
					equalizer.initSession(44100f);
				else
					switch(CommandManager.getInstance(getActivity()).outputSampleRate) {
					case 0:
						equalizer.initSession(44100f);
						break;
					case 1:
						equalizer.initSession(48000f);
						break;
					case 2:
						equalizer.initSession(88200f);
						break;
					case 3:
						equalizer.initSession(96000f);
						break;
					}
			} else
				equalizer.initSession(44100f);
		}
	}
	
	/**
	 * Does nothing when mode equals lastMode, which starts at 0. The Q factor comes from
	 * CommandManager.geqQ rather than from mode. calcAllFreqZ must follow the Q change so the filters
	 * pick it up.
	 */
	private void setFilterMode (int mode) {
		if (lastMode != mode) {
			if (CommandManager.getInstance(getActivity()).geqQ == EqQOptions.Q_LOW)
				equalizer.setGeqQFactor(0.7071068f); // 1/sqrt(2)
			else
				equalizer.setGeqQFactor(1.4142137f); // 2/sqrt(2)
			lastMode = mode;
			equalizer.calcAllFreqZ();
		}
	}
	
	/**
	 * Enables or greys out all eleven sliders, their labels, the three scale labels and all preset
	 * buttons. Disabling also clears every button's selection. When enabling, a selected button
	 * keeps the highlight text colour.
	 */
	private void setControlsEnabled(boolean enabled) {
		for (int i=0;i<seekBars.size();i++)
            seekBars.get(i).setEnabled(enabled);
		if (enabled) {
			// The labels are indexed 0 to 10, so the loop runs only once all eleven sliders are
			// set up.
			if (labelViews != null)
			if (labelViews.size() > 10) {
				for (int i=0;i<11;i++) {
					labelViews.get(i).setTextColor(getResources().getColor(R.color.text_enable_color));
					valueViews.get(i).setTextColor(getResources().getColor(R.color.text_enable_color));
				}
			}
			topValueView.setTextColor(getResources().getColor(R.color.text_enable_color));
			centerValueView.setTextColor(getResources().getColor(R.color.text_enable_color));
			bottomValueView.setTextColor(getResources().getColor(R.color.text_enable_color));
			for (int i=0;i< presetButtons.size();i++) {
				presetButtons.get(i).setEnabled(enabled);
	        	if (enabled) {
	        		if (presetButtons.get(i).isSelected())
	        			presetButtons.get(i).setTextColor(getResources().getColor(R.color.buttons_text_color));
	        		else
	        			presetButtons.get(i).setTextColor(getResources().getColor(R.color.text_enable_color));
	        	} else {
	        		presetButtons.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
	        		presetButtons.get(i).setSelected(enabled);
	        	}
			} 
		} else {
			if (labelViews != null)
			if (labelViews.size() > 10) {
				for (int i=0;i<11;i++) {
					labelViews.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
					valueViews.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
				}
			}
			topValueView.setTextColor(getResources().getColor(R.color.text_disable_color));
			centerValueView.setTextColor(getResources().getColor(R.color.text_disable_color));
			bottomValueView.setTextColor(getResources().getColor(R.color.text_disable_color));
			for (int i=0;i< presetButtons.size();i++) {
				presetButtons.get(i).setEnabled(enabled);
				presetButtons.get(i).setSelected(enabled);
				presetButtons.get(i).setTextColor(getResources().getColor(R.color.text_disable_color));
			}
		}
	}
	
	@Override
    public void onStart() {
        super.onStart();
        toggleReceivers(true);
        updateSampleRate(CommandManager.getInstance(getActivity()).audioIn);
        setFilterMode(CommandManager.getInstance(getActivity()).geqQ);
        refreshPresetMode(CommandManager.getInstance(getActivity()).eqEnabled);
        user1Button.setText(DeviceUtils.getPreset1Name(getActivity()));
        user2Button.setText(DeviceUtils.getPreset2Name(getActivity()));
        user3Button.setText(DeviceUtils.getPreset3Name(getActivity()));
        user4Button.setText(DeviceUtils.getPreset4Name(getActivity()));
        if (CommandManager.getInstance(getActivity()).connected) {
	        if (!CommandManager.getInstance(getActivity()).linkInfoPending) {
	        	applyPreamp(CommandManager.getInstance(getActivity()).eqPreamp);
	        	applyBandGains(CommandManager.getInstance(getActivity()).geqParams);
	        }
	        // Runs last so an active call disables the controls even if the replay above enabled
	        // them.
	        onActiveCallChanged(CommandManager.getInstance(getActivity()).activeCallState);
        }
    }
	
	@Override
    public void onStop() {
        // Receivers are removed while the fragment is stopped, so broadcasts sent in that time are
        // not seen. onStart re-reads the state instead.
        super.onStop();
        toggleReceivers(false);
    }
	
	@Override
	public void onDestroy() {
		// The engine is released only here, not in onStop.
		super.onDestroy();
		toggleReceivers(false);
		if (equalizer != null)
			equalizer.release();
	}

    /**
     * Wires one slider of the row: band 0 is the preamp and bands 1 to 10 drive engine band band −
     * 1. The slider's tag holds its value label, and the label's tag holds the band number.
     */
    private void setupSeekBar(int viewId, String label, final int band) {
        final View view = rootView.findViewById(viewId);
        final Custom_VerticalSeekBar seekBar = (Custom_VerticalSeekBar) view.findViewById(R.id.vertical_seekBar);
        seekBar.setBackground(null);
        seekBar.setId(viewId);
        // Slider progress maps to dB as (progress − 120) / 10, clamped to ±12. For example,
        // progress 175 reads as 5.5 dB.
        float progress = ((float)seekBar.getProgress() - 120f) / 10f;
			if (progress <= -12f)
				progress = -12f;
			else if (progress >= 12f)
				progress = 12f;
        final TextView valueView = (TextView) view.findViewById(R.id.tv_digit);
        final TextView labelView = (TextView) view.findViewById(R.id.tv_kdigit);
        labelView.setText(label);
        
        if (band == 0)
        	labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.eq_preamp_label_font_size));
        
        valueView.setText(String.valueOf(progress));
        valueView.setTag(band);

        seekBar.setTag(valueView);
        
        // A range of 0 to 240 with 120 at the centre gives 0.1 dB steps across ±12 dB.
        seekBar.setMax(240);
        
        seekBar.setOnVerticalSeekbarUpListener(new Custom_VerticalSeekBar.OnVerticalSeekListener() {
			@Override
			public void onProgressStart(SeekBar bar, int progress) {
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress) {
				// While the slider is moving, the engine and curve follow it live. Nothing is
				// stored in CommandManager until onProgressEnd.
				float progressGain = ((float)progress - 120f)/10f;
				if (progressGain <= -12f)
					progressGain = -12f;
				else if (progressGain >= 12f)
					progressGain = 12f;
				
				// The changed flag on the custom slider marks user movement. Programmatic moves
				// from animateProgress leave the label and engine to the caller.
				if (seekBar.changed) {
                    TextView valueLabel = (TextView) bar.getTag();
                    valueLabel.setText(String.valueOf(progressGain));
                    if (band == 0) {
                    	if (equalizer != null)
                			equalizer.setGeqPreampGain(progressGain);
                    } else {
	        			if (equalizer != null) {
	        				equalizer.setGeqBandGain(band-1, progressGain);
	        				waveState.selectedBand = band - 1;
	            		}
                    }
                    
                    waveView.requestRender();
				}
			}

			@Override
			public void onProgressEnd(SeekBar bar, int _progress) {
				float progressGain = ((float)_progress - 120f)/10f;
				if (progressGain <= -12f)
					progressGain = -12f;
				else if (progressGain >= 12f)
					progressGain = 12f;
				
				if (seekBar.changed) {
					if (band == 0) {
						// The value is stored in CommandManager only when a device is connected or
						// the stored address is null or empty; in any other case the method
						// returns and the engine keeps the live value.
						if (CommandManager.getInstance(getActivity()).connected || (DeviceUtils.getDeviceAddress(getActivity()) == null || DeviceUtils.getDeviceAddress(getActivity()).equals("")))
							CommandManager.getInstance(getActivity()).setEqPreamp(progressGain);
						else
							return;
					} else {
						if (CommandManager.getInstance(getActivity()).connected || (DeviceUtils.getDeviceAddress(getActivity()) == null || DeviceUtils.getDeviceAddress(getActivity()).equals("")))
							CommandManager.getInstance(getActivity()).setGeqParam(band, progressGain);
						else
							return;
					}
					
						// All eleven positions are read back, preamp first, and published as the
						// current curve, so a later long press saves exactly what is shown.
						float[] gains = new float[seekBars.size()];

			            for (int i = 0; i < seekBars.size(); i++) 
			            	gains[i] = (((float)seekBars.get(i).getProgress()) - 120f) / 10f;
			            
			            VolumeTable.setCurrentGains(gains);
			            
			            // Any committed drag turns the selection into the custom marker 99.
			            currentPresetTag = 99;
			            CommandManager.getInstance(getActivity()).eqPresetIndex = 99;
			            
			            // With an empty stored address, the saved curve is updated at once so that
			            // disabling and re-enabling restores the dragged state.
			            if (DeviceUtils.getDeviceAddress(getActivity()) != null && DeviceUtils.getDeviceAddress(getActivity()).equals("")) {
                            savedGains = equalizer.getGeqLevels();
			            	savedPreamp = CommandManager.getInstance(getActivity()).eqPreamp;
			            }
			            
				} else {
					// In this path only the preamp updates the engine and curve; band labels just
					// show the value.
					TextView valueLabel = (TextView) bar.getTag();
	                valueLabel.setText(String.valueOf(progressGain));
	                if (band == 0) {
                    	if (equalizer != null)
                			equalizer.setGeqPreampGain(progressGain);
                        waveView.requestRender();
                    }
				}
				
			}
        	
        });
			
        // add(index, …) needs index ≤ size, which holds only because bands are set up in ascending
        // order.
        seekBars.add(band, seekBar);
        
        labelViews.add(band, labelView);
        
        valueViews.add(band, valueView);
    }
    
    /**
     * Loads the four stored user presets into VolumeTable before the first transition, which
     * starts from flat (7).
     */
    private void initPresets(int toid) {
    	VolumeTable.setUser1Gains(DeviceUtils.loadPreset(getActivity(), "belnefen_eq_pre1"));
    	VolumeTable.setUser2Gains(DeviceUtils.loadPreset(getActivity(), "belnefen_eq_pre2"));
    	VolumeTable.setUser3Gains(DeviceUtils.loadPreset(getActivity(), "belnefen_eq_pre3"));
    	VolumeTable.setUser4Gains(DeviceUtils.loadPreset(getActivity(), "belnefen_eq_pre4"));
    	transitionPreset(7, toid);
    }
    
    private void transitionPreset(int fromid, int toid) {
    	
    	// The curve vertices need the surface size, known only after the first layout pass.
    	if (waveState.vertices == null)
    		waveState.initSize(surfaceWidth, surfaceHeight);

        // Both gain arrays come from VolumeTable using the current Q option and include the preamp
        // at index 0, so entry i drives seekBars.get(i).
        float[] fromGains = VolumeTable.computeGains(
                fromid, equalizer.getGeqPresetLevels(fromid), CommandManager.getInstance(getActivity()).geqQ);
        float[] toGains = VolumeTable.computeGains(toid,
                equalizer.getGeqPresetLevels(toid), CommandManager.getInstance(getActivity()).geqQ);
        float[] value = new float[11];
        int j = 0;
        // Each gain is truncated to a 0.1 dB step before animating. For example, 3.57 dB gives
        // (int) 35.7 = 35, so progress 155, and 3.5 dB is what is stored in value.
        for (int i = 0; i < toGains.length; i++) {
            Custom_VerticalSeekBar bar = seekBars.get(i);
            animateProgress(bar, "progress", (int) (fromGains[i] * 10) + 120, (int) (toGains[i] * 10) + 120);
            bar.setProgressUp((int) (toGains[i] * 10) + 120);
            float progressGain = ((float)((int) (toGains[i] * 10) + 120) - 120f)/10f;
    		if (progressGain <= -12f)
    			progressGain = -12f;
    		else if (progressGain >= 12f)
    			progressGain = 12f;
            value[j] = progressGain;
            j++;
        }

        // Only a connected device with the equalizer on receives the new curve; with an empty
        // stored address, the device-side preamp is reset to 0.
        if (CommandManager.getInstance(getActivity()).connected && CommandManager.getInstance(getActivity()).eqEnabled == 1) 
        	CommandManager.getInstance(getActivity()).setGeqParams(value);
        else
        	if (DeviceUtils.getDeviceAddress(getActivity()) != null && DeviceUtils.getDeviceAddress(getActivity()).equals(""))
        		CommandManager.getInstance(getActivity()).eqPreamp = 0f;

        
        if (equalizer != null) {
        	presetIndex = toid;
        	// currentGains takes only the band part, shifting toGains[1..10] down to [0..9].
        	for(int i=0;i< toGains.length-1;i++)
        		currentGains[i] = toGains[i+1];
			// The preamp follows the preset being applied: a tap sets eqPresetIndex only after
			// this.
			if (toid >= 22 && toid <= 25)
        		equalizer.setGeqPreampGain(toGains[0]);
        	else
        		equalizer.setGeqPreampGain(0f);
        	
        	// The handler reads presetIndex and currentGains, so both must be set before this
        	// message is sent. A band sequence still in flight is cancelled and restarted from
        	// band 0, as applyBandGains does.
        	updateHandler.removeCallbacksAndMessages(null);
        	updateIndex = 0;
        	updateHandler.sendEmptyMessage(0);
        }
        
    }
    
    @Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		// Uses the same height rule as onCreateView: 350 dp in multi-window, full height
		// otherwise.
		ViewGroup.LayoutParams par = eqAreaView.getLayoutParams();
		if (isInMultiWindowMode) {
			//in multi window mode
			par.height =
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							350, getResources().getDisplayMetrics());
		 } else {
			par.height = ViewGroup.LayoutParams.MATCH_PARENT;
		 }
		 eqAreaView.setLayoutParams(par);
	}
    
    /**
     * Animates an int property over 300 ms. Callers follow it with setProgressUp to set the
     * slider's final value.
     */
    private void animateProgress(Object targets, String property, int start, int end) {
		ObjectAnimator progress = ObjectAnimator.ofInt(targets, property, start, end);
		progress.setDuration(300);
		progress.start();
		
	}
    
    /**
     * Redraws the preset buttons for key, which must be 0 to 25 or the custom marker 99. An active
     * call while connected, or a disabled equalizer, greys out every button. The marker 99 selects
     * nothing, and it greys out the buttons when disconnected with a non-empty stored address.
     */
    private void highlightPreset(int key) {

		if ((CommandManager.getInstance(getActivity()).connected && CommandManager.getInstance(getActivity()).activeCallState == 1) || CommandManager.getInstance(getActivity()).eqEnabled != 1) {
			for (Button button : presetButtons) {
				button.setSelected(false);
				button.setTextColor(getResources().getColor(R.color.text_disable_color));
			}
		} else {
			for (Button button : presetButtons) {
				button.setSelected(false);
				button.setTextColor(getResources().getColor(R.color.text_enable_color));
			}
			if (key != 99) {
				presetButtons.get(key).setSelected(true);
				presetButtons.get(key).setTextColor(getResources().getColor(R.color.buttons_text_color));
			} else {
				if (CommandManager.getInstance(getActivity()).connected || (DeviceUtils.getDeviceAddress(getActivity()) == null || DeviceUtils.getDeviceAddress(getActivity()).equals(""))) {
				} else {
					for (Button button : presetButtons) {
						button.setSelected(false);
						button.setTextColor(getResources().getColor(R.color.text_disable_color));
					}
				}
			}
		}
	}
    
    /**
     * Applies a tapped preset. It maps the button to its preset id, moves the sliders from the
     * previous preset, records the new index, and locks every button for 500 ms behind the
     * progress dialog.
     */
    public class PresetClickListener implements View.OnClickListener {
		@SuppressWarnings("unused")
		@Override
		public void onClick(View view) {
			int id;
			Object prev = currentPresetTag;
			// This is a reference comparison. Tags are boxed through Integer.valueOf, which caches
			// −128 to 127, so equal indices up to 99 share one object and tapping the current
			// preset does nothing.
			if (view.getTag() != prev) { // highlight only if view not already selected
				for (Button button : presetButtons) {
					button.setSelected(false);
					button.setTextColor(getResources().getColor(R.color.text_enable_color));
				}
				// The ids follow the order of presetButtons, so each id is also that button's list
				// position.
				switch (view.getId()) {
				case R.id.eq_preset_user1:
					id = 22;
					break;
				case R.id.eq_preset_user2:
					id = 23;
					break;
				case R.id.eq_preset_user3:
					id = 24;
					break;
				case R.id.eq_preset_user4:
					id = 25;
					break;
				case R.id.eq_preset_flat:
					id = 7;
					break;
				case R.id.eq_preset_acoustic:
					id = 0;
					break;
				case R.id.eq_preset_bb:
					id = 1;
					break;
				case R.id.eq_preset_br:
					id = 2;
					break;
				case R.id.eq_preset_classical:
					id = 3;
					break;
				case R.id.eq_preset_dance:
					id = 4;
					break;
				case R.id.eq_preset_deep:
					id = 5;
					break;
				case R.id.eq_preset_electronic:
					id = 6;
					break;
				case R.id.eq_preset_hiphop:
					id = 8;
					break;
				case R.id.eq_preset_jazz:
					id = 9;
					break;
				case R.id.eq_preset_latin:
					id = 10;
					break;
				case R.id.eq_preset_loudness:
					id = 11;
					break;
				case R.id.eq_preset_lounge:
					id = 12;
					break;
				case R.id.eq_preset_piano:
					id = 13;
					break;
				case R.id.eq_preset_pop:
					id = 14;
					break;
				case R.id.eq_preset_rnb:
					id = 15;
					break;
				case R.id.eq_preset_rock:
					id = 16;
					break;
				case R.id.eq_preset_smallspeaker:
					id = 17;
					break;
				case R.id.eq_preset_spokenword:
					id = 18;
					break;
				case R.id.eq_preset_tb:
					id = 19;
					break;
				case R.id.eq_preset_tr:
					id = 20;
					break;
				case R.id.eq_preset_vocalbooster:
					id = 21;
					break;
				default:
					id = 0;
				}
				view.setTag(id);
				presetButtons.get(id).setTextColor(getResources().getColor(R.color.buttons_text_color));
				if (view.getTag() != null) {
					view.setSelected(true);
					// The transition runs before eqPresetIndex is set, so the update handler it
					// starts decides from the previous index and from presetIndex.
					transitionPreset((Integer) prev, (int) view.getTag());
					currentPresetTag = view.getTag();
	                CommandManager.getInstance(getActivity()).eqPresetIndex = (int) view.getTag();

					for(int i=0;i< presetButtons.size();i++) {
						presetButtons.get(i).setEnabled(false);
			        } 

					progressDialog.show();
					// dismissRunnable closes the dialog and re-enables the buttons half a second
					// later.
					handler.postDelayed(dismissRunnable, 500);
			    }

			}
		}
	}
    
    /**
     * Ends the preset-tap lock by closing the dialog and re-enabling all 26 buttons.
     */
    Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null)
				progressDialog.dismiss();

			for(int i=0;i< presetButtons.size();i++) {
				presetButtons.get(i).setEnabled(true);
	        } 
		}
	};
    
    /**
     * Saves the current eleven slider values into the long-pressed user slot under a name chosen
     * in a dialog, then selects that slot.
     */
    public class PresetLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View view) {
			String prefName = "";
        	String defaultName = "";
        	int userPresetId = 0;
        	
			// Integer division is avoided by dividing by 10f. For example, progress 95 gives −25 /
			// 10f = −2.5 dB, with the preamp stored at index 0.
			float[] gains = new float[seekBars.size()];

            for (int i = 0; i < seekBars.size(); i++)
             	gains[i] = (seekBars.get(i).getProgress() - 120) / 10f;
        	
        	switch (view.getId()) {
        	case R.id.eq_preset_user1:
        		prefName = "belnefen_eq_pre1";
        		defaultName = DeviceUtils.getPreset1Name(getActivity());
        		userPresetId = 22;
        		break;
        	case R.id.eq_preset_user2:
        		prefName = "belnefen_eq_pre2";
        		defaultName = DeviceUtils.getPreset2Name(getActivity());
        		userPresetId = 23;
        		break;
        	case R.id.eq_preset_user3:
        		prefName = "belnefen_eq_pre3";
        		defaultName = DeviceUtils.getPreset3Name(getActivity());
        		userPresetId = 24;
        		break;
        	case R.id.eq_preset_user4:
        		prefName = "belnefen_eq_pre4";
        		defaultName = DeviceUtils.getPreset4Name(getActivity());
        		userPresetId = 25;
        		break;
        	}
			// These are final copies so the dialog listener, which runs later, can use the slot
			// key and id.
			final String key = prefName;
			final int customid = userPresetId;
            final PresetNameDialog nameDialog = new PresetNameDialog(getActivity(), defaultName);
            nameDialog.show();
            nameDialog.setListener(new PresetNameDialog.PresetNameListener() {
                @Override
                public void onConfirmed(int result, String name) {
                    // Nothing is saved unless the dialog confirms with result 1 and a slot key was
                    // found.
                    if (result == 1 && key.length() > 0) {
                        DeviceUtils.savePreset(getActivity(), key, gains);
                        switch (key) {
	    			case "belnefen_eq_pre1":
	    				VolumeTable.setUser1Gains(gains);
	    				DeviceUtils.setPreset1Name(getActivity(), name);
	    				break;
	    			case "belnefen_eq_pre2":
	    				VolumeTable.setUser2Gains(gains);
	    				DeviceUtils.setPreset2Name(getActivity(), name);
	    				break;
	    			case "belnefen_eq_pre3":
	    				VolumeTable.setUser3Gains(gains);
	    				DeviceUtils.setPreset3Name(getActivity(), name);
	    				break;
	    			case "belnefen_eq_pre4":
	    				VolumeTable.setUser4Gains(gains);
	    				DeviceUtils.setPreset4Name(getActivity(), name);
	    				break;
                        }
                        user1Button.setText(DeviceUtils.getPreset1Name(getActivity()));
        		        user2Button.setText(DeviceUtils.getPreset2Name(getActivity()));
        		        user3Button.setText(DeviceUtils.getPreset3Name(getActivity()));
        		        user4Button.setText(DeviceUtils.getPreset4Name(getActivity()));
        				// The slot becomes the current preset and is highlighted, as if it had
        				// been tapped.
        				view.setTag(customid);
                        currentPresetTag = view.getTag();
        				CommandManager.getInstance(getActivity()).eqPresetIndex = (int) view.getTag();
        				highlightPreset(customid);
    					nameDialog.dismiss();
                    } else
                    	nameDialog.dismiss();
                }
            });
			
			return true;
		}
	}
    
    /**
     * Starts a 150 ms fade and shows the view at once, so it stays visible while fading in.
     */
    public void fadeIn(View view)
    {
    	Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fadein);
    	fadeIn.setDuration(150);
    	view.startAnimation(fadeIn);
    	view.setVisibility(View.VISIBLE);
    }
    
    /**
     * The view is hidden at once; the 150 ms fade still plays because startAnimation was called
     * first.
     */
    public void fadeOut(View view)
    {
    	Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fadeout);
    	fadeOut.setDuration(150);
    	view.startAnimation(fadeOut);
    	view.setVisibility(View.GONE);
    }
}
