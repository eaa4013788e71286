/*
 * Shows a device's left and right channel trim and its maximum volume limit as sliders, alongside
 * an estimation mode, an impedance field and a sensitivity field that are kept in local
 * preferences through DeviceUtils. Device values live in fields of the CommandManager singleton.
 * Each local broadcast receiver re-reads those fields and repaints one section, so this screen
 * reads no data from the intents themselves. Releasing a slider sends the new value back through
 * CommandManager setters, while text edits are clamped, rounded and saved when the user finishes
 * typing, lifts a finger on the scroll area or presses back. Whether a section is live depends on
 * the connection flag, the stored device address, the device version and the active call state,
 * and these are checked again on every update.
 */
package com.belnefen.earstudio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.prefs.FontUtils;
import com.belnefen.earstudio.view.Custom_EditText2;
import com.belnefen.earstudio.view.Custom_HorizontalSeekBar;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import java.util.Locale;

/**
 * The activity is its own click listener for the back arrow, the three estimation radio buttons
 * and both version overlays. It is also the editor action listener for the impedance and
 * sensitivity fields. Because of this, onClick and onEditorAction serve several views and must
 * branch on the view id or the action.
 */
public class VolumeControlActivity extends AppCompatActivity
   implements View.OnClickListener, TextView.OnEditorActionListener {
   /**
    * Holds the latest maximum limit in dB, computed while the limit slider moves. onProgressEnd
    * sends this value rather than recomputing it from the bar. The field is static, so every
    * instance of the screen shares it, and the static block below starts it at 0.
    */
   private static float maxVolumeDb;
   /**
    * Both trim bars run 0..120, and only multiples of 10 are used. Progress p stands for p/20 - 6
    * dB, so 0 is -6.0 dB, 60 is -3.0 dB and 120 is 0.0 dB, giving thirteen 0.5 dB steps.
    */
   private Custom_HorizontalSeekBar channelTrimLeft, channelTrimRight;
   /**
    * The limit bar runs 0..66, and progress p stands for p - 60 dB, so 0 is -60 dB and 66 is +6
    * dB.
    */
   private Custom_HorizontalSeekBar maxVolumeSeekBar;
   /**
    * channelTrimDisable and maxvolumeLimitDisable are overlays. Each is made visible when the
    * device version is too low for its section and hidden otherwise.
    */
   private View channelTrimArea, channelTrimDisable, maxvolumeLimitArea,
      maxvolumeLimitDisable, volumeControlScroll;
   /**
    * These grid pieces fade together with their slider. When disabled, the top and bottom pieces
    * drop to 0.7 alpha and the value piece to 0.5; when enabled, all return to 1.0.
    */
   private View gridviewChannelLTop, gridviewChannelLBottom, gridviewChannelLVal;
   private View gridviewChannelRTop, gridviewChannelRBottom, gridviewChannelRVal;
   private View gridviewMaxvolumeLimitTop, gridviewMaxvolumeLimitBottom,
      gridviewMaxvolumeLimitVal;
   private TextView leftChannelValue, rightChannelValue, maxVolumeValue, ohmText;
   private TextView dbText, dbNoticeText;

   private View estimationArea;
   private RadioGroup estimationGroup;
   private ImageView backButton;
   private RadioButton estimationDisable, estimationPreamp, estimationHeadphone;
   private Custom_EditText2 ohmEditText, dbEditText;
   private TextView toolbarText, ohmNoticeText;
   private TextView estimationDescription, outputStateText;
   /**
    * Reads the connection flag from the singleton, not from the intent, and rebuilds the enabled
    * and disabled states through applyConnectionState.
    */
   private BroadcastReceiver usbConnectionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean usbConnected =
            CommandManager.getInstance(VolumeControlActivity.this.getApplicationContext())
               .connected;
         VolumeControlActivity.this.applyConnectionState(usbConnected);
      }
   };
   /**
    * Runs when the call state changes. Trim and limit are both repainted because both sections are
    * disabled while activeCallState is 1.
    */
   private BroadcastReceiver activeCallReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         int callState =
            CommandManager.getInstance(VolumeControlActivity.this.getApplicationContext())
               .activeCallState;
         VolumeControlActivity.this.onSettingsChanged(callState);
      }
   };
   /**
    * Pushes the singleton's current trims onto the bars; setChannelTrim converts dB back to
    * progress.
    */
   private BroadcastReceiver channelTrimReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         float leftVolume = CommandManager
            .getInstance(VolumeControlActivity.this.getApplicationContext()).trimLeftVolume;
         float rightVolume = CommandManager
            .getInstance(VolumeControlActivity.this.getApplicationContext()).trimRightVolume;
         VolumeControlActivity.this.setChannelTrim(leftVolume, rightVolume);
      }
   };
   /**
    * Maps the singleton's output type code onto the notice text. Codes outside 0..3 leave the text
    * unchanged.
    */
   private BroadcastReceiver audioOutReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         int audioOutput =
            CommandManager.getInstance(VolumeControlActivity.this.getApplicationContext())
               .audioOutputType;
         VolumeControlActivity.this.setOutputState(audioOutput);
      }
   };
   /**
    * Moves the limit bar to the singleton's current limit through setMaxVolumeLimit.
    */
   private BroadcastReceiver maxLimitReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         float maxLimitVolume = CommandManager
            .getInstance(VolumeControlActivity.this.getApplicationContext()).maxLimitVolume;
         VolumeControlActivity.this.setMaxVolumeLimit(maxLimitVolume);
      }
   };
   /**
    * Runs a full resync of every section from the singleton and preferences instead of clearing
    * the screen itself.
    */
   private BroadcastReceiver removeDeviceReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         VolumeControlActivity.this.syncFromSettings();
      }
   };

   /**
    * Registers one receiver for one action on the application's LocalBroadcastManager. Only
    * broadcasts sent through that same in-process manager reach it, and each receiver gets its own
    * filter holding just its action.
    */
   private void listenFor(String action, BroadcastReceiver receiver) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(action);
      LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(receiver, filter);
   }

   /**
    * Passing true registers all six receivers and passing false unregisters them. onStart passes
    * true, while onStop and onDestroy pass false, so the screen only reacts to broadcasts between
    * start and stop.
    */
   private void setReceiversRegistered(boolean registered) {
      if (registered) {
         this.listenFor("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED",
            this.usbConnectionReceiver);
         this.listenFor("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL",
            this.activeCallReceiver);
         this.listenFor("com.belnefen.earstudio.ACTION_USBT_CHANNEL_TRIM_VOLUME",
            this.channelTrimReceiver);
         this.listenFor("com.belnefen.earstudio.ACTION_USBT_AUDIOOUT",
            this.audioOutReceiver);
         this.listenFor("com.belnefen.earstudio.ACTION_USBT_MAX_LIMIT_VOLUME",
            this.maxLimitReceiver);
         this.listenFor("com.belnefen.earstudio.ACTION_USBT_REMOVE_DEVICE",
            this.removeDeviceReceiver);
      } else if (this.usbConnectionReceiver != null) {
         // These six removals mirror the six listenFor calls above. A receiver added there but not
         // removed here would keep repainting a stopped screen.
         LocalBroadcastManager.getInstance(this.getApplicationContext())
            .unregisterReceiver(this.usbConnectionReceiver);
         LocalBroadcastManager.getInstance(this.getApplicationContext())
            .unregisterReceiver(this.activeCallReceiver);
         LocalBroadcastManager.getInstance(this.getApplicationContext())
            .unregisterReceiver(this.channelTrimReceiver);
         LocalBroadcastManager.getInstance(this.getApplicationContext())
            .unregisterReceiver(this.audioOutReceiver);
         LocalBroadcastManager.getInstance(this.getApplicationContext())
            .unregisterReceiver(this.maxLimitReceiver);
         LocalBroadcastManager.getInstance(this.getApplicationContext())
            .unregisterReceiver(this.removeDeviceReceiver);
      }
   }

   /**
    * Repaints every section from cached values in this order: trims, limit, estimation fields,
    * then output text. Because updateEstimationUi runs before setOutputState, the output notice is
    * recoloured as enabled before its text is chosen. Trim and limit only repaint when the
    * connection and address checks inside those methods allow it.
    */
   private void syncFromSettings() {
      this.setChannelTrim(
         CommandManager.getInstance(this.getApplicationContext()).trimLeftVolume,
         CommandManager.getInstance(this.getApplicationContext()).trimRightVolume);
      this.setMaxVolumeLimit(
         CommandManager.getInstance(this.getApplicationContext()).maxLimitVolume);
      this.updateEstimationUi();
      this.setOutputState(
         CommandManager.getInstance(this.getApplicationContext()).audioOutputType);
   }

   /**
    * Binds every view, fixes the slider ranges and default labels (0.0 dB trims, +6.0 dB limit)
    * and wires the listeners. The trim and limit areas start at half opacity. Settings are only
    * loaded here when the stored address is an empty string; in every other case onStart, which
    * runs next, decides the state.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_volumecontrol);
      this.toolbarText = (TextView) findViewById(R.id.vol_control_toolbar_txt);
      this.toolbarText.setTypeface(FontUtils.getTypeface(this.getApplicationContext()), Typeface.BOLD);
      this.backButton = (ImageView) findViewById(R.id.vol_control_back);
      this.backButton.setImageResource(R.drawable.ic_vector_left);
      // Tints the back arrow with the enabled text colour. SRC_ATOP keeps the drawable's shape and
      // replaces its colour.
      this.backButton.getDrawable().setColorFilter(
         this.getResources().getColor(R.color.text_enable_color), PorterDuff.Mode.SRC_ATOP);
      this.backButton.setOnClickListener(this);
      this.channelTrimArea = findViewById(R.id.channel_trim_area);
      // Starts dimmed. setChannelTrim or the connected branch of applyConnectionState raises it to
      // full opacity once editing is allowed.
      this.channelTrimArea.setAlpha(0.5F);
      this.gridviewChannelLTop = findViewById(R.id.gridview_channel_l_top);
      this.gridviewChannelLBottom = findViewById(R.id.gridview_channel_l_bottom);
      this.gridviewChannelLVal = findViewById(R.id.gridview_channel_l_val);
      this.channelTrimLeft = (Custom_HorizontalSeekBar) findViewById(R.id.channel_trim_l);
      // Progress 120 is 0.0 dB, which matches the "L 0.0 dB" label set below.
      this.channelTrimLeft.setMax(120);
      this.channelTrimLeft.setBackground(null);
      this.channelTrimLeft.setProgress(120);
      this.channelTrimLeft.setScale(5.0F);
      this.channelTrimLeft
         .setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
            @Override
            public void onProgressStart(SeekBar seekBar, int progress) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
               // Skips label updates when a device address is stored but the device is not
               // connected. With no stored address, an empty one, or while connected, the label
               // follows the thumb.
               if (!CommandManager
                  .getInstance(VolumeControlActivity.this.getApplicationContext())
                  .connected
                  && DeviceUtils.getDeviceAddress(
                  VolumeControlActivity.this.getApplicationContext()) != null
                  && !DeviceUtils.getDeviceAddress(VolumeControlActivity.this.getApplicationContext())
                  .equals("")) {
                  return;
               }
               // The label only follows progress while the bar reports userDragging or
               // thumbTouched, or while it is not animating. A change reported during animation
               // without a touch leaves the label alone.
               if (VolumeControlActivity.this.channelTrimLeft.userDragging
                  || VolumeControlActivity.this.channelTrimLeft.thumbTouched
                  || !VolumeControlActivity.this.channelTrimLeft.animating) {
                  // Intermediate values are ignored. For progress 70, integer division gives 70 /
                  // 10 = 7, then 7 * 5 = 35 and (35 - 60) / 10 = -2.5, so the label shows "L -2.5"
                  // plus the dB string. Progress 75 changes nothing. The clamp keeps the result
                  // within -6..0.
                  if (seekBar.getProgress() % 10 == 0) {
                     float trimLeftVolume =
                        (seekBar.getProgress() / 10 * 5.0F - 60.0F) / 10.0F;
                     if (trimLeftVolume <= -6.0F) {
                        trimLeftVolume = -6.0F;
                     } else if (trimLeftVolume >= 0.0F) {
                        trimLeftVolume = 0.0F;
                     }

                     VolumeControlActivity.this.leftChannelValue
                        .setText("L "
                           + String.format("%.1f", Float.valueOf(trimLeftVolume)) + " "
                           + VolumeControlActivity.this.getString(R.string.db));
                  }
               }
            }

            @Override
            public void onProgressEnd(SeekBar seekBar, int progress) {
               // Uses the same address test as above, in positive form. The trim is only sent when
               // connected, or when the stored address is null or empty.
               if (CommandManager
                  .getInstance(VolumeControlActivity.this.getApplicationContext())
                  .connected
                  || DeviceUtils.getDeviceAddress(
                  VolumeControlActivity.this.getApplicationContext()) == null
                  || DeviceUtils.getDeviceAddress(VolumeControlActivity.this.getApplicationContext())
                  .equals("")) {
                  // Snaps the bar to the nearest multiple of 10 so the bar and the sent value
                  // agree. For example, 57 becomes round(5.7) = 6, so progress 60; 55 also becomes
                  // round(5.5) = 6.
                  seekBar.setProgress(Math.round(seekBar.getProgress() / 10.0F) * 10);
                  // After snapping, progress 60 gives (6 * 5 - 60) / 10 = -3.0 dB.
                  float trimLeftVolume = (Math.round(seekBar.getProgress() / 10.0F)
                     * 5.0F - 60.0F) / 10.0F;
                  if (trimLeftVolume <= -6.0F) {
                     trimLeftVolume = -6.0F;
                  } else if (trimLeftVolume >= 0.0F) {
                     trimLeftVolume = 0.0F;
                  }

                  // Sends the new left trim together with the right trim currently cached in the
                  // singleton, so the other channel is resent unchanged.
                  CommandManager
                     .getInstance(VolumeControlActivity.this.getApplicationContext())
                     .setTrimVolume(Float.valueOf(trimLeftVolume),
                        Float.valueOf(CommandManager.getInstance(
                           VolumeControlActivity.this.getApplicationContext())
                           .trimRightVolume));
               }
            }
         });
      this.leftChannelValue = (TextView) findViewById(R.id.channel_l_val);
      this.leftChannelValue.setText("L 0.0 dB");
      this.gridviewChannelRTop = findViewById(R.id.gridview_channel_r_top);
      this.gridviewChannelRBottom = findViewById(R.id.gridview_channel_r_bottom);
      this.gridviewChannelRVal = findViewById(R.id.gridview_channel_r_val);
      this.channelTrimRight = (Custom_HorizontalSeekBar) findViewById(R.id.channel_trim_r);
      this.channelTrimRight.setMax(120);
      this.channelTrimRight.setBackground(null);
      this.channelTrimRight.setProgress(120);
      this.channelTrimRight.setScale(5.0F);
      // The right bar's listener mirrors the left one, with the same formulas and guards. Only the
      // label prefix and which channel gets replaced differ.
      this.channelTrimRight
         .setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
            @Override
            public void onProgressStart(SeekBar seekBar, int progress) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
               if (!CommandManager
                  .getInstance(VolumeControlActivity.this.getApplicationContext())
                  .connected
                  && DeviceUtils.getDeviceAddress(
                  VolumeControlActivity.this.getApplicationContext()) != null
                  && !DeviceUtils.getDeviceAddress(VolumeControlActivity.this.getApplicationContext())
                  .equals("")) {
                  return;
               }
               if (VolumeControlActivity.this.channelTrimRight.userDragging
                  || VolumeControlActivity.this.channelTrimRight.thumbTouched
                  || !VolumeControlActivity.this.channelTrimRight.animating) {
                  if (seekBar.getProgress() % 10 == 0) {
                     // Uses the same mapping as the left bar: progress 20 gives (2 * 5 - 60) / 10
                     // = -5.0 dB.
                     float trimRightVolume =
                        (seekBar.getProgress() / 10 * 5.0F - 60.0F) / 10.0F;
                     if (trimRightVolume <= -6.0F) {
                        trimRightVolume = -6.0F;
                     } else if (trimRightVolume >= 0.0F) {
                        trimRightVolume = 0.0F;
                     }

                     VolumeControlActivity.this.rightChannelValue
                        .setText("R "
                           + String.format("%.1f", Float.valueOf(trimRightVolume)) + " "
                           + VolumeControlActivity.this.getString(R.string.db));
                  }
               }
            }

            @Override
            public void onProgressEnd(SeekBar seekBar, int progress) {
               if (CommandManager
                  .getInstance(VolumeControlActivity.this.getApplicationContext())
                  .connected
                  || DeviceUtils.getDeviceAddress(
                  VolumeControlActivity.this.getApplicationContext()) == null
                  || DeviceUtils.getDeviceAddress(VolumeControlActivity.this.getApplicationContext())
                  .equals("")) {
                  // Snap example: 118 gives round(11.8) = 12, so progress 120, and (12 * 5 - 60) /
                  // 10 = 0.0 dB.
                  seekBar.setProgress(Math.round(seekBar.getProgress() / 10.0F) * 10);
                  float trimRightVolume =
                     (Math.round(seekBar.getProgress() / 10.0F) * 5.0F - 60.0F) / 10.0F;
                  if (trimRightVolume <= -6.0F) {
                     trimRightVolume = -6.0F;
                  } else if (trimRightVolume >= 0.0F) {
                     trimRightVolume = 0.0F;
                  }

                  // Keeps the cached left trim and replaces only the right one.
                  CommandManager
                     .getInstance(VolumeControlActivity.this.getApplicationContext())
                     .setTrimVolume(Float.valueOf(
                        CommandManager
                           .getInstance(
                              VolumeControlActivity.this.getApplicationContext())
                           .trimLeftVolume),
                        Float.valueOf(trimRightVolume));
               }
            }
         });
      this.rightChannelValue = (TextView) findViewById(R.id.channel_r_val);
      this.rightChannelValue.setText("R 0.0 dB");
      this.channelTrimDisable = findViewById(R.id.channel_trim_disable);
      // Both overlays are painted with the disable colour and start hidden. setChannelTrim,
      // setMaxVolumeLimit and applyConnectionState show them for low device versions.
      this.channelTrimDisable.setBackground(
         this.getResources().getDrawable(R.color.fw_disable_color));
      this.channelTrimDisable.setVisibility(View.GONE);
      this.channelTrimDisable.setOnClickListener(this);
      this.maxvolumeLimitArea = findViewById(R.id.maxvolume_limit_area);
      this.maxvolumeLimitArea.setAlpha(0.5F);
      this.gridviewMaxvolumeLimitTop =
         findViewById(R.id.gridview_maxvolume_limit_top);
      this.gridviewMaxvolumeLimitBottom =
         findViewById(R.id.gridview_maxvolume_limit_bottom);
      this.gridviewMaxvolumeLimitVal =
         findViewById(R.id.gridview_maxvolume_limit_val);
      this.maxVolumeSeekBar = (Custom_HorizontalSeekBar) findViewById(R.id.maxvolume_limit_seekbar);
      // Gives 66 steps of 1 dB from -60 to +6. Progress 66 is +6.0 dB, which matches the default
      // label.
      this.maxVolumeSeekBar.setMax(66);
      this.maxVolumeSeekBar.setBackground(null);
      this.maxVolumeSeekBar.setProgress(66);
      this.maxVolumeSeekBar.setScale(10.0F);
      this.maxVolumeSeekBar
         .setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
            @Override
            public void onProgressStart(SeekBar seekBar, int progress) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
               // Unlike the trim bars, this listener wraps all its work in the positive address
               // test instead of returning early. When an address is stored but the device is not
               // connected, neither maxVolumeDb nor the label changes.
               if (CommandManager
                  .getInstance(VolumeControlActivity.this.getApplicationContext())
                  .connected
                  || DeviceUtils.getDeviceAddress(
                  VolumeControlActivity.this.getApplicationContext()) == null
                  || DeviceUtils.getDeviceAddress(VolumeControlActivity.this.getApplicationContext())
                  .equals("")) {
                  // (p * 10 - 600) / 10 equals p - 60, so progress 48 gives (480 - 600) / 10 =
                  // -12.0 dB. Since p is an integer, every limit is a whole dB, and the clamp
                  // holds it within -60..+6.
                  float maxLimitVolume =
                     (seekBar.getProgress() * 10 - 600.0F) / 10.0F;
                  if (maxLimitVolume <= -60.0F) {
                     maxLimitVolume = -60.0F;
                  } else if (maxLimitVolume >= 6.0F) {
                     maxLimitVolume = 6.0F;
                  }

                  // Stored before the animation check, so the value sent on release tracks the bar
                  // even when the label update below is skipped.
                  VolumeControlActivity.maxVolumeDb = maxLimitVolume;
                  // Skips only the label update, and only while the bar animates without a drag or
                  // thumb touch.
                  if (!VolumeControlActivity.this.maxVolumeSeekBar.userDragging
                     && !VolumeControlActivity.this.maxVolumeSeekBar.thumbTouched
                     && VolumeControlActivity.this.maxVolumeSeekBar.animating) {
                     return;
                  }

                  VolumeControlActivity.this.maxVolumeValue
                     .setText(String.format("%.1f", Float.valueOf(maxLimitVolume)) + " "
                        + VolumeControlActivity.this.getString(R.string.db));
               }
            }

            @Override
            public void onProgressEnd(SeekBar seekBar, int progress) {
               if (CommandManager
                  .getInstance(VolumeControlActivity.this.getApplicationContext())
                  .connected
                  || DeviceUtils.getDeviceAddress(
                  VolumeControlActivity.this.getApplicationContext()) == null
                  || DeviceUtils.getDeviceAddress(VolumeControlActivity.this.getApplicationContext())
                  .equals("")) {
                  // Sends the last value computed in onProgressChanged rather than one derived
                  // from the bar's final position.
                  CommandManager
                     .getInstance(VolumeControlActivity.this.getApplicationContext())
                     .setMaxLimitVolume(Float.valueOf(VolumeControlActivity.maxVolumeDb));
               }
            }
         });
      this.maxVolumeValue = (TextView) findViewById(R.id.maxvolume_limit_val);
      this.maxVolumeValue.setText("6.0 dB");
      this.maxvolumeLimitDisable = findViewById(R.id.maxvolume_limit_disable);
      this.maxvolumeLimitDisable.setBackground(
         this.getResources().getDrawable(R.color.fw_disable_color));
      this.maxvolumeLimitDisable.setVisibility(View.GONE);
      this.maxvolumeLimitDisable.setOnClickListener(this);
      this.volumeControlScroll = findViewById(R.id.volumecontrol_scroll);
      // Lifting a finger on the scroll area commits both text fields and hides the keyboard, so a
      // tap outside the fields acts as finishing input.
      this.volumeControlScroll.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
               VolumeControlActivity.this.commitTextInputs();
               VolumeControlActivity.this.hideSoftKeyboard(v);
            }

            // Returning false leaves the event unconsumed, so the scroll view still handles it
            // itself.
            return false;
         }
      });
      this.estimationArea = findViewById(R.id.estimation_area);
      this.estimationGroup = (RadioGroup) findViewById(R.id.estimation_group);
      this.estimationDisable = (RadioButton) findViewById(R.id.estimation_disable);
      this.estimationDisable.setBackground(null);
      this.estimationDisable.setOnClickListener(this);
      this.estimationPreamp = (RadioButton) findViewById(R.id.estimation_preamp);
      this.estimationPreamp.setBackground(null);
      this.estimationPreamp.setOnClickListener(this);
      this.estimationHeadphone = (RadioButton) findViewById(R.id.estimation_headphone);
      this.estimationHeadphone.setBackground(null);
      this.estimationHeadphone.setOnClickListener(this);
      this.ohmNoticeText = (TextView) findViewById(R.id.ohm_notice_text);
      this.ohmNoticeText.setTextColor(this.getResources().getColor(R.color.text_enable_color));
      this.ohmEditText = (Custom_EditText2) findViewById(R.id.ohm_edittext);
      this.ohmEditText.setOnEditorActionListener(this);
      this.ohmEditText.setTextColor(this.getResources().getColor(R.color.black));
      this.ohmEditText.setBackground(this.getResources().getDrawable(R.color.text_enable_color));
      // When the field reports a back press, its text is committed, so values typed before
      // dismissing the keyboard are kept.
      this.ohmEditText.setOnBackPressListener(new Custom_EditText2.OnBackPressListener() {
         @Override
         public void onBackPress() {
            VolumeControlActivity.this.commitTextInputs();
         }
      });
      this.ohmText = (TextView) findViewById(R.id.ohm_text);
      this.ohmText.setTextColor(this.getResources().getColor(R.color.text_enable_color));
      this.dbNoticeText = (TextView) findViewById(R.id.db_notice_text);
      this.dbNoticeText.setTextColor(this.getResources().getColor(R.color.text_enable_color));
      this.dbEditText = (Custom_EditText2) findViewById(R.id.db_edittext);
      this.dbEditText.setOnEditorActionListener(this);
      this.dbEditText.setTextColor(this.getResources().getColor(R.color.black));
      this.dbEditText.setBackground(this.getResources().getDrawable(R.color.text_enable_color));
      this.dbEditText.setOnBackPressListener(new Custom_EditText2.OnBackPressListener() {
         @Override
         public void onBackPress() {
            VolumeControlActivity.this.commitTextInputs();
         }
      });
      this.dbText = (TextView) findViewById(R.id.db_text);
      this.dbText.setTextColor(this.getResources().getColor(R.color.text_enable_color));
      this.estimationDescription = (TextView) findViewById(R.id.estimation_des);
      this.estimationDescription.setTextColor(this.getResources().getColor(R.color.text_enable_color));
      this.outputStateText = (TextView) findViewById(R.id.notice_output_state);
      this.outputStateText.setTextColor(this.getResources().getColor(R.color.text_enable_color));
      // Placeholder text until setOutputState receives a real output type.
      this.outputStateText.setText(this.getResources().getString(R.string.output_state_balanced_1));
      // Settings are loaded at creation only when the stored address is non-null and empty. Every
      // other case is left to onStart, which runs after onCreate.
      if (DeviceUtils.getDeviceAddress(this.getApplicationContext()) != null
         && DeviceUtils.getDeviceAddress(this.getApplicationContext()).equals("")) {
         this.syncFromSettings();
      }
   }

   /**
    * Hides the soft keyboard for whatever window the given view is attached to; flag 0 adds no
    * extra conditions.
    */
   public void hideSoftKeyboard(View view) {
      InputMethodManager imm =
         (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
   }

   /**
    * Back finishes the screen with the slide animation. Each estimation radio stores its mode (0,
    * 1 or 2) through DeviceUtils and recolours the input rows, and the impedance and sensitivity
    * fields are enabled only for mode 2. The two overlays also call here, but their ids match no
    * case, so tapping them only commits the text fields.
    */
   @Override
   public void onClick(View view) {
      switch (view.getId()) {
         case R.id.vol_control_back:
            this.finish();
            // Uses the same animation pair as the back key path in onKeyDown.
            this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            break;
         case R.id.estimation_disable:
            // Modes 0 and 1 share the same disabled styling. The typed text stays in the fields,
            // but they can no longer be edited.
            DeviceUtils.setEstimationMode(this.getApplicationContext(), 0);
            this.ohmNoticeText.setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.ohmEditText.setBackground(this.getResources().getDrawable(R.color.text_disable_color));
            this.ohmEditText.setEnabled(false);
            this.ohmText.setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.dbNoticeText.setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.dbEditText.setBackground(this.getResources().getDrawable(R.color.text_disable_color));
            this.dbEditText.setEnabled(false);
            this.dbText.setTextColor(this.getResources().getColor(R.color.text_disable_color));
            break;
         case R.id.estimation_preamp:
            DeviceUtils.setEstimationMode(this.getApplicationContext(), 1);
            this.ohmNoticeText.setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.ohmEditText.setBackground(this.getResources().getDrawable(R.color.text_disable_color));
            this.ohmEditText.setEnabled(false);
            this.ohmText.setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.dbNoticeText.setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.dbEditText.setBackground(this.getResources().getDrawable(R.color.text_disable_color));
            this.dbEditText.setEnabled(false);
            this.dbText.setTextColor(this.getResources().getColor(R.color.text_disable_color));
            break;
         case R.id.estimation_headphone:
            DeviceUtils.setEstimationMode(this.getApplicationContext(), 2);
            this.ohmNoticeText.setTextColor(this.getResources().getColor(R.color.text_enable_color));
            this.ohmEditText.setBackground(this.getResources().getDrawable(R.color.text_enable_color));
            this.ohmEditText.setEnabled(true);
            this.ohmText.setTextColor(this.getResources().getColor(R.color.text_enable_color));
            this.dbNoticeText.setTextColor(this.getResources().getColor(R.color.text_enable_color));
            this.dbEditText.setBackground(this.getResources().getDrawable(R.color.text_enable_color));
            this.dbEditText.setEnabled(true);
            this.dbText.setTextColor(this.getResources().getColor(R.color.text_enable_color));
            break;
      }

      // Runs for every click, including back after finish, so pending text in either field is
      // validated and saved before the screen leaves or the mode switches.
      this.commitTextInputs();
   }

   /**
    * Applies a connection change. When disconnected, a null or non-empty stored address disables
    * every section and resets the limit display, while an empty address triggers a resync from
    * settings instead. When connected, each slider section is either enabled or covered by its
    * overlay depending on device version, and the estimation section is re-enabled. Slider
    * positions are not changed in the connected branch.
    */
   private void applyConnectionState(boolean connected) {
      if (!connected) {
         if (DeviceUtils.getDeviceAddress(this.getApplicationContext()) == null
            || !DeviceUtils.getDeviceAddress(this.getApplicationContext()).equals("")) {
            this.channelTrimArea.setAlpha(0.5F);
            this.channelTrimLeft.setEnabled(false);
            this.channelTrimRight.setEnabled(false);
            this.gridviewChannelLTop.setAlpha(0.7F);
            this.gridviewChannelLBottom.setAlpha(0.7F);
            this.gridviewChannelLVal.setAlpha(0.5F);
            this.leftChannelValue
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.gridviewChannelRTop.setAlpha(0.7F);
            this.gridviewChannelRBottom.setAlpha(0.7F);
            this.gridviewChannelRVal.setAlpha(0.5F);
            this.rightChannelValue
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.channelTrimDisable.setVisibility(View.GONE);
            this.maxvolumeLimitArea.setAlpha(0.5F);
            // Resets the bar to progress 66, and the label below to "6.0 dB", so a disconnected
            // screen shows the +6 dB top of the range.
            this.maxVolumeSeekBar.setProgress(66);
            this.maxVolumeSeekBar.setEnabled(false);
            this.gridviewMaxvolumeLimitTop.setAlpha(0.7F);
            this.gridviewMaxvolumeLimitBottom.setAlpha(0.7F);
            this.gridviewMaxvolumeLimitVal.setAlpha(0.5F);
            this.maxVolumeValue
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.maxVolumeValue.setText("6.0 dB");
            this.maxvolumeLimitDisable.setVisibility(View.GONE);
            this.outputStateText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            // Clears the radio selection and reloads both fields from preferences, dropping any
            // unsaved typing, before disabling them.
            this.estimationGroup.clearCheck();
            this.ohmEditText
               .setText(String.valueOf(
                  DeviceUtils.getImpedance(this.getApplicationContext())).trim());
            this.ohmEditText.setEnabled(false);
            this.ohmEditText
               .setBackground(this.getResources().getDrawable(R.color.text_disable_color));
            this.dbEditText
               .setText(String.valueOf(
                  DeviceUtils.getSensitivity(this.getApplicationContext())).trim());
            this.dbEditText.setEnabled(false);
            this.dbEditText
               .setBackground(this.getResources().getDrawable(R.color.text_disable_color));
            this.ohmNoticeText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.ohmText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.dbNoticeText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.dbText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.estimationArea.setAlpha(0.5F);
            this.estimationDisable.setEnabled(false);
            this.estimationPreamp.setEnabled(false);
            this.estimationHeadphone.setEnabled(false);
            this.estimationDescription
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
         } else {
            // With an empty stored address, cached values are shown, and unless a call is active,
            // setChannelTrim and setMaxVolumeLimit leave the sliders enabled.
            this.syncFromSettings();
         }
      } else {
         // Trim requires deviceVersion of at least 10301. Below that, both bars are disabled and
         // the overlay is shown. This check does not look at the call state, whereas
         // setChannelTrim does.
         if (CommandManager.getInstance(this.getApplicationContext()).deviceVersion >= 10301) {
            this.channelTrimArea.setAlpha(1.0F);
            this.channelTrimLeft.setEnabled(true);
            this.channelTrimRight.setEnabled(true);
            this.gridviewChannelLTop.setAlpha(1.0F);
            this.gridviewChannelLBottom.setAlpha(1.0F);
            this.gridviewChannelLVal.setAlpha(1.0F);
            this.leftChannelValue
               .setTextColor(this.getResources().getColor(R.color.text_enable_color));
            this.gridviewChannelRTop.setAlpha(1.0F);
            this.gridviewChannelRBottom.setAlpha(1.0F);
            this.gridviewChannelRVal.setAlpha(1.0F);
            this.rightChannelValue
               .setTextColor(this.getResources().getColor(R.color.text_enable_color));
            this.channelTrimDisable.setVisibility(View.GONE);
         } else {
            this.channelTrimArea.setAlpha(0.5F);
            this.channelTrimLeft.setEnabled(false);
            this.channelTrimRight.setEnabled(false);
            this.gridviewChannelLTop.setAlpha(0.7F);
            this.gridviewChannelLBottom.setAlpha(0.7F);
            this.gridviewChannelLVal.setAlpha(0.5F);
            this.leftChannelValue
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.gridviewChannelRTop.setAlpha(0.7F);
            this.gridviewChannelRBottom.setAlpha(0.7F);
            this.gridviewChannelRVal.setAlpha(0.5F);
            this.rightChannelValue
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.channelTrimDisable.setVisibility(View.VISIBLE);
         }

         // The limit requires deviceVersion of at least 10400, a higher bound than trim. A device
         // between the two bounds gets trim but sees the limit overlay.
         if (CommandManager.getInstance(this.getApplicationContext()).deviceVersion >= 10400) {
            this.maxvolumeLimitArea.setAlpha(1.0F);
            this.maxVolumeSeekBar.setEnabled(true);
            this.gridviewMaxvolumeLimitTop.setAlpha(1.0F);
            this.gridviewMaxvolumeLimitBottom.setAlpha(1.0F);
            this.gridviewMaxvolumeLimitVal.setAlpha(1.0F);
            this.maxVolumeValue
               .setTextColor(this.getResources().getColor(R.color.text_enable_color));
            this.maxvolumeLimitDisable.setVisibility(View.GONE);
         } else {
            this.maxvolumeLimitArea.setAlpha(0.5F);
            this.maxVolumeSeekBar.setEnabled(false);
            this.gridviewMaxvolumeLimitTop.setAlpha(0.7F);
            this.gridviewMaxvolumeLimitBottom.setAlpha(0.7F);
            this.gridviewMaxvolumeLimitVal.setAlpha(0.5F);
            this.maxVolumeValue
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.maxvolumeLimitDisable.setVisibility(View.VISIBLE);
         }

         this.updateEstimationUi();
      }
   }

   /**
    * Codes 0 and 1 pick the two unbalanced strings, and 2 and 3 pick the two balanced strings. Any
    * other code leaves the current text.
    */
   private void setOutputState(int audioOutput) {
      switch (audioOutput) {
         case 0:
            this.outputStateText
               .setText(this.getResources().getString(R.string.output_state_unbalanced_1));
            break;
         case 1:
            this.outputStateText
               .setText(this.getResources().getString(R.string.output_state_unbalanced_2));
            break;
         case 2:
            this.outputStateText
               .setText(this.getResources().getString(R.string.output_state_balanced_1));
            break;
         case 3:
            this.outputStateText
               .setText(this.getResources().getString(R.string.output_state_balanced_2));
      }
   }

   /**
    * Moves both trim bars to the given dB values and sets their enabled look. Nothing happens when
    * an address is stored but the device is not connected. Otherwise, if the version is at least
    * 10301 or the stored address is empty, the bars are positioned and then either disabled during
    * a call (state 1) or enabled. Below that version, the overlay is shown and the bars stay where
    * they were.
    */
   private void setChannelTrim(float leftVolume, float rightVolume) {
      if (CommandManager.getInstance(this.getApplicationContext()).connected
         || DeviceUtils.getDeviceAddress(this.getApplicationContext()) == null
         || DeviceUtils.getDeviceAddress(this.getApplicationContext()).equals("")) {
         if (CommandManager.getInstance(this.getApplicationContext()).deviceVersion >= 10301
            || DeviceUtils.getDeviceAddress(this.getApplicationContext()) != null
            && DeviceUtils.getDeviceAddress(this.getApplicationContext()).equals("")) {
            this.channelTrimDisable.setVisibility(View.GONE);
            // trim of -6..0 dB maps to progress 0..120
            float leftProgress = 2.0F * leftVolume * 10.0F + 120.0F;
            // Example: -3.0 dB gives 2 * -3 * 10 + 120 = 60, the inverse of the listener's
            // formula. Anything below -6 dB clamps to 0, and anything above 0 dB clamps to the
            // bar's max of 120.
            if (leftProgress <= 0.0F) {
               leftProgress = 0.0F;
            } else if (leftProgress >= (float)this.channelTrimLeft
               .getMax()) {
               leftProgress = (float)this.channelTrimLeft.getMax();
            }

            // The cast truncates toward zero, so -2.26 dB gives 74.8 and progress 74.
            this.channelTrimLeft.setProgress((int)leftProgress);
            float rightProgress = 2.0F * rightVolume * 10.0F + 120.0F;
            if (rightProgress <= 0.0F) {
               rightProgress = 0.0F;
            } else if (rightProgress >= (float)this.channelTrimRight
               .getMax()) {
               rightProgress = (float)this.channelTrimRight.getMax();
            }

            this.channelTrimRight.setProgress((int)rightProgress);
            // Call state 1 disables both bars and fades their rows. Their positions were already
            // updated above, so they still show the device's values.
            if (CommandManager.getInstance(this.getApplicationContext()).activeCallState == 1) {
               this.channelTrimArea.setAlpha(0.5F);
               this.channelTrimLeft.setEnabled(false);
               this.channelTrimRight.setEnabled(false);
               this.gridviewChannelLTop.setAlpha(0.7F);
               this.gridviewChannelLBottom.setAlpha(0.7F);
               this.gridviewChannelLVal.setAlpha(0.5F);
               this.leftChannelValue
                  .setTextColor(this.getResources().getColor(R.color.text_disable_color));
               this.gridviewChannelRTop.setAlpha(0.7F);
               this.gridviewChannelRBottom.setAlpha(0.7F);
               this.gridviewChannelRVal.setAlpha(0.5F);
               this.rightChannelValue
                  .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            } else {
               this.channelTrimArea.setAlpha(1.0F);
               this.channelTrimLeft.setEnabled(true);
               this.channelTrimRight.setEnabled(true);
               this.gridviewChannelLTop.setAlpha(1.0F);
               this.gridviewChannelLBottom.setAlpha(1.0F);
               this.gridviewChannelLVal.setAlpha(1.0F);
               this.leftChannelValue
                  .setTextColor(this.getResources().getColor(R.color.text_enable_color));
               this.gridviewChannelRTop.setAlpha(1.0F);
               this.gridviewChannelRBottom.setAlpha(1.0F);
               this.gridviewChannelRVal.setAlpha(1.0F);
               this.rightChannelValue
                  .setTextColor(this.getResources().getColor(R.color.text_enable_color));
            }
         } else {
            // When the version is too low, the overlay is shown and both rows are disabled, and
            // the incoming values are not applied to the bars.
            this.channelTrimDisable.setVisibility(View.VISIBLE);
            this.channelTrimArea.setAlpha(0.5F);
            this.channelTrimLeft.setEnabled(false);
            this.channelTrimRight.setEnabled(false);
            this.gridviewChannelLTop.setAlpha(0.7F);
            this.gridviewChannelLBottom.setAlpha(0.7F);
            this.gridviewChannelLVal.setAlpha(0.5F);
            this.leftChannelValue
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.gridviewChannelRTop.setAlpha(0.7F);
            this.gridviewChannelRBottom.setAlpha(0.7F);
            this.gridviewChannelRVal.setAlpha(0.5F);
            this.rightChannelValue
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
         }
      }
   }

   /**
    * Follows the same gating as setChannelTrim, but with version 10400. It positions the limit
    * bar, then disables it during a call (state 1) or enables it otherwise.
    */
   private void setMaxVolumeLimit(float volume) {
      if (CommandManager.getInstance(this.getApplicationContext()).connected
         || DeviceUtils.getDeviceAddress(this.getApplicationContext()) == null
         || DeviceUtils.getDeviceAddress(this.getApplicationContext()).equals("")) {
         if (CommandManager.getInstance(this.getApplicationContext()).deviceVersion >= 10400
            || DeviceUtils.getDeviceAddress(this.getApplicationContext()) != null
            && DeviceUtils.getDeviceAddress(this.getApplicationContext()).equals("")) {
            this.maxvolumeLimitDisable.setVisibility(View.GONE);
            // limit of -60..6 dB maps to progress 0..66
            float maxLimitProgress = 60.0F + volume;
            // progress = 60 + dB, so -12 dB gives 48 and +6 dB gives 66. Values below -60 clamp to
            // 0, and values above +6 clamp to 66.
            if (maxLimitProgress <= 0.0F) {
               maxLimitProgress = 0.0F;
            } else if (maxLimitProgress >= 66.0F) {
               maxLimitProgress = 66.0F;
            }

            // The cast truncates toward zero, so -12.5 dB gives 47.5 and progress 47.
            this.maxVolumeSeekBar.setProgress((int)maxLimitProgress);
            if (CommandManager.getInstance(this.getApplicationContext()).activeCallState == 1) {
               this.maxvolumeLimitArea.setAlpha(0.5F);
               this.maxVolumeSeekBar.setEnabled(false);
               this.gridviewMaxvolumeLimitTop.setAlpha(0.7F);
               this.gridviewMaxvolumeLimitBottom.setAlpha(0.7F);
               this.gridviewMaxvolumeLimitVal.setAlpha(0.5F);
               this.maxVolumeValue
                  .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            } else {
               this.maxvolumeLimitArea.setAlpha(1.0F);
               this.maxVolumeSeekBar.setEnabled(true);
               this.gridviewMaxvolumeLimitTop.setAlpha(1.0F);
               this.gridviewMaxvolumeLimitBottom.setAlpha(1.0F);
               this.gridviewMaxvolumeLimitVal.setAlpha(1.0F);
               this.maxVolumeValue
                  .setTextColor(this.getResources().getColor(R.color.text_enable_color));
            }
         } else {
            this.maxvolumeLimitDisable.setVisibility(View.VISIBLE);
            this.maxvolumeLimitArea.setAlpha(0.5F);
            this.maxVolumeSeekBar.setEnabled(false);
            this.gridviewMaxvolumeLimitTop.setAlpha(0.7F);
            this.gridviewMaxvolumeLimitBottom.setAlpha(0.7F);
            this.gridviewMaxvolumeLimitVal.setAlpha(0.5F);
            this.maxVolumeValue
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
         }
      }
   }

   /**
    * Repaints trim and limit from the singleton. Both methods read activeCallState themselves when
    * deciding whether to disable the sliders.
    */
   private void onSettingsChanged(int callState) {
      this.setChannelTrim(
         CommandManager.getInstance(this.getApplicationContext()).trimLeftVolume,
         CommandManager.getInstance(this.getApplicationContext()).trimRightVolume);
      this.setMaxVolumeLimit(
         CommandManager.getInstance(this.getApplicationContext()).maxLimitVolume);
   }

   /**
    * Registers the receivers before painting, so a change broadcast after this point still reaches
    * the screen. When connected, trim, limit, output text and estimation are repainted from cached
    * values; when not, the stored address decides between a disabled layout and a settings sync.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.setReceiversRegistered(true);
      if (CommandManager.getInstance(this.getApplicationContext()).connected) {
         this.onSettingsChanged(
            CommandManager.getInstance(this.getApplicationContext()).activeCallState);
         this.setOutputState(
            CommandManager.getInstance(this.getApplicationContext()).audioOutputType);
         this.updateEstimationUi();
      } else {
         // A null or non-empty address while disconnected gives largely the same disabled layout
         // as applyConnectionState. The difference is that the trim area's own alpha and the two
         // overlays are left as they are.
         if (DeviceUtils.getDeviceAddress(this.getApplicationContext()) == null
            || !DeviceUtils.getDeviceAddress(this.getApplicationContext()).equals("")) {
            this.channelTrimLeft.setEnabled(false);
            this.channelTrimRight.setEnabled(false);
            this.gridviewChannelLTop.setAlpha(0.7F);
            this.gridviewChannelLBottom.setAlpha(0.7F);
            this.gridviewChannelLVal.setAlpha(0.5F);
            this.leftChannelValue
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.gridviewChannelRTop.setAlpha(0.7F);
            this.gridviewChannelRBottom.setAlpha(0.7F);
            this.gridviewChannelRVal.setAlpha(0.5F);
            this.rightChannelValue
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.maxvolumeLimitArea.setAlpha(0.5F);
            this.maxVolumeSeekBar.setProgress(66);
            this.maxVolumeSeekBar.setEnabled(false);
            this.gridviewMaxvolumeLimitTop.setAlpha(0.7F);
            this.gridviewMaxvolumeLimitBottom.setAlpha(0.7F);
            this.gridviewMaxvolumeLimitVal.setAlpha(0.5F);
            this.maxVolumeValue
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.maxVolumeValue.setText("6.0 dB");
            this.outputStateText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.estimationGroup.clearCheck();
            this.ohmEditText
               .setText(String.valueOf(
                  DeviceUtils.getImpedance(this.getApplicationContext())).trim());
            this.ohmEditText.setEnabled(false);
            this.ohmEditText
               .setBackground(this.getResources().getDrawable(R.color.text_disable_color));
            this.dbEditText
               .setText(String.valueOf(
                  DeviceUtils.getSensitivity(this.getApplicationContext())).trim());
            this.dbEditText.setEnabled(false);
            this.dbEditText
               .setBackground(this.getResources().getDrawable(R.color.text_disable_color));
            this.estimationArea.setAlpha(0.5F);
            this.ohmNoticeText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.ohmText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.dbNoticeText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.dbText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.estimationDisable.setEnabled(false);
            this.estimationPreamp.setEnabled(false);
            this.estimationHeadphone.setEnabled(false);
            this.estimationDescription
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
         } else {
            this.syncFromSettings();
         }
      }

   }

   /**
    * Enables the estimation section, reloads both fields from preferences (discarding unsaved
    * typing), then applies the stored mode. It is called from applyConnectionState, onStart and
    * syncFromSettings.
    */
   public void updateEstimationUi() {
      this.outputStateText.setTextColor(this.getResources().getColor(R.color.text_enable_color));
      this.ohmEditText
         .setText(String.valueOf(DeviceUtils.getImpedance(this.getApplicationContext()))
            .trim());
      // Both fields are enabled here and then disabled again below for modes 0 and 1. If the
      // stored mode is outside 0..2, no radio is checked and both fields stay enabled with
      // whatever colours they already had.
      this.ohmEditText.setEnabled(true);
      this.dbEditText
         .setText(String.valueOf(DeviceUtils.getSensitivity(this.getApplicationContext()))
            .trim());
      this.dbEditText.setEnabled(true);
      this.estimationArea.setAlpha(1.0F);
      this.estimationDisable.setEnabled(true);
      this.estimationPreamp.setEnabled(true);
      this.estimationHeadphone.setEnabled(true);
      this.estimationDescription
         .setTextColor(this.getResources().getColor(R.color.text_enable_color));
      // The mode styling matches onClick: modes 0 and 1 lock the fields and mode 2 unlocks them.
      // Checking a radio through the group only sets the selection; onClick is not involved.
      switch (DeviceUtils.getEstimationMode(this.getApplicationContext())) {
         case 0:
            this.estimationGroup.check(this.estimationDisable.getId());
            this.ohmNoticeText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.ohmEditText
               .setBackground(this.getResources().getDrawable(R.color.text_disable_color));
            this.ohmEditText.setEnabled(false);
            this.ohmText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.dbNoticeText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.dbEditText
               .setBackground(this.getResources().getDrawable(R.color.text_disable_color));
            this.dbEditText.setEnabled(false);
            this.dbText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            break;
         case 1:
            this.estimationGroup.check(this.estimationPreamp.getId());
            this.ohmNoticeText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.ohmEditText
               .setBackground(this.getResources().getDrawable(R.color.text_disable_color));
            this.ohmEditText.setEnabled(false);
            this.ohmText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.dbNoticeText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            this.dbEditText
               .setBackground(this.getResources().getDrawable(R.color.text_disable_color));
            this.dbEditText.setEnabled(false);
            this.dbText
               .setTextColor(this.getResources().getColor(R.color.text_disable_color));
            break;
         case 2:
            this.estimationGroup.check(this.estimationHeadphone.getId());
            this.ohmNoticeText
               .setTextColor(this.getResources().getColor(R.color.text_enable_color));
            this.ohmEditText
               .setBackground(this.getResources().getDrawable(R.color.text_enable_color));
            this.ohmEditText.setEnabled(true);
            this.ohmText
               .setTextColor(this.getResources().getColor(R.color.text_enable_color));
            this.dbNoticeText
               .setTextColor(this.getResources().getColor(R.color.text_enable_color));
            this.dbEditText
               .setBackground(this.getResources().getDrawable(R.color.text_enable_color));
            this.dbEditText.setEnabled(true);
            this.dbText
               .setTextColor(this.getResources().getColor(R.color.text_enable_color));
      }

   }

   /**
    * Unregisters all receivers so a stopped screen no longer repaints on broadcasts.
    */
   @Override
   public void onStop() {
      super.onStop();
      this.setReceiversRegistered(false);
   }

   /**
    * Repeats the unregistration from onStop.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      this.setReceiversRegistered(false);
   }

   /**
    * Never calls super.onKeyDown. The volume keys adjust the music stream here, and every key not
    * consumed below returns false.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back finishes with the slide-out animation. The key then falls through
      // to the volume switch, matches nothing there and returns false.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         this.finish();
         this.overridePendingTransition(R.anim.anim_slide_in_left,
            R.anim.anim_slide_out_right);
      }

      AudioManager audioManager =
         (AudioManager)this.getApplicationContext()
            .getSystemService(Context.AUDIO_SERVICE);
      // Each press of a volume key moves the music volume by one step and shows the system volume
      // UI. At the top or bottom the key is not consumed.
      int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      switch (keyCode) {
         case KeyEvent.KEYCODE_VOLUME_UP:
            if (currentVolume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
               ++currentVolume;
               audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
               return true;
            }
            break;
         case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (currentVolume > 0) {
               --currentVolume;
               audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
               return true;
            }
      }

      return false;
   }

   /**
    * Pressing Done on the keyboard, or a key event carrying Enter, commits both fields. Returning
    * false lets the field go on with its default handling for the action.
    */
   @Override
   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      if (actionId == EditorInfo.IME_ACTION_DONE || event != null
         && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
         this.commitTextInputs();
      }

      return false;
   }

   /**
    * Validates, clamps, rounds and saves both fields, then rewrites each field with its
    * one-decimal text. Impedance is held within 8..600 and sensitivity within 80..120. An empty
    * field or a lone "." restores the saved value instead.
    */
   private void commitTextInputs() {
      boolean isValidOhm =
         this.ohmEditText != null
            && !this.ohmEditText.getText().toString().equals("")
            && !this.ohmEditText.getText().toString().equals(".");
      float ohmValue;
      if (isValidOhm) {
         // Examples: "4" becomes 8.0 and shows "8.0", "750" becomes 600.0, and "32" stays 32.0.
         // The text is parsed again for each comparison and for the value itself.
         if (Float.parseFloat(this.ohmEditText.getText().toString()) < 8.0F) {
            ohmValue = 8.0F;
         } else if (Float.parseFloat(this.ohmEditText.getText().toString())
            > 600.0F) {
            ohmValue = 600.0F;
         } else {
            ohmValue = Float.parseFloat(this.ohmEditText.getText().toString()
               .trim());
         }

         // "%.1f%n" rounds to one decimal and appends a line separator. Locale.US keeps Latin
         // digits and a "." in every locale, so 32.47 becomes "32.5" and parses back.
         // Float.parseFloat ignores the trailing separator, and trim strips it before display.
         String ohmDisplay =
            String.format(Locale.US, "%.1f%n", Float.valueOf(ohmValue));
         float ohmSave = Float.parseFloat(ohmDisplay);
         // Compares the unrounded value with the stored one but saves the rounded one. For
         // example, 32.47 against a stored 32.5 still triggers a write, which stores 32.5 again.
         if (ohmValue != DeviceUtils.getImpedance(this.getApplicationContext())) {
            DeviceUtils.setImpedance(this.getApplicationContext(), ohmSave);
         }

         // The field is rewritten even when nothing was saved, so "32" is normalised to "32.0".
         this.ohmEditText.setText(ohmDisplay.trim());
      } else {
         // Empty or "." input is replaced with the stored impedance text.
         this.ohmEditText
            .setText(String.valueOf(
               DeviceUtils.getImpedance(this.getApplicationContext())).trim());
      }

      boolean isValidDb =
         this.dbEditText != null
            & !this.dbEditText.getText().toString().equals("")
            & !this.dbEditText.getText().toString().equals(".");
      if (isValidDb) {
         float dbValue;
         // Examples: "75" becomes 80.0, "130" becomes 120.0, and "98.26" stays 98.26 but is shown
         // and saved as "98.3".
         if (Float.parseFloat(this.dbEditText.getText().toString()) < 80.0F) {
            dbValue = 80.0F;
         } else if (Float.parseFloat(this.dbEditText.getText().toString()) > 120.0F) {
            dbValue = 120.0F;
         } else {
            dbValue = Float.parseFloat(this.dbEditText.getText().toString()
               .trim());
         }

         String dbDisplay =
            String.format(Locale.US, "%.1f%n", Float.valueOf(dbValue));
         float dbSave = Float.parseFloat(dbDisplay);
         // Uses the same save rule as impedance. It writes only when the entered value differs
         // from the stored sensitivity, and the rounded figure is what gets kept.
         if (dbValue != DeviceUtils.getSensitivity(this.getApplicationContext())) {
            DeviceUtils.setSensitivity(this.getApplicationContext(), dbSave);
         }

         this.dbEditText.setText(dbDisplay.trim());
      } else {
         // Empty or "." input is replaced with the stored sensitivity text.
         this.dbEditText
            .setText(String.valueOf(
               DeviceUtils.getSensitivity(this.getApplicationContext())).trim());
      }

   }

   static {
      // Starting value of 0 dB, kept until the limit bar reports progress.
      maxVolumeDb = 0.0F;
   }

   /**
    * Wraps the base context with Calligraphy so views this activity inflates later get that
    * library's font handling. This has to happen here, before setContentView runs in onCreate.
    */
   @Override
   protected void attachBaseContext(Context newBase) {
      super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
   }

}
