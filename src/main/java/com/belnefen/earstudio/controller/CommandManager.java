/*
 * Keeps one shared controller between the app's screens and a device reached through
 * GaiaCommandManager. Each set* method sends a command over that link and stores the requested
 * value in a public field at once. Device reports arrive as Handler messages, go to private on*
 * callbacks that update the same fields, and raise a local broadcast so screens can re-read them.
 * getInstance must run with a Context before any broadcast, dialog or toast, since all of them use
 * the static appContext. A connection goes connect, then authentication with a 180 s timer and
 * dialog, then version and state-info reports that trigger further status requests.
 */
package com.belnefen.earstudio.controller;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.widget.Toast;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.dialog.Custom_AuthenDialog;
import com.belnefen.earstudio.prefs.AppConstants;
import com.belnefen.earstudio.prefs.DeviceInfo;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.prefs.TypefaceSpan;
import com.belnefen.earstudio.service.USBTService;
import com.belnefen.gaia.command.DeviceState;
import com.belnefen.gaia.command.GaiaCommandManager;
import com.belnefen.gaia.core.command.GaiaError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Only one instance exists per process: the private constructor runs once from getInstance and
 * registers its own MessageHandler with the GaiaCommandManager instance, so device reports for the
 * process land in this object.
 */
public class CommandManager {

	/**
	 * Set only when the instance is first created, or in connectPairedDevice while still null;
	 * later getInstance calls with another Context do not replace it.
	 */
	private static Context appContext;


	/**
	 * Has no locking. The context argument is used only on the call that creates the instance, and
	 * is ignored on every later call.
	 */
	public static CommandManager getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new CommandManager();
			appContext = context;
		}
		return instance;
	}

	/**
	 * Each call makes a new handler bound to this manager; the constructor hands one to gaiaLink.
	 * Handler's no-argument constructor binds to the Looper of the calling thread, so that thread
	 * decides where the callbacks run.
	 */
	public Handler createHandler() {
		return new MessageHandler(this);
	}

	/**
	 * Holds the manager through a WeakReference so queued messages do not by themselves keep it
	 * reachable; the static instance field still holds it.
	 */
	private static class MessageHandler extends Handler {
		final WeakReference<CommandManager> manager;

		public MessageHandler(CommandManager manager) {
			this.manager = new WeakReference<CommandManager>(manager);
		}

		/**
		 * msg.what is mapped to a GaiaMessageId through fromIndex, and the payload shape depends
		 * on the id. DeviceVersion uses arg1, arg2 and obj; ActiveCall, HfpMic and EqHeadroom use
		 * only arg1 and arg2; the rest box a value or an array in obj, cast to the type the
		 * callback takes. Ids not listed fall to default and are dropped.
		 */
		@Override
		public void handleMessage(Message msg) {
			CommandManager mgr = this.manager.get();

			switch (GaiaCommandManager.GaiaMessageId.fromIndex(msg.what)){
				case Connected: mgr.onConnected(); break;
				case Disconnected: mgr.onDisconnected(); break;
				case Error: mgr.onError((GaiaError) msg.obj); break;
				case DeviceVersion: mgr.onDeviceVersion(msg.arg1, msg.arg2, (int)msg.obj); break;
				case ProtoVersion: mgr.onProtocolVersion((int)msg.obj); break;
				case Volume: mgr.onVolume((Float[])msg.obj); break;
				case sysMute: mgr.onSysMute((int)msg.obj); break;
				case callMute: mgr.onCallMute((int)msg.obj); break;
				case BatteryLevel: mgr.onBatteryLevel((Integer)msg.obj); break;
				case BatteryLow: mgr.onBatteryLow(); break;
				case Charging: mgr.onCharging((int)msg.obj); break;
				case ChargerConnected: mgr.onChargerConnected((int)msg.obj); break;
				case AudioIn: mgr.onAudioIn((Integer)msg.obj); break;
				case AudioOut: mgr.onAudioOut((Integer)msg.obj); break;
				case AudioFreq: mgr.onAudioFreq((Integer)msg.obj); break;
				case ActiveCodec: mgr.onActiveCodec((Integer)msg.obj); break;
				case AudioBitsPerSample: mgr.onAudioBitsPerSample((Integer)msg.obj); break;
				case CrossfeedLevel: mgr.onCrossfeedLevel((Integer)msg.obj); break;
				case OverSampleRate: mgr.onOversampleRate((Integer) msg.obj); break;
				case DacFilter: mgr.onDacFilter((Integer) msg.obj); break;
				case GeqEnable: mgr.onEqEnable((Integer)msg.obj); break;
				case GeqPreamp: mgr.onEqPreamp((Float)msg.obj); break;
				case GeqParams: mgr.onGeqParams((Float[])msg.obj); break;
				case DctVersion: mgr.onDctVersion((Integer)msg.obj); break;
				case DctLevel: mgr.onDctLevel((Integer)msg.obj); break;
				case HdSra: mgr.onHdSra((Boolean[])msg.obj); break;
				case ActiveCall: mgr.onActiveCall(msg.arg1, msg.arg2); break;
				case HfpMic: mgr.onHfpMic(msg.arg1, msg.arg2); break;
				case AmbientParam: mgr.onAmbientParams((int[])msg.obj); break;
				case AuthenConnecting: mgr.onAuthenConnecting(); break;
				case AuthenConnected: mgr.onAuthenConnected((int)msg.obj); break;
				case AuthenFail: mgr.onAuthenFail(); break;
				case Charger: mgr.onCharger((Integer)msg.obj); break;
				case toneVolume: mgr.onToneVolume((float)msg.obj); break;
				case BatteryVoltage: mgr.onBatteryVoltage((Integer)msg.obj); break;
				case AudioCodec: mgr.onAudioCodec((boolean[])msg.obj); break;
				case MicLoopbackVolume: mgr.onMicLoopbackVolume((Float)msg.obj); break;
				case SysAutoPowerMode: mgr.onAutoPowerMode((GaiaCommandManager.AutoPowerMode)msg.obj); break;
				case AudioCodecBuffer: mgr.onAudioCodecBuffer((Integer)msg.obj); break;
				case LEDOption: mgr.onLedOption((Integer)msg.obj); break;
				case BatteryCare: mgr.onBatteryCare((Integer)msg.obj); break;
				case trimVolume:mgr.onTrimVolume((Float[])msg.obj); break;
				case volLimit:mgr.onMaxLimitVolume((Float)msg.obj); break;
				case HfpProfile: mgr.onHfpProfile((Integer)msg.obj); break;
				case USBBitsOption: mgr.onUsbDac((Integer)msg.obj); break;
				case EqHeadroom: mgr.onEqHeadroom(msg.arg1, msg.arg2); break;
				case ReconnectOption: mgr.onReconnectOption((Boolean)msg.obj); break;
				case DeviceList: mgr.onLinkStatus((List<Long>)msg.obj); break;
				case DeviceStateInfo: mgr.onDeviceStateInfo((int)msg.obj); break;
				case SniffOption: mgr.onBluetoothRf((Integer)msg.obj); break;
				case GeqQ:mgr.onGeqQ((Integer)msg.obj); break;
				default: break;
			}
		}
	}

	/**
	 * Created lazily by getInstance and never cleared here.
	 */
	private static CommandManager instance = null;

	/**
	 * Obtained in the constructor. Every set* and request call forwards to it, so the setters have
	 * no effect on the device until the link is connected.
	 */
	private GaiaCommandManager gaiaLink;
	/**
	 * Created on the constructing thread; used only to delay audioOutRunnable.
	 */
	private Handler handler;

	/**
	 * Posted 300 ms after each audio-out report. It compares the newly reported audioOutputType
	 * with the type from its previous run and may ask USBTService to show a warning dialog.
	 */
	Runnable audioOutRunnable;
	/**
	 * -11 marks that no output has been seen yet: the first run skips the warning and only records
	 * the current type.
	 */
	private int lastAudioOutState;

	public boolean connected;
	/**
	 * linkAddress1..3 and linkAddress5..7 are filled by onLinkStatus from list entries 1 to 3 and
	 * 5 to 7 as colon-separated hex strings.
	 */
	public String deviceName, linkAddress1, linkAddress2, linkAddress3, linkAddress5, linkAddress6, linkAddress7;
	/**
	 * devicePending is set by factoryReset and cleared by onEqEnable. flurryPending is set when
	 * the device version arrives and cleared on state info 0x11 or on disconnect. authenConnecting
	 * is true from AuthenConnecting until authentication succeeds, fails, errors or the link
	 * drops.
	 */
	public boolean devicePending, flurryPending, authenConnecting, batteryLow, linkInfoPending, connectedFlag;
	/**
	 * Guards startAuthenTimer so a second start is ignored while a countdown runs.
	 */
	private boolean authenInProgress;
	/**
	 * Volume fields mirror device reports or the last value set here; geqParams holds the ten band
	 * gains, with the preamp kept apart in eqPreamp.
	 */
	public float toneVolume, trimRightVolume, trimLeftVolume, callVolume, usbVolume, sysVolume, maxLimitVolume,
				  eqPreamp, geqParams[], micLoopbackVolume;
	/**
	 * Mirrors of device settings. Options that the device reports as booleans are stored as 0 or
	 * 1; others keep the raw index the device sent.
	 */
	public int callMute, sysMute, audioIn, audioOutputType, bufferLength, oversampleRate, bluetoothRf,
			   deviceVersion, deviceId, versionMajor, versionMinor, versionPatch, deviceLot, protocolVersion, reconnectOption,
			   autoPowerMode, batteryLevel, singleEndedOutput, eqHeadroomAnalog, eqHeadroomDigital, eqEnabled, geqQ, eqPresetIndex, crossfeedLevel,
			   ambientParams[], usbDacMode, hfpMicPreamp, hfpMicVolume, ledOption, hfpProfile, reserved, activeCodec, batteryCare, outputSampleRate,
			   activeCallState, activeCallCodec, dacFilter, chargerState, charging, chargerConnected, audioBitsPerSample, dctLevel, linkStatus7, linkStatus0, linkStatus1, connectionMode, playbackMode;
	public boolean disconnecting, usbHdsra, bluetoothHdsra;
	/**
	 * Seconds left in the authentication timeout, counted down once per tick from 180 and reset to
	 * 180 whenever the timer stops.
	 */
	int authenCountdown = 180;
	/**
	 * Index 0 is AAC, 1 aptX and 2 aptX HD, as onAudioCodec and setAudioCodec use them.
	 */
	public boolean[] audioCodecs;
	/**
	 * deviceNames, deviceAddresses and deviceList are cleared and refilled together by
	 * connectPairedDevice and refreshPairedDevices, so their entries line up index by index.
	 */
	public final ArrayList<CharSequence> deviceNames = new ArrayList<CharSequence>();
	public final ArrayList<CharSequence> deviceAddresses = new ArrayList<CharSequence>();
	/**
	 * Static, unlike the two lists above, so screens can read it without the instance.
	 */
	public static ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
	/**
	 * Looked up again in audioOutRunnable if it is null at that point.
	 */
	private USBTService usbService = new USBTService().getInstance();
	/**
	 * Snapshot of bonded devices taken by connectPairedDevice or refreshPairedDevices;
	 * findBondedDevice searches only this set, so one of those two must run first.
	 */
	private Set<BluetoothDevice> bondedDevices;
	private int bondedDeviceCount;
	/**
	 * Non-null from startAuthenTimer until stopAuthenTimer drops it; onError and stopAuthenTimer
	 * both test it to decide whether authentication is in play.
	 */
	private CountDownTimer authenTimer;
	int unusedCounter = 0;
	/**
	 * Bits 7, 0 and 1 of list entry 4, read the same way as linkStatus7, linkStatus0 and
	 * linkStatus1 from entry 0.
	 */
	public int linkStatus4Bit7,linkStatus4Bit0,linkStatus4Bit1;

	/**
	 * Sets defaults that stand until the device reports real values, then registers the handler
	 * with gaiaLink. Both Handlers are made on the thread that first calls getInstance, which must
	 * have a Looper.
	 */
	private CommandManager() //constructor
	{
		handler = new Handler();
		bondedDeviceCount = 0;
		connected = false;
		devicePending = false;
		flurryPending = false;
		authenConnecting = false;
		authenInProgress = false;
		connectedFlag = false;
		deviceVersion = 0;
		reconnectOption = 1;
		trimLeftVolume = 0;
		trimRightVolume = 0;
		maxLimitVolume = 6;
		sysVolume = -27;
		disconnecting = false;
		batteryCare = 0;
		autoPowerMode = 0;
		chargerState = 1;
		batteryLevel = 50;
		bufferLength = 5;
		audioCodecs = AppConstants.DEFAULT_AUDIO_CODECS;
		usbDacMode = 0;
		usbHdsra = true;
		bluetoothHdsra = true;
		singleEndedOutput = 1;
		audioOutputType = 2;
		lastAudioOutState = -11;
		eqEnabled = 1;
		eqPresetIndex = 7;
		geqQ = AppConstants.DEFAULT_GEQ_Q;
		eqHeadroomDigital = 1;
		eqHeadroomAnalog = 1;
		eqPreamp = 0;
		geqParams = new float[10];
		linkInfoPending = false;
		reserved = 0;
		dctLevel = 5;
		crossfeedLevel = 5;
		dacFilter = 0;
		oversampleRate = 0;
		ambientParams = AppConstants.DEFAULT_AMBIENT_PARAMS;
		hfpMicPreamp = 0;
		hfpMicVolume = 0x0B;
		toneVolume = 0;
		ledOption = 0;
		hfpProfile = 0;

		// Outputs pair up as 0 with 1 and 2 with 3. Each matching case either warns and breaks out
		// to the update at the end, or returns early; an early return skips that update. Example:
		// last 0, new 1 returns and last stays 0; a later report of 2 then warns and last becomes
		// 2.
		audioOutRunnable = new Runnable() {

			public void run() {
				// getInstance is called on a fresh USBTService object; the result may still be
				// null, so it is checked again below.
				if(usbService == null) usbService = new USBTService().getInstance();

				if(usbService!= null)
				{
					if(lastAudioOutState != -11){
						// warn only when switching to an output that is not the boost pair of the last one
						switch(lastAudioOutState)
						{
							case 0:
								if (lastAudioOutState != audioOutputType && audioOutputType != 1) {
									usbService.showWarningDialog(audioIn, activeCallState, true);
									break;
								} else return;
							case 1:
								if (lastAudioOutState != audioOutputType && audioOutputType != 0) {
									usbService.showWarningDialog(audioIn, activeCallState, true);
									break;
								} else return;
							case 2:
								if (lastAudioOutState != audioOutputType && audioOutputType != 3) {
									usbService.showWarningDialog(audioIn, activeCallState, true);
									break;
								} else return;
							case 3:
								if (lastAudioOutState != audioOutputType && audioOutputType != 2) {
									usbService.showWarningDialog(audioIn, activeCallState, true);
									break;
								} else return;
							default: break;
						}
					}
				}
				// Reached on the first run, after a warning, or when the last type lies outside 0
				// to 3.
				lastAudioOutState=audioOutputType;
			}
		};

		log("Constructor ");
		gaiaLink = GaiaCommandManager.getInstance();
		gaiaLink.setHandler(createHandler());
		log("set handler ");
	}

	private void log(String message) {
		Log.d("YCSHIN CommandManager", message);
	}

	/**
	 * A null device is ignored. The result of the attempt comes back only through handler
	 * messages, never as a return value.
	 */
	public void connect(BluetoothDevice device) {
		if (device != null){
			Log.d("GaiaLink"," **************** COMMANDMANAGER - CONNECT START : "+device.getName()+"  **************** ");
			gaiaLink.connect(device);}
	}

	/**
	 * Sends the saved device option once the link is up, but only if DeviceState already holds a
	 * device. connected stays false here; only onAuthenConnected sets it.
	 */
	private void onConnected() {
		log("connected");
		if(DeviceState.getInstance().getDevice() != null)
		{
			this.setDeviceOption(DeviceUtils.getDeviceOption(appContext));
		}
	}

	/**
	 * During authentication, sendDisconnect (an authentication cancel) goes out before the link
	 * is closed.
	 */
	public void disconnect() {
		Log.d("GaiaLink"," **************** COMMANDMANAGER - DISCONNECT ****************");
		if(authenConnecting) sendDisconnect();
		gaiaLink.disconnect();
		// Set after gaiaLink.disconnect is asked to close the link; onDisconnected clears it
		// again.
		disconnecting = true;
	}

	/**
	 * The flags are reset before the two broadcasts so receivers read the disconnected state.
	 */
	private void onDisconnected() {
		log("disconnected");
		// A link that ends while authenticating (timeout, cancel) ends the authentication too.
		stopAuthenTimer();
		if(authenConnecting)
		{
			authenConnecting = false;
			showAuthenDialog(authenConnecting);
		}
		this.connected = false;
		// The app's own disconnect is over: the next connect error is a real failure.
		disconnecting = false;
		flurryPending = false;
		linkInfoPending = false;
		// Ends a pending connect on the search screen (refused, cancelled or timed out).
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_REFRESH");
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED");
	}

	/**
	 * Authentication is ended and its dialog closed only when a timer exists; the error broadcast
	 * goes out in every case.
	 */
	private void onError(GaiaError error) {
		log("Error " + error);
		if(authenTimer != null)
		{
			stopAuthenTimer();
			if(authenConnecting)
			{
				authenConnecting = false;
				showAuthenDialog(authenConnecting);
			}
		}
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_ERROR");
	}

	/**
	 * Cancels and drops a running authentication timer and resets the countdown. Without a timer
	 * nothing changes.
	 */
	private void stopAuthenTimer() {
		if(authenTimer == null) return;
		authenTimer.cancel();
		authenTimer = null;
		authenInProgress = false;
		authenCountdown = 180;
	}

	/**
	 * A repeated message shows the dialog again, but startAuthenTimer ignores the second start
	 * while authenInProgress is true.
	 */
	private void onAuthenConnecting() {
		log("AuthenConnecting...");
		authenConnecting = true;
		showAuthenDialog(authenConnecting);
		startAuthenTimer();
	}

	/**
	 * Only here does connected become true. The device's requestOption becomes the saved device
	 * option when it differs, which is the value onConnected sends on the next connection.
	 */
	private void onAuthenConnected(int requestOption) {
		log("AuthenConnected " + requestOption);
		stopAuthenTimer();
		authenConnecting = false;
		showAuthenDialog(authenConnecting);
		if(DeviceUtils.getDeviceOption(appContext) != requestOption) DeviceUtils.setDeviceOption(appContext, requestOption);
		this.connected = true;
		if(DeviceState.getInstance() != null && DeviceState.getInstance().getDevice() != null) {
			this.deviceName = DeviceState.getInstance().getDevice().getName();
			// The saved address is written only when it differs from the current device's address.
			if (!DeviceUtils.getSavedAddress(appContext).equals(String.valueOf(DeviceState.getInstance().getDevice().getAddress()))) {
				DeviceUtils.setSavedAddress(appContext, String.valueOf(DeviceState.getInstance().getDevice().getAddress()));
			}
		}
		linkInfoPending = false;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED");
	}

	/**
	 * Unlike stopAuthenTimer, this cancels the timer but keeps the reference, so a later onError
	 * still finds authenTimer non-null.
	 */
	private void onAuthenFail() {
		log("AuthenFail");
		if(authenTimer != null)
		{
			authenTimer.cancel();
			authenInProgress = false;
			authenCountdown = 180;
		}
		// Cleared before disconnect() runs, so disconnect does not send the authentication cancel
		// as well.
		authenConnecting = false;
		showAuthenDialog(authenConnecting);
		disconnect();
	}

	public  void setDeviceOption(int option) {
		gaiaLink.setDeviceOption(option);
	}

	/**
	 * Only sends the authentication cancel; closing the link is left to disconnect().
	 */
	public  void sendDisconnect() {
		gaiaLink.cancelAuthentication();
	}

	/**
	 * version packs major, minor and patch into bits 23-16, 15-8 and 7-0. Minor and patch are
	 * padded to two digits and the dots dropped, so 0x010400 gives 1, 4, 0, then "1.04.00", then
	 * 10400. That number is what onLinkStatus and onDeviceStateInfo compare against 10400.
	 */
	private void onDeviceVersion(int id, int version, int lot) {

		log("device : " + Integer.toString(id, 16)
				+ " build : " + Integer.toString(version, 16)
				+ " lot : " + Integer.toString(lot, 16));
		deviceId = id;
		versionMajor = (version >> 16) & 0xFF;
		versionMinor = (version >> 8) & 0xFF;
		versionPatch = version & 0xFF;
		deviceLot = lot;

		String buildString = versionMajor + ".";
        if (versionMinor < 10) {buildString = buildString + "0"+ versionMinor +".";}
        else {buildString = buildString + versionMinor +".";}
        if (versionPatch < 10) {buildString = buildString + "0"+ versionPatch;}
        else {buildString = buildString + versionPatch;}
        String buildNumber = buildString.replace(".","");
        int buildNum = Integer.parseInt(buildNumber);
		deviceVersion = buildNum;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_DEVICE_VERSION");
		// The ACTION_USBT_FLURRY broadcast is now owed; onDeviceStateInfo sends it when state 0x11
		// arrives.
		flurryPending = true;
		// Asks the device to send battery reports at interval 20 from now on.
		gaiaLink.setBatteryNotiInterval(20);
	}

	private void onProtocolVersion(int version) {
		log("protocol : " + Integer.toString(version, 16));
		protocolVersion = version;
	}

	/**
	 * The array order is system, call, USB at indexes 0, 1 and 2.
	 */
	private void onVolume(Float[] volume) {
		float sys = volume[0];
		float usb = volume[2];
		float call = volume[1];

		log("sysVolume : " + sys
				+ " callVolume : " + call
				+ " usbVolume : " + usb);
		sysVolume = sys;
		callVolume = call;
		usbVolume = usb;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_VOLUME");
	}

	/**
	 * Like the other setters, this updates the cached field without a broadcast; screens hear of a
	 * change only when the device reports back.
	 */
	public  void setSysVolume(Float volume) {
		gaiaLink.setVolume(volume);
		sysVolume = volume;
	}

	private void onSysMute(int SysMute) {
		log("sysmute : " + SysMute);
		sysMute = SysMute;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_VOLUME_MUTE");
	}

	private void onCallMute(int CallMute) {
		log("callmute : " + CallMute);
		callMute = CallMute;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL_MUTE");
	}

	/**
	 * Stores 1 for muted and 0 otherwise, the same form onSysMute receives.
	 */
	public  void setSysMute(boolean enabled) {
		gaiaLink.setMute(enabled);
		if(enabled) sysMute = 1;
		else sysMute = 0;
	}

	/**
	 * Any new level clears the low flag; only onBatteryLow can set it again.
	 */
	private void onBatteryLevel(Integer percent) {
		log("batteryLevel : " + percent);
		batteryLevel = percent;
		if(batteryLow) batteryLow = false;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_BATTERYLEVEL");
	}

	/**
	 * Uses the last reported level, so the flag is set only if that was 10 or less; at 12 the
	 * warning broadcast still goes out but batteryLow stays false.
	 */
	private void onBatteryLow() {
		log("batteryWarning : " + batteryLevel);
		if(batteryLevel <=10) batteryLow = true;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_BATTERYSTATE");
	}

	/**
	 * Only logged; no field keeps the voltage.
	 */
	private void onBatteryVoltage(Integer voltage) {
		log("batteryVoltage : " + voltage);
	}

	private void onCharging(int isCharging) {
		log("charging: " + isCharging);
		charging = isCharging;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_BATTERYSTATE");
	}

	private void onChargerConnected(int isConnected) {
		log("ChargerConnected: " + isConnected);
		chargerConnected = isConnected;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_BATTERYSTATE");
	}

	private void onCharger(Integer chargerOption) {
		log("Charger: " + chargerOption);
		chargerState = chargerOption;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_SYS_CHARGER");
	}

	public  void setCharger(boolean enabled) {
		gaiaLink.setSysCharger(enabled);
		if(enabled) chargerState = 1;
		else chargerState = 0;
	}

	private void onBatteryCare(Integer batteryCareState) {
		log("BatteryCare: " + batteryCareState);
		batteryCare = batteryCareState;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_BATTERY_CARE");
	}

	public  void setBatteryCare(boolean enabled) {
		gaiaLink.setBatteryCare(Boolean.valueOf(enabled));
		if(enabled) batteryCare = 1;
		else batteryCare = 0;
	}

	/**
	 * Maps ON to 0, OFF_WHEN_CONNECTED to 1 and OFF_WHEN_DISCONNECTED to 2, the same ints
	 * setAutoPowerMode sends. A value not matched leaves autoPowerMode unchanged, but the
	 * broadcast still goes out.
	 */
	private void onAutoPowerMode(GaiaCommandManager.AutoPowerMode AutoPowerMode) {
		switch(AutoPowerMode)
		{
			case AutoPower_ON:
				log("AUTO_POWER_NORMAL");
				autoPowerMode = 0;
				break;
			case AutoPower_OFF_WHEN_CONNECTED:
				log("AUTO_POWER_OFF_WHEN_CONNECTED");
				autoPowerMode = 1;
				break;
			case AutoPower_OFF_WHEN_DISCONNECTED:
				log("AUTO_POWER_OFF_WHEN_DISCONNECTED");
				autoPowerMode = 2;
				break;
		}
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_CONNECTION_OPTION");
	}

	public  void setAutoPowerMode(int autoPowerOption) {
		gaiaLink.setSysAutoPowerMode(autoPowerOption);
		autoPowerMode = autoPowerOption;
	}

	/**
	 * The raw index is stored; the enum switch only chooses a log line.
	 */
	private void onAudioIn(Integer AudioIn) {
		GaiaCommandManager.AudioInput audioInput = GaiaCommandManager.AudioInput.fromIndex(AudioIn);
		audioIn = AudioIn;

		switch(audioInput)
		{
			case AUDIO_IN_NONE:
				log("AUDIO_IN_NONE");
				break;
			case AUDIO_IN_USB:
				log("AUDIO_IN_USB");
				break;
			case AUDIO_IN_BT_1:
				log("AUDIO_IN_BT_1");
				break;
			case AUDIO_IN_BT_2:
				log("AUDIO_IN_BT_2");
				break;
		}
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_AUDIOIN");
	}

	/**
	 * Bit 0x80 is the output lock, stored inverted so 0 means locked, as setOutputLock does. Bit
	 * 0x01 picks the single-ended pair (0x40 boosts it to 1, else 0); otherwise 0x20 gives 3, else
	 * 2. Example: 0xA0 sets singleEndedOutput 0 and audioOutputType 3.
	 */
	private void onAudioOut(Integer AudioOut) {

		if ((AudioOut & 0x80) == 0x80) {
			singleEndedOutput = 0;
		}
		else singleEndedOutput = 1;

		if ((AudioOut & 0x01) == 0x01) {
			if ((AudioOut & 0x40) == 0x40) {
				log("AudioOutput Single ended High Power");
				audioOutputType = 1;
			}
			else {
				log("AudioOutput Single ended Normal");
				audioOutputType = 0;
			}
		} else {
			if ((AudioOut & 0x20) == 0x20) {
				log("AudioOutput Voltage High Power");
				audioOutputType = 3;
			} else
			{
				log("AudioOutput Voltage Normal");
				audioOutputType = 2;
			}
		}
		// Each report posts one more run. Earlier posts are not removed, so several reports within
		// 300 ms each run the check against whatever audioOutputType holds when they fire.
		handler.postDelayed(audioOutRunnable, 300);

		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_AUDIOOUT");
	}

	/**
	 * locked gives 0, matching how onAudioOut decodes bit 0x80.
	 */
	public  void setOutputLock(boolean locked) {
		if(locked) singleEndedOutput = 0;
		else singleEndedOutput = 1;
		gaiaLink.setAudioOutputLock(locked);
	}

	/**
	 * Types 1, 2 and 3 map to their flag pairs; any other value, 0 included, sends single-ended
	 * and not boosted. The raw type is stored either way, so 7 sends the type-0 command but leaves
	 * audioOutputType at 7.
	 */
	public  void setAudioOutputType(int type) {
		boolean singleEnded, boosted;

		switch(type)
		{
			case  1://Boost
				singleEnded = true; boosted = true;
				break;
			case  2://VoltageNormal
				singleEnded = false; boosted = false;
				break;
			case  3://VoltageBoost
				singleEnded = false; boosted = true;
				break;
			default://Normal
				singleEnded = true; boosted = false;
				break;

		}
		audioOutputType = type;
		gaiaLink.setAudioOutputMode(singleEnded, boosted);
	}

	/**
	 * The raw index is stored; the switch only logs.
	 */
	private void onAudioFreq(Integer AudioFreq) {

		GaiaCommandManager.AudioFreq audioFreq = GaiaCommandManager.AudioFreq.fromIndex(AudioFreq);

		switch(audioFreq)
		{
			case AUDIO_FREQ_44_1KHz:
				log("AUDIO_FREQ_441");
				break;
			case AUDIO_FREQ_48KHz:
				log("AUDIO_FREQ_48");
				break;
			case AUDIO_FREQ_88_2KHz:
				log("AUDIO_FREQ_882");
				break;
			case AUDIO_FREQ_96KHz:
				log("AUDIO_FREQ_96");
				break;
		}
		outputSampleRate = AudioFreq;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_SOUNDCONTROL_OUTPUTSAMPLERATE");
	}

	/**
	 * Sends the FLURRY broadcast as well as the codec one, each time the codec changes.
	 */
	private void onActiveCodec(Integer ActiveCodec) {

		GaiaCommandManager.AudioCodec audioCodec = GaiaCommandManager.AudioCodec.fromIndex(ActiveCodec);

		switch(audioCodec)
		{
			case AUDIO_CODEC_SBC:
				log("AUDIO_CODEC_SBC");
				break;
			case AUDIO_CODEC_AAC:
				log("AUDIO_CODEC_AAC");
				break;
			case AUDIO_CODEC_APTX:
				log("AUDIO_CODEC_APTX");
				break;
			case AUDIO_CODEC_APTX_HD:
				log("AUDIO_CODEC_APTX_HD");
				break;
			case AUDIO_CODEC_LDAC:
				log("AUDIO_CODEC_LDAC");
				break;
		}
		activeCodec = ActiveCodec;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_CODEC");
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_FLURRY");
	}

	private void onHfpProfile(Integer ProfileVersion) {

		GaiaCommandManager.HfpVersion hfpVersion = GaiaCommandManager.HfpVersion.fromIndex(ProfileVersion);
		switch(hfpVersion)
		{
			case HFP_PROFILE_1_7:
				log("handsfreeProfile HFP_PROFILE_1_7");
				break;
			case HFP_PROFILE_1_5:
				log("handsfreeProfile HFP_PROFILE_1_5");
				break;
		}
		hfpProfile = ProfileVersion;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_HANDS_FREE_PROFILE");
	}


	public  void setHfpProfile(int profile) {
		gaiaLink.setHfpProfileOption(profile);
		hfpProfile = profile;
	}


	/**
	 * Fed by SniffOption messages; there is no setter for it here.
	 */
	private void onBluetoothRf(Integer RfMode) {
		log("BluetoothRF : " + RfMode);
		bluetoothRf = RfMode;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_BLUETOOTH_RF");
	}


	/**
	 * Fed by USBBitsOption messages; setUsbDac writes the same field.
	 */
	private void onUsbDac(Integer UsbDac) {
		log("usbDAC : " + UsbDac);
		usbDacMode = UsbDac;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_USBDACE");
	}

	public  void setUsbDac(int mode) {
		gaiaLink.setUsbBitsOption(mode);
		usbDacMode = mode;
	}

	private void onMaxLimitVolume(Float MaxLimitVolume) {
		log("maxLimitVolume : " + MaxLimitVolume);
		maxLimitVolume = MaxLimitVolume;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_MAX_LIMIT_VOLUME");
	}

	public  void setMaxLimitVolume(Float limit) {
		gaiaLink.setVolLimit(limit);
		maxLimitVolume = limit;
	}

	/**
	 * arg1 is the digital headroom index and arg2 is 0 or 1 for the analog toggle.
	 */
	private void onEqHeadroom(Integer digitalIdx, Integer analogToggle) {
		log("eqHeadroom digital idx : " + digitalIdx + "  analog : " + analogToggle);
		eqHeadroomDigital = digitalIdx;
		eqHeadroomAnalog = analogToggle;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_EQ_CONTROL");
	}

	public  void setEqHeadroom(int digitalIdx, boolean analogToggle) {
		gaiaLink.setEqHeadroom(digitalIdx, analogToggle);
		eqHeadroomDigital = digitalIdx;
		if(analogToggle) eqHeadroomAnalog = 1;
		else eqHeadroomAnalog =0;
	}

	private void onGeqQ(Integer Q) {
		log("GeqQ : " + Q);
		geqQ =Q;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_Q_OPTION");
	}

	public  void setGeqQ(int q) {
		gaiaLink.setGeqQ(q);
		geqQ = q;
	}

	/**
	 * The device sends a Boolean; it is stored as 1 or 0, the same int form setReconnectOption
	 * sends.
	 */
	private void onReconnectOption(Boolean options) {
		log("reconnectOption : " + options);
		if(options) reconnectOption = 1;
		else reconnectOption = 0;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_PAIRING_OPTION");
	}

	public  void setReconnectOption(int option) {
		log("reconnectOption set : " + option );
		gaiaLink.setReconnectOption(option);
		reconnectOption = option;
	}

	/**
	 * Runs only for deviceVersion 10400 or higher; older devices are ignored with no broadcast. It
	 * reads entries 0 to 7, so the list needs at least eight. Entries 1, 2 and 3 are formatted
	 * with 4, 2 and 6 hex digits, so 0x0011, 0x22 and 0x334455 give "00:11", "22" and "33:44:55";
	 * entries 5 to 7 are read the same way.
	 */
	private void onLinkStatus( List<Long> status) {
		if(deviceVersion >= 10400){
		ArrayList<Long> values = new ArrayList<Long>(status.size());
			for (int i=0; i<status.size(); i++) values.add(status.get(i));

		    //Byte0
		    if((values.get(0) >> 7) == 0L) linkStatus7 = 0;
		    else linkStatus7 = 1;
			// The shift test on the line above is zero only when no bit from 7 up is set, so for a
			// byte-sized entry it reads bit 7. Example: 0x83 gives linkStatus7 1, linkStatus0 1
			// and linkStatus1 1.
			if(((values.get(0) )&0x1) == 0) linkStatus0 = 0;
			else linkStatus0 = 1;
			if(((values.get(0) )&0x2) == 0) linkStatus1 = 0;
			else linkStatus1 = 1;
			//Byte1~3
			linkAddress1 = formatAddress(values.get(1), 4);
			linkAddress2 = formatAddress(values.get(2), 2);
			linkAddress3 = formatAddress(values.get(3), 6);
			//Byte4
			if((values.get(4) >> 7) == 0L) linkStatus4Bit7 = 0;
			else linkStatus4Bit7 = 1;
			if(((values.get(4) )&0x1) == 0) linkStatus4Bit0 = 0;
			else linkStatus4Bit0 = 1;
			if(((values.get(4) )&0x2) == 0) linkStatus4Bit1 = 0;
			else linkStatus4Bit1 = 1;
			//Byte5~7
			linkAddress5 = formatAddress(values.get(5), 4);
			linkAddress6 = formatAddress(values.get(6), 2);
			linkAddress7 = formatAddress(values.get(7), 6);
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_LINK_STATUS");
		}
	}

	/**
	 * Stores the raw index but, unlike most reports, sends no broadcast.
	 */
	private void onAudioBitsPerSample(Integer BitPerSample) {

		GaiaCommandManager.BitsPerSample bitsPerSample = GaiaCommandManager.BitsPerSample.fromIndex(BitPerSample);

		switch(bitsPerSample)
		{
			case AUDIO_BITS_PER_SAMPLE_16:
				log("AUDIO_BITS_PER_SAMPLE_16");
				break;
			case AUDIO_BITS_PER_SAMPLE_24:
				log("AUDIO_BITS_PER_SAMPLE_24");
				break;
		}
		audioBitsPerSample = BitPerSample;
	}

	private void onCrossfeedLevel(Integer level) {
		log("SoundControl crossfeedLevel : "+ level);
		crossfeedLevel =  level;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_SOUNDCONTROL_CROSSFEED_LEVEL");
	}

	public  void setCrossfeedLevel(int level) {
		gaiaLink.setCrossfeedLevel(level);
		crossfeedLevel =  level;
	}

	private void onOversampleRate(Integer osr) {
		oversampleRate =  osr;
		GaiaCommandManager.OverSampleRate overSampleRate = GaiaCommandManager.OverSampleRate.fromIndex(osr);

		switch(overSampleRate)
		{
			case OSR_1x:
				log("SoundControl OSR_1x");
				break;
			case OSR_2x:
				log("SoundControl OSR_2x");
				break;
			case OSR_4x:
				log("SoundControl OSR_4x");
				break;
		}
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_SOUNDCONTROL_OVERSAMPLING_RATE");
	}

	public  void setOversampleRate(int rate) {
		gaiaLink.setOverSampleRate(rate);
		oversampleRate =  rate;
	}

	private void onDacFilter(Integer filter) {
		dacFilter = filter;

		GaiaCommandManager.DacFilter dacFilterMode = GaiaCommandManager.DacFilter.fromIndex(filter);
		switch(dacFilterMode)
		{
			case DAC_FILTER_SHARP_ROLL_OFF:
				log("SoundControl DAC_FILTER_SHARP_ROLL_OFF");
				break;
			case DAC_FILTER_SLOW_ROLL_OFF:
				log("SoundControl DAC_FILTER_SLOW_ROLL_OFF");
				break;
			case DAC_FILTER_SHORT_DELAY_SHARP_ROLL_OFF:
				log("SoundControl DAC_FILTER SHORT_DELAY_SHARP_ROLL_OFF");
				break;
			case DAC_FILTER_SHORT_DELAY_SLOW_ROLL_OFF:
				log("SoundControl DAC_FILTER SHORT_DELAY_SLOW_ROLL_OFF");
				break;
		}
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_SOUNDCONTROL_DIGITALFILTER");
	}

	public  void setDacFilter(int filter) {
		gaiaLink.setDacFilter(filter);
		dacFilter =  filter;
	}

	/**
	 * Only logged; the DCT version is not kept.
	 */
	private void onDctVersion(Integer dctVersion) {
		log("dctVersion : " + Integer.toString(dctVersion, 16));
	}

	private void onDctLevel(Integer level) {
		log("SoundControl dctLevel : "+ Integer.toString(level));
		dctLevel =  level;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_SOUNDCONTROL_DCTENABLE");
	}

	public  void setDctLevel(int level) {
		gaiaLink.setDctLevel(level);
		dctLevel =  level;
	}

	/**
	 * arg1 is the call status and arg2 the codec mode. activeCallState is also passed to the
	 * output-change warning in audioOutRunnable.
	 */
	private void onActiveCall(Integer callStatus, Integer mode) {
		log( "activeCall " + callStatus + " codec " + mode);
		GaiaCommandManager.HfpMode hfpMode = GaiaCommandManager.HfpMode.fromIndex(mode);

		switch(hfpMode)
		{
			case HFP_NONE:
				log("HFP_NONE");
				break;
			case HFP_NARROW_BAND:
				log("NARROW_BAND");
				break;
			case HFP_WIDE_BAND:
				log("WIDE_BAND");
				break;
		}
		activeCallState = callStatus;
		activeCallCodec = mode;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL");
	}

	public  void setPowerOff(boolean off) {
		gaiaLink.setPowerOff(off);
	}

	/**
	 * After construction, this is the only place devicePending is cleared, so the first EQ-enable
	 * report after factoryReset ends that pending state.
	 */
	private void onEqEnable(Integer enable) {
		log("EqEnable : " + enable );
		eqEnabled = enable;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_EQ_ENABLE");
		devicePending = false;
	}

	/**
	 * The Boolean is unboxed in the test, so it must be non-null.
	 */
	public  void setEqEnabled(Boolean enabled) {
		gaiaLink.setGeqEnable(enabled);
		if(enabled) {
			eqEnabled = 1;
		}
		else {
			eqEnabled = 0;
		}
		linkInfoPending = false;
	}

	private void onEqPreamp(Float preamp) {
		log( "EqPreamp " + preamp );

		eqPreamp = preamp;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_EQ_PREAMP");
	}

	public  void setEqPreamp(float preamp) {
		gaiaLink.setGeqPreamp(preamp);
		eqPreamp = preamp;
	}

	/**
	 * Sends one band gain without touching geqParams; the cache changes only on the next
	 * onGeqParams report.
	 */
	public  void setGeqParam(int band, float gain) {
		gaiaLink.setGeqGain(band, gain);
	}

	/**
	 * Copies element by element into the existing ten-slot array, so eqParams must hold at most
	 * ten values; slots past its length keep their old gains.
	 */
	private void onGeqParams( Float[] eqParams) {
		for (int i=0; i < eqParams.length; i++){
			log( "DEVICE_TO_HOST_CMD_GEQ_PARAM " + i + " : " + eqParams[i]);
			geqParams[i] = eqParams[i];
		}
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_EQ_GAIN");
	}

	/**
	 * params[0] is the preamp and params[1..10] are the ten band gains, so params holds exactly
	 * eleven values: setGeqGains reads all eleven, and geqParams has ten slots.
	 */
	public  void setGeqParams(float[] params) {
		gaiaLink.setGeqGains(params);
		eqPreamp = params[0];
		for (int i=0; i < (params.length - 1); i++) geqParams[i] = params[i+1];

	}

	private void onHfpMic(int preamp, int volume) {
		log( "HfpMic preamp : " + preamp + " vol : " + volume );
		hfpMicPreamp = preamp;
		hfpMicVolume = volume;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL_MIC_VOL");
	}

	public  void setHfpMic(boolean preamp, int volume) {
		gaiaLink.setHfpMic(Boolean.valueOf(preamp), volume);
		if(preamp)hfpMicPreamp = 1;
		else hfpMicPreamp = 0;
		hfpMicVolume = volume;
	}

	private void onMicLoopbackVolume(Float volume) {
		log("HfpMicLoopback : " + volume);
		 micLoopbackVolume = volume;

		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL_MIC_LOOPBACK");
	}

	public  void setMicLoopbackVolume(float vol) {
		gaiaLink.setHfpMicLoopbackVolume(Float.valueOf(vol));
		micLoopbackVolume = vol;
	}
	
	/**
	 * The log reads indexes 0 to 4, so at least five values are expected, in the order enable,
	 * shortcut key, preamp, gain, ratio. A fresh array replaces the old one rather than being
	 * written into.
	 */
	private void onAmbientParams(int[] params){
		log("AmbientParam enable : " + params[0] + "  shortcutKey : " + params[1] + "  preamp : " + params[2] + "  gain : " + params[3]  + "  ratio : " + params[4]);
		ambientParams = new int[params.length];
		for(int i =0; i<params.length; i++) ambientParams[i] = params[i];

		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_AMBIENT");
	}

	/**
	 * The ambient setters below only send commands; ambientParams changes on the next
	 * onAmbientParams report.
	 */
	public  void setShortcutKey(boolean select) {
		gaiaLink.setAmbientShortcutKey(Boolean.valueOf(select));
	}

	public  void setAmbientEnable(boolean enable) {
		gaiaLink.setAmbientEnable(Boolean.valueOf(enable));
	}

	public  void setAmbientRatio(int ratio) {
		gaiaLink.setAmbientRatio(ratio);
	}

	public  void setMicSidetone(boolean preamp, int level) {
		gaiaLink.setAmbientMic(Boolean.valueOf(preamp), level);
	}

	private void onHdSra(Boolean[] localHdSraOn){
		log("HdSra usb : " + localHdSraOn[0] + "    bluetooth : " + localHdSraOn[1]);
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_HDSRA");
		usbHdsra = localHdSraOn[0];
		bluetoothHdsra = localHdSraOn[1];
	}

	public  void setHdSra(boolean usb, boolean bluetooth) {
		gaiaLink.setHdSra(Boolean.valueOf(usb), Boolean.valueOf(bluetooth));
		usbHdsra = usb;
		bluetoothHdsra = bluetooth;
	}

	private void onToneVolume(float volume) {
		log( "ToneVolume " + volume);
		toneVolume = volume;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_TONEVOLUME_VALUE");
	}

	public  void setToneVolume(Float volume) {
		gaiaLink.setToneVolume(volume);
		toneVolume = volume;
	}

	public  void setTonePlay(boolean play) {
		gaiaLink.setTonePlay(play);
	}

	public  void resetDevice() {
		gaiaLink.requestReboot();
	}

	/**
	 * Replaces the array reference with the one received instead of copying its values.
	 */
	private void onAudioCodec(boolean[] localCodecs) {
		log("AudioCodec   aac : " + localCodecs[0] + "    aptX : " + localCodecs[1] + "    aptX HD : " + localCodecs[2]);
		audioCodecs = localCodecs;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_CODEC_OPTION");
	}

	/**
	 * Writes into the current array in place, so it needs at least three slots.
	 */
	public  void setAudioCodec(boolean localCodecAacOn, boolean localCodecAptXOn, boolean localCodecAptXHdOn) {
		gaiaLink.setAudioCodecs(localCodecAacOn, localCodecAptXOn, localCodecAptXHdOn);
		audioCodecs[0] = localCodecAacOn;
		audioCodecs[1] = localCodecAptXOn;
		audioCodecs[2] = localCodecAptXHdOn;
	}

	private void onAudioCodecBuffer(Integer level){
		log("bufferLength : " + level);
		bufferLength = level;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_BUFFER_LENGTH");
	}

	public  void setBufferLength(int level) {
		gaiaLink.setAudioCodecBufferLevel(level);
		bufferLength = level;
	}

	/**
	 * devicePending stays true until the next EQ-enable report arrives.
	 */
	public  void factoryReset() {
		gaiaLink.requestFactoryReset();
		devicePending = true;
	}

	private void onLedOption(Integer option) {
		GaiaCommandManager.LedOption ledOption = GaiaCommandManager.LedOption.fromIndex(option);
		switch(ledOption)
		{
			case LEDOption_RGB:
				log("LED_OPTION_RGB");
				break;
			case LEDOption_WHITE:
				log("LED_OPTION_WHITE");
				break;
			case LEDOption_OFF:
				log("LED_OPTION_OFF");
				break;
		}
		this.ledOption = option;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_LED_OPTION");
	}

	public  void setLedOption(int option) {
		gaiaLink.setLedOption(option);
		ledOption = option;
	}

	/**
	 * Index 0 is the left channel and index 1 the right.
	 */
	public void onTrimVolume(Float[] trimVolume) {
		Float trimVolumeL;
		Float trimVolumeR;

		trimVolumeL = trimVolume[0];
		trimVolumeR = trimVolume[1];
		log("TrimVolume L_Volume : " + trimVolumeL + "   R_Volume : " + trimVolumeR);
		trimLeftVolume = trimVolumeL;
		trimRightVolume = trimVolumeR;
		sendBroadcast("com.belnefen.earstudio.ACTION_USBT_CHANNEL_TRIM_VOLUME");
	}

	public  void setTrimVolume(Float trimVolumeL, Float trimVolumeR) {
		gaiaLink.setVolTrim(trimVolumeL, trimVolumeR);
		trimLeftVolume = trimVolumeL;
		trimRightVolume = trimVolumeR;
	}

	/**
	 * Runs only for deviceVersion 10400 or higher. Each code triggers one request: 0x00 device
	 * info, 0x01 device state, 0x10 battery status, 0x11 GEQ params, 0x70 the device list, which
	 * comes back as DeviceList and reaches onLinkStatus. Other codes do nothing.
	 */
	private void onDeviceStateInfo(int stateInfo) {
		if(deviceVersion >= 10400){
			switch (stateInfo)
			{
				case 0x00:
					Log.d("CommandManager", "devicestate info 1");
					gaiaLink.requestDeviceInfo();
					break;
				case 0x01:
					Log.d("CommandManager", "devicestate info 2");
					gaiaLink.requestDeviceState();
					break;
				case 0x10:
					Log.d("CommandManager", "devicestate info 3");
					gaiaLink.requestBatteryStatus();
					break;
				case 0x11:
					Log.d("CommandManager", "devicestate info 5");
					gaiaLink.requestGeqParams();

					// The FLURRY broadcast owed since onDeviceVersion goes out only once, on the
					// first 0x11 after the flag was set.
					if(flurryPending){
						sendBroadcast("com.belnefen.earstudio.ACTION_USBT_FLURRY");
						flurryPending=false;
						break;
					}
					break;
				case 0x70:
					Log.d("CommandManager", "devicestate info 4");
					gaiaLink.requestDeviceList();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Asks only for the GEQ parameters; other values arrive through their own reports.
	 */
	public  void requestStatus() {
		gaiaLink.requestGeqParams();
	}

	/**
	 * Local broadcasts stay inside the app's process; appContext must already be set.
	 */
	private void sendBroadcast(String action) {
		Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	/**
	 * Rebuilds the lists from bonded devices whose names contain the app name, then connects one.
	 * A single match is connected directly. With several, the saved address wins, and if it
	 * matches none the first entry is used. If bonded devices exist but none match, nothing
	 * connects.
	 */
	public void connectPairedDevice() {

		// Falls back to the USBTService instance as the context when getInstance never supplied
		// one.
		if(appContext == null)
			appContext = USBTService.getInstance();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) { //JELLY_BEAN_MR2 이상에서만 사용가능

			showToast(appContext.getString(R.string.android_version_check));
		}
		else {
			bondedDevices = ((BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBondedDevices();
			bondedDeviceCount = bondedDevices.size();

			if ( bondedDeviceCount == 0 ) {  // 페어링 기기 없는 경우
				 if(deviceList!=null) deviceList.clear();
				 showToast(appContext.getString(R.string.no_paired));

			} else {

				 if (deviceNames.size() > 0) { //이미 페어링 한적이 있는 경우 리스트 삭제
					deviceNames.clear();
				}
				 if (deviceAddresses.size() > 0) {
					deviceAddresses.clear();
				}
				 if(deviceList !=null ) deviceList.clear();

				 for (BluetoothDevice device : bondedDevices) {		//bondedDeviceCount 개수만큼 돌아감.
					if(device.getName() != null && device.getName().contains(appContext.getString(R.string.app_name)))
					{
					deviceNames.add(device.getName());
					deviceAddresses.add(device.getAddress());
					deviceList.add(new DeviceInfo(device.getName(),device.getAddress()));
					}
				 }

				// With A, B and C listed and C saved, the saved-address test runs before the
				// last-index fallback, so at index 2 C is connected. With no saved match, that
				// same index connects A instead.
				for(int i =0; i < deviceList.size(); i++)
				{
					if(deviceList.size() > 1)
					{
						if(DeviceUtils.getSavedAddress(appContext) != null && deviceList.get(i).address.toString().equals(DeviceUtils.getSavedAddress(appContext)))
						{
							connectDevice(deviceList.get(i).address);
							break;
						}
						else if( (i+1) == deviceList.size()){
							connectDevice(deviceList.get(0).address);
							break;
						}
					}
					else connectDevice(deviceList.get(i).address);
				}
			}
		}
	}

	/**
	 * Same list rebuild as connectPairedDevice but never connects, and it uses appContext without
	 * the null fallback.
	 */
	public void refreshPairedDevices() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) { //JELLY_BEAN_MR2 이상에서만 사용가능

			showToast(appContext.getString(R.string.android_version_check));
		}
		else {
			bondedDevices = ((BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBondedDevices();
			bondedDeviceCount = bondedDevices.size();

			if ( bondedDeviceCount == 0 ) {  // 페어링 기기 없는 경우
				if(deviceList!=null) deviceList.clear();
				showToast(appContext.getString(R.string.no_paired));

			} else {

				if (deviceNames.size() > 0) { //이미 페어링 한적이 있는 경우 리스트 삭제
					deviceNames.clear();
				}
				if (deviceAddresses.size() > 0) {
					deviceAddresses.clear();
				}
				if(deviceList !=null ) deviceList.clear();

				for (BluetoothDevice device : bondedDevices) {		//bondedDeviceCount 개수만큼 돌아감.
					if(device.getName() != null && device.getName().contains(appContext.getString(R.string.app_name)))
					{
						deviceNames.add(device.getName());
						deviceAddresses.add(device.getAddress());
						deviceList.add(new DeviceInfo(device.getName(),device.getAddress()));
					}
				}
			}
		}
	}

	/**
	 * Looks only in the bondedDevices snapshot, so a paired-device scan must run first. It
	 * connects only when the name contains the app name.
	 */
	public void connectDevice(String address) {
		BluetoothDevice device = findBondedDevice(address);
		if(device.getName().contains(appContext.getString(R.string.app_name))) connect(device);
	}

	/**
	 * Returns null when no bonded device has the address.
	 */
	BluetoothDevice findBondedDevice(String address) {
		BluetoothDevice device = null;
		for (BluetoothDevice entry : this.bondedDevices) {
			if (address.equals(entry.getAddress())) {
				device = entry;
				break;
			}
		}
		return device;
	}

	/**
	 * Walks up to 100 running tasks. At the first task whose top activity is not the dialog, show
	 * launches the dialog through a one-shot PendingIntent, and hide finishes the active dialog;
	 * either way the scan stops. A task topped by the dialog finishes it and the scan goes on. An
	 * empty list does nothing.
	 */
	private void showAuthenDialog(boolean show){

		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
		Custom_AuthenDialog dialog = (Custom_AuthenDialog) Custom_AuthenDialog.activeInstance;

		if(!tasks.isEmpty()) {
			for (ActivityManager.RunningTaskInfo task : tasks) {
				if (!task.topActivity.getClassName().equals(Custom_AuthenDialog.class.getName())) {
					if(show) {
						Intent intent = new Intent(appContext, Custom_AuthenDialog.class);
						PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
						break;
					}
					else {
						if (dialog != null) dialog.finish();
						break;
					}
				}
				else {
					if (dialog != null) dialog.finish();
					continue;
				}
			}
		}
	}

	/**
	 * Starts one 180 s countdown with 1 s ticks. A second call while one is running is ignored.
	 * When it runs out, an authentication cancel is sent and the counter resets to 180.
	 * authenConnecting is left as it is.
	 */
	public void startAuthenTimer(){
		if (!authenInProgress) {
			authenInProgress = true;
			authenTimer = new CountDownTimer(180000L, 1000L) {
				public void onTick(long millisUntilFinished) {
					authenCountdown--;
				}

				public void onFinish() {
					log("Authen timeout ");
					// authenTimer still refers to the finished timer, so a following
					// onDisconnected or onError finds it non-null, resets it and closes the
					// dialog.
					authenInProgress = false;
					sendDisconnect();
					authenCountdown = 180;
				}
			}.start();
		}
	}

	/**
	 * Loads the font from assets on every call and spans it over the whole text before showing a
	 * short toast.
	 */
	private void showToast(String text){
		Typeface typeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/SanFranciscoText-Regular.ttf");
		SpannableString mSpannableString = new SpannableString(text);
		mSpannableString.setSpan( new TypefaceSpan(typeface), 0, mSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		Toast.makeText(appContext, mSpannableString, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Formats the value as lowercase hex, zero-padded to digits (4, 2 and 6 for the three address
	 * parts), and inserts a colon before every even index, scanning from the end. Example: 0x11
	 * with 4 digits gives "00:11", and 0x1a2b3c with 6 gives "1a:2b:3c".
	 */
	private String formatAddress(Long address, int digits){
			String mBTAddress = String.format("%0" + digits + "x", address);
			// Walking from the end means each insert only shifts characters after i, so the lower
			// indexes still to be checked keep their positions.
			for (int i=mBTAddress.length()-1; i>0; i--) {
				if(i%2 == 0) {
					StringBuffer mStringBuffer = new StringBuffer(mBTAddress);
					mStringBuffer.insert(i, ":");
					mBTAddress = mStringBuffer.toString();
				}
			}
		return mBTAddress;
	}

}
